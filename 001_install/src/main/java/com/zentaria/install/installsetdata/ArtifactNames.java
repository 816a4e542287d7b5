/*
 * Builds install-set names from one base name by placing a fixed prefix and suffix around it. The
 * optional item name becomes an extra prefix for the model, preview and doc names only. With base
 * "foo" and item "bar", getModelName gives "bar_foo_mdl", getUniqueName gives "foo_uniq" and
 * getAppName gives "server_foo_app".
 */
package com.zentaria.install.installsetdata;

public class ArtifactNames
{
    public ArtifactNames(final String baseName, final String itemName)
    {
        this.baseName = baseName;
        // A null item name leaves prefix at its initial value, the empty string, so getDocName on
        // base "foo" gives plain "foo_doc".
        if(itemName != null)
        {
            this.prefix = itemName + "_";
        }
    }

    public String getBaseName()
    {
        return this.baseName;
    }

    public String getUniqueName()
    {
        return this.build("", "_uniq");
    }

    public String getModelName()
    {
        return this.build(this.prefix, "_mdl");
    }

    public String getPreviewName()
    {
        return this.build(this.prefix, "_preview");
    }

    public String getDocName()
    {
        return this.build(this.prefix, "_doc");
    }

    public String getAppName()
    {
        return this.build("server_", "_app");
    }

    public String getPartsName()
    {
        return this.build("", "_parts");
    }

    public String getAddinsName()
    {
        return this.build("", "_addins");
    }

    /**
     * Plain concatenation with no separator added; callers put any underscores into the prefix and
     * suffix themselves.
     */
    private String build(final String prefix, final String suffix)
    {
        return prefix + this.baseName + suffix;
    }

    private final String baseName;
    private String prefix = "";
    private static final String BASE_PREFIX = "";
    private static final String UNIQUE_SUFFIX = "_uniq";
    private static final String MODEL_PREFIX = "";
    private static final String DOC_SUFFIX = "_doc";
    private static final String DOC_PREFIX = "";
    private static final String MODEL_SUFFIX = "_mdl";
    private static final String PREVIEW_PREFIX = "";
    private static final String PREVIEW_SUFFIX = "_preview";
    private static final String APP_PREFIX = "server_";
    private static final String APP_SUFFIX = "_app";
    private static final String PARTS_PREFIX = "";
    private static final String PARTS_SUFFIX = "_parts";
    private static final String ADDINS_PREFIX = "";
    private static final String ADDINS_SUFFIX = "_addins";
}
