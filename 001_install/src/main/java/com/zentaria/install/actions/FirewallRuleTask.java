/*
 * Adds inbound Windows firewall rules for the installed server and license manager executables
 * when the installer runs custom tasks after install, and removes them after uninstall. Of the
 * lifecycle callbacks, only execute and postUninstall do any work. Both paths get the shared rule
 * name from buildRuleName, so adding and removing address the same rules. The two license manager
 * executables get their own fixed rule names, which removal also targets.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallConstants;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.InstallUtil;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.installer.ProgressListener;

import java.io.File;

public class FirewallRuleTask implements CustomTask {
  private final FlInstaller installer;

  /**
   * The installer supplies the registry, install directory, install-type flags and selected
   * install sets that both rule paths read.
   */
  public FirewallRuleTask(FlInstaller installer) {
    this.installer = installer;
  }

  @Override
  public void init() {
    // Intentionally left empty.
  }

  @Override
  public void stage() {
    // Intentionally left empty.
  }

  @Override
  public void preInstall() {
    // Intentionally left empty.
  }

  @Override
  public void postInstall() {
    // Intentionally left empty.
  }

  @Override
  public void preUninstall() {
    // Intentionally left empty.
  }

  @Override
  public void execute(ProgressListener progress, String message) {
    addFirewallRules();
  }

  @Override
  public void postUninstall() {
    removeFirewallRules();
  }

  /**
   * Builds the version folder prefix plus an install-type suffix plus " - Inbound". The database
   * server check wins over the server check, and a client-only install gets no suffix. For
   * example, a secondary server install yields prefix + "SecondaryServer - Inbound", while a plain
   * client yields prefix + " - Inbound".
   */
  private static String buildRuleName(FlInstaller installer) {
    String name = InstallConstants.latestVersionFolder;

    if (installer.isInstallDbServer()) {
      name += "ModelManagerServer";
    } else if (installer.isInstallServer()) {
      name += installer.isSecondary() ? "SecondaryServer" : "Server";
    }

    name += " - Inbound";
    return name;
  }

  private void addFirewallRules() {
    FlInstallRegistry registry = installer.registry();
    // Nothing is added off Windows or when the firewall option is not set in the registry. Removal
    // at uninstall checks only the platform.
    if (!SystemUtil.isWindows || !registry.getBoolean("options.firewall")) {
      return;
    }

    File installDir = installer.installDir();
    String ruleName = buildRuleName(installer);

    // Each block first removes every rule under ruleName, unless an earlier block already did, then
    // adds one entry per executable under that same name.
    boolean dbServerRulesAdded = installer.isInstallDbServer()
        && installer.getInstallSetGroup(InstallSetType.DBSERVER).isSelected();
    if (dbServerRulesAdded) {
      InstallUtil.removeFirewallRule(ruleName);
      InstallUtil.addFirewallRule(ruleName,
          new File(installDir, "bin/win64/comsolmodelmanagerserver.exe"));
      InstallUtil.addFirewallRule(ruleName,
          new File(installDir, "bin/win64/comsolmodelmanagerservice.exe"));
    }

    if (installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected()) {
      // The server branch is checked before the multiphysics branch, so an install flagged as both
      // gets only the server executables under the rule.
      if (installer.isInstallServer()) {
        if (!dbServerRulesAdded) {
          InstallUtil.removeFirewallRule(ruleName);
        }
        InstallUtil.addFirewallRule(ruleName, new File(installDir, "bin/win64/comsolserver.exe"));
        InstallUtil.addFirewallRule(ruleName, new File(installDir, "bin/win64/comsolservice.exe"));
        InstallUtil.addFirewallRule(ruleName,
                new File(installDir, "bin/win64/comsolservicesecondary.exe"));
        InstallUtil.addFirewallRule(ruleName,
                new File(installDir, "bin/win64/comsolappserver.exe"));
        InstallUtil.addFirewallRule(ruleName,
                new File(installDir, "bin/win64/comsolclusterappserver.exe"));
      } else if (installer.isInstallMultiphysics()) {
        if (!dbServerRulesAdded) {
          InstallUtil.removeFirewallRule(ruleName);
        }
        InstallUtil.addFirewallRule(ruleName, new File(installDir, "bin/win64/comsolmphserver.exe"));
        InstallUtil.addFirewallRule(ruleName,
                new File(installDir, "bin/win64/comsolclustermphserver.exe"));
        InstallUtil.addFirewallRule(ruleName, new File(installDir, "bin/win64/comsoldocserver.exe"));
      }
    }

    // License manager rules use fixed names that do not depend on ruleName, and they are added
    // without first removing earlier rules of the same name.
    if (installer.getInstallSetGroup(InstallSetType.LICENSE_MANAGER).isSelected()) {
      InstallUtil.addFirewallRule(InstallConstants.latestVersionFolder + " LMCOMSOL - Inbound",
              new File(installDir, "license/win64/LMCOMSOL.exe"));
      InstallUtil.addFirewallRule(InstallConstants.latestVersionFolder + " lmgrd - Inbound",
              new File(installDir, "license/win64/lmgrd.exe"));
    }
  }

  private void removeFirewallRules() {
    if (!SystemUtil.isWindows()) {
      return;
    }

    // The name is recomputed from the installer flags at uninstall time, so it matches the name
    // used when adding only if those flags read the same as they did during install.
    String ruleName = buildRuleName(installer);
    InstallUtil.removeFirewallRule(ruleName);
    InstallUtil.removeFirewallRule(InstallConstants.latestVersionFolder + " LMCOMSOL - Inbound");
    InstallUtil.removeFirewallRule(InstallConstants.latestVersionFolder + " lmgrd - Inbound");
  }
}
