/*
 * Matches a name against the current locale code, ignoring case, and falls back to en_us whenever
 * the active source does not reserve that code. The supported locales are the source's primary
 * names.
 */
package com.zentaria.install.installsetdata;

import java.util.Locale;
import java.util.Set;

public class LocaleSupport
{
    public static boolean isCurrentLocale(final String uniqueName)
    {
        String localeName = com.zentaria.install.LocaleManager.getCurrentCode().toLowerCase(Locale.ENGLISH);
        if(!InstallSetSourceProvider.getSource().isReserved(localeName))
        {
            localeName = "en_us";
        }
        return localeName.equals(uniqueName.toLowerCase(Locale.ENGLISH));
    }

    public static Set<String> getSupportedLocales()
    {
        return InstallSetSourceProvider.getSource().getPrimaryNames();
    }
}
