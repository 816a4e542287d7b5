/*
 * Collects the license manager service options: whether to install the service, a debug log path,
 * a read-only service name, a user and group outside Windows, and three flags for the lmdown and
 * lmremove commands. buildContent builds the controls when asked, and loadSettings then copies
 * registry values into them on every call. Checkbox clicks and the Browse dialog write to the
 * registry at once, while typed log path, user and group are written only by validate2, which also
 * asks about overwriting an existing service and about running as root. setControlsEnabled ties
 * the other controls' enabled state to the install checkbox.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.ExtensionFileFilter;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlCheckBox;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlTextField;
import com.zentaria.systemutils.SystemUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;

/**
 * Encapsulates all install settings for the license manager.
 * Adds an 'enabled' state for activating/disabling all controls
 * and the registry setting in a single step, placed directly in
 * the panel.
 * 
 */
public class FlInstLicenseManagerPanel extends FlInstallerPanel
{
	public static final String LICMAN_ID = "licman";
	
	
	// ----------------------------------------------------------------

	
	/**
	 * Constructor.
	 * 
	 * @param mainPanel  Wizard main panel.
	 */
	public FlInstLicenseManagerPanel(FlInstallerMainPanel mainPanel)
	{
		super(LICMAN_ID, mainPanel);
	}
	

	/**
	 * @see FlInstallerPanel
	 */
	@Override
	public boolean buildContent(boolean toBuild)
	{
		if (toBuild)
		{
			// Clearing first lets a repeated build replace the controls instead of adding a second
			// set.
			removeAll();
			buildLayout();

			addListeners();   
		}
		// Runs on every call, rebuilt or not, so the controls show the current registry values.
		loadSettings();
		return true;
	}
	
	
	/**
	 * Load options from registry and apply to the controls.
	 */
	private void loadSettings()
	{
		FlInstallRegistry  registry = getRegistry();

		boolean enabled = registry.getBoolean("options.licmanager.enabled");
		getCheckBox("installlicman").setSelected(enabled);
		
		// The log location is recomputed from the target folder: path.installation for a new
		// installation, path.old.installation for any other mode; the logfile field is filled only
		// after this call.
		registry.updateLogFile(
				registry.getString( getInstallerMode() == FlInstaller.Mode.NEW
					? "path.installation" 
					: "path.old.installation"));
		
		getTextField("logfile").setText(registry.getString("options.licmanager.logfile"));

		// On Windows the user panel is hidden and the user and group fields are not loaded from
		// the registry.
		if (SystemUtil.isWindows)
		{
			getTextField("servicename").setText("ZENTARIA License Manager");
			
			getGridBagPanel("userpanel").setVisible(false);
		}
		else
		{
			getTextField("servicename").setText("lmcomsol");

			getTextField("user").setText(registry.getString("options.licmanager.user"));
			
			getTextField("group").setText(registry.getString("options.licmanager.group"));
		}
		
		getCheckBox("local").setSelected(registry.getBoolean("options.licmanager.local"));
		getCheckBox("lmdown").setSelected(registry.getBoolean("options.licmanager.lmdown"));
		getCheckBox("lmremove").setSelected(registry.getBoolean("options.licmanager.lmremove"));
		// Applied last because the local checkbox is enabled only while lmdown is clear, which
		// needs lmdown already set.
		setControlsEnabled(enabled);

	}

	
	/**
	 * Register listeners.
	 */
	private void addListeners()
	{
		// Only the checkboxes and the Browse button get listeners; typed log path, user and group
		// text reach the registry through validate2.
		FlCheckBox check = getCheckBox("installlicman"); 
		check.addActionListener(this);
		
		getButton("browse").addActionListener(this);
		
		check = getCheckBox("local");
		check.addActionListener(this);
	
		check = getCheckBox("lmdown");
		check.addActionListener(this);
		
		check = getCheckBox("lmremove");
		check.addActionListener(this);
	}
	
	
	/**
	 * Build the panel layout. 
	 */
	private void buildLayout()
	{
		// The install checkbox sits in row 0, log and service settings in row 1, user and group in
		// row 2, and the extra options in row 4.
		setFill(GridBagConstraints.HORIZONTAL);	
	
		// The Windows wording is the default, also used on any system that is neither Linux nor
		// macOS.
		String title = "Install_license_manager_as_a_Windows_service";
		if (SystemUtil.isLinux)
			title = "Install_license_manager_as_a_systemd_service";
		else if (SystemUtil.isMacOSX)
			title = "Install_license_manager_as_a_launchd_service";

		FlCheckBox checkbox = new FlCheckBox("installlicman", title);
		addComponent(checkbox, 0, 0);
		
		
		FlGridBagPanel panel = new FlGridBagPanel("settingspanel");
		panel.setFill(GridBagConstraints.HORIZONTAL);
		
		FlLabel label = new FlLabel("loglabel", "Path_to_the_debug_log_file:");
		panel.addComponent(label, 0, 0);
		// The weight is raised just for the text field and reset to 1 afterwards, so the field
		// takes almost all extra width while the Browse button in column 3 keeps weight 1.
		panel.setWeightX(1000000);  
		FlTextField text = new FlTextField("logfile", 30);
		panel.addComponent(text, 0, 1);
		panel.setWeightX(1);
		FlButton button = new FlButton("browse", "Browse...");
		panel.addComponent(button, 0, 3);
		
		label = new FlLabel("servicelabel", "Service_name:");
		panel.addComponent(label, 1, 0);
		panel.setWeightX(1000000);  
		text = new FlTextField("servicename", 8);
		panel.addComponent(text, 1, 1);
		// Read-only display; setControlsEnabled never enables it.
		text.setEnabled(false);
		panel.setWeightX(1);
		
		addComponent(panel, 1, 0);

		panel = new FlGridBagPanel("userpanel");
		panel.setFill(GridBagConstraints.HORIZONTAL);
			
		panel.setWeightX(0);
		label = new FlLabel("userlabel", "User_to_run_license_manager:");
		panel.addComponent(label, 0, 0);
		label.setToolTipText(LocaleManager.translate("User_to_run_the_license_manager_If_left_blank_the_root_account_will_be_used"));
		// Labels get weight 0 and the two fields 40 each, so extra width is split evenly between
		// the user and group fields.
		panel.setWeightX(40);
		text = new FlTextField("user", 8);
		panel.addComponent(text, 0, 1);
		text.setToolTipText(LocaleManager.translate("User_to_run_the_license_manager_If_left_blank_the_root_account_will_be_used"));
		panel.setWeightX(0);
		label = new FlLabel("grouplabel", "Group_of_the_user:");
		panel.addComponent(label, 0, 2);
		label.setToolTipText(LocaleManager.translate("Group_of_the_user_to_run_the_license_manager_If_left_blank_the_default_user_group_will_be_used"));
		panel.setWeightX(40);  
		text = new FlTextField("group", 8);
		panel.addComponent(text, 0, 3);
		text.setToolTipText(LocaleManager.translate("Group_of_the_user_to_run_the_license_manager_If_left_blank_the_default_user_group_will_be_used"));
		panel.setWeightX(0);
		
		addComponent(panel, 2, 0);

		addVerticalStrut(3, 0);

		panel = new FlGridBagPanel("optionspanel");
		panel.setFill(GridBagConstraints.HORIZONTAL);
		panel.setTitledBorder("Additional_license_manager_options");
		
		checkbox = new FlCheckBox("local", "Allow_the_lmdown_command_to_be_executed_only_from_this_computer");
		panel.addComponent(checkbox, 0, 0);

		checkbox = new FlCheckBox("lmdown", "Disable_the_lmdown_command");
		panel.addComponent(checkbox, 1, 0);

		checkbox = new FlCheckBox("lmremove", "Disable_the_lmremove_command");
		panel.addComponent(checkbox, 2, 0);

		addComponent(panel, 4, 0);
			
		// A very large vertical weight on the filler keeps the sections packed at the top.
		setWeightY(1E10F);
		addFiller(false, true);
		
		registerControls();
	}
	
	
	@Override
	public String getPanelId() 
	{
		return LICMAN_ID;
	}
	
	
	@Override
	public String[] getButtonNames()
	{		
		return new String[] {
				"product_information", "back", "next", "cancel"
		};
	}

	
	/**
	 * Apply parameters before exiting the panel.
	 */
	@Override
	public boolean validate2()
	{
		// Returns true without storing anything when the install box is clear; the registry keeps
		// what actionPerformed wrote.
		boolean enabled = getCheckBox("installlicman").isSelected(); 
		
		// Do not display the dialog if user does not install license manager.
		if (!enabled)
			return true;
		
		// Ask before overwriting an existing service.
		if (FlInstallUtil.isLicenseManagerInstalled()) {
		
			String [] status = {
					LocaleManager.translate(
							"Setup_has_detected_that_ZENTARIA_License_Manager_is_already_running_as_a_service."), 
							"Overwrite_existing_ZENTARIA_License_Manager_service?"
			};
			String answ = QuestDlg.askCustom(mainPanel.getMainWindow(), 
					status, 
					new String[]{"yes","no"}, new String[]{"Yes","No"}, "yes");
			// Answering No lets validation go on but records the service as not to be installed.
			if ("no".equals(answ))
				enabled = false;
		}
		
		// The log path is checked on its trimmed text, while the untrimmed text is what gets
		// stored below.
		String logfile = getTextField("logfile").getText().trim();
		if (logfile.length() == 0){
			MessageDlg.showMessage(mainPanel.getMainWindow(), LocaleManager.translate("Log_file_path_cannot_be_empty"));
			return false;
		}
		// On Linux a path with a space is rejected, e.g. /opt/my logs/lm.log.
		if (SystemUtil.isLinux && logfile.contains(" ")){
			MessageDlg.showMessage(mainPanel.getMainWindow(), LocaleManager.translate("Log_file_path_cannot_contain_spaces"));
			return false;
		}

		FlInstallRegistry registry = getRegistry();
		// These values are written before the user check, so a No at the root prompt leaves them
		// stored while the panel stays open.
		registry.setBoolean("options.licmanager.enabled", enabled);
		registry.setBoolean("options.licmanager.install", enabled);
		registry.setBoolean("options.licmanager.local", getCheckBox("local").isSelected());
		registry.setBoolean("options.licmanager.lmdown", getCheckBox("lmdown").isSelected());
		getCheckBox("local").setEnabled(!getCheckBox("lmdown").isSelected());
		registry.setBoolean("options.licmanager.lmremove", getCheckBox("lmremove").isSelected());
		registry.setString("options.licmanager.logfile", getTextField("logfile").getText());

		if (!SystemUtil.isWindows) {
			
			String user = getTextField("user").getText().trim();
			
			// Blank user outside Windows: the dialog defaults to No, and No keeps the user on this
			// panel.
			if (user.length() == 0) 
			{
				// Warn that root will run the license manager.
				String [] status = {
			LocaleManager.translate("You_haven_t_specified_user_to_run_license_manager_-_root_will_be_used_-_this_is_a_potential_security_risk"), 
			"Continue_anyway"
				};
				String answ = QuestDlg.askCustom(mainPanel.getMainWindow(), 
						status, 
						new String[]{"yes","no"}, new String[]{"Yes","No"}, "no");
				
				if ("no".equals(answ))
				{
					return false;
				}
			}
		}
		
		// Stored trimmed; on Windows the hidden fields are saved as well.
		registry.setString("options.licmanager.user", getTextField("user").getText().trim());
		registry.setString("options.licmanager.group", getTextField("group").getText().trim());
		
		return true;
	}
	
	
	/**
	 * Receive and handle GUI actions. 
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		// Dispatch is by exact component name; any other source is handed to the base class.
		String name = ((Component)ev.getSource()).getName();
		FlInstallRegistry  registry = getRegistry();
		
		if (name.equals("installlicman"))
		{
			// Toggling the main box writes both the enabled and install flags and updates every
			// dependent control at once.
			boolean enabled = getCheckBox("installlicman").isSelected();
			registry.setBoolean("options.licmanager.enabled", enabled);
			registry.setBoolean("options.licmanager.install", enabled);
			setControlsEnabled(enabled);
		}
		else if (name.equals("local"))
		{
			registry.setBoolean("options.licmanager.local", getCheckBox("local").isSelected());
		}
		else if (name.equals("lmdown"))
		{
			registry.setBoolean("options.licmanager.lmdown", getCheckBox("lmdown").isSelected());
			// Checking lmdown disables the local option, whose stored value stays as it was.
			getCheckBox("local").setEnabled(!getCheckBox("lmdown").isSelected());
		}
		else if (name.equals("lmremove"))
		{
			registry.setBoolean("options.licmanager.lmremove", getCheckBox("lmremove").isSelected());
		}
		else if (name.equals("browse"))
		{
			browseLogFile();
		}
		else
		{
			super.actionPerformed(ev);
		}
	}

	
	/**
	 * Present a file chooser for log file selection. 
	 */
	private void browseLogFile()
	{		
		FlInstallRegistry registry = getRegistry();
		
		//prepare file filters
		ExtensionFileFilter [] fltlist = new ExtensionFileFilter[2];
		fltlist[0] = new ExtensionFileFilter(new String[] {"log"}, "Log_file");
		fltlist[1] = new ExtensionFileFilter(new String[] {"*"}, "All_files");
		
		// The chooser starts from the path stored in the registry, not from unsaved text in the
		// field.
		File file = InstallUtil.chooseFile(
				mainPanel.getMainWindow(), 
				"Select_Log_File", 
				fltlist, fltlist[0], 
				1, 
				registry.getString("options.licmanager.logfile"));
		
		if (file != null)
		{
			String fileName = file.getAbsolutePath();
			// A name without a dot gets .log, e.g. /var/tmp/lmdebug becomes /var/tmp/lmdebug.log,
			// while lm.txt stays as chosen.
			if (!file.getName().contains("."))
				fileName += ".log";
			getTextField("logfile").setText(fileName);
			// Written to the registry at once, unlike typed text, which waits for validate2.
			registry.setString("options.licmanager.logfile", fileName);
		}
	}
	
	
	/**
	 * Enable/disable all controls on the panel.
	 *  
	 * @param enabled True for enabling, false for disabling.
	 */
	private void setControlsEnabled(boolean enabled)
	{
		// Disables the containing panels and also each label, field and button one by one; the
		// service name field is left as built.
		getGridBagPanel("settingspanel").setEnabled(enabled);
		
		getGridBagPanel("optionspanel").setEnabled(enabled);

		// The user and group controls are built on every platform but only shown outside Windows,
		// so only there are they toggled.
		if (!SystemUtil.isWindows)
		{
			getGridBagPanel("userpanel").setEnabled(enabled);
			getLabel("userlabel").setEnabled(enabled);
			getLabel("grouplabel").setEnabled(enabled);
			getTextField("user").setEnabled(enabled);
			getTextField("group").setEnabled(enabled);
		}
		
		getLabel("loglabel").setEnabled(enabled);
		getTextField("logfile").setEnabled(enabled);
		getButton("browse").setEnabled(enabled);
		
		getLabel("servicelabel").setEnabled(enabled);
		
		// local needs both the main box checked and lmdown clear.
		getCheckBox("local").setEnabled(enabled && !getCheckBox("lmdown").isSelected());
		getCheckBox("lmdown").setEnabled(enabled);
		getCheckBox("lmremove").setEnabled(enabled);
	}
}
