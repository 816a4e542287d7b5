/*
 * Rewrites launcher .ini files under an installation's bin directory. It drops lines that contain
 * given fragments, swaps exact-match lines through a replace map, replaces the line after each -vm
 * marker with a JVM path and appends new lines. Callers build these lists from registry options
 * and the selected install sets: one for a normal install or update, one for runtime installs, and
 * one that copies the server and service launchers into secondary variants carrying a primary
 * server URI. Each added setting is paired with a removal fragment for the same key, so rerunning
 * replaces the old line instead of stacking a second one.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.JreUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class IniFileUpdater {
  /**
   * Adds some lines in the bin/*.ini files.
   */
  static void addLinesToIniFiles(FlInstaller installer, File installationDir, boolean postUpdate) {
    FlInstallUtil.logInfo("FlInstallActions.addLinesToIniFiles");

    FlInstallRegistry registry = installer.registry();
    File binDir = new File(installationDir, "bin");

    FlStringList addList = new FlStringList();
    FlStringList removeList = new FlStringList();
    Map<String,String> replaceMap = new HashMap();

    // Only on update is -Dcs.ckl always removed and then re-added only when a vendor is set, and
    // the splash path is swapped toward the vendor or default plugin. A fresh install leaves both
    // untouched.
    if (postUpdate) {
      // Post-update
      final String oldSplash = "-Dosgi.splashPath=platform:/base/plugins/com.zentaria.util/";
      final String newSplash = "-Dosgi.splashPath=platform:/base/plugins/com.zentaria.guimph/";
      removeList.add("-Dcs.ckl");

      if (!registry.hasVendor()) {
        // Replace-map keys must equal a whole line, so a splash line with any extra text is left
        // as it is.
        replaceMap.put(newSplash, oldSplash);
      } else {
        replaceMap.put(oldSplash, newSplash);
        addList.add("-Dcs.ckl");
      }
    }

    // The standalone compiler switch is turned on only when the compiler set is selected without
    // the main product set. Every other combination of selections forces it off.
    boolean onlyComCompiler = !installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected()
        && installer.getInstallSetGroup(InstallSetType.COMSOLCOMPILER).isSelected();

    String turnOnCompiler = "-Dcs.standalonecompiler=on";
    String turnOffCompiler = "-Dcs.standalonecompiler=off";

    if (onlyComCompiler) {
      replaceMap.put(turnOffCompiler, turnOnCompiler);
    } else {
      replaceMap.put(turnOnCompiler, turnOffCompiler);
    }

    // Port and prefs-directory lines are written only for server installs whose settings may be
    // changed. A null port leaves the existing port line in place.
    if (installer.isInstallServer() && installer.allowChangeServerSettings()) {
      if (registry.getString("options.service.port") != null) {
        removeList.add("-Dcs.defaultserviceport=");
        addList.add("-Dcs.defaultserviceport=" +
                registry.getString("options.service.port"));
      }

      // The prefs-directory line is rewritten when secondary servers are allowed or when this
      // install is itself a secondary.
      if (registry.getBoolean("options.service.allowsecondary")
              || installer.isSecondary()) {
        removeList.add("-Dcs.prefsdir=");
        addList.add("-Dcs.prefsdir="
                + registry.getString("options.service.prefsdir"));
      }
    }

    // A database server install writes the same service port, but under -Dcs.port.
    if (installer.isInstallDbServer()
        && registry.getString("options.service.port") != null) {
      removeList.add("-Dcs.port=");
      addList.add("-Dcs.port="
          + registry.getString("options.service.port"));
    }

    // An empty jre option selects the bundled JVM. Otherwise the JVM library path is resolved
    // against the chosen root directory.
    String jrePathSetting = registry.getString("options.jre");
    String jrePath = null;
    if (jrePathSetting.isEmpty()) {
      jrePath = JreUtil.getBundledJrePath();
    } else {
      Path rootPath = Paths.get(jrePathSetting);
      Path jvm = rootPath.resolve(JreUtil.getJvmLibraryPath());
      jrePath = jvm.toString();
    }

    // The lists are built even when bin is missing; only the file rewrite is skipped.
    if (!binDir.exists()) {
      return;
    }

    // Any failure, including unchecked ones, is logged rather than propagated, so a broken ini
    // file does not abort the install.
    try {
      applyToIniFiles(binDir,
          addList.toArray(),
          removeList.toArray(),
          replaceMap,
          jrePath);
    } catch (Throwable e) {
      FlInstallUtil.logError(
          "Failed to update launcher ini files. " + e.toString());
    }
  }

  /**
   * Adds some lines in the bin/*.ini files.
   */
  static void addRuntimeIniLines(FlInstaller installer, File installationDir) {
    FlInstallUtil.logInfo("FlInstallActions.addLinesToIniFiles");

    FlStringList addList = new FlStringList();
    FlStringList removeList = new FlStringList();
    Map<String,String> replaceMap = new HashMap();

    FlStringList bottomList = new FlStringList();

    // The marker is prepended through the top list and also matched for removal, so a rerun leaves
    // exactly one marker, at the top of each file.
    final String rtcheck = "# Runtime Updated";
    bottomList.add(rtcheck);
    removeList.add(rtcheck);

    // Security manager, policy and verification options are stripped in any form. Then
    // verification is disabled and cs.javasecurity is set to off.
    removeList.add("-Djava.security.manager");
    removeList.add("-Djava.security.policy");

    removeList.add("-Dcs.javasecurity");
    removeList.add("-Xverify:");

    addList.add("-Xverify:none");
    removeList.add("-Dcs.javasecurity=");

    addList.add("-Dcs.javasecurity=off");

    FlInstallRegistry registry = installer.registry();

    // Only macOS and Linux architectures move the OSGi configuration and instance areas under the
    // user's home. On other platforms runtimeFolder stays empty and those lines are left alone.
    String runtimeFolder = "";
    if (registry.getBoolean("arch.maci64") || registry.getBoolean("arch.macarm64")) {
      runtimeFolder = "@user.home/Library/Preferences/ZENTARIA/"
          + FlInstallUtil.getRuntimeFolderName();
    }
    else if (registry.getBoolean("arch.glnxa64") || registry.getBoolean("arch.glnxarm64")) {
      runtimeFolder = "@user.home/.zentaria/" + FlInstallUtil.getRuntimeFolderName();
    }

    if (!runtimeFolder.isEmpty()){
      removeList.add("-Dosgi.configuration.area=");
      addList.add("-Dosgi.configuration.area=" + runtimeFolder + "/configuration/zentaria");
      removeList.add("-Dosgi.instance.area=");
      addList.add("-Dosgi.instance.area=" + runtimeFolder + "/workspace/zentaria");
    }

    final String defaultSplash = "-Dosgi.splashPath=platform:/base/plugins/com.zentaria.util/";
    final String runtimeSplash = "-Dosgi.splashPath=platform:/base/plugins/com.zentaria.runtimebuilder/";
    replaceMap.put(defaultSplash, runtimeSplash);

    // Runtime installs always point the -vm line at the bundled JVM and ignore the jre option.
    String jrePath = JreUtil.getBundledJrePath();
    // Unlike addLinesToIniFiles, this does not check that bin exists. A missing path is neither a
    // directory nor an .ini file, so nothing is written. Only IOException and FlException are
    // caught here.
    try {
      updateIniFiles(new File(installationDir, "bin"), addList.toArray(),
          removeList.toArray(), replaceMap, bottomList.toArray(), jrePath);
    } catch (IOException | FlException e) {
      FlInstallUtil.logError("Failed to update launcher ini files. " + e.toString());
    }
  }

  /**
   * Writes lines to the bin/*.ini files.
   *
   * @param binPath a file pointing to a directory.
   * @param addList a list of lines to add.
   * @param removeList a list of fragments; lines containing one are removed.
   */
  private static void applyToIniFiles(File binPath,
          String[] addList, String[] removeList,
          Map<String,String> replaceMap,
          String jrePath) throws IOException
  {
    // Normal installs and updates prepend no lines.
    updateIniFiles(binPath, addList, removeList, replaceMap, new String[0], jrePath);
  }

  /**
   * Walks binPath recursively and rewrites each .ini file in place. The result is the top lines
   * first, then the filtered and replaced old lines, then addList.
   */
  private static void updateIniFiles(File binPath,
          String[] addList, String[] removeList,
          Map<String,String> replaceMap,
          String[] topList, String jrePath) throws IOException
  {
    if (binPath.isDirectory()) {
      File[] filesList = binPath.listFiles();
      // listFiles returns null on an I/O error or when the path cannot be listed, and that subtree
      // is then skipped.
      if (filesList == null) {
        return;
      }

      for (File file : filesList) {
        updateIniFiles(file, addList, removeList, replaceMap, topList, jrePath);
      }
      return;
    }
    else if (!binPath.getAbsolutePath().endsWith(".ini")) {
      return;
    }

    boolean isSetupLauncher = binPath.getName().equals("setuplauncher.ini");

    String[] oldLines = FlFileUtil.readLines(binPath);
    FlStringList lines = new FlStringList();

    for (String topLine : topList) {
      lines.add(topLine);
    }

    boolean change = false;
    for (String line : oldLines) {
      // The -vm check runs before removal and replacement, so neither the marker nor the line
      // after it can be dropped or replaced by the lists.
      if (line.equals("-vm")) {
        // Keep this -vm line and change the next line.
        lines.add(line);
        change = true;
        continue;
      }

      if (change) {
        change = false;
        // setuplauncher.ini keeps its own vm path; other launchers get jrePath.
        if (isSetupLauncher) {
          lines.add(line);
        } else {
          lines.add(jrePath);
        }

        continue;
      }

      boolean remove = false;
      // The scan stops at the first matching fragment; a line is kept only if it contains none of
      // them.
      for (int i = 0; !remove && i < removeList.length; i++) {
        // indexOf also matches commented-out lines.
        remove = line.indexOf(removeList[i]) > -1;
      }

      if (remove) {
        continue;
      }

      // Replacement happens after removal, so a line dropped by a fragment is never replaced.
      if (replaceMap.containsKey(line)) {
        line = replaceMap.get(line);
      }
      lines.add(line);
    }

    // Added lines always go at the end. For example, an old "-Dcs.port=1" with remove fragment
    // "-Dcs.port=" and added line "-Dcs.port=2" ends up as a single "-Dcs.port=2" at the bottom.
    for (String addLine : addList) {
      lines.add(addLine);
    }
    FlFileUtil.writeLines(binPath, lines.toArray());
  }

  /**
   * Builds a primary server URI from the primary host and a port, then writes it into secondary
   * copies of the server and service launchers. The port is the primary port for a secondary
   * install, and this install's own port otherwise.
   */
  static void createSecondaryIniFiles(FlInstaller installer, File installationDir) {
    FlInstallUtil.logInfo("FlInstallActions.createSecondaryIniFiles");

    FlInstallRegistry registry = installer.registry();
    File binDir = new File(installationDir, "bin");

    FlStringList addList = new FlStringList();
    FlStringList removeList = new FlStringList();
    Map<String,String> replaceMap = new HashMap();

    String primaryPort;
    if (installer.isSecondary()) {
      primaryPort = registry.getString("options.service.primaryport");
    } else {
      primaryPort = registry.getString("options.service.port");
    }
    removeList.add("-Dcs.primaryserveruri=");
    addList.add("-Dcs.primaryserveruri=ws://" +
            registry.getString("options.service.primaryhost") + ":"
            + primaryPort);

    // Both lists always hold one entry at this point, so whether bin exists decides if anything is
    // written.
    if ((addList.size() > 0 || removeList.size() > 0 || replaceMap.size() > 0)
            && binDir.exists()) {
      try {
        updateSecondaryIniFiles(binDir, addList.toArray(),
                removeList.toArray(), replaceMap);
      } catch (Throwable e) {
        FlInstallUtil.logError(
                "Failed to create secondary launcher ini files. "
                        + e.toString());
      }
    }
  }

  /**
   * Writes the *secondary".ini files.
   *
   * @param binPath a file pointing to the directory that contains the non-secondary file.
   * @param addList a list of lines to add.
   * @param removeList a list of fragments; lines containing one are removed.
   */
  private static void updateSecondaryIniFiles(File binPath,
          String[] addList, String[] removeList, Map<String,String> replaceMap) throws IOException
  {
    if (binPath.isDirectory()) {
      File[] filesList = binPath.listFiles();
      if (filesList == null) {
        return;
      }

      for (File file : filesList) {
        updateSecondaryIniFiles(file, addList, removeList, replaceMap);
      }
      return;
    }
    else if (!(binPath.getAbsolutePath().endsWith("comsolserver.ini")
            || binPath.getAbsolutePath().endsWith("comsolservice.ini"))) {
      return;
    }

    // replace swaps every ".ini" in the absolute path. The copy therefore sits beside its source
    // with "secondary" before the extension, for example server.ini becomes serversecondary.ini.
    File iniFile = new File(binPath.getAbsolutePath().replace(".ini", "secondary.ini"));

    FlFileUtil.copyFile(binPath, iniFile);

    String[] lines = FlFileUtil.readLines(iniFile);
    FlStringList newLines = new FlStringList();

    // Remove default values first.
    for (String line : lines) {
      boolean remove = false;
      for (int i = 0; !remove && i < removeList.length; i++) {
        // indexOf also matches commented-out lines.
        remove = line.indexOf(removeList[i]) > -1;
      }

      if (remove) {
        continue;
      }

      if (replaceMap.containsKey(line)) {
        line = replaceMap.get(line);
      }
      newLines.add(line);
    }

    // Add the new values second.
    for (String addLine : addList) {
      newLines.add(addLine);
    }

    FlFileUtil.writeLines(iniFile, newLines.toArray());
  }

  /**
   * The private constructor blocks instances; the class offers only static helpers.
   */
  private IniFileUpdater() {

  }
}
