/*
 * Derives companion install-set types from a product's base types by rewriting each enum name and
 * looking the result up with valueOf, keeping input order. Parts and addins reuse the base types
 * unchanged.
 */
package com.zentaria.install.installsetdata;

import com.zentaria.install.InstallSetType;

import java.util.Arrays;

public class InstallSetTypeGroup
{
    public InstallSetTypeGroup(final InstallSetType... enumSets)
    {
        this.types = enumSets;
    }

    /**
     * Returns the array passed to the constructor itself, not a copy.
     */
    public InstallSetType[] getTypes()
    {
        return this.types;
    }

    public InstallSetType[] getModelTypes()
    {
        return this.withSuffix("", "_MODELS");
    }

    public InstallSetType[] getDocTypes()
    {
        return this.withSuffix("", "_DOC");
    }

    public InstallSetType[] getPreviewTypes()
    {
        return this.withSuffix("", "_PREVIEWS");
    }

    public InstallSetType[] getAppTypes()
    {
        return this.withSuffix("COMSOLSERVER_", "_APPS");
    }

    public InstallSetType[] getPartTypes()
    {
        return this.types;
    }

    public InstallSetType[] getAddinTypes()
    {
        return this.types;
    }

    private InstallSetType[] withSuffix(final String prefix, final String suffix)
    {
        // Every occurrence of _ROOT is removed before the affixes are added, so FOO_ROOT maps to
        // FOO_DOC, or to the server prefix plus FOO_APPS for apps. A missing constant makes
        // valueOf throw IllegalArgumentException.
        return Arrays.stream(this.types).map(t -> InstallSetType.valueOf(prefix + typeBaseName(t) + suffix)).toArray(InstallSetType[]::new);
    }

    private static String typeBaseName(final InstallSetType type)
    {
        return type.name().replace("_ROOT", "");
    }

    private final InstallSetType[] types;
    private static final String BASE_PREFIX = "";
    private static final String DOC_SUFFIX = "_DOC";
    private static final String MODEL_PREFIX = "";
    private static final String MODEL_SUFFIX = "_MODELS";
    private static final String PREVIEW_PREFIX = "";
    private static final String PREVIEW_SUFFIX = "_PREVIEWS";
    private static final String APP_PREFIX = "COMSOLSERVER_";
    private static final String APP_SUFFIX = "_APPS";
}
