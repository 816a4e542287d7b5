/*
 * Registers and unregisters the installation's links to CAD and office applications across the
 * install and uninstall phases. execute runs the shared CAD step, then Excel, PowerPoint and Word
 * for non-server installs, and finally the Cape Open bridge on 64-bit Windows when its conditions
 * hold. postInstall repeats only the CAD and Excel registration. preUninstall undoes them through
 * InstallUtil's unregister calls. Every step takes its choices from the installer's install set
 * selections and registry keys.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.InstallUtil;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class CadRegistrationTask implements CustomTask {
  private final FlInstaller installer;

  public CadRegistrationTask(FlInstaller installer) {
    this.installer = installer;
  }

  @Override
  public void init() {
  }

  @Override
  public void execute(ProgressListener progressListener, String matlabRoot) {
    File installDir = installer.installDir();
    // When install/bin is not a directory, execute returns before any registration, so no step
    // below runs and no progress message is set.
    if (!FlFileUtil.isDirectory(new File(installDir, "bin"))) {
      return;
    }

    // The listener may be null; the message is set before the CAD step and cleared to an empty
    // string after it, so only registerCadPlugins runs under CAD_registration.
    if (progressListener != null) {
      progressListener.setMessage("CAD_registration");
    }
    registerCadPlugins();
    if (progressListener != null) {
      progressListener.setMessage("");
    }

    // Not registered for server installations
    if (!installer.isInstallServer()) {
      registerExcelAddin();
      configurePowerPoint();
      configureMsWord();
    }

    FlInstallRegistry registry = installer.registry();
    // Both the platform check and the arch.win64 flag must hold; off Windows the flag is never
    // read because && short-circuits.
    if (SystemUtil.isWindows() && registry.getBoolean("arch.win64")) {
      if (installer.isInstallMultiphysics() && installer.getInstallSetGroup(InstallSetType.CHEM_ROOT).isSelected()) {
        // Setup Cape Open bridge for 64-bit Windows Multiphysics installations
        // with the CHEM install set selected
        InstallUtil.getInstance().registerCapeOpenBridge(installDir);
      }
    }
  }

  @Override
  public void preUninstall() {
    File installDir = installer.installDir();
    FlInstallRegistry registry = installer.registry();

    // The CAD, Revit, ProE and Creo unregister calls run for every installation type with no
    // install set check; only Excel, PowerPoint and Word are skipped on servers.
    InstallUtil.getInstance().unregisterSolidWorksPlugin(installDir);
    InstallUtil.getInstance().unregisterInventorInterface(installDir);
    InstallUtil.getInstance().unregisterSolidEdgeInterface(installDir);
    InstallUtil.getInstance().unregisterAutoCADInterface(installDir);
    
    if (!installer.isInstallServer()) {
      InstallUtil.getInstance().unregisterExcelInterface(installDir);
      InstallUtil.getInstance().unregisterPowerPointInterface(installDir);
      InstallUtil.getInstance().unregisterMsWordInterface(installDir);
    }
    
    InstallUtil.getInstance().unregisterRevitInterface(installDir);
    final File proeDir = new File(registry.getString("path.proe"));
    InstallUtil.getInstance().unregisterProEPlugin(installDir, proeDir);
    InstallUtil.getInstance().unregisterCreoPPlugin(installDir);

    // Unlike execute, uninstall removes the Cape Open bridge on any Windows Multiphysics install,
    // without checking arch.win64 or the CHEM install set.
    if (SystemUtil.isWindows() && installer.isInstallMultiphysics()) {
      InstallUtil.getInstance().unregisterCapeOpenBridge(installDir);
    }
  }

  @Override
  public void postUninstall() {
    // Nothing to do
  }

  @Override
  public void preInstall() {
    // Nothing to do
  }

  @Override
  public void postInstall() {
    // Unlike execute, postInstall does not check for the bin directory and leaves out PowerPoint,
    // Word and the Cape Open bridge.
    registerCadPlugins();
    // Not registered for server installations
    if (!installer.isInstallServer()) {
      registerExcelAddin();
    }
  }

  @Override
  public void stage() {
    // Nothing to do
  }

  /**
   * Each plugin is registered when its install set is selected, or on a command-line runtime
   * install when its registry flag is set; each registered plugin adds its license type.
   */
  private void registerCadPlugins() {
    final File installDir = installer.installDir();
    final FlInstallRegistry registry = installer.registry();
    // A HashSet collapses duplicates, and ll.dat gets the names in hash iteration order, not in
    // the order of the checks below.
    final Set<LicenseType> licenseTypes = new HashSet<LicenseType>();
    // True only for a runtime install with registerll set; a runtime install with registerll false
    // and ll_auto true registers AutoCAD only if LLAC_ROOT is selected.
    final boolean installedViaCli = installer.isInstallRuntime() && registry.getBoolean("registerll");

    if (installedViaCli) {
      FlInstallUtil.logInfo("Running CAD LiveLink registration");
    }

    if (installer.getInstallSetGroup(InstallSetType.LLAC_ROOT).isSelected() || (installedViaCli && registry.getBoolean("ll_auto"))) {
      InstallUtil.getInstance().registerAutoCADPlugin(installDir);
      licenseTypes.add(LicenseType.LLAUTOCAD);
    }

    if (installer.getInstallSetGroup(InstallSetType.LLINV_ROOT).isSelected() || (installedViaCli && registry.getBoolean("ll_inv"))) {
      InstallUtil.getInstance().registerInventorInterface(installDir);
      licenseTypes.add(LicenseType.LLINVENTOR);
    }

    // ProE is keyed on a non-empty path.proe string instead of a boolean flag, and the same path
    // becomes the ProE directory passed to registration.
    if (installer.getInstallSetGroup(InstallSetType.LLPROE_ROOT).isSelected() || (installedViaCli && !registry.getString("path.proe").isEmpty())) {
      final File proeDir = new File(registry.getString("path.proe"));
      InstallUtil.getInstance().registerProEPlugin(installDir, proeDir);
      licenseTypes.add(LicenseType.LLPROENGINEER);
    }

    if (installer.getInstallSetGroup(InstallSetType.LLCREOP_ROOT).isSelected() || (installedViaCli && registry.getBoolean("ll_creo"))) {
      InstallUtil.getInstance().registerCreoPPlugin(installDir);
      licenseTypes.add(LicenseType.LLCREOPARAMETRIC);
    }

    if (installer.getInstallSetGroup(InstallSetType.LLREVIT_ROOT).isSelected() || (installedViaCli && registry.getBoolean("ll_revit"))) {
      InstallUtil.getInstance().registerRevitInterface(installDir);
      licenseTypes.add(LicenseType.LLREVIT);
    }

    // SolidEdge
    if (installer.getInstallSetGroup(InstallSetType.LLSE_ROOT).isSelected() || (installedViaCli && registry.getBoolean("ll_solide"))) {
      InstallUtil.getInstance().registerSolidEdgeInterface(installDir);
      licenseTypes.add(LicenseType.LLSOLIDEDGE);
    }

    // SolidWorks
    if (installer.getInstallSetGroup(InstallSetType.LLSW_ROOT).isSelected() || (installedViaCli && registry.getBoolean("ll_soildw"))) {
      InstallUtil.getInstance().registerSolidWorksPlugin(installDir);
      licenseTypes.add(LicenseType.LLSOLIDWORKS);
    }

    // LLMATLAB is only listed, never registered here. It is added only on the command-line path
    // with a non-empty MATLAB path: path.matlab for a new install, path.old.matlab otherwise.
    if (installedViaCli && !registry.getString(installer.getInstallerMode() == FlInstaller.Mode.NEW ? "path.matlab" : "path.old.matlab").isEmpty()) {
      licenseTypes.add(LicenseType.LLMATLAB);
    }

    // Write the LiveLink license list for runtime installations
    if (installer.isInstallRuntime()) {
      writeLicenseFile(licenseTypes);
    }
  }

  private void writeLicenseFile(Set<LicenseType> licenseTypes) {
    final File islDir = installer.islDir();
    final File llDatFile = new File(islDir, "ll.dat");
    // Each enum constant becomes its name() string; an empty set reaches writeLines as an empty
    // array.
    final String[] names = licenseTypes.stream().map((LicenseType x) -> x.name()).toArray((int size) -> new String[size]);

    try {
      FlFileUtil.writeLines(llDatFile, names);
    } catch (FlException ex) { // Only warn if the license file could not be written
      FlInstallUtil.logWarning("Unable to write ll.dat: " + ex.getMessage());
    }
  }

  private void registerExcelAddin() {
    final File installDir = installer.installDir();
    final FlInstallRegistry registry = installer.registry();

    if (installer.getInstallSetGroup(InstallSetType.LLEXCEL_ROOT).isSelected()) {
      boolean allUsers = registry.getBoolean("options.llexcel.allusers");
      InstallUtil.getInstance().registerExcelInterface(installDir, allUsers);
    }
  }

  private void configurePowerPoint() {
    if (!installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected()) {
      return;
    }
    
    final File installDir = installer.installDir();
    final FlInstallRegistry registry = installer.registry();
    
    // NOTSET leaves any existing PowerPoint registration as it is, NONE unregisters it, and
    // ALLUSERS or CURRENTUSER register it with true or false as the all-users argument.
    switch (registry.getMsProductRegType()) {
      case NOTSET:
        break;
      case NONE:
        InstallUtil.getInstance().unregisterPowerPointInterface(installDir);
        break;
      case ALLUSERS:
        InstallUtil.getInstance().registerPowerPointInterface(installDir, true);
        break;
      case CURRENTUSER:
        InstallUtil.getInstance().registerPowerPointInterface(installDir, false);
        break;
    }
  }

  private void configureMsWord() {
    if (!installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected()) {
      return;
    }
    
    final File installDir = installer.installDir();
    final FlInstallRegistry registry = installer.registry();
    
    // Word uses the same four-way choice as PowerPoint but reads getMsProductRegTypeAlt, so the
    // two products are set independently.
    switch (registry.getMsProductRegTypeAlt()) {
      case NOTSET:
        break;
      case NONE:
        InstallUtil.getInstance().unregisterMsWordInterface(installDir);
        break;
      case ALLUSERS:
        InstallUtil.getInstance().registerMsWordInterface(installDir, true);
        break;
      case CURRENTUSER:
        InstallUtil.getInstance().registerMsWordInterface(installDir, false);
        break;
    }
  }
}
