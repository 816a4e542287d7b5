/*
 * Chooses the install-set source from stored DvdInfo, using the fixed registry for a database
 * server; setDvdInfo must be called before getSource.
 */
package com.zentaria.install.installsetdata;

import com.zentaria.install.DvdInfo;

public class InstallSetSourceProvider
{
    public static void setDvdInfo(final DvdInfo info)
    {
        dvdInfo = info;
    }

    static InstallSetSource getSource()
    {
        return dvdInfo.isDbServer() ? InstallSetRegistry.getInstance() : InstallSetRegistry2.getInstance(dvdInfo);
    }

    private static DvdInfo dvdInfo;
}
