/*
 * Shows one radio button per language from LocaleManager and keeps the chosen language in step
 * with the locale. buildContent lays out the buttons and preselects the language stored under
 * "gui.language", then attaches this panel as listener. A click reaches actionPerformed, which
 * passes the button's name, a language code, to selectLanguage. That method selects only the
 * matching button and, when applying the locale reports true, asks the main panel to reset for
 * reinstall.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlRadioButton;
import com.zentaria.install.controls.widgets.FlRadioButtonPanel;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;
import com.zentaria.systemutils.SystemUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * Lets the user choose a language.
 * 
 */
public class FlInstLanguagePanel extends FlInstallerPanel
{
	public static final String LANG_ID = "lang";
	
	
	// ----------------------------------------------------------------

	
	/**
	 * Constructor.
	 * 
	 * @param mainPanel  Wizard main panel.
	 */
	public FlInstLanguagePanel(FlInstallerMainPanel mainPanel)
	{
		super(LANG_ID, mainPanel);
		setPropagatesEnabled(true);
	}
	

	/**
	 * @see FlInstallerPanel
	 */
	@Override
	public boolean buildContent(boolean toBuild)
	{
		if (toBuild)
		{
			buildLayout();
			// Listeners are attached only after buildLayout has preselected the stored language,
			// so that first selection never passes through actionPerformed.
			addRadioListeners();
		}
		return true;
	}
	
	
	/**
	 * Build the panel layout. 
	 */
	private void buildLayout()
	{	
		setWeightY(0);
		// Row counter: each addition below takes the next grid row, and the final strut and
		// vertical spacer share the last row.
		int offset = 0;
		addVerticalStrut(20, offset++, 0);
		
		FlLabel label = new FlLabel("#"+ 
				"Please select a language for installation");
		Font font = label.getFont();
		font = LookAndFeelUtils.deriveCompatibleFont(
						font, Font.PLAIN, font.getSize()*1.5f, Font.BOLD, 16);
		label.setFont(font);
		addComponent(label, offset++, 1, 1, 100);

		addVerticalStrut(10, offset++, 0);
		
		FlRadioButtonPanel radioPanel = new FlRadioButtonPanel();
		
		LocaleManager.LanguageEntry [] langs = LocaleManager.getLanguages();
		
		FlRadioButton [] buttons = new FlRadioButton[langs.length];
		
		for (int i=0; i< langs.length; ++i)
		{
			LocaleManager.LanguageEntry e = langs[i];
			// The button's name is the language code, which both actionPerformed and
			// getRadioButton rely on.
			buttons[i] = new FlRadioButton(e.getCode(), e.getDisplayName());
			radioPanel.addComponent(buttons[i], i, 0);
		}
		radioPanel.setButtons(buttons);
		
		addComponent(radioPanel, offset++, 1);
		
		setWeightY(1);  // stretchable
		addHorizontalSpacer(offset++, 1);
		
		if (SystemUtil.isWindows)
			addVerticalStrut(520, 0, 2, offset, 1);
		else
			addVerticalStrut(420, 0, 2, offset, 1);
		addVerticalSpacer(offset, 3);
		
		registerControls();

		// select the language _after_ registration 
		applyTitle();
	}

	
	/**
	 * Select the radio button of the language stored in the registry.
	 */
	private void applyTitle()
	{
		String lang = getRegistry().getString("gui.language");
		selectLanguage(lang);
	}

	
	/**
	 * add action listeners to all radio buttons  
	 */
	private void addRadioListeners()
	{
		for(LocaleManager.LanguageEntry le : LocaleManager.getLanguages())
		{
			getRadioButton(le.getCode()).addActionListener(this);
		}
	};
	
	
	@Override
	public String getPanelId() 
	{
		return null;
	}
	
	
	@Override
	public String[] getButtonNames()
	{		
		return new String[] {
				"product_information", "next", "cancel"
		};
	}


	/**
	 * Receive and handle GUI actions. 
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		selectLanguage(((Component)ev.getSource()).getName());
	}


	/**
	 * @param lang Language name (button's name)
	 */
	private void selectLanguage(String lang)
	{
		// An unknown code, including a null or empty registry value, leaves the buttons and the
		// locale untouched.
		LocaleManager.LanguageEntry found = null;
		LocaleManager.LanguageEntry [] langs = LocaleManager.getLanguages();
		for(LocaleManager.LanguageEntry le : langs)
		{
			if (le.getCode().equals(lang))
			{
				found = le;
				break;
			}
		}
		if (found == null)
			return;
		
		// Update the radio buttons
		for(LocaleManager.LanguageEntry le : langs)
		{
			// Selects the matching button and clears every other one, so exactly one stays
			// selected.
			getRadioButton(le.getCode()).setSelected(le.getCode().equals(lang));
		}

		// The boolean from applyLocale decides whether the wizard is reset; with false nothing
		// further happens.
		if (LocaleManager.applyLocale(found))
			mainPanel.resetForReinstall();
	}
	
	
	@Override
	public boolean validate2()
	{
		return true;  
	}

}
