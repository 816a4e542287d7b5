/*
 * Loads Swing image icons from the icons folder of the com.zentaria.install plugin through
 * PluginUtil, appending .gif when the name ends in none of .gif, .png or .jpg.
 */
package com.zentaria.install.controls.widgets;

import com.zentaria.util.logger.FlLogger;
import com.zentaria.util.methods.PluginUtil;

import java.net.URL;
import java.util.MissingResourceException;

import javax.swing.ImageIcon;

@SuppressWarnings("serial")
public class FlImageIcon extends ImageIcon {
	public FlImageIcon(String filename) {
		super(FlImageIcon.getIconUrl(ensureImageExtension(filename)));
	}

	public FlImageIcon(String filename, boolean obsolete) {
		super(FlImageIcon.getIconUrl(ensureImageExtension(filename)));
	}

	public FlImageIcon(String imageName, String imageExtension) {
		super(FlImageIcon.getIconUrl(ensureImageExtension(imageName + "." + imageExtension)));
	}

	/**
	 * Example: save becomes save.gif, logo.png stays as it is, and photo.jpeg becomes
	 * photo.jpeg.gif.
	 */
	public static String ensureImageExtension(String filename) {
		if (filename.endsWith(".gif") || filename.endsWith(".png") || filename.endsWith(".jpg"))
			return filename;
		else
			return filename + ".gif";
	}

	public static URL getIconUrl(String filename) {
		URL file = null;

		// A MissingResourceException is logged, and the method then returns null.
		try {
			file = PluginUtil.getResource("com.zentaria.install", "icons/" + filename);
		} catch (MissingResourceException e) {
			FlLogger.log("Illegal icon filename '" + filename + "'.");
		}

		return file;
	}
}
