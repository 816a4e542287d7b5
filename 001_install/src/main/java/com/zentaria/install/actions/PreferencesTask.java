/*
 * Writes the install-time preference files. execute skips database server installs and copies a
 * 3Dconnexion configuration on non-server installs. It then writes the default preferences file
 * and, for Multiphysics installs, a security preferences file. install3DxConfig runs before
 * writePreferences because its outcome, kept in a static flag, decides whether the 3D mouse
 * preference is turned on. Write failures only log warnings.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.OrderedProperties;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public class PreferencesTask implements CustomTask {
  private final FlInstaller installer;
  /**
   * Static, so shared by all instances; install3DxConfig resets it to false and sets it true only
   * after a successful copy, and writePreferences reads it.
   */
  private static boolean tdConnexionConfigCopied = false;

  public PreferencesTask(FlInstaller installer) {
    this.installer = installer;
  }

  @Override
  public void init() {
    // Nothing to do
  }

  @Override
  public void execute(ProgressListener progressListener, String matlabRoot) {
    // No preference files for database server installations
    if (installer.isInstallDbServer()) {
      return;
    }
    
    if (!installer.isInstallServer()) {
      install3DxConfig();
    }
    
    FlInstallUtil.logInfo("Creating default preferences file");
    writePreferences(matlabRoot);
    if (installer.isInstallMultiphysics()) {
      writeSecurityPreferences();
    }
  }

  @Override
  public void preUninstall() {
    // Nothing to do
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
    // Nothing to do
  }

  @Override
  public void stage() {
    // Nothing to do
  }

  private void install3DxConfig() {
    // The reset comes before the Windows and directory checks, so any early return leaves the flag
    // false.
    tdConnexionConfigCopied = false;

    if (!SystemUtil.isWindows()) {
      return;
    }

    // The target is the 3DxWare Cfg folder under the ProgramData environment variable; when it is
    // not a directory no copy is tried and the mouse preference stays off.
    File cfgDir = new File(SystemUtil.getEnvironmentVariable("ProgramData") + "/3Dconnexion/3DxWare/Cfg");
    if (!cfgDir.isDirectory()) {
      return;
    }
    FlInstallUtil.logInfo("Installing 3Dconnexion configuration file");
    File installDir = installer.installDir();
    File src = new File(installDir, "data/3dx/ZENTARIA.xml");
    File dst = new File(cfgDir, "ZENTARIA.xml");
    try {
      FlFileUtil.copyFile(src, dst);
      tdConnexionConfigCopied = true;
    } catch (IOException e) {
      FlInstallUtil.logWarning("Failed to copy 3Dconnexion configuration file: " + e.getMessage());
    }
  }

  /**
   * Write default preferences file.
   */
  private void writePreferences(String matlabRoot) {
    File installDir = installer.installDir();
    FlInstallRegistry registry = installer.registry();
    File prefFile = new File(installDir, SystemUtil.getInstallDefaultPrefsFileName());
    Properties prefs = new OrderedProperties();

    if (matlabRoot != null) {
      prefs.setProperty("livelinks.matlab.matlabpath", matlabRoot);
    }

    String proeRoot = registry.getString("path.proe");
    // Written whenever path.proe is non-null; an empty string still produces an empty proeroot
    // entry.
    if (proeRoot != null) {
      prefs.setProperty("livelinks.proe.proeroot", proeRoot);
    }
    // A new random UUID is generated on every run, so each call writes a different value.
    prefs.setProperty("installer.installer.uuid", UUID.randomUUID().toString());
    if (tdConnexionConfigCopied) {
      prefs.setProperty("graphicsinteraction.mouse.3dmouse", "on");
    }

    // These keys are written only for non-runtime installs; the font is skipped when
    // gui.defaultfont is empty, and help.source.location is set only when the doc type is NO.
    if (!installer.isInstallRuntime()) {
      prefs.setProperty("general.language.language", registry.getString("gui.language"));
      String defaultFont = registry.getString("gui.defaultfont");
      if (!defaultFont.isEmpty()) {
        prefs.setProperty("graphics.font.family", defaultFont);
      }
      prefs.setProperty("updates.update.check", registry.getBoolean("options.checkupdate") ? "on" : "off");
      if (registry.getDocType() == FlInstallRegistry.DocType.NO) {
        prefs.setProperty("help.source.location", "online");
      }
    }

    FileOutputStream prefOut = null;
    try {
      prefOut = new FileOutputStream(prefFile);
      // store writes with no header comment; finally closes the stream whether or not store
      // failed, and close errors get their own warning.
      prefs.store(prefOut, null);
    } catch (Exception e) {
      FlInstallUtil.logWarning("Preference file '" + prefFile.toString() + "' is not writable."
              + " Preferences cannot be stored. " + e.getMessage());
    } finally {
      if (prefOut != null) {
        try {
          prefOut.close();
        } catch (IOException e) {
          FlInstallUtil.logWarning("Error closing preference output stream. " + e.getMessage());
        }
      }
    }
  }

  private void writeSecurityPreferences() {
    File installDir = installer.installDir();
    FlInstallRegistry registry = installer.registry();
    Properties prefs = new OrderedProperties();

    // When options.setsecuritypolicy is false no keys are added, but the security file is still
    // written with no properties.
    if (registry.getBoolean("options.setsecuritypolicy")) {
      final String[] keys = new String[]{
        "security.zentaria.allowbatch",
        "security.zentaria.allowexternalprocess",
        "security.zentaria.allowexternallibraries",
        "security.zentaria.allowexternalmatlab",
        "security.zentaria.allowmethods",
        "security.zentaria.allowapplications",
        "security.external.enable",
        "security.external.propertypermission",
        "security.external.runtimepermission",
        "security.external.filepermission",
        "security.external.socketpermission",
        "security.external.netpermission",
        "security.external.reflectpermission",
        "security.external.securitypermission",};

      for (String key : keys) {
        // Each key is copied under the same name from the registry into the security preferences.
        prefs.setProperty(key, registry.getString(key));
      }
    }
    File spFile = new File(installDir, SystemUtil.getInstallSecurityPrefsFileName());
    FileOutputStream prefOut = null;
    try {
      prefOut = new FileOutputStream(spFile);
      prefs.store(prefOut, null);
    } catch (Exception e) {
      FlInstallUtil.logWarning("Preference file '" + spFile.toString() + "' is not writable."
              + " Preferences cannot be stored. " + e.getMessage());
    } finally {
      if (prefOut != null) {
        try {
          prefOut.close();
        } catch (IOException e) {
          FlInstallUtil.logWarning("Error closing preference output stream. " + e.getMessage());
        }
      }
    }
  }
}
