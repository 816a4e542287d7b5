/*
 * Runs the installer's options page: it builds shortcut, proxy, font, Office-interface, update,
 * server-role and Java runtime controls, fills them from the install registry and writes user
 * choices back into that registry. buildContent rebuilds the controls only when forced or when the
 * server flags differ from the last build, and reloads the stored settings on every call.
 * loadSettings decides which controls are shown from the selected install set groups and the
 * operating system. actionPerformed stores each change as it happens, and validate2 writes
 * everything again, checks the custom JRE path and the proxy fields, and returns false to keep the
 * user on the page. Every method finds controls by the names given to them in createControls, so a
 * renamed control must be renamed in all of these places.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.JreUtil;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.MicrosoftProductRegType;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlCheckBox;
import com.zentaria.install.controls.widgets.FlComboBox;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlPanel;
import com.zentaria.install.controls.widgets.FlPasswordField;
import com.zentaria.install.controls.widgets.FlRadioButtonPanel;
import com.zentaria.install.controls.widgets.FlTextField;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.textrenderer.TextRendererService;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.methods.FlLocale;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FlInstOptionsPanel extends FlInstallerPanel
{
  /**
   * Passed to the superclass and returned by getPanelId, so both use the same page key.
   */
  public static final String PANEL_KEY = "options";

  /**
   * Whether the MPH_ROOT group was selected at the previous loadSettings. It starts true, so only
   * a later change from unselected to selected turns on the file association default.
   */
  private boolean oldInstallMph = true;
  /**
   * The server flags used for the last rebuild. buildContent compares the current flags with them
   * to decide whether the control set must be rebuilt.
   */
  private boolean lastIsServer = false;
  private boolean lastAllowChangeServer = false;

  public FlInstOptionsPanel(FlInstallerMainPanel mainPanel)
  {
    super(PANEL_KEY, mainPanel);
  }

  /**
   * Always returns true. Controls are rebuilt only when needed, because the primary/secondary
   * combo box exists only for server installs and its panel's visibility depends on
   * allowChangeServerSettings.
   */
  @Override
  public boolean buildContent(boolean forceRebuild)
  {
    boolean isServer = getInstaller().isInstallServer();
    boolean allowChangeServer = getInstaller().allowChangeServerSettings();

    // Rebuild the controls when forced or when the server settings have changed
    if (forceRebuild || isServer != lastIsServer || allowChangeServer != lastAllowChangeServer)
    {
      // The old components are removed first so the rebuilt controls are not added next to the
      // previous set. addListeners must follow createControls because it looks up the new controls
      // by name.
      removeAll();
      createControls();
      addListeners();
      lastIsServer = isServer;
      lastAllowChangeServer = allowChangeServer;
    }
    // Runs even without a rebuild, so visibility and values follow install set selections made on
    // other pages.
    loadSettings();
    return true;
  }

  /*
   * Create and place controls
   */
  public void createControls()
  {
    FlGridBagPanel shortcutsPanel = new FlGridBagPanel("shortcutspanel");
    FlGridBagPanel powerPointPanel = new FlGridBagPanel("powerpointpanel");
    FlGridBagPanel wordPanel = new FlGridBagPanel("mswordpanel");
    FlGridBagPanel updatePanel = new FlGridBagPanel("updatepanel");
    FlGridBagPanel primarySecondaryPanel = null;
    FlGridBagPanel clearSettingsPanel = new FlGridBagPanel("clearsettingspanel");
    FlGridBagPanel symlinkPanel = new FlGridBagPanel("symlinkspanel");
    String desc = getInstaller().getDescName();

    String text = "Create_X_shortcuts_on_Windows_Desktop#" + desc;
    shortcutsPanel.addComponent(new FlCheckBox("desktop", text), 2, 2);
    text = "Create_X_folder_on_Windows_Start_Menu#" + desc;
    shortcutsPanel.addComponent(new FlCheckBox("startmenu", text), 4, 2);
    text = "#" + LocaleManager.translate("Install_ZENTARIA_Client") + " " + FlVersion.currentVersion().shortNameWithExt();
    shortcutsPanel.addComponent(new FlCheckBox("client", text), 6, 2);
    text = "Add_Windows_Firewall_rules_for_ZENTARIA_programs";
    FlCheckBox firewallCheckbox = new FlCheckBox("firewall", text);
    shortcutsPanel.addComponent(firewallCheckbox, 7, 2);
    firewallCheckbox.setToolTipText(LocaleManager.translate("Allow_ZENTARIA_server_programs_to_make_changes_on_your_computer_without_asking_you_for_further_permissions_during_installation."));
    shortcutsPanel.addComponent(new FlCheckBox("assocfl", "Associate_the_mph_file_type_with_this_installation"), 8, 2);
    text = "Install_DirectX_runtime_binaries";
    FlCheckBox directxCheckbox = new FlCheckBox("directx", text);
    shortcutsPanel.addComponent(directxCheckbox, 14, 2);
    directxCheckbox.setToolTipText(LocaleManager.translate("DirectX_can_be_used_by_ZENTARIA_for_accelerated_graphics_rendering."));

    String settingsText = "#Clear settings from Simsuite 5.0 installation";
    clearSettingsPanel.addComponent(new FlCheckBox("clearsettings", settingsText), 0, 2);

    symlinkPanel.addComponent(new FlCheckBox("linuxlauncher", "Create_ZENTARIA_launcher"), 0, 2);
    // Only the label text depends on administrator rights here. loadSettings also disables the
    // checkbox and clears it for non-administrators.
    String linkText = SystemUtil.isLinuxAdmin()? "Create_symbolic_links_in_usr_local_bin" : "Create_symbolic_links_in_usr_local_bin_requires_administrative_privileges";
    symlinkPanel.addComponent(new FlCheckBox("symlinks", linkText), 1, 2);

    FlGridBagPanel jrePanel = createJrePanel();

    // A panel to set a default font
    FlGridBagPanel fontPanel = new FlGridBagPanel("fontpanel");
    fontPanel.addComponent(new FlLabel("Default_font_in_graphics_and_plot_windows:"), 0, 0, 1, 2);
    fontPanel.addComponent(new FlLabel("Family:"), 1, 0);
    // The font combo box is created empty. updateFontList treats an empty list of shortnames as
    // "not filled yet" and fills it only when a CJK language is active.
    fontPanel.addComponent(new FlComboBox("font", new String[0], new String[0]), 1, 1);
    fontPanel.registerControls();

    // Both Office panels use the same labels. Only the shortnames differ, and those shortnames are
    // the action names handled in actionPerformed.
    String[] texts = new String[] { "Install_for_the_current_user", "Install_for_all_users", "Do_not_install" };
    String[] shortnames = new String[] { "pp_current_user", "pp_all_users", "pp_no_install" };
    FlRadioButtonPanel rbPanel = new FlRadioButtonPanel("ppointradiopanel", texts, shortnames, false);
    rbPanel.setPropagatesEnabled(true);
    powerPointPanel.addComponent(rbPanel, 2, 0);
    shortnames = new String[] { "msword_current_user", "msword_all_users", "msword_no_install" };
    rbPanel = new FlRadioButtonPanel("mswordradiopanel", texts, shortnames, false);
    rbPanel.setPropagatesEnabled(true);
    wordPanel.addComponent(rbPanel, 2, 0);

    updatePanel.addComponent(new FlCheckBox("checkupdatepostinstall", "Check_for_updates_after_installation"), 0, 2);
    updatePanel.addComponent(new FlCheckBox("checkupdate", "Enable_automatic_check_for_updates"), 1, 2);

    // Primary or secondary service
    if (getInstaller().isInstallServer())
    {
      shortnames = new String[] { "primary", "secondary" };
      texts = new String[] { "Primary", "Secondary" };
      FlLabel primaryLabel = new FlLabel("Select_installation_type:");
      String primaryLabelToolTip = LocaleManager.translate("Choose_Primary_for_the_main_ZENTARIA_Server_installation,_or_if_not_installing_ZENTARIA_Server_on_multiple_computers");
      primaryLabel.setToolTipText(primaryLabelToolTip);
      primarySecondaryPanel = new FlGridBagPanel("primarysecondarypanel");
      primarySecondaryPanel.addComponent(primaryLabel, 0, 0);
      FlComboBox primaryBox = new FlComboBox("primarysecondary", texts, shortnames);
      primaryBox.setToolTipText(primaryLabelToolTip);
      primarySecondaryPanel.addComponent(primaryBox, 0, 1);
      primarySecondaryPanel.addFiller(0, 2);
    }

    setFill(GridBagConstraints.HORIZONTAL);
    int row = 0;
    addComponent(shortcutsPanel, row++, 0);
    addComponent(clearSettingsPanel, row++, 0);
    addComponent(symlinkPanel, row++, 0);

    FlGridBagPanel securityPanel = new FlGridBagPanel("securitypanel");
    FlCheckBox setPermSecurityPolicyCheckbox = new FlCheckBox("setsecuritypolicy", "Set_permanent_security_policy_for_applications");
    securityPanel.addComponent(setPermSecurityPolicyCheckbox, 0, 2);
    setPermSecurityPolicyCheckbox.setToolTipText(LocaleManager.translate("Set_security_options_permanently_in_the_next_page_in_the_installer."));
    addComponent(securityPanel, row++, 0);

    FlGridBagPanel proxyPanel = new FlGridBagPanel("proxypanel");
    // Labels get weight 0 and the text fields get 40, 15, 20 and 20. Extra width is therefore
    // shared among the host, port, user and password fields in that ratio. The weight is reset to
    // 0 at the end so later additions are not stretched.
    proxyPanel.setFill(GridBagConstraints.HORIZONTAL);
    proxyPanel.setWeightX(0);
    proxyPanel.addComponent(new FlCheckBox("proxy", "Proxy_server:"), 0, 0);
    proxyPanel.addComponent(new FlLabel("hostnamelabel", "Host_name:"), 0, 1);
    proxyPanel.setWeightX(40);
    proxyPanel.addComponent(new FlTextField("proxyhost", 12), 0, 2);
    proxyPanel.setWeightX(0);
    proxyPanel.addComponent(new FlLabel("portnumberlabel","Port_number:"), 0, 3);
    proxyPanel.setWeightX(15);
    proxyPanel.addComponent(new FlTextField("proxyport", 4), 0, 4);
    proxyPanel.setWeightX(0);
    proxyPanel.addComponent(new FlLabel("usernamelabel", "Username:"), 0, 5);
    proxyPanel.setWeightX(20);
    proxyPanel.addComponent(new FlTextField("proxyuser", 8), 0, 6);
    proxyPanel.setWeightX(0);
    proxyPanel.addComponent(new FlLabel("passwordlabel", "Password:"), 0, 7);
    proxyPanel.setWeightX(20);
    proxyPanel.addComponent(new FlPasswordField("proxypassword", 8), 0, 8);
    proxyPanel.setWeightX(0);

    addComponent(proxyPanel, row++, 0, 1);
    // This is only the initial state. loadSettings sets the proxy panel's visibility again on
    // every load.
    if (!getInstaller().isDownloadFromNet())
      proxyPanel.setVisible(false);
    
    addComponent(fontPanel, row++, 0);
    addComponent(powerPointPanel, row++, 0);
    addComponent(wordPanel, row++, 0);
    addComponent(updatePanel, row++, 0);
    // The panel is added even when it is hidden, so loadSettings can still select the stored
    // primary or secondary value.
    if (primarySecondaryPanel != null)
    {
      addComponent(primarySecondaryPanel, row++, 0);
      primarySecondaryPanel.setVisible(getInstaller().allowChangeServerSettings());
    }
    addComponent(jrePanel, row++, 0);

    if (!SystemUtil.isWindows())
      shortcutsPanel.setVisible(false);
    if (!SystemUtil.isLinux)
      symlinkPanel.setVisible(false);

    // The empty label gets a very large vertical weight so it takes all spare height and keeps the
    // rows at the top. resetWeights stops that weight from carrying over to later additions.
    setWeightY(10000000000.0f);
    addComponent(new FlLabel("verticalpad", ""), row++, 0);
    resetWeights();
    registerControls();

    // The proxy fields start read-only. loadSettings then makes them editable when the stored
    // proxy flag is set.
    if (getInstaller().isDownloadFromNet())
      setProxyEditable(false);
  }

  /**
   * Returns an outer panel named "jrepanel" (loadSettings toggles its visibility) that holds the
   * chooser row and a path row. The path row is hidden until the combo box's selected shortname is
   * "custom".
   */
  private FlGridBagPanel createJrePanel()
  {
    FlGridBagPanel jrePanel = new FlGridBagPanel();
    FlLabel jreLabel = new FlLabel("jrelabel", "Java_runtime_environment");
    FlComboBox jreChooser = new FlComboBox("jrechooser", new String[] { "Built_in", "Custom" },  new String[] {"builtin","custom"});
    jrePanel.addComponent(jreLabel, 0, 0);
    jrePanel.addComponent(jreChooser, 0, 1);

    FlGridBagPanel jrePathPanel = new FlGridBagPanel();
    jrePathPanel.setVisible(false);
    jreChooser.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e)
      {
        boolean custom = "custom".equals(jreChooser.getSelectedShortname());
        jrePathPanel.setVisible(custom);
      }
    });

    FlGridBagPanel panel = new FlGridBagPanel("jrepanel");
    panel.addComponent(jrePanel, 0, 0);
    panel.setFill(GridBagConstraints.HORIZONTAL);

    FlLabel jreLabel2 = new FlLabel();
    jreLabel2.setLocalizedText(String.format("#<html>%s</html>", FlLocale.getString("ZENTARIA_X_default_jre#6.1")));

    jrePathPanel.setFill(GridBagConstraints.HORIZONTAL);
    jrePathPanel.addComponent(jreLabel2, 0, 0, 1, 3);
    jrePathPanel.addComponent(new FlLabel("Location:"), 1, 0);
    jrePathPanel.setFill(GridBagConstraints.HORIZONTAL);
    FlButton browse = new FlButton("jvmbrowse","Browse...");
    jrePathPanel.addComponent(browse, 1, 2);
    // A very large horizontal weight lets the path field take all spare width. It sits in column 1
    // even though it is added after the browse button in column 2.
    jrePathPanel.setWeightX(1000000);
    FlTextField jvmPathField = new FlTextField("jvmpath", 30);
    jrePathPanel.addComponent(jvmPathField, 1, 1);
    browse.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The folder chooser opens at the current field text. A null result, for example after the
        // dialog is cancelled, leaves the field unchanged.
        String path = jvmPathField.getTrimmedText();
        File file = InstallUtil.chooseDirectory(panel, "Select_java_runtime_environment_root_folder", path, false, false);
        if (file != null)
        {
          path = file.getAbsolutePath();
          jvmPathField.setText(path);
        }
      }
    });

    String defaultPath = JreUtil.getDefaultJrePath();
    FlLabel exampleLabel = new FlLabel("Example_X#" + defaultPath);
    exampleLabel.setForeground(new Color(0.5f,0.5f,0.5f));
    // The example label is hidden when JreUtil returns an empty default path, so no empty
    // "Example" line appears.
    exampleLabel.setVisible(!defaultPath.isEmpty());
    jrePathPanel.addComponent(exampleLabel, 2, 0, 1, 3);
    panel.addComponent(jrePathPanel, 2, 0);
    return panel;
  }
  
  /*
   * Add button listeners
   */
  private void addListeners()
  {
    getCheckBox("desktop").addActionListener(this);
    getCheckBox("startmenu").addActionListener(this);
    getCheckBox("client").addActionListener(this);
    getCheckBox("firewall").addActionListener(this);
    getCheckBox("assocfl").addActionListener(this);
    getCheckBox("directx").addActionListener(this);
    getCheckBox("checkupdatepostinstall").addActionListener(this);
    getCheckBox("checkupdate").addActionListener(this);
    getCheckBox("clearsettings").addActionListener(this);
    getCheckBox("linuxlauncher").addActionListener(this);
    getCheckBox("symlinks").addActionListener(this);
    if (getInstaller().isDownloadFromNet())
      getCheckBox("proxy").addActionListener(this);
    getCheckBox("setsecuritypolicy").addActionListener(this);
    if (getInstaller().isInstallServer())
      getComboBox("primarysecondary").addActionListener(this);
    getComboBox("font").addActionListener(this);

    if (!getInstaller().isInstallServer())
    {
      getRadioButton("pp_current_user").addActionListener(this);
      getRadioButton("pp_all_users").addActionListener(this);
      getRadioButton("pp_no_install").addActionListener(this);
      getRadioButton("msword_current_user").addActionListener(this);
      getRadioButton("msword_all_users").addActionListener(this);
      getRadioButton("msword_no_install").addActionListener(this);
    }
  }

  /*
   * Load stored settings
   */
  private void loadSettings()
  {
    boolean newInstall = getInstallerMode() == FlInstaller.Mode.NEW;
    boolean serverInstall = getInstaller().isInstallServer();
    FlInstallRegistry reg = getRegistry();
    boolean mph = getInstaller().getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected();
    boolean dbServer = getInstaller().getInstallSetGroup(InstallSetType.DBSERVER).isSelected();
    boolean mphDbServer = mph || dbServer;
    boolean license = getInstaller().getInstallSetGroup(InstallSetType.LICENSE_MANAGER).isSelected();
    boolean serverSelected = getInstaller().isInstallServer();
    boolean matlab = getInstaller().getInstallSetGroup(InstallSetType.MATLAB_ROOT).isSelected();
    // Example: MPH_ROOT was unselected on the previous load and is selected now, so the
    // association default becomes true. If it was already selected, the stored choice is kept.
    if (mph && !oldInstallMph) // Association mph selected by Default if mph was ticked, but not before
      reg.setBoolean("options.fileassoc.fl", true);
    oldInstallMph = mph;

    getCheckBox("desktop").setSelected(reg.getBoolean("options.shortcut.desktop"));
    getCheckBox("startmenu").setSelected(reg.getBoolean("options.shortcut.startmenu"));
    getCheckBox("client").setSelected(reg.getBoolean("options.installclient"));
    getCheckBox("firewall").setSelected(reg.getBoolean("options.firewall"));
    getCheckBox("assocfl").setSelected(reg.getBoolean("options.fileassoc.fl"));
    getCheckBox("directx").setSelected(reg.getBoolean("options.directx"));
    getCheckBox("checkupdate").setSelected(reg.getBoolean("options.checkupdate"));
    getCheckBox("checkupdatepostinstall").setSelected(reg.getBoolean("options.checkupdatepostinstall"));
    getCheckBox("clearsettings").setSelected(reg.getBoolean("options.clearsettings"));
    getCheckBox("linuxlauncher").setSelected(reg.getBoolean("options.shortcut.linuxlauncher"));
    if (!SystemUtil.isLinuxAdmin())
      getCheckBox("symlinks").setEnabled(false);
    // The stored value is ignored for non-administrators, so the box is always cleared when it is
    // also disabled.
    getCheckBox("symlinks").setSelected(reg.getBoolean("options.shortcut.symlinks") && SystemUtil.isLinuxAdmin());

    getGridBagPanel("proxypanel").setVisible(getInstaller().isDownloadFromNet());
    if (getInstaller().isDownloadFromNet())
    {
      boolean enableProxy = reg.getBoolean("options.proxy");
      getCheckBox("proxy").setSelected(enableProxy);
      getTextField("proxyport").setText(reg.getString("options.proxy.port"));
      getTextField("proxyhost").setText(reg.getString("options.proxy.host"));
      getTextField("proxyuser").setText(reg.getString("options.proxy.user"));
      getPasswordField("proxypassword").setText(reg.getString("options.proxy.password"));
      setProxyEditable(enableProxy);
    }
    getComboBox("jrechooser").setValue(reg.getString("options.jrechoose"));
    String jvmPath = reg.getString("options.jre");
    // An empty stored custom path falls back to the stored default path, so the field is never
    // blank just because the built-in runtime was chosen before.
    if (jvmPath.isEmpty())
      jvmPath = reg.getString("options.jre.default");
    getTextField("jvmpath").setValue(jvmPath);

    FlPanel clearSettingsPanel = (FlPanel) getControl("clearsettingspanel");
    // Shown only for a new, non-server install when an installer settings directory exists and the
    // current version's short name is "5.0". When hidden, the stored flag is forced to false so an
    // earlier choice does not survive.
    boolean displayClearSettings = newInstall && !serverInstall && FlInstallUtil.getInstallerSettingsDir() != null && FlVersion.currentVersion().shortName().equals("5.0");
    if (!displayClearSettings)
      reg.setBoolean("options.clearsettings", false);
    clearSettingsPanel.setVisible(displayClearSettings);

    // Example: a client install with MPH_ROOT selected gives (true || matlab) && true, so the box
    // is visible. A server install without MATLAB_ROOT gives false, so it is hidden.
    getCheckBox("desktop").setVisible((!serverSelected && !dbServer || matlab) && mphDbServer);
    getCheckBox("client").setVisible(serverSelected && newInstall && mph);
    getCheckBox("startmenu").setVisible(SystemUtil.isWindows);
    getCheckBox("firewall").setVisible(SystemUtil.isWindows && (mphDbServer || license));
    getCheckBox("assocfl").setVisible(!serverSelected && mph);
    getCheckBox("directx").setVisible(!serverSelected && !getInstaller().isModifyMode() && mph);
    getCheckBox("linuxlauncher").setVisible(!dbServer && !serverSelected && (mph || license));
    getCheckBox("symlinks").setVisible(!serverSelected && (mph || license));
    getCheckBox("setsecuritypolicy").setVisible(!serverSelected && mph);

    // Selected only when the checkbox is visible (non-server install with MPH_ROOT) and the stored
    // flag is set. setSecurityEnabled then enables or disables the security page to match.
    boolean securitySelected = !serverSelected && mph && reg.getBoolean("options.setsecuritypolicy");
    getCheckBox("setsecuritypolicy").setSelected(securitySelected);

    getGridBagPanel("jrepanel").setVisible(mphDbServer);

    setSecurityEnabled(securitySelected);

    getGridBagPanel("powerpointpanel").setVisible(!serverSelected && SystemUtil.isWindows && mph);
    getRadioButton("pp_current_user").setVisible(!serverSelected && SystemUtil.isWindows);
    getRadioButton("pp_all_users").setVisible(!serverSelected && SystemUtil.isWindows);
    getRadioButton("pp_no_install").setVisible(!serverSelected && SystemUtil.isWindows);
    getGridBagPanel("powerpointpanel").setTitledBorder("Interface_for_Microsoft_PowerPoint");

    // A stored type other than NONE, ALLUSERS or CURRENTUSER falls to default. In that case "do
    // not install" is chosen for server installs or an install directory on a network drive, and
    // "current user" otherwise.
    switch (reg.getMsProductRegType())
    {
      case NONE:
        getRadioButton("pp_no_install").setSelected(true);
        break;
      case ALLUSERS:
        getRadioButton("pp_all_users").setSelected(true);
        break;
      case CURRENTUSER:
        getRadioButton("pp_current_user").setSelected(true);
        break;
      default:
        if (getInstaller().isInstallServer() || SystemUtil.isNetworkDrive(getInstaller().installDir()))
          getRadioButton("pp_no_install").setSelected(true);
        else
          getRadioButton("pp_current_user").setSelected(true);
    }

    getGridBagPanel("mswordpanel").setVisible(!serverSelected && SystemUtil.isWindows && mph);
    getRadioButton("msword_current_user").setVisible(!serverSelected && SystemUtil.isWindows);
    getRadioButton("msword_all_users").setVisible(!serverSelected && SystemUtil.isWindows);
    getRadioButton("msword_no_install").setVisible(!serverSelected && SystemUtil.isWindows);
    getGridBagPanel("mswordpanel").setTitledBorder("Interface_for_Microsoft_Word");

    // Same choice as for PowerPoint, but it reads the alternate registry type used for Word.
    switch (reg.getMsProductRegTypeAlt())
    {
      case NONE:
        getRadioButton("msword_no_install").setSelected(true);
        break;
      case ALLUSERS:
        getRadioButton("msword_all_users").setSelected(true);
        break;
      case CURRENTUSER:
        getRadioButton("msword_current_user").setSelected(true);
        break;
      default:
        if (getInstaller().isInstallServer() || SystemUtil.isNetworkDrive(getInstaller().installDir()))
          getRadioButton("msword_no_install").setSelected(true);
        else
          getRadioButton("msword_current_user").setSelected(true);
    }
    getCheckBox("checkupdate").setVisible(!serverSelected && mph);
    // The Update title is shown only when update options apply: a non-server install with
    // MPH_ROOT, not on Linux. Otherwise the border is empty.
    if (serverSelected || !mph || SystemUtil.isLinux)
      getGridBagPanel("updatepanel").setEmptyBorder();
    else
      getGridBagPanel("updatepanel").setTitledBorder("Update");

    if (getInstaller().isInstallServer())
    {
      boolean primaryServer = reg.getBoolean("options.service.primary");
      getComboBox("primarysecondary").selectShortname(primaryServer ? "primary" : "secondary");
    }

    // Called last because it depends on the current language setting and on whether the font combo
    // box has already been filled.
    updateFontList();
  }

  /**
   * Font family names shared by all instances. Null means not yet fetched. After the first fetch
   * it is never null again (an empty array on failure), so the system font query runs at most
   * once.
   */
  private static String[] fontFamilies = null;

  /**
   * Shows the font panel only for a CJK language on Windows. On the first such call for a combo
   * box, it fills the box from the cached family list and selects the stored font.
   */
  private void updateFontList()
  {
    // Update font list based on the current CJK language's status (if selected language is CJK then the font selector is shown)
    String language = getRegistry().getString("gui.language");
    boolean localeIsCjk = false;
    // Finds the language entry whose code matches the stored language. If no entry matches, the
    // locale counts as non-CJK.
    for (LocaleManager.LanguageEntry en : LocaleManager.getLanguages())
    {
      if (en.getCode().equals(language))
      {
        localeIsCjk = en.isCjk();
        break;
      }
    }
    if (!SystemUtil.isWindows)
      localeIsCjk = false; // Only configure CJK fonts on Windows

    if (localeIsCjk)
    {
      FlComboBox fontBox = getComboBox("font");
      // A combo box rebuilt by createControls is empty again, so it is refilled here from the
      // cached family names without querying the fonts a second time.
      boolean currentLocaleHasCJK = fontBox.getShortnames().length > 0;
      if (!currentLocaleHasCJK)
      {
        // Fetch font families
        if (fontFamilies == null)
        {
          try
          {
            System.setProperty("cs.systemfonts", "on");
            fontFamilies = TextRendererService.getInstance().getAllFontFamilyNames();
          }
          catch (Throwable e)
          {
            // Ignored, an empty list is used below
          }
          if (fontFamilies == null)
            fontFamilies = new String[0]; // No fonts found!
        }
        FlStringList shortnames = new FlStringList();
        FlStringList texts = new FlStringList();
        // Add default font family
        String defaultFont = "default";
        // The "default" shortname always comes first, shown as Vera. A system family literally
        // named "default" is skipped so the shortname is not listed twice.
        shortnames.add(defaultFont);
        texts.add("#Vera");
        // Add all fonts families
        if (fontFamilies != null)
        {
          for (String name : fontFamilies)
          {
            if (!name.equals(defaultFont))
            {
              shortnames.add(name);
              texts.add("#" + name);
            }
          }
        }

        fontBox.updateItems(texts.toArray(), shortnames.toArray());

        // Select saved font
        String storedFontFamily = getRegistry().getString("gui.defaultfont");
        // A stored family that is not in the list is not selected, and the combo box keeps its
        // current selection.
        if (shortnames.contains(storedFontFamily))
          fontBox.selectShortname(storedFontFamily);
      }
      // Example: no system fonts found means the list holds only "default", its length is 1, and
      // the font panel stays hidden.
      localeIsCjk = fontBox.getShortnames().length > 1;
    }
    getGridBagPanel("fontpanel").setVisible(localeIsCjk);
  }

  @Override
  public String getPanelId()
  {
    return PANEL_KEY;
  }

  @Override
  public String[] getButtonNames()
  {
    return new String[] { "product_information", "back", "next", "cancel" };
  }

  /**
   * A checkbox counts as checked only while it is visible. Options hidden for the current install
   * configuration are therefore stored as false.
   */
  private boolean isChecked(String name)
  {
    if (getCheckBox(name).isVisible() && getCheckBox(name).isSelected())
      return true;
    else
      return false;
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    // The source component's name is the switch key. These names are the ones given in
    // createControls and createJrePanel.
    String action = ((Component)event.getSource()).getName();
    FlInstallRegistry reg = getRegistry();
    switch (action)
    {
    case "desktop":
      reg.setBoolean("options.shortcut.desktop", isChecked("desktop"));
      break;
    case "startmenu":
      reg.setBoolean("options.shortcut.startmenu", isChecked("startmenu"));
      break;
    case "client":
      reg.setBoolean("options.installclient", isChecked("client"));
      break;
    case "firewall":
      reg.setBoolean("options.firewall", isChecked("firewall"));
      break;
    case "assocfl":
      reg.setBoolean("options.fileassoc.fl", isChecked("assocfl"));
      break;
    case "directx":
      reg.setBoolean("options.directx", isChecked("directx"));
      break;
    case "checkupdate":
      reg.setBoolean("options.checkupdate", isChecked("checkupdate"));
      break;
    case "checkupdatepostinstall":
      reg.setBoolean("options.checkupdatepostinstall", isChecked("checkupdatepostinstall"));
      break;
    case "clearsettings":
      reg.setBoolean("options.clearsettings", isChecked("clearsettings"));
      break;
    case "linuxlauncher":
      reg.setBoolean("options.shortcut.linuxlauncher", isChecked("linuxlauncher"));
      break;
    case "symlinks":
      reg.setBoolean("options.shortcut.symlinks", isChecked("symlinks"));
      break;
    case "proxy":
      if (getInstaller().isDownloadFromNet())
      {
        reg.setBoolean("options.proxy", isChecked("proxy"));
        setProxyEditable(isChecked("proxy"));
      }
      break;
    // Reads isSelected directly, not isChecked, so visibility does not matter here. The security
    // page is enabled or disabled at once.
    case "setsecuritypolicy":
      boolean securitySelected = getCheckBox("setsecuritypolicy").isSelected();
      reg.setBoolean("options.setsecuritypolicy", securitySelected);
      setSecurityEnabled(securitySelected);
      break;
    // All three PowerPoint cases store whichever button in the group is now selected. The result
    // is the same whether the event came from the newly selected button or from another one.
    case "pp_current_user":
      if (getRadioButton("pp_current_user").isSelected())
        reg.setMsProductRegType(MicrosoftProductRegType.CURRENTUSER);
      else if (getRadioButton("pp_all_users").isSelected())
        reg.setMsProductRegType(MicrosoftProductRegType.ALLUSERS);
      else if (getRadioButton("pp_no_install").isSelected())
        reg.setMsProductRegType(MicrosoftProductRegType.NONE);
      break;
    case "pp_all_users":
      if (getRadioButton("pp_current_user").isSelected())
        reg.setMsProductRegType(MicrosoftProductRegType.CURRENTUSER);
      else if (getRadioButton("pp_all_users").isSelected())
        reg.setMsProductRegType(MicrosoftProductRegType.ALLUSERS);
      else if (getRadioButton("pp_no_install").isSelected())
        reg.setMsProductRegType(MicrosoftProductRegType.NONE);
      break;
    case "pp_no_install":
      if (getRadioButton("pp_current_user").isSelected())
        reg.setMsProductRegType(MicrosoftProductRegType.CURRENTUSER);
      else if (getRadioButton("pp_all_users").isSelected())
        reg.setMsProductRegType(MicrosoftProductRegType.ALLUSERS);
      else if (getRadioButton("pp_no_install").isSelected())
        reg.setMsProductRegType(MicrosoftProductRegType.NONE);
      break;
    // Same group handling as for PowerPoint, but stored as the alternate type used for Word.
    case "msword_current_user":
      if (getRadioButton("msword_current_user").isSelected())
        reg.setMsProductRegTypeAlt(MicrosoftProductRegType.CURRENTUSER);
      else if (getRadioButton("msword_all_users").isSelected())
        reg.setMsProductRegTypeAlt(MicrosoftProductRegType.ALLUSERS);
      else if (getRadioButton("msword_no_install").isSelected())
        reg.setMsProductRegTypeAlt(MicrosoftProductRegType.NONE);
      break;
    case "msword_all_users":
      if (getRadioButton("msword_current_user").isSelected())
        reg.setMsProductRegTypeAlt(MicrosoftProductRegType.CURRENTUSER);
      else if (getRadioButton("msword_all_users").isSelected())
        reg.setMsProductRegTypeAlt(MicrosoftProductRegType.ALLUSERS);
      else if (getRadioButton("msword_no_install").isSelected())
        reg.setMsProductRegTypeAlt(MicrosoftProductRegType.NONE);
      break;
    case "msword_no_install":
      if (getRadioButton("msword_current_user").isSelected())
        reg.setMsProductRegTypeAlt(MicrosoftProductRegType.CURRENTUSER);
      else if (getRadioButton("msword_all_users").isSelected())
        reg.setMsProductRegTypeAlt(MicrosoftProductRegType.ALLUSERS);
      else if (getRadioButton("msword_no_install").isSelected())
        reg.setMsProductRegTypeAlt(MicrosoftProductRegType.NONE);
      break;
    case "primarysecondary":
      reg.setBoolean("options.service.primary", getComboBox("primarysecondary").getSelectedShortname().equals("primary"));
      break;
    case "font":
      {
        // An empty family name is stored while the font panel is hidden, so a non-CJK setup keeps
        // no stale font choice.
        String fontFamilyName = "";
        if (getGridBagPanel("fontpanel").isVisible())
          fontFamilyName = getComboBox("font").getSelectedShortname();
        getRegistry().setString("gui.defaultfont", fontFamilyName);
      }
      break;
    default:
      // Names not handled above, such as the page buttons, go to the superclass.
      super.actionPerformed(event);
    }
  }

  /**
   * Changes only the editable state of the four proxy fields and the colour of their labels. The
   * proxy checkbox itself stays usable.
   */
  private void setProxyEditable(boolean enableProxy)
  {
    getTextField("proxyhost").setEditable(enableProxy);
    getTextField("proxyport").setEditable(enableProxy);
    getTextField("proxyuser").setEditable(enableProxy);
    getPasswordField("proxypassword").setEditable(enableProxy);

    if (enableProxy)
    {
      getLabel("hostnamelabel").setForeground(Color.BLACK);
      getLabel("portnumberlabel").setForeground(Color.BLACK);
      getLabel("usernamelabel").setForeground(Color.BLACK);
      getLabel("passwordlabel").setForeground(Color.BLACK);
    }
    else
    {
      getLabel("hostnamelabel").setForeground(Color.GRAY);
      getLabel("portnumberlabel").setForeground(Color.GRAY);
      getLabel("usernamelabel").setForeground(Color.GRAY);
      getLabel("passwordlabel").setForeground(Color.GRAY);
    }
  }

  @Override
  public boolean validate2()
  {
    FlInstallRegistry reg = getRegistry();

    reg.setBoolean("options.shortcut.desktop", isChecked("desktop"));
    reg.setBoolean("options.shortcut.startmenu", isChecked("startmenu"));
    reg.setBoolean("options.installclient", isChecked("client"));
    reg.setBoolean("options.firewall", isChecked("firewall"));
    reg.setBoolean("options.fileassoc.fl", isChecked("assocfl"));
    reg.setBoolean("options.directx", isChecked("directx"));
    reg.setBoolean("options.checkupdate", isChecked("checkupdate"));
    reg.setBoolean("options.checkupdatepostinstall", isChecked("checkupdatepostinstall"));
    reg.setBoolean("options.clearsettings", isChecked("clearsettings"));
    reg.setBoolean("options.shortcut.linuxlauncher", isChecked("linuxlauncher"));
    reg.setBoolean("options.shortcut.symlinks", isChecked("symlinks"));

    String jrechoose = getComboBox("jrechooser").getSelectedShortname();
    if (jrechoose.equals("custom"))
    {
      String jvmPath = getTextField("jvmpath").getText().trim();
      JreUtil.JRECompatibility comp = JreUtil.checkCompatibility(jvmPath);
      if (comp.status == JreUtil.JRECompatibility.Status.DIDNOTFIND)
      {
        // JRE not found, check common locations .../jre
        for (String test : new String[] { "jre-11", "jdk-11", "jre", "jdk" })
        {
          Path ptest = Paths.get(jvmPath, test);
          String spath = ptest.toString();
          JreUtil.JRECompatibility testComp = JreUtil.checkCompatibility(spath);
          if (testComp.status != JreUtil.JRECompatibility.Status.DIDNOTFIND)
          {
            jvmPath = spath;
            comp = testComp;
            break;
          }
        }
      }
      String answer = "no";
      // NO and DIDNOTFIND show the message and stop. UNKNOWN and LOWMINORVERSION ask the user,
      // with No as the default. YES continues. Any status not listed leaves the answer as "no" and
      // stops.
      switch (comp.status)
      {
      case NO:
      case DIDNOTFIND:
        MessageDlg.showMessage(mainPanel.getMainWindow(), comp.message);
        return false;
      case UNKNOWN:
        answer = QuestDlg.askCustom(mainPanel.getMainWindow(), new String[] { "Could_not_determine_if_selected_java_runtime_environment_version_is_supported", "Continue_anyway" }, new String[] { "yes", "no" }, new String[] { "Yes", "No" }, "no");
        break;
      case LOWMINORVERSION:
        answer = QuestDlg.askCustom(mainPanel.getMainWindow(), new String[] { comp.message, "Continue_anyway" }, new String[] { "yes", "no" }, new String[] { "Yes", "No" }, "no");
        break;
      case YES:
        answer = "yes";
        break;
      }
      if ("no".equals(answer))
        return false;
      // Stored as an absolute path, so a relative entry is resolved against the installer's
      // working directory.
      reg.setString("options.jre", Paths.get(jvmPath).toAbsolutePath().toString());
    }
    else
      reg.setString("options.jre", "");

    reg.setString("options.jrechoose", jrechoose);

    if (getInstaller().isDownloadFromNet() && getControl("proxypanel").isVisible())
    {
      // Each proxy problem asks the user, and Yes continues. Examples: a port of "0" or "70000"
      // triggers the range warning, "abc" makes parseInt throw and triggers the integer warning,
      // and "" triggers the missing-port warning. Values are stored trimmed, and an invalid port
      // is stored as text if the user continues.
      if (isChecked("proxy"))
      {
        String port = getTextField("proxyport").getText().trim();
        String host = getTextField("proxyhost").getText().trim();
        String user = getTextField("proxyuser").getText().trim();
        char passchars[] = getPasswordField("proxypassword").getPassword();
        String password = new String(passchars);
        if (host.length() == 0)
        {
          if ("no".equals(QuestDlg.askCustom(mainPanel.getMainWindow(), new String[] { "You_haven't_specified_a_proxy_server_host", "Continue_anyway" }, new String[] { "yes", "no" }, new String[] { "Yes", "No" }, "no")))
            return false;
        }
        if (port.length() != 0)
        {
          try
          {
            int portno = Integer.parseInt(port);
            if (portno < 1 || portno > 65535)
            {
              if ("no".equals(QuestDlg.askCustom(mainPanel.getMainWindow(), new String[] { "Proxy_server_port_number_must_be_between_1_and_65535", "Continue_anyway" }, new String[] { "yes", "no" }, new String[] { "Yes", "No" }, "no")))
                return false;
            }
          }
          catch (Exception ex)
          {
            if ("no".equals(QuestDlg.askCustom(mainPanel.getMainWindow(), new String[] { "Proxy_server_port_number_must_be_an_integer", "Continue_anyway" }, new String[] { "yes", "no" }, new String[] { "Yes", "No" }, "no")))
              return false;
          }
        }
        else
        {
          if ("no".equals(QuestDlg.askCustom(mainPanel.getMainWindow(), new String[] { "You_haven't_specified_port_for_the_proxy_server", "Continue_anyway" }, new String[] { "yes", "no" }, new String[] { "Yes", "No" }, "no")))
            return false;
        }
        reg.setBoolean("options.proxy", isChecked("proxy"));
        reg.setString("options.proxy.port", port);
        reg.setString("options.proxy.host", host);
        reg.setString("options.proxy.user", user);
        reg.setString("options.proxy.password", password);
      }
    }

    // Repeated here so the registry matches the radio buttons even when no radio events were
    // handled, as in server installs where those listeners are not added.
    if (getRadioButton("pp_current_user").isSelected())
    {
      reg.setMsProductRegType(MicrosoftProductRegType.CURRENTUSER);
    }
    else if (getRadioButton("pp_all_users").isSelected())
    {
      reg.setMsProductRegType(MicrosoftProductRegType.ALLUSERS);
    }
    else if (getRadioButton("pp_no_install").isSelected())
    {
      reg.setMsProductRegType(MicrosoftProductRegType.NONE);
    }
    if (getRadioButton("msword_current_user").isSelected())
    {
      reg.setMsProductRegTypeAlt(MicrosoftProductRegType.CURRENTUSER);
    }
    else if (getRadioButton("msword_all_users").isSelected())
    {
      reg.setMsProductRegTypeAlt(MicrosoftProductRegType.ALLUSERS);
    }
    else if (getRadioButton("msword_no_install").isSelected())
    {
      reg.setMsProductRegTypeAlt(MicrosoftProductRegType.NONE);
    }
    // Installing either Office interface for the current user or for all users triggers a
    // confirmation when the install directory is on a network drive.
    if (getRadioButton("pp_current_user").isSelected() || getRadioButton("pp_all_users").isSelected() ||
      getRadioButton("msword_current_user").isSelected() || getRadioButton("msword_all_users").isSelected())
    {
      if (SystemUtil.isNetworkDrive(getInstaller().installDir()))
      {
        if ("no".equals(QuestDlg.askCustom(mainPanel.getMainWindow(), new String[] {"The_installer_detected_that_the_destination_folder_is_on_a_network_drive", "Continue_anyway" }, new String[] { "yes", "no" }, new String[] { "Yes", "No" }, "no")))
          return false;
      }
    }

    if (getComboBox("primarysecondary") != null)
      reg.setBoolean("options.service.primary", getComboBox("primarysecondary").getSelectedShortname().equals("primary"));

    // Stored again here and the security page state refreshed, so the page matches the checkbox
    // when the user moves on.
    boolean securitySelected = getCheckBox("setsecuritypolicy").isSelected();
    reg.setBoolean("options.setsecuritypolicy", securitySelected);
    setSecurityEnabled(securitySelected);
    return true;
  }

  private void setSecurityEnabled(boolean securitySelected)
  {
    // For database server installs the security page's enabled state is left as it is, while the
    // progress labels are refreshed in every case.
    if (!getInstaller().isInstallDbServer())
      mainPanel.getInstallerPanel("security").setEnabled(securitySelected);
    mainPanel.updateProgressLabelVisibility();
  }

  @Override
  public boolean isEnabled()
  {
    // The page is skipped in uninstall mode and in silent installs, even when the superclass would
    // enable it.
    FlInstaller.Mode mode = getInstallerMode();
    return super.isEnabled() && (mode != FlInstaller.Mode.UNINSTALL) && !getInstaller().isSilent();
  }
}
