/*
 * Shows the installer's security options as thirteen check boxes and one combo box, and keeps them
 * in step with the install registry. The first call to buildContent builds the widgets and
 * attaches the listeners. Every call then reloads all controls from the registry. Each change a
 * user makes goes through actionPerformed, which writes the matching key straight away, and
 * validate2 writes all fourteen values again. Controls are found by the component name given when
 * they are built. A name must therefore match across buildUi, addListeners, loadSettings,
 * actionPerformed and validate2, or the lookup reaches a different control or none.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.controls.widgets.FlCheckBox;
import com.zentaria.install.controls.widgets.FlComboBox;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.util.methods.FlLocale;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

/**
 * Installer panel that edits the security settings stored in the install registry. User-facing
 * permissions live under "security.zentaria.*" and the enforced-restriction permissions under
 * "security.external.*".
 */
public class FlInstSecurityPanel extends FlInstallerPanel
{
  /**
   * Key handed to the base class. getPanelId returns the same text as a separate literal, so the
   * two must be changed together to stay equal.
   */
  public static final String panelKey = "security";

  public FlInstSecurityPanel (FlInstallerMainPanel aMainPanel)
  {
    super(panelKey,aMainPanel);
  }

  @Override
  public boolean buildContent (boolean firstTime)
  {
    // Widgets and listeners are made only on the first call. loadSettings runs on every call, so
    // the controls show the registry's current values each time the panel is built.
    if (firstTime)
    {
      buildUi();
      addListeners();
    }

    loadSettings();

    return true;
  }


  //
  //  Builds UI elements.
  //

  public void buildUi()
  {
    // general permission checkboxes

    int els = 0;

    // The "General" group holds the checkboxes that map to "security.zentaria.*" keys.
    FlGridBagPanel generalPanel = new FlGridBagPanel("generalpanel");
    generalPanel.setTitledBorder("General");

    // Each widget in a group takes the next index as the first grid argument of addComponent. A
    // new control only needs to be placed in sequence, and the filler stays after the last one.
    int col = 0;

    // The first argument is the component name that getCheckBox uses later. The second is a text
    // key, and the tooltip key is usually that key with _tooltip added.
    FlCheckBox check = new FlCheckBox("allowbatch","Allow_batch_jobs");
    generalPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_batch_jobs_tooltip"));

    check = new FlCheckBox("allowexternalprocess","Allow_external_processes");
    generalPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_external_processes_tooltip"));

    check = new FlCheckBox("allowexternallibraries","Allow_external_libraries");
    generalPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_external_libraries_tooltip"));

    // This box is always built. loadSettings hides it unless the MATLAB root install set group is
    // selected, but it is still loaded and saved while hidden.
    check = new FlCheckBox("allowexternalmatlab","Allow_external_MATLAB_functions");
    generalPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_external_MATLAB_functions_tooltip"));

    check = new FlCheckBox("allowmethods","Allow_running_methods");
    generalPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_running_application_methods_tooltip"));

    check = new FlCheckBox("allowapplications","Allow_running_applications");
    generalPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_running_applications_tooltip"));

    generalPanel.addFiller(true,false);

    // els numbers the panel's own rows in order: 0 the general group, 1 the enforce box, 2 the
    // methods group and 3 the padding label.
    addComponent(generalPanel,els++,0);

    // security enable button

    check = new FlCheckBox("enforcesecurity","Enforce_security_restrictions");
    // This box stands outside both groups and maps to security.external.enable. Clicking it
    // enables or disables every check box and the combo box in the methods group through
    // setSecurityEnabled.
    addComponent(check,els++,0);
    check.setToolTipText(FlLocale.getString("Enforce_security_restrictions_tooltip"));

    // security plugin permissions

    FlGridBagPanel methodPanel = new FlGridBagPanel("methodlibpanel");
    // Each control in this group maps to a security.external.* key.
    methodPanel.setTitledBorder("Methods_and_Java_libraries");

    col = 0;
    check = new FlCheckBox("allowsystemprops","Allow_access_to_system_properties");
    methodPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_access_to_system_properties_tooltip"));

    check = new FlCheckBox("allowchangeruntime","Allow_changes_to_the_runtime_system");
    methodPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_changes_to_the_runtime_system_tooltip"));

    // Keeps the label and the combo box together, so the pair takes a single slot in the methods
    // group. The label goes at 0,0 and the combo box at 0,1.
    FlGridBagPanel subPanel = new FlGridBagPanel("filepermissionpanel");
    subPanel.setFill(GridBagConstraints.HORIZONTAL);
    FlLabel label = new FlLabel("File_system_access");
    subPanel.addComponent(label,0,0);
    label.setToolTipText(FlLocale.getString("File_system_access_tooltip"));

    // Display keys and short names pair by index: Temporary_and_application_files goes with
    // limited, and All_files goes with full. Only the short name is written to the registry, and
    // loadSettings selects the entry by it.
    FlComboBox combo = new FlComboBox("filepermission",
      new String[] {"Temporary_and_application_files","All_files"},
      new String[] {"limited","full"});
    subPanel.addComponent(combo,0,1);
    combo.setToolTipText(FlLocale.getString("File_system_access_tooltip"));
    // The sub-panel takes one index in the column sequence, just as a single check box does.
    methodPanel.addComponent(subPanel,col++,0);

    check = new FlCheckBox("socketpermission","Allow_access_to_network_sockets");
    methodPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_access_to_network_sockets_tooltip"));

    check = new FlCheckBox("netpermission","Allow_control_of_the_network_authentication_method");
    methodPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_control_of_the_network_authentication_method_tooltip"));

    check = new FlCheckBox("reflectpermission","Allow_access_to_classes_through_reflection");
    methodPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_access_to_classes_through_reflection_tooltip"));

    check = new FlCheckBox("securitypermission","Allow_access_to_runtime_security_settings");
    methodPanel.addComponent(check,col++,0);
    check.setToolTipText(FlLocale.getString("Allow_access_to_runtime_security_settings_tooltip"));

    methodPanel.addFiller(true,false);

    addComponent(methodPanel,els++,0);

    // leftover space

    setWeightY(1e10f);

    // The empty label is the row that receives the spare height from setWeightY above. The groups
    // therefore stay sized to their content.
    label = new FlLabel("verticalpad","");
    addComponent(label,els++,0);

    // buttons

    addButtons();
    registerControls();
  }

  /**
   * Sends every one of the fourteen controls to this panel's actionPerformed. A control left out
   * here reaches the registry only when validate2 runs.
   */
  private void addListeners()
  {
    getCheckBox("allowbatch").addActionListener(this);
    getCheckBox("allowexternalprocess").addActionListener(this);
    getCheckBox("allowexternallibraries").addActionListener(this);
    getCheckBox("allowexternalmatlab").addActionListener(this);
    getCheckBox("allowmethods").addActionListener(this);
    getCheckBox("allowapplications").addActionListener(this);
    getCheckBox("enforcesecurity").addActionListener(this);
    getCheckBox("allowsystemprops").addActionListener(this);
    getCheckBox("allowchangeruntime").addActionListener(this);
    getComboBox("filepermission").addActionListener(this);
    getCheckBox("socketpermission").addActionListener(this);
    getCheckBox("netpermission").addActionListener(this);
    getCheckBox("reflectpermission").addActionListener(this);
    getCheckBox("securitypermission").addActionListener(this);
  }

  /**
   * Copies registry values into the controls, each one reading the key that actionPerformed and
   * validate2 write for it. Only selection and visibility change here; the enabled state of the
   * methods-group controls is left as it is.
   */
  private void loadSettings()
  {
    FlInstallRegistry registry = getRegistry();

    // general checkboxes

    getCheckBox("allowbatch").setSelected(
      registry.getBoolean("security.zentaria.allowbatch"));

    getCheckBox("allowexternalprocess").setSelected(
      registry.getBoolean("security.zentaria.allowexternalprocess"));

    getCheckBox("allowexternallibraries").setSelected(
      registry.getBoolean("security.zentaria.allowexternallibraries"));

    // The visibility test asks the installer whether the MATLAB root install set group is
    // selected. The visibility is redone on every showing, so it follows choices made on other
    // pages.
    FlCheckBox allowExternalMatlab = getCheckBox("allowexternalmatlab");
    allowExternalMatlab.setSelected(
      registry.getBoolean("security.zentaria.allowexternalmatlab"));
    allowExternalMatlab.setVisible(
      getInstaller().getInstallSetGroup(InstallSetType.MATLAB_ROOT).isSelected());

    getCheckBox("allowmethods").setSelected(
      registry.getBoolean("security.zentaria.allowmethods"));

    getCheckBox("allowapplications").setSelected(
      registry.getBoolean("security.zentaria.allowapplications"));

    // enforce security checkboxes

    getCheckBox("enforcesecurity").setSelected(
      registry.getBoolean("security.external.enable"));

    getCheckBox("allowsystemprops").setSelected(
      registry.getBoolean("security.external.propertypermission"));

    getCheckBox("allowchangeruntime").setSelected(
      registry.getBoolean("security.external.runtimepermission"));

    // The file permission combo box is restored by short name, either limited or full, not by its
    // display text.
    getComboBox("filepermission").selectShortname(
      registry.getString("security.external.filepermission"));

    getCheckBox("socketpermission").setSelected(
      registry.getBoolean("security.external.socketpermission"));

    getCheckBox("netpermission").setSelected(
      registry.getBoolean("security.external.netpermission"));

    getCheckBox("reflectpermission").setSelected(
      registry.getBoolean("security.external.reflectpermission"));

    getCheckBox("securitypermission").setSelected(
      registry.getBoolean("security.external.securitypermission"));
  }

  @Override
  public void actionPerformed (ActionEvent e)
  {
    // Each control is told apart by the component name set in buildUi. The source is cast to
    // Component, so every event must come from a Swing or AWT component.
    String name = ((Component)e.getSource()).getName();

    FlInstallRegistry reg = getRegistry();

    // change data model

    if (name.equals("allowbatch"))
    {
      // Each branch writes only its own key and does so at once, so the registry holds the change
      // before validate2 runs.
      reg.setBoolean("security.zentaria.allowbatch",
        getCheckBox("allowbatch").isSelected());
    }
    else
    if (name.equals("allowexternalprocess"))
    {
      reg.setBoolean("security.zentaria.allowexternalprocess",
        getCheckBox("allowexternalprocess").isSelected());
    }
    else
    if (name.equals("allowexternallibraries"))
    {
      reg.setBoolean("security.zentaria.allowexternallibraries",
        getCheckBox("allowexternallibraries").isSelected());
    }
    else
    if (name.equals("allowexternalmatlab"))
    {
      reg.setBoolean("security.zentaria.allowexternalmatlab",
        getCheckBox("allowexternalmatlab").isSelected());
    }
    else
    if (name.equals("allowmethods"))
    {
      reg.setBoolean("security.zentaria.allowmethods",
        getCheckBox("allowmethods").isSelected());
    }
    else
    if (name.equals("allowapplications"))
    {
      reg.setBoolean("security.zentaria.allowapplications",
        getCheckBox("allowapplications").isSelected());
    }
    else
    if (name.equals("enforcesecurity"))
    {
      // Besides storing the flag, this branch enables or disables the methods-group controls to
      // match the box.
      boolean on = getCheckBox("enforcesecurity").isSelected();
      reg.setBoolean("security.external.enable",on);
      setSecurityEnabled(on);
    }
    else
    if (name.equals("allowsystemprops"))
    {
      reg.setBoolean("security.external.propertypermission",
        getCheckBox("allowsystemprops").isSelected());
    }
    else
    if (name.equals("allowchangeruntime"))
    {
      reg.setBoolean("security.external.runtimepermission",
        getCheckBox("allowchangeruntime").isSelected());
    }
    else
    if (name.equals("filepermission"))
    {
      // The combo box stores its short name, limited or full, which is the value loadSettings
      // selects by.
      reg.setString("security.external.filepermission",
        getComboBox("filepermission").getSelectedShortname());
    }
    else
    if (name.equals("socketpermission"))
    {
      reg.setBoolean("security.external.socketpermission",
        getCheckBox("socketpermission").isSelected());
    }
    else
    if (name.equals("netpermission"))
    {
      reg.setBoolean("security.external.netpermission",
        getCheckBox("netpermission").isSelected());
    }
    else
    if (name.equals("reflectpermission"))
    {
      reg.setBoolean("security.external.reflectpermission",
        getCheckBox("reflectpermission").isSelected());
    }
    else
    if (name.equals("securitypermission"))
    {
      reg.setBoolean("security.external.securitypermission",
        getCheckBox("securitypermission").isSelected());
    }
    else
    {
      // Names not listed above go to the base class.
      super.actionPerformed(e);
    }
  }

  /**
   * Toggles only whether the seven methods-group controls can be edited. Their selections and
   * registry values stay as they are, and validate2 still writes them.
   */
  private void setSecurityEnabled (boolean enable)
  {
    FlCheckBox cb;

    cb = getCheckBox("allowsystemprops");
    cb.setEnabled(enable);

    cb = getCheckBox("allowchangeruntime");
    cb.setEnabled(enable);

    FlComboBox combo = getComboBox("filepermission");
    combo.setEnabled(enable);

    cb = getCheckBox("socketpermission");
    cb.setEnabled(enable);

    cb = getCheckBox("netpermission");
    cb.setEnabled(enable);

    cb = getCheckBox("reflectpermission");
    cb.setEnabled(enable);

    cb = getCheckBox("securitypermission");
    cb.setEnabled(enable);
  }


  //
  //  Overrides from parent class.
  //

  @Override
  public String getPanelId()
  {
    // The same text as panelKey.
    return "security";
  }

  @Override
  public String[] getButtonNames()
  {
    return new String[] {"product_information","back","next","cancel"};
  }

  /**
   * Writes all fourteen control values to the registry, repeating what actionPerformed did for
   * each click. The registry then matches the page even for keys that no click wrote, and the
   * method always returns true.
   */
  @Override
  public boolean validate2()
  {
    FlInstallRegistry registry = getRegistry();

    // write data to registry

    registry.setBoolean("security.zentaria.allowbatch",
      getCheckBox("allowbatch").isSelected());

    registry.setBoolean("security.zentaria.allowexternalprocess",
      getCheckBox("allowexternalprocess").isSelected());

    registry.setBoolean("security.zentaria.allowexternallibraries",
      getCheckBox("allowexternallibraries").isSelected());

    // Written even while the box is hidden, so the key keeps its loaded value unless the user
    // changed it.
    registry.setBoolean("security.zentaria.allowexternalmatlab",
      getCheckBox("allowexternalmatlab").isSelected());

    registry.setBoolean("security.zentaria.allowmethods",
      getCheckBox("allowmethods").isSelected());

    registry.setBoolean("security.zentaria.allowapplications",
      getCheckBox("allowapplications").isSelected());

    registry.setBoolean("security.external.enable",
      getCheckBox("enforcesecurity").isSelected());

    registry.setBoolean("security.external.propertypermission",
      getCheckBox("allowsystemprops").isSelected());

    registry.setBoolean("security.external.runtimepermission",
      getCheckBox("allowchangeruntime").isSelected());

    // The file permission is the only value stored as a string, using the combo box's short name.
    registry.setString("security.external.filepermission",
      getComboBox("filepermission").getSelectedShortname());

    registry.setBoolean("security.external.socketpermission",
      getCheckBox("socketpermission").isSelected());

    registry.setBoolean("security.external.netpermission",
      getCheckBox("netpermission").isSelected());

    registry.setBoolean("security.external.reflectpermission",
      getCheckBox("reflectpermission").isSelected());

    registry.setBoolean("security.external.securitypermission",
      getCheckBox("securitypermission").isSelected());

    return true;
  }

}
