/*
 * Install-set source used when the DvdInfo reports a database server. A lazily created singleton
 * holds two fixed maps, filled once in the constructor. Primary entries match by exact name, while
 * secondary entries are reached only through a name carrying a platform suffix, which findEntry
 * strips. Every entry here is built with the two-argument InstallSetEntry constructor, so none is
 * hidden and all require the same single license.
 */
package com.zentaria.install.installsetdata;

import com.zentaria.install.InstallSetType;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.FlStringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InstallSetRegistry implements InstallSetSource
{
    private InstallSetRegistry()
    {
        registerDefaults();
    }

    private void registerDefaults()
    {
        primaryEntries.clear();
        secondaryEntries.clear();

        secondaryEntries.put("fl_jvm", this.createDbserverEntry());

        // Some names, such as flbase_rt and dbserver, sit in both maps. An exact lookup returns
        // the primary entry, while the secondary one answers suffixed names such as
        // dbserver_win64.
        primaryEntries.put("flbase_rt", this.createDbserverEntry());

        primaryEntries.put("flbase_plug_rt", this.createDbserverEntry());

        primaryEntries.put("fl_setup_maclnx", this.createDbserverEntry());

        secondaryEntries.put("fl_setup", this.createDbserverEntry());
        secondaryEntries.put("fl_setup_base", this.createDbserverEntry());
        secondaryEntries.put("flbase", this.createDbserverEntry());

        secondaryEntries.put("flbase_rt", this.createDbserverEntry());

        primaryEntries.put("dbserver", this.createDbserverEntry());
        primaryEntries.put("dbserver_maclnx", this.createDbserverEntry());
        secondaryEntries.put("dbserver", this.createDbserverEntry());

        primaryEntries.put("pgsql", this.createPostgresEntry());
        secondaryEntries.put("pgsql", this.createPostgresEntry());

        primaryEntries.put("solr", this.createSolrEntry());

        primaryEntries.put("fl_lic", this.createLicenseEntry());
        secondaryEntries.put("fl_lic", this.createLicenseEntry());
        // fl_lic_doc exists only as a primary entry, so only its exact name finds it.
        primaryEntries.put("fl_lic_doc", this.createLicenseEntry());
    }

    private InstallSetEntry createDbserverEntry()
    {
        final InstallSetTypes set = InstallSetTypes.of(InstallSetType.DBSERVER);
        final LicenseRequirement license = LicenseRequirement.ofEachLicense(LicenseType.MODELMANAGERSERVER);
        return new InstallSetEntry(set, license);
    }

    private InstallSetEntry createPostgresEntry()
    {
        return new InstallSetEntry(InstallSetTypes.of(InstallSetType.DBSERVER_POSTGRESQL),
                LicenseRequirement.ofEachLicense(LicenseType.MODELMANAGERSERVER));
    }

    private InstallSetEntry createSolrEntry()
    {
        return new InstallSetEntry(InstallSetTypes.of(InstallSetType.DBSERVER_SOLR),
                LicenseRequirement.ofEachLicense(LicenseType.MODELMANAGERSERVER));
    }

    private InstallSetEntry createLicenseEntry()
    {
        return new InstallSetEntry(InstallSetTypes.of(InstallSetType.LICENSE_MANAGER),
                LicenseRequirement.ofEachLicense(LicenseType.MODELMANAGERSERVER));
    }

    public static InstallSetRegistry getInstance()
    {
        if(instance == null)
        {
            instance = new InstallSetRegistry();
        }
        return instance;
    }

    @Override
    public InstallSetEntry findEntry(final String name)
    {
        if(primaryEntries.containsKey(name))
        {
            return primaryEntries.get(name);
        }
        // names ending in a platform suffix ('_' + platform) map to the secondary entry of their base name
        final int i = name.lastIndexOf(95);
        if(i >= 0)
        {
            // Example: "fl_lic_glnxa64" splits at the last underscore into "fl_lic" and "glnxa64";
            // the suffix is listed, so the secondary fl_lic entry is returned.
            final String suffix = name.substring(i + 1);
            if(FlStringUtil.contains(new String[] { "win64", "glnxa64", "glnxarm64", "maci64", "macarm64", "macosx" }, suffix))
            {
                return secondaryEntries.get(name.substring(0, i));
            }
        }
        // Names not in the primary map and without a listed platform suffix yield null; a listed
        // suffix on an unknown base also yields null from the map lookup above.
        return null;
    }

    @Override
    public Set<String> getPrimaryNames()
    {
        // Returns the map's live key view rather than a copy, so a removal through it would remove
        // the entry itself.
        return primaryEntries.keySet();
    }

    @Override
    public Set<String> getNames(final boolean all)
    {
        final Set<String> names = new HashSet<>();
        // Hidden entries are filtered out. With all set, secondary names go into the same set, so
        // a name present in both maps appears only once.
        primaryEntries.entrySet().stream().filter(entry -> !entry.getValue().hidden).forEachOrdered(entry -> names.add(entry.getKey()));
        if(all)
        {
            secondaryEntries.entrySet().stream().filter(entry -> !entry.getValue().hidden).forEach(entry -> names.add(entry.getKey()));
        }
        return names;
    }

    @Override
    public String[][] getLicenseGroups(final String itemName)
    {
        InstallSetEntry entry = primaryEntries.get(itemName);
        if(entry == null)
        {
            entry = secondaryEntries.get(itemName);
        }
        if(entry == null)
        {
            // Null marks an unknown name, while a hidden entry gives an empty array, so callers
            // can tell the two apart.
            return null;
        }
        if(entry.hidden)
        {
            return new String[0][];
        }
        return entry.requirement.getGroups();
    }

    private final Map<String, InstallSetEntry> primaryEntries = new HashMap<>();
    private final Map<String, InstallSetEntry> secondaryEntries = new HashMap<>();
    private static InstallSetRegistry instance = null;
}
