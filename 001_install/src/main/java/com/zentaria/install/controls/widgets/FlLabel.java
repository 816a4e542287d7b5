/*
 * Shows translated text in a JLabel: text given to the constructors or to setLocalizedText is
 * passed through LocaleManager, and the untranslated key is kept so that setTextSuffix can rebuild
 * the text with a different part after its last '#'. makeBold and makePlain switch the font style
 * at the same size, and tooltips are FlToolTip instances.
 */
package com.zentaria.install.controls.widgets;

import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JToolTip;

// Label with translated text.
public class FlLabel extends JLabel {
	// Stores exactly the text passed to constructor or setLocalizedText().
	private String origLabel;

	private boolean doCapitalize = false;

	public FlLabel() {
		initLabel(null);
	}

	public FlLabel(String text) {
		super(LocaleManager.translate(text));
		initLabel(text);
	}

	public FlLabel(String name, String text) {
		this(name, text, false);
	}

	public FlLabel(String name, String text, boolean doCapitalize) {
		// Only this constructor and setLocalizedText pass the capitalize flag; the other text
		// constructors call plain translate.
		super(LocaleManager.translateWithFlag(text, doCapitalize));
		this.doCapitalize = doCapitalize;
		setName(name);
		initLabel(text);
	}

	public FlLabel(String text, int horizontalAlignment) {
		super(LocaleManager.translate(text), horizontalAlignment);
		initLabel(text);
	}

	public FlLabel(String name, String text, int horizontalAlignment) {
		super(LocaleManager.translate(text), horizontalAlignment);
		setName(name);
		initLabel(text);
	}

	public FlLabel(Icon image) {
		super(image);
	}

	public FlLabel(Icon image, int horizontalAlignment) {
		super(image, horizontalAlignment);
	}

	public FlLabel(String name, Icon image, int horizontalAlignment) {
		this(image, horizontalAlignment);
		setName(name);
	}

	private void initLabel(String text) {
		this.origLabel = text;
		setBackground(new Color(255, 255, 255));
	}

	public void setLocalizedText(String text) {
		super.setText(LocaleManager.translateWithFlag(text, doCapitalize));
		origLabel = text;
	}

	public void setTextSuffix(String extension) {
		// Works from the stored key, not the current text, so repeated calls replace the suffix
		// instead of stacking it: the key size#mb with extension kb translates size#kb. A key
		// without '#' leaves the text unchanged.
		int hashmark = origLabel.lastIndexOf('#');
		if (hashmark >= 0)
			super.setText(LocaleManager.translateWithFlag(
					origLabel.substring(0, hashmark) + "#" + extension, doCapitalize));
	}

	public void makeBold() {
		Font font = getFont();
		setFont(LookAndFeelUtils.deriveFont(font, Font.BOLD, font.getSize()));
	}

	public void makePlain() {
		Font font = getFont();
		setFont(LookAndFeelUtils.deriveFont(font, Font.PLAIN, font.getSize()));
	}

	@Override
	public String toString() {
		return paramString();
	}
	
	@Override
	public JToolTip createToolTip() {
	    return new FlToolTip();
	  }
}
