/*
 * Fills a caller-supplied map with the registry entries for one product. The constructor fixes
 * names, types and default license requirements, and the with/without methods toggle entries or
 * replace a requirement. build then writes everything into the map in one pass, so configuration
 * calls must come before it. ArtifactNames supplies the keys, InstallSetTypeGroup the derived
 * types, and Map.put replaces any entry already under a key.
 */
package com.zentaria.install.installsetdata;

import com.zentaria.install.InstallSetType;
import com.zentaria.install.installsetdata.InstallSetSource.InstallSetEntry;
import com.zentaria.install.installsetdata.InstallSetSource.InstallSetTypes;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.CollectionUtil;

import java.util.Locale;
import java.util.Map;

class InstallSetBuilder
{
    public InstallSetBuilder(final String baseName, final InstallSetType[] types, final LicenseType license, final String itemName, final Map<String, InstallSetEntry> entries)
    {
        this.includeDocs = true;
        this.includeModels = true;
        this.includePreviews = true;
        this.includeApps = true;
        this.includeParts = false;
        this.includeAddins = false;
        this.includeUniq = false;
        this.ekBundled = false;
        this.artifacts = new ArtifactNames(baseName, itemName);
        this.typeGroup = new InstallSetTypeGroup(types);
        this.licenseType = license;
        // The base and type requirements start equal: one single-license group for the main
        // license, so that license alone satisfies them. withLicenses later widens only the type
        // requirement.
        this.baseRequirement = LicenseRequirement.ofEachLicense(license);
        this.typeRequirement = LicenseRequirement.ofEachLicense(license);
        // The server requirement is a single group holding the server license and the main
        // license, so both must be accepted.
        this.serverRequirement = LicenseRequirement.ofLicenses(this.coreLicenses(license));
        this.registry = entries;
    }

    public void build()
    {
        final InstallSetType[] types = this.typeGroup.getTypes();
        InstallSetEntry entry;
        // With ek bundling, the base entry also carries the compiler install sets, the compiler
        // runtime and install-on-ek, which makes FlInstallSetData.isUniversal true for it.
        if(this.ekBundled)
        {
            final InstallSetTypes ekset = InstallSetTypes.concat(InstallSetType.compilerInstallSets, types);
            entry = new InstallSetEntry(ekset, this.baseRequirement).withCompilerRuntime().withEk();
        }
        else
        {
            entry = new InstallSetEntry(InstallSetTypes.of(types), this.baseRequirement);
        }
        entry.markPrimary();
        this.registry.put(this.artifacts.getBaseName(), entry);
        // Only a multi-type product gets one entry per type, keyed by the lower-cased enum name
        // plus _uniq; a type named FOO gives "foo_uniq".
        if(types.length > 1)
        {
            for(int i = 0; i < types.length; ++i)
            {
                this.registry.put(types[i].name().toLowerCase(Locale.ENGLISH) + "_uniq", new InstallSetEntry(InstallSetTypes.of(types[i]), this.baseRequirement));
            }
        }
        if(this.includeDocs)
        {
            // The doc entry is the only one checked against typeRequirement, so licenses added by
            // withLicenses affect docs alone.
            entry = new InstallSetEntry(InstallSetTypes.of(this.typeGroup.getDocTypes()), this.typeRequirement).markDocumented();
            this.registry.put(this.artifacts.getDocName(), entry);
        }
        if(this.includeModels)
        {
            entry = new InstallSetEntry(InstallSetTypes.of(this.typeGroup.getModelTypes()), this.baseRequirement).markDocumented();
            this.registry.put(this.artifacts.getModelName(), entry);
        }
        if(this.includePreviews)
        {
            entry = new InstallSetEntry(InstallSetTypes.of(this.typeGroup.getPreviewTypes()), this.baseRequirement).markDocumented();
            this.registry.put(this.artifacts.getPreviewName(), entry);
        }
        if(this.includeApps)
        {
            // App entries use the server requirement and are marked unified rather than
            // documented.
            entry = new InstallSetEntry(InstallSetTypes.of(this.typeGroup.getAppTypes()), this.serverRequirement).markUnified();
            this.registry.put(this.artifacts.getAppName(), entry);
        }
        if(this.includeParts)
        {
            entry = new InstallSetEntry(InstallSetTypes.of(this.typeGroup.getPartTypes()), this.baseRequirement).markDocumented();
            this.registry.put(this.artifacts.getPartsName(), entry);
        }
        if(this.includeAddins)
        {
            entry = new InstallSetEntry(InstallSetTypes.of(this.typeGroup.getAddinTypes()), this.baseRequirement).markDocumented();
            this.registry.put(this.artifacts.getAddinsName(), entry);
        }
        if(this.includeUniq)
        {
            // Unlike the per-type entries, this one keys all types together under the base name
            // plus _uniq.
            this.registry.put(this.artifacts.getUniqueName(), new InstallSetEntry(InstallSetTypes.of(types), this.baseRequirement));
        }
    }

    public InstallSetBuilder withEk()
    {
        this.ekBundled = true;
        return this;
    }

    public InstallSetBuilder withParts()
    {
        this.includeParts = true;
        return this;
    }

    public InstallSetBuilder withAddins()
    {
        this.includeAddins = true;
        return this;
    }

    public InstallSetBuilder withUniqueEntries()
    {
        this.includeUniq = true;
        return this;
    }

    public InstallSetBuilder withoutPreviews()
    {
        this.includePreviews = false;
        return this;
    }

    public InstallSetBuilder withoutApps()
    {
        this.includeApps = false;
        return this;
    }

    /**
     * Also turns previews off, leaving only the base entry, docs and any opted-in parts, addins or
     * unique entries.
     */
    public InstallSetBuilder withoutModelsAndApps()
    {
        this.includeModels = false;
        return this.withoutPreviews().withoutApps();
    }

    public InstallSetBuilder withLicenses(final LicenseType... licenseSubtypes)
    {
        // The main license and each subtype get their own group, so docs become installable under
        // any one of them.
        this.typeRequirement = LicenseRequirement.ofLicensesWithCore(this.licenseType, licenseSubtypes);
        return this;
    }

    public InstallSetBuilder withServerLicenses(final LicenseType... licenses)
    {
        this.serverRequirement = LicenseRequirement.ofLicenses(this.coreLicenses(this.licenseType, licenses));
        return this;
    }

    private LicenseType[] coreLicenses(final LicenseType main, final LicenseType... subtypes)
    {
        // The server license and the main license come first, followed by any extra licenses;
        // callers wrap all of them in one group.
        return CollectionUtil.concat(new LicenseType[] { LicenseType.COMSOLSERVER, main }, subtypes);
    }

    private final ArtifactNames artifacts;
    private final InstallSetTypeGroup typeGroup;
    private final LicenseRequirement baseRequirement;
    private LicenseRequirement typeRequirement;
    private LicenseRequirement serverRequirement;
    private final LicenseType licenseType;
    private final Map<String, InstallSetEntry> registry;
    private boolean includeDocs = true;
    private boolean includeModels = true;
    private boolean includePreviews = true;
    private boolean includeApps = true;
    private boolean includeParts = false;
    private boolean includeAddins = false;
    private boolean includeUniq = false;
    private boolean ekBundled = false;
}
