/*
 * Defines what every install-set source offers (lookup by name, name listings and license groups)
 * together with the two data holders it returns. InstallSetEntry bundles a type list, a license
 * requirement and installer flags; its package-private mark and with methods set a flag and return
 * the entry, so builders chain them right after construction. InstallSetTypes wraps the type
 * array, which grows only through mergeFrom.
 */
package com.zentaria.install.installsetdata;

import com.zentaria.install.InstallSetType;
import com.zentaria.util.methods.CollectionUtil;

import java.util.Arrays;
import java.util.Set;

public interface InstallSetSource
{
    /*-----------------------------------
     * entry describing an install set in installer
     *-----------------------------------*/

    class InstallSetEntry
    {
        /**
         * The set must hold at least one type, since the display name is read from its first
         * element.
         */
        InstallSetEntry(final InstallSetTypes s, final LicenseRequirement req)
        {
            types = s;
            requirement = req;
            name = s.first().getFeatureName();
        }

        /**
         * This form always makes a hidden entry with no license groups;
         * FlInstallSetData.isAllowedBy lets it through, and the registry's getLicenseGroups
         * reports an empty array for it.
         */
        InstallSetEntry(final InstallSetTypes s)
        {
            types = s;
            hidden = true;
            requirement = LicenseRequirement.empty();
            name = s.first().getFeatureName();
        }

        InstallSetEntry markPrimary()
        {
            primary = true;
            return this;
        }

        InstallSetEntry markUnified()
        {
            unified = true;
            return this;
        }

        InstallSetEntry markDocumented()
        {
            documented = true;
            return this;
        }

        InstallSetEntry markCompressed()
        {
            compressed = true;
            return this;
        }

        InstallSetEntry withoutUnpack()
        {
            unpackType = FlInstallSetData.UnpackType.UT_NONE;
            return this;
        }

        InstallSetEntry withCompilerUnpack()
        {
            unpackType = FlInstallSetData.UnpackType.UT_COMPILER;
            return this;
        }

        /**
         * Compiler runtime and runtime unpack both also set runtimeBundled, while
         * withCompilerUnpack and withoutUnpack leave it unchanged.
         */
        InstallSetEntry withCompilerRuntime()
        {
            runtimeType = FlInstallSetData.RuntimeType.RT_COMPILER;
            runtimeBundled = true;
            return this;
        }

        InstallSetEntry withRuntimeUnpack()
        {
            unpackType = FlInstallSetData.UnpackType.UT_RUNTIME;
            runtimeBundled = true;
            return this;
        }

        InstallSetEntry withEk()
        {
            installOnEk = true;
            return this;
        }

        InstallSetEntry withResource(final String resourceName)
        {
            resource = resourceName;
            return this;
        }

        InstallSetEntry withName(final String itemName)
        {
            name = itemName;
            return this;
        }

        public final InstallSetTypes types;
        public boolean primary = false;
        public boolean unified = false;
        public boolean documented = false;
        public boolean runtimeBundled = false;
        public boolean compressed = false;
        public boolean hidden = false;
        public FlInstallSetData.UnpackType unpackType = FlInstallSetData.UnpackType.UT_MPH;
        public FlInstallSetData.RuntimeType runtimeType = FlInstallSetData.RuntimeType.RT_NONE;
        public boolean installOnEk = false;
        public String resource = null;
        public String name;
        public final LicenseRequirement requirement;
    }

    class InstallSetTypes
    {
        InstallSetTypes()
        {
            this.types = new InstallSetType[0];
        }

        private InstallSetTypes(final InstallSetType[] types)
        {
            this.types = types;
        }

        public void mergeFrom(final InstallSetTypes s)
        {
            // Appends, in order, the types of s that this set does not yet hold, so merging a set
            // into itself changes nothing.
            final InstallSetType[] newTypes = Arrays.stream(s.types).filter(t -> !CollectionUtil.contains(types,t)).toArray(InstallSetType[]::new);
            this.types = CollectionUtil.concat(types, newTypes);
        }

        /**
         * Throws ArrayIndexOutOfBoundsException on an empty set, such as the one the no-argument
         * constructor makes.
         */
        public InstallSetType first()
        {
            return this.types[0];
        }

        public InstallSetType[] getTypes()
        {
            return this.types;
        }

        public int size()
        {
            return types.length;
        }

        public static InstallSetTypes concat(final InstallSetType[] types, final InstallSetType... others)
        {
            // The varargs list goes first and the array parameter second, so the builder's call
            // concat(compilerInstallSets, types) hands its own types to CollectionUtil.concat
            // first.
            return new InstallSetTypes(CollectionUtil.concat(others, types));
        }

        static InstallSetTypes of(final InstallSetType... types)
        {
            // Stores the given array itself, so later writes to the caller's array show through
            // this set.
            return new InstallSetTypes(types);
        }

        private InstallSetType[] types;
    }

    /********************
     * methods for the install-set registry
     *******************/

    InstallSetEntry findEntry(final String productName);

    Set<String> getPrimaryNames();

    default boolean isReserved(final String prodName)
    {
        // No name is reserved by default, which makes LocaleSupport fall back to en_us for such a
        // source.
        return false;
    }

    Set<String> getNames(final boolean forModel);

    String[][] getLicenseGroups(final String itemName);
}
