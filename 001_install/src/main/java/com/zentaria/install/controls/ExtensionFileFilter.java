/*
 * Filters Swing file chooser entries by extension, matched case-insensitively against a lowercased
 * set. It also builds the chooser's description from translated text plus the extensions written
 * as wildcards. A second, package-private constructor makes a filter that shows directories only.
 */
package com.zentaria.install.controls;

import com.zentaria.install.LocaleManager;
import com.zentaria.util.methods.FlStringUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

    private String[] extensions;
    private String descriptionKey;
    private final HashSet<String> extensionSet = new HashSet<String>();
    private boolean directoriesOnly = false;

	/**
	 * Directories-only filter: accept returns just isDirectory, and the extension set stays
	 * unused.
	 */
	ExtensionFileFilter() {
		directoriesOnly = true;
	}

    public ExtensionFileFilter(String[] extensions, String description) {

        descriptionKey = description;
        this.extensions = extensions;

        for (int i = 0; i < this.extensions.length; i++) {
            // Lowercased with Locale.ENGLISH so the stored keys match the same folding applied in
            // accept, whatever the default locale is.
            extensionSet.add(this.extensions[i].toLowerCase(Locale.ENGLISH));
        }
    }

    @Override
    public String getDescription() {

        StringBuilder ans = new StringBuilder();
        ans.append(LocaleManager.translate(descriptionKey));

        String[] wildcardExtensions = FlStringUtil.prepend("*.", extensions);

        if (wildcardExtensions.length == 0) {
            return ans.toString();
        }

        ans.append(" (");

        for (int i = 0; i < wildcardExtensions.length; i++) {

            // Checked before each entry, so once the text passes 40 characters the list ends with
            // '; ...)'. The entry that crosses the limit is still shown in full.
            if (ans.length() > 40) {
                return ans.toString() + "; ...)";
            }

            if (i > 0) {
                ans.append("; ");
            }

            ans.append(wildcardExtensions[i]);
        }

        ans.append(")");

        return ans.toString();
    }

    @Override
    public boolean accept(File file) {

        if (file == null) {
            return false;
        }

        if (directoriesOnly) {
			return file.isDirectory();
		}

        // Always accept directories
        if (file.isDirectory()) {
            return true;
        }

        String ext = FlStringUtil.getExtension(file);

        // A '*' entry accepts every file, including files with no extension.
        if (extensionSet.contains("*")) {
            return true;
        }

        // Do not show filename without an extension
        if (ext == null || !extensionSet.contains(ext.toLowerCase(Locale.ENGLISH))) {
			return false;
		}

        return true;
    }

}
