/*
 * Holds the installer's view of one install set. The constructor looks the name up in the source
 * chosen by InstallSetSourceProvider and copies the entry's types, flags, resource and license
 * requirement into final fields, while size, priority and label come from the caller. Nothing
 * changes after construction: getTypeLabel translates on each call, and isAllowedBy and
 * isUniversal combine the stored requirement and type set. InstallSetSourceProvider.setDvdInfo
 * must have run before any instance is built, because the lookup reads that provider's state.
 */
package com.zentaria.install.installsetdata;

import com.zentaria.install.InstallSetType;
import com.zentaria.install.LocaleManager;
import com.zentaria.util.installer.PathValidator;
import com.zentaria.util.methods.CollectionUtil;

public class FlInstallSetData
{
    /**
     * How the set's payload is unpacked; UT_MPH is the default both for unknown names and for
     * newly built entries.
     */
    public static enum UnpackType
    {
        UT_NONE,
        UT_RUNTIME,
        UT_MPH,
        UT_COMPILER
    }

    public static enum RuntimeType
    {
        RT_NONE,
        RT_COMPILER
    }

    @Override
    public String toString()
    {
        return "name:" + this.name;
    }

    public FlInstallSetData(final String name, final int priority, final long compressedSize, final long instSize, final String description)
    {
        final InstallSetSource.InstallSetEntry entry = InstallSetSourceProvider.getSource().findEntry(name);
        this.name = name;
        // An unknown name yields an inert placeholder: the caller's priority, sizes and
        // description are ignored, priority becomes 1, sizes become 0, the type set is empty, and
        // the set is neither preselected nor visible.
        if(entry == null)
        {
            files = new String[0];
            this.priority = 1;
            this.size = 0;
            this.unpackedSize = 0;
            this.label = "";
            typeSet = new InstallSetSource.InstallSetTypes();
            preselected = false;
            visible = false;
            compressed = false;
            signed = false;
            bundled = false;
            unpackType = UnpackType.UT_MPH;
            runtimeType = RuntimeType.RT_NONE;
            onEk = false;
            resource = null;
            // An empty requirement has no groups, so isAllowedBy accepts it under any license
            // filter.
            this.requirement = LicenseRequirement.empty();
            unrestricted = false;
            typeLabel = InstallSetType.COMMON_SOFTWARE.getFeatureName();
        }
        else
        {
            // The file list comes from PathValidator by name, not from the entry.
            files = PathValidator.pathsFor(name);
            this.priority = priority;
            size = compressedSize;
            unpackedSize = instSize;
            label = description;
            typeSet = entry.types;
            preselected = entry.primary;
            visible = entry.unified;
            compressed = entry.documented;
            signed = entry.runtimeBundled;
            bundled = entry.compressed;
            unpackType = entry.unpackType;
            runtimeType = entry.runtimeType;
            onEk = entry.installOnEk;
            resource = entry.resource;
            this.requirement = entry.requirement;
            unrestricted = entry.hidden;
            typeLabel = entry.name;
        }
    }

    public String getName()
    {
        return name;
    }

    public String[] getFiles()
    {
        return files;
    }

    public int getPriority()
    {
        return priority;
    }

    public long getSize()
    {
        return size;
    }

    public long getUnpackedSize()
    {
        return unpackedSize;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean isPreselected()
    {
        return preselected;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isCompressed()
    {
        return compressed;
    }

    public boolean isSigned()
    {
        return signed;
    }

    public boolean isBundled()
    {
        return bundled;
    }

    public UnpackType getUnpackType()
    {
        return unpackType;
    }

    public RuntimeType getRuntimeType()
    {
        return runtimeType;
    }

    public boolean isOnEk()
    {
        return onEk;
    }

    public String getResource()
    {
        return resource;
    }

    public InstallSetType[] getTypes()
    {
        return typeSet.getTypes();
    }

    public String getTypeLabel()
    {
        // Translation happens on each call, so the label follows whatever locale is current at
        // that moment.
        return LocaleManager.translate(typeLabel);
    }

    public boolean isAllowedBy(final LicenseFilter licenses)
    {
        // Entries flagged hidden in the source skip the license check entirely; the rest pass when
        // the filter fully accepts any one requirement group.
        if(!unrestricted)
        {
            if(!requirement.isSatisfiedBy(licenses))
            {
                return false;
            }
        }
        return true;
    }

    public boolean isUniversal()
    {
        // True for a set bound to exactly one type, or for one whose types include any compiler
        // install set, as an ek-bundled entry's do.
        return (typeSet.size() == 1) || CollectionUtil.containsAny(typeSet.getTypes() ,InstallSetType.compilerInstallSets);
    }

    private final String name;
    private final String[] files;
    private final int priority;
    private final long size;
    private final long unpackedSize;
    private final String label;
    private final InstallSetSource.InstallSetTypes typeSet;
    private final boolean preselected;
    private final boolean visible;
    private final boolean compressed;
    private final boolean signed;
    private final boolean bundled;
    private final String resource;
    private final LicenseRequirement requirement;
    private final boolean unrestricted;
    private final String typeLabel;
    private final UnpackType unpackType;
    private final RuntimeType runtimeType;
    private final boolean onEk;
}
