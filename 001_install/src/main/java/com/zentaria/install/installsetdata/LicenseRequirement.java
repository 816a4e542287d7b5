/*
 * Models a license condition as groups of license names: a filter satisfies it when it accepts
 * every name in at least one group, and no groups at all means no restriction. The factories
 * choose the shape. ofEachLicense makes one single-name group per license, so any one license
 * suffices, while ofNames and ofLicenses make one group that needs all its names.
 */
package com.zentaria.install.installsetdata;

import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.CollectionUtil;

class LicenseRequirement
{
    private LicenseRequirement()
    {
        groups = new String[0][0];
    }

    private LicenseRequirement(final String[][] groups)
    {
        this.groups = groups;
    }

    static LicenseRequirement empty()
    {
        return new LicenseRequirement();
    }

    boolean isSatisfiedBy(final LicenseFilter filter)
    {
        if(groups.length == 0)
        {
            return true;
        }
        // With groups [[A],[B]] and a filter accepting only B, the first group fails and the
        // second returns true; with [[A,B]], the same filter gives false.
        for(int i = 0; i < groups.length; ++i)
        {
            boolean oneNotAccepted = false;
            for(int j = 0; j < groups[i].length; ++j)
            {
                final String req = groups[i][j];
                if(!filter.accepts(req))
                {
                    oneNotAccepted = true;
                    break;
                }
            }
            if(!oneNotAccepted)
            {
                return true;
            }
        }
        return false;
    }

    String[][] getGroups()
    {
        return groups;
    }

    static LicenseRequirement ofNames(final String... names)
    {
        return new LicenseRequirement(new String[][]{ names });
    }

    static LicenseRequirement ofLicenses(final LicenseType... licenses)
    {
        final String[] names = new String[licenses.length];
        for(int i = 0; i < licenses.length; ++i)
        {
            names[i] = licenses[i].toString();
        }
        return new LicenseRequirement(new String[][]{ names });
    }

    static LicenseRequirement ofLicensesWithCore(final LicenseType core, final LicenseType[] licenses)
    {
        return ofEachLicense(CollectionUtil.concat(new LicenseType[] {core}, licenses));
    }

    static LicenseRequirement ofEachLicense(final LicenseType... licenses)
    {
        // Zero licenses give an empty group array, which isSatisfiedBy treats as always satisfied.
        final String[][] groups = new String[licenses.length][1];
        for(int i = 0; i < licenses.length; ++i)
        {
            groups[i][0] = licenses[i].toString();
        }
        return new LicenseRequirement(groups);
    }

    private final String[][] groups;
}
