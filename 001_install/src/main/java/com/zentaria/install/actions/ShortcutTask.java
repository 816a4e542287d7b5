/*
 * Creates and removes the operating-system shortcuts for an installation. FlInstaller supplies the
 * install folder, the option registry, the selected install-set groups and the install kind
 * (multiphysics, server, model-manager server or runtime). On Windows, ShortcutBuilder writes
 * shortcuts to the all-users desktop, to a start-menu folder named after the installer's
 * description name, and to a launchers folder inside the install folder. On Linux it adds
 * /usr/local/bin symlinks and a desktop entry, on Linux and macOS an update symlink, and on macOS
 * it copies the server icon into the Setup and Update app bundles. execute builds everything and
 * postUninstall removes it again, while most failures are logged rather than thrown.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.InstallUtil;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.FlFileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ShortcutTask implements CustomTask {
   /**
    * Source of every path, option, install-set selection and install-kind flag used below; it is
    * read afresh on each call, so the results follow whatever state it holds at that moment.
    */
   private final FlInstaller installer;
   /**
    * Window styles passed to ShortcutBuilder: ARG_ONE for the shortcuts started with the "matlab"
    * argument and ARG_TWO for the one started with "simulink".
    */
   private static final int ARG_ONE = 1;
   private static final int ARG_TWO = 2;
   private static final int ARG_ZERO = 0;
   private static final int ARG_ONE_ALT = 1;

   public ShortcutTask(FlInstaller installer) {
      this.installer = installer;
   }

   @Override
   public void init() {
   }

   /**
    * A null listener is allowed and only skips the status text. Runtime installs skip every
    * desktop and start-menu shortcut, but the update links and macOS icon steps below still run
    * for them. matlabPath is handed through to the creators, which accept it only when an
    * executable exists under its bin/win64 or bin/win32 folder.
    */
   @Override
   public void execute(ProgressListener listener, String matlabPath) {
      if (!this.installer.isInstallRuntime()) {
         if (listener != null) {
            listener.setStatus("Shortcuts");
         }

         this.createShortcuts(matlabPath);
      }

      // This check sits outside the runtime guard, so a runtime install with the model, compiler
      // or db-server set selected still gets Update and Setup links.
      boolean hasMph = this.installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected();
      boolean hasCompiler = this.installer.getInstallSetGroup(InstallSetType.COMSOLCOMPILER).isSelected();
      boolean hasDbServer = this.installer.getInstallSetGroup(InstallSetType.DBSERVER).isSelected();
      if (hasMph || hasCompiler || hasDbServer) {
         this.createUpdateLinks();
      }

      // Server installs on macOS show the server icon on their Setup and Update apps instead of
      // the bundled one.
      if (this.installer.isInstallServer() && SystemUtil.isMacOSX) {
         this.updateMacIcons();
      }

   }

   @Override
   public void preUninstall() {
   }

   /**
    * Runtime installs never created Windows shortcuts, so only their removal is skipped.
    * removeLinuxLinks runs for every install kind and does its own Linux and multiphysics
    * filtering.
    */
   @Override
   public void postUninstall() {
      if (!this.installer.isInstallRuntime()) {
         this.removeShortcutsOnWindows();
      }

      this.removeLinuxLinks();
   }

   @Override
   public void preInstall() {
   }

   @Override
   public void postInstall() {
   }

   @Override
   public void stage() {
   }

   /**
    * Works in a fixed order. Old product shortcuts are cleared first, so renamed or deselected
    * entries do not survive a modify or update. Then either the full shortcut set or only the
    * documentation link is created, depending on the selected sets. The start-menu folder finally
    * gets a link to the launchers folder.
    */
   private void createShortcuts(String matlabPath) {
      File installDir = this.installer.installDir();
      FlInstallRegistry registry = this.installer.registry();
      // Deletes the whole product start-menu folder. The creators below rebuild it, so each run
      // starts from an empty folder.
      if (registry.getBoolean("options.shortcut.startmenu")) {
         this.removeStartMenuShortcuts();
      }

      File launchersDir = new File(installDir, "ZENTARIA Launchers");
      // On Windows the launchers folder is emptied and recreated, so it holds only shortcuts
      // written in this run.
      if (SystemUtil.isWindows) {
         FlInstallUtil.clearDirectory(launchersDir, new ArrayList<>(), null);
         launchersDir.mkdirs();
      }

      // This branch is taken only when none of the model, license-manager or db-server sets is
      // selected. For example, a compiler-only install gets just the documentation link, while a
      // license-manager-only install takes the else branch and gets the full Windows shortcuts and
      // Linux symlinks.
      if (!this.installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected() && !this.installer.getInstallSetGroup(InstallSetType.LICENSE_MANAGER).isSelected() && !this.installer.getInstallSetGroup(InstallSetType.DBSERVER).isSelected()) {
         if (this.installer.getInstallSetGroup(InstallSetType.COMSOLCOMPILER).isSelected()) {
            this.createDocumentationShortcut();
         }
      } else {
         this.createWindowsShortcuts(matlabPath);
         this.createLinuxSymlinks();
         // The desktop entry is made only on Linux, for non-server installs, and when the
         // linuxlauncher option is set.
         if (SystemUtil.isLinux && !this.installer.isInstallServer() && registry.getBoolean("options.shortcut.linuxlauncher")) {
            this.createLinuxDesktopEntry();
         }
      }

      // These two checks are independent. A db-server install that also has the model or compiler
      // set selected runs createLauncherShortcuts twice, writing the same three shortcut names a
      // second time.
      if (this.installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected() || this.installer.getInstallSetGroup(InstallSetType.COMSOLCOMPILER).isSelected()) {
         this.createLauncherShortcuts();
      }

      if (this.installer.getInstallSetGroup(InstallSetType.DBSERVER).isSelected()) {
         this.createLauncherShortcuts();
      }

      // Off Windows, or when the start-menu option is off or its folder cannot be made, this
      // returns null and the launchers link is skipped.
      File startMenuDir = this.getProductStartMenuFolder();
      if (startMenuDir != null && launchersDir.exists()) {
         (new ShortcutBuilder(registry)).setShortcutDir(startMenuDir).setShortcutName("ZENTARIA Launchers").
    setTargetFile(launchersDir).setStartDir(installDir).create();
         // Runs only after the launchers link has been written into the folder.
         FlFileUtil.makeWritable(startMenuDir, (ArrayList)null);
      }

   }

   /**
    * Product links are built twice. The first pass goes into the start-menu folder with launchers
    * false. The second goes into the launchers folder with launchers true, which adds the renderer
    * variants, the Client-Server pair and the license tool. Desktop shortcuts are removed before
    * being rewritten, so titles left from the other license variant disappear.
    */
   private void createWindowsShortcuts(String matlabPath) {
      if (!SystemUtil.isWindows()) {
         return;
      }
      FlInstallUtil.logInfo("ShortCutTask.createShortCuts");
      File installDir = this.installer.installDir();
      File binDir = new File(installDir, "bin");
      FlInstallRegistry registry = this.installer.registry();
      if (registry.getBoolean("options.shortcut.desktop")) {
         removeDesktopShortcuts(this.installer);
         this.createDesktopShortcuts(matlabPath, binDir);
      }

      File startMenuDir = this.getProductStartMenuFolder();
      if (startMenuDir != null) {
         this.createProductLinks(matlabPath, binDir, startMenuDir, false);
      }

      this.createProductLinks(matlabPath, binDir, new File(installDir, "ZENTARIA Launchers"), true);
      // The manual and documentation links go only into the start menu, never into the launchers
      // folder.
      if (startMenuDir != null) {
         this.createManualShortcut(startMenuDir);
         this.createDocumentationShortcut();
      }

   }

   /**
    * Returns null off Windows, when the start-menu option is off, when the all-users programs
    * folder cannot be found, or when the descName subfolder still cannot be made after
    * ensureDirectory's retries. Nothing is cached, so every caller repeats the lookup and, when
    * the folder is missing, the retries as well.
    */
   private File getProductStartMenuFolder() {
      if (!SystemUtil.isWindows()) {
         return null;
      }
      FlInstallRegistry registry = this.installer.registry();
      File folder = null;
      if (registry.getBoolean("options.shortcut.startmenu")) {
         folder = getStartMenuFolder();
         if (folder == null) {
            FlInstallUtil.logError("Failed to create start menu shortcuts.");
         } else {
            String descName = this.installer.getDescName();
            folder = new File(folder, descName);
            if (!ensureDirectory(folder)) {
               folder = null;
            }
         }
      }

      return folder;
   }

   /**
    * The shortcut targets the doc/pdf folder itself rather than a single file. It is skipped
    * without a log message when that folder does not exist.
    */
   private void createDocumentationShortcut() {
      if (!SystemUtil.isWindows()) {
         return;
      }
      File startMenuDir = this.getProductStartMenuFolder();
      if (startMenuDir != null) {
         File installDir = this.installer.installDir();
         File pdfDir = new File(new File(installDir, "doc"), "pdf");
         if (pdfDir.exists()) {
            FlInstallRegistry registry = this.installer.registry();
            (new ShortcutBuilder(registry)).setShortcutDir(startMenuDir).setShortcutName("PDF Documentation").
       setTargetFile(pdfDir).setStartDir(installDir).create();
         }
      }

   }

   /**
    * Any Throwable from the lookup, errors included, becomes a logged warning and a null result,
    * so callers only need a null check.
    */
   public static File getDesktopFolder() {
      try {
         String path = SystemUtil.getAllUsersDesktop();
         if (path == null) {
            FlInstallUtil.logWarning("Error when searching for desktop path.");
            return null;
         } else {
            return new File(path);
         }
      } catch (Throwable t) {
         FlInstallUtil.logWarning("Error when searching for desktop path.\n - " + t.toString());
         return null;
      }
   }

   /**
    * Same contract as getDesktopFolder, applied to the all-users start-menu programs folder.
    */
   public static File getStartMenuFolder() {
      try {
         String path = SystemUtil.getAllUsersStartMenuPrograms();
         if (path == null) {
            FlInstallUtil.logWarning("Error when searching for start menu path.");
            return null;
         } else {
            return new File(path);
         }
      } catch (Throwable t) {
         FlInstallUtil.logWarning("Error when searching for start menu path.\n - " + t.toString());
         return null;
      }
   }

   /**
    * Creates up to three desktop shortcuts, each decided on its own: the main launcher, the server
    * started with "matlab", and the server started with "simulink". A missing desktop folder is
    * logged and skips all three.
    */
   private void createDesktopShortcuts(String matlabPath, File binDir) {
      File installDir = this.installer.installDir();
      File desktopDir = getDesktopFolder();
      if (desktopDir == null) {
         FlInstallUtil.logError("Failed to create desktop shortcuts.");
      } else {
         FlInstallRegistry registry = this.installer.registry();
         String exeName;
         if (!this.installer.isInstallServer()) {
            // The leading backslash does not make the child absolute. File(parent, child) still
            // resolves it under binDir, giving bin\win64\zentaria.exe.
            File zentariaExe = new File(binDir, "\\" + "win64" + "\\" + "zentaria.exe");
            if (this.installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected()) {
               String licenseArg = this.getLicenseString();
               // A non-empty license argument changes the title and is passed as the arguments.
               // Both variants share the names that removeDesktopShortcuts deletes.
               if (licenseArg.length() > 0) {
                  (new ShortcutBuilder(registry)).setShortcutDir(desktopDir).setShortcutName("(Classkit License) " + "ZENTARIA Multiphysics 6.1").setTargetFile(zentariaExe).setStartDir(installDir).setArguments(licenseArg).setRequiredFile(zentariaExe).create();
               } else {
                  (new ShortcutBuilder(registry)).setShortcutDir(desktopDir).setShortcutName( "ZENTARIA Multiphysics 6.1").setTargetFile(zentariaExe).setStartDir(installDir).setRequiredFile(zentariaExe).create();
               }
            }
         }

         // Requires the set to be selected, an executable under matlabPath, and a non-runtime
         // install. Server installs target comsolappserver.exe with the server title, and the
         // others target comsolmphserver.exe. With an empty license argument the arguments are
         // "matlab " with a trailing space.
         if (this.installer.getInstallSetGroup(InstallSetType.MATLAB_ROOT).isSelected() && hasMatlabInstall(matlabPath) && !this.installer.isInstallRuntime()) {
            exeName = this.installer.isInstallServer() ? "comsolappserver.exe" : "comsolmphserver.exe";
            String title = this.installer.isInstallServer() ? "ZENTARIA Server 6.1 with MATLAB" : "ZENTARIA Multiphysics 6.1 with MATLAB";
            File serverExe = new File(binDir, "\\" + "win64" + "\\" + exeName);
            String licenseArg = this.getLicenseString();
            (new ShortcutBuilder(registry)).setShortcutDir(desktopDir).setShortcutName(title).setTargetFile(serverExe).setStartDir(installDir).setArguments("matlab " + licenseArg).setLicenseName(LicenseType.ZENTARIA.toString()).setRequiredFile(serverExe).setWindowStyle(ARG_ONE).create();
         }

         // Only multiphysics installs get this shortcut, and it always targets comsolmphserver.exe
         // whatever the install kind.
         if (this.installer.getInstallSetGroup(InstallSetType.LLSIMULINK_ROOT).isSelected() && hasMatlabInstall(matlabPath) && this.installer.isInstallMultiphysics()) {
            exeName = "comsolmphserver.exe";
            String title = "ZENTARIA Multiphysics 6.1 with Simulink";
            File serverExe = new File(binDir, "\\" + "win64" + "\\" + exeName);
            String licenseArg = this.getLicenseString();
            (new ShortcutBuilder(registry)).setShortcutDir(desktopDir).setShortcutName(title).
       setTargetFile(serverExe).setStartDir(installDir).setArguments("simulink " + licenseArg).
       setLicenseName(LicenseType.ZENTARIA.toString()).setRequiredFile(serverExe).
       setWindowStyle(ARG_TWO).create();
         }

      }
   }

   /**
    * Callers treat an empty result as "no license argument" and call isEmpty or length on it
    * directly to pick titles and join arguments.
    */
   private String getLicenseString() {
      return InstallActions.getCklArgument(this.installer.registry());
   }

   // In flat mode the parent folder is used directly instead of a named subfolder.
   private static File subFolder(File parent, String name, boolean flat) {
      return flat ? parent : new File(parent, name);
   }

   /**
    * Called only for multiphysics installs. It writes the main launcher and then, in launchers
    * mode only, the renderer variants and the Client-Server pair. The matlab and simulink
    * shortcuts follow when matlabServerExe is non-null and the configured external folder exists.
    */
   private void createProductShortcuts(File shortcutDir, File zentariaExe, File matlabServerExe, File serverExe, boolean launchers) {
      File installDir = this.installer.installDir();
      boolean isNewInstall = this.installer.getInstallerMode() == FlInstaller.Mode.NEW;
      FlInstallRegistry registry = this.installer.registry();
      String licenseArg;
      if (this.installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected()) {
         licenseArg = this.getLicenseString();
         // The title chosen here is also the prefix of every renderer-variant name below.
         String title = licenseArg.isEmpty() ? "ZENTARIA Multiphysics 6.1" : "(Classkit License) ZENTARIA Multiphysics 6.1";
         (new ShortcutBuilder(registry)).setShortcutDir(shortcutDir).setShortcutName(title).
    setTargetFile(zentariaExe).setStartDir(installDir).setArguments(licenseArg).
    setRequiredFile(zentariaExe).create();
         int i;
         if (launchers) {
            // The renderers and rendererIds arrays are paired by index and must stay the same
            // length. For example, at i = 1 the shortcut is named "<title> (DirectX)" with
            // arguments "-Dcs.3drend=dx9", or "<license> -Dcs.3drend=dx9" when a license argument
            // exists.
            String[] renderers = new String[]{"OpenGL", "DirectX", "Software"};
            String[] rendererIds = new String[]{"ogl", "dx9", "sw"};

            for(i = 0; i < renderers.length; ++i) {
               String renderArg = "-Dcs.3drend=" + rendererIds[i];
               String args = licenseArg.isEmpty() ? renderArg : licenseArg + " " + renderArg;
               (new ShortcutBuilder(registry)).setShortcutDir(shortcutDir).setShortcutName(title + " (" + renderers[i] + ")").setTargetFile(zentariaExe).setStartDir(installDir).setArguments(args).setRequiredFile(zentariaExe).create();
            }
         }

         if (launchers) {
            // Because launchers is true here, subFolder returns shortcutDir itself, so the client
            // and server shortcuts sit beside the others. For the same reason setNoHighlight and
            // setNoPin receive false.
            File clientServerDir = subFolder(shortcutDir, "Client-Server", launchers);
            if (!clientServerDir.isDirectory() && !clientServerDir.mkdir()) {
               FlInstallUtil.logError("Failed to create start menu shortcuts subfolder " + clientServerDir);
            } else {
               (new ShortcutBuilder(registry)).setShortcutDir(clientServerDir).setShortcutName("ZENTARIA Multiphysics Client 6.1").setTargetFile(zentariaExe).setStartDir(installDir).setArguments("mphclient " + licenseArg).setLicenseName(LicenseType.ZENTARIA.toString()).setRequiredFile(zentariaExe).setNoHighlight(!launchers).setNoPin(!launchers).create();
               (new ShortcutBuilder(registry)).setShortcutDir(clientServerDir).setShortcutName("ZENTARIA Multiphysics Server 6.1").setTargetFile(serverExe).setStartDir(installDir).setArguments(licenseArg).setLicenseName(LicenseType.ZENTARIA.toString()).setRequiredFile(serverExe).setNoHighlight(!launchers).setNoPin(!launchers).create();
            }
         }
      }

      String matlabDir;
      if (this.installer.getInstallSetGroup(InstallSetType.MATLAB_ROOT).isSelected() && matlabServerExe != null) {
         // New installs read path.matlab, and every other installer mode reads path.old.matlab. A
         // null or missing folder skips the shortcut even when matlabServerExe was found.
         matlabDir = isNewInstall ? registry.getString("path.matlab") : registry.getString("path.old.matlab");
         if (matlabDir != null && (new File(matlabDir)).exists()) {
            licenseArg = this.getLicenseString();
            (new ShortcutBuilder(registry)).setShortcutDir(shortcutDir).setShortcutName("ZENTARIA Multiphysics 6.1 with MATLAB").setTargetFile(matlabServerExe).setStartDir(installDir).setArguments("matlab " + licenseArg).setLicenseName(LicenseType.ZENTARIA.toString()).setRequiredFile(matlabServerExe).setWindowStyle(ARG_ONE).setNoHighlight(!launchers).create();
         }
      }

      // Follows the same rules as the matlab shortcut above, differing only in the "simulink"
      // argument and the ARG_TWO window style.
      if (this.installer.getInstallSetGroup(InstallSetType.LLSIMULINK_ROOT).isSelected() && matlabServerExe != null) {
         matlabDir = isNewInstall ? registry.getString("path.matlab") : registry.getString("path.old.matlab");
         if (matlabDir != null && (new File(matlabDir)).exists()) {
            licenseArg = this.getLicenseString();
            (new ShortcutBuilder(registry)).setShortcutDir(shortcutDir).setShortcutName("ZENTARIA Multiphysics 6.1 with Simulink").setTargetFile(matlabServerExe).setStartDir(installDir).setArguments("simulink " + licenseArg).setLicenseName(LicenseType.ZENTARIA.toString()).setRequiredFile(matlabServerExe).setWindowStyle(ARG_TWO).setNoHighlight(!launchers).create();
         }
      }

   }

   /**
    * Picks the shortcut family by install kind: product shortcuts for multiphysics, or service
    * shortcuts plus a server-with-matlab link for db-server or server installs. The documentation
    * link (multiphysics) and the license tool (launchers mode) are then added on top. The result
    * of ensureDirectory is not checked here.
    */
   private void createProductLinks(String matlabPath, File binDir, File shortcutDir, boolean launchers) {
      File installDir = this.installer.installDir();
      FlInstallRegistry registry = this.installer.registry();
      ensureDirectory(shortcutDir);
      if (this.installer.isInstallMultiphysics()) {
         File zentariaExe = new File(binDir, "\\" + "win64" + "\\" + "zentaria.exe");
         // Both names point to the same comsolmphserver.exe. Only matlabServerExe is cleared when
         // no external executable is found, which disables the matlab and simulink shortcuts but
         // keeps the Client-Server server shortcut.
         File matlabServerExe = new File(binDir, "\\" + "win64" + "\\" + "comsolmphserver.exe");
         File serverExe = new File(binDir, "\\" + "win64" + "\\" + "comsolmphserver.exe");
         if (!hasMatlabInstall(matlabPath)) {
            matlabServerExe = null;
         }

         this.createProductShortcuts(shortcutDir, zentariaExe, matlabServerExe, serverExe, launchers);
      } else if (this.installer.isInstallDbServer() && this.installer.getInstallSetGroup(InstallSetType.DBSERVER).isSelected() || this.installer.isInstallServer() && this.installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected()) {
         this.createServiceShortcuts(this.installer, shortcutDir, launchers, matlabPath);
         if (this.installer.getInstallSetGroup(InstallSetType.MATLAB_ROOT).isSelected()) {
            File appServerExe = new File(binDir, "\\" + "win64" + "\\" + "comsolappserver.exe");
            if (appServerExe != null) {
               // The same mode rule as in createProductShortcuts picks which registry path must
               // exist.
               String matlabDir = this.installer.getInstallerMode() == FlInstaller.Mode.NEW ? registry.getString("path.matlab") : registry.getString("path.old.matlab");
               if (matlabDir != null && (new File(matlabDir)).exists()) {
                  String licenseArg = this.getLicenseString();
                  (new ShortcutBuilder(registry)).setShortcutDir(shortcutDir).setShortcutName("ZENTARIA Server 6.1 with MATLAB")
             .setTargetFile(appServerExe).setStartDir(installDir).setArguments("matlab " + licenseArg)
             .setLicenseName(LicenseType.ZENTARIA.toString())
             .setRequiredFile(appServerExe).setWindowStyle(ARG_ONE).setNoHighlight(!launchers)
             .setNoPin(false).create();
               }
            }
         }
      }

      if (this.installer.isInstallMultiphysics()) {
         // Skipped when the documentation executable is not present in bin\win64.
         File docExe = new File(binDir, "\\" + "win64" + "\\" + "comsoldoc.exe");
         if (docExe.exists()) {
            (new ShortcutBuilder(registry)).setShortcutDir(shortcutDir).setShortcutName("ZENTARIA Documentation").setTargetFile(docExe).setStartDir(installDir).create();
         }
      }

      if (this.installer.getInstallSetGroup(InstallSetType.LICENSE_MANAGER).isSelected() && launchers) {
         // In launchers mode subFolder is flat, so the license tool lands directly in shortcutDir.
         // Its target is license\win64\lmtools.exe under the install folder, and it is skipped
         // when that file is absent.
         File licenseToolsDir = subFolder(shortcutDir, "License Tools", launchers);
         if (!licenseToolsDir.isDirectory() && !licenseToolsDir.mkdir()) {
            FlInstallUtil.logError("Failed to create start menu shortcuts subfolder " + licenseToolsDir);
         } else {
            File licenseDir = new File(new File(installDir, "license"), "win64");
            File lmtoolsExe = new File(licenseDir, "lmtools.exe");
            if (lmtoolsExe.exists()) {
               (new ShortcutBuilder(registry)).setShortcutDir(licenseToolsDir).setShortcutName("LMTOOLS").setTargetFile(lmtoolsExe).setStartDir(installDir).setNoHighlight(!launchers).setNoPin(!launchers).create();
            }
         }
      }

   }

   /**
    * The options.service flag chooses between two layouts. With the service enabled, a web
    * shortcut is written and, in launchers mode only, links to the services console and to start
    * and stop the service. Without it, a single shortcut starts the server executable directly.
    */
   private void createServiceShortcuts(FlInstaller installer, File shortcutDir, boolean launchers, String matlabPath) {
      FlInstallRegistry registry = installer.registry();
      File installDir = installer.installDir();
      File binDir = new File(installDir, "bin");
      File setupExe = new File(binDir, "win64\\setup.exe");
      if (registry.getBoolean("options.service")) {
         boolean secondary = installer.isSecondary();
         String port = secondary ? registry.getString("options.service.primaryport") : registry.getString("options.service.port");
         String serverName = installer.isInstallDbServer() ? "Model Manager Server" : "ZENTARIA Server";
         File urlFile = new File(shortcutDir.getAbsolutePath() + "/" + serverName + ".url");
         writeUrlShortcut(urlFile, "http://" + (secondary ? registry.getString("options.service.primaryhost") + ":" : "localhost:") + port + "/");
         String windowsDir = SystemUtil.getEnvironmentVariable("WINDIR");
         // The service console and the start/stop links need WINDIR to be set and launchers mode,
         // so the start menu only gets the .url file.
         if (windowsDir != null && launchers) {
            File system32Dir = new File(windowsDir, "System32");
            File servicesMsc = new File(system32Dir, "services.msc");
            (new ShortcutBuilder(registry)).setShortcutDir(shortcutDir).setShortcutName("Manage Local Services").setTargetFile(servicesMsc).setStartDir(installDir).setRequiredFile(servicesMsc).setNoHighlight(true).setNoPin(true).create();
            // java.io.File accepts forward slashes on Windows, so this resolves to
            // bin\win64\servicectrl.exe under the install folder.
            File serviceCtrlExe = new File(installDir, "bin/win64/servicectrl.exe");
            String serviceName = WinServiceHelper.serviceNameFor(installer);
            String secondaryFlag = secondary ? "1" : "0";
            String dbServerFlag = installer.isInstallDbServer() ? "1" : "0";
            // The arguments are positional: action, service name, secondary flag and db-server
            // flag. For example, a secondary non-db install gets "start <serviceName> 1 0". The
            // stop link differs only in its first word.
            List commandArgs = (List)Arrays.asList("start", serviceName, secondaryFlag, dbServerFlag);
            String startArgs = String.join(" ", commandArgs);
            (new ShortcutBuilder(registry)).setShortcutDir(shortcutDir).setShortcutName("Start " + serverName).setTargetFile(serviceCtrlExe).setStartDir(installDir).setArguments(startArgs).setRequiredFile(serviceCtrlExe).setIconFile(setupExe).
       setWindowStyle(ARG_ONE).setNoHighlight(true).setNoPin(true).setForAllUsers(true).create();
            commandArgs = Arrays.asList("stop", serviceName, secondaryFlag, dbServerFlag);
            String stopArgs = String.join(" ", commandArgs);
            (new ShortcutBuilder(registry)).setShortcutDir(shortcutDir).setShortcutName("Stop " + serverName).setTargetFile(serviceCtrlExe).setStartDir(installDir).setArguments(stopArgs).setRequiredFile(serviceCtrlExe).setIconFile(setupExe).setWindowStyle(ARG_ONE).setNoHighlight(true).setNoPin(true).setForAllUsers(true).create();
         }
      } else {
         // For example, a license argument "L" on a secondary install becomes "L -secondary". An
         // empty one becomes just "-secondary", with no leading space.
         String args = this.getLicenseString();
         if (installer.isSecondary()) {
            if (!args.isEmpty()) {
               args = args + " ";
            }

            args = args + "-secondary";
         }

         String exeName = installer.isInstallDbServer() ? "comsolmodelmanagerserver.exe" : "comsolserver.exe";
         File serverExe = new File(binDir, "win64\\" + exeName);
         String title = this.getServerTitle(installer);
         (new ShortcutBuilder(registry)).setShortcutDir(shortcutDir).setShortcutName(title).setTargetFile(serverExe).setStartDir(installDir).setArguments(args).setRequiredFile(serverExe).create();
      }

   }

   /**
    * The db-server title takes precedence, so a secondary db-server install still gets the Model
    * Manager title.
    */
   private String getServerTitle(FlInstaller installer) {
      if (installer.isInstallDbServer()) {
         return "ZENTARIA Model Manager Server 6.1";
      } else {
         return installer.isSecondary() ? "ZENTARIA Server 6.1 (Secondary)" : "ZENTARIA Server 6.1";
      }
   }

   /**
    * Writes the Uninstall, Update and Setup shortcuts into the launchers folder, using window
    * style 1 for server installs and 0 otherwise. The install path is quoted so that paths with
    * spaces stay one argument. For example, C:\Program Files\App gives -u true "C:\Program
    * Files\App".
    */
   private void createLauncherShortcuts() {
      if (!SystemUtil.isWindows()) {
         return;
      }
      File installDir = this.installer.installDir();
      boolean isServer = this.installer.isInstallServer();
      FlInstallRegistry registry = this.installer.registry();
      File launchersDir = new File(installDir, "ZENTARIA Launchers");
      File startDir = installDir;
      int windowStyle = isServer ? 1 : 0;
      String args = "-u true \"" + installDir.getAbsolutePath() + "\"";
      (new ShortcutBuilder(registry)).setShortcutDir(launchersDir).setShortcutName("Uninstall").
    setTargetFile(new File(installDir, "bin\\win64\\setup.exe")).setStartDir(startDir).setArguments(args).
    setNoHighlight(false).setNoPin(false).setWindowStyle(windowStyle).create();
      (new ShortcutBuilder(registry)).setShortcutDir(launchersDir).setShortcutName("Update").
    setTargetFile(new File(installDir, "bin\\win64\\update.exe")).setStartDir(startDir).setNoHighlight(false).
    setNoPin(false).setWindowStyle(windowStyle).create();
      args = "-modify true \"" + installDir.getAbsolutePath() + "\"";
      (new ShortcutBuilder(registry)).setShortcutDir(launchersDir).
    setShortcutName("Setup").setTargetFile(new File(installDir, "bin\\win64\\setup.exe")).
    setStartDir(startDir).setArguments(args).setNoHighlight(false).setNoPin(false).
    setWindowStyle(windowStyle).create();
   }

   // Tries up to three times, one second apart, to create the folder.
   private static boolean ensureDirectory(File dir) {
      if (dir.isDirectory()) {
         return true;
      } else {
         boolean created = false;

         // Only the second and third attempts wait first, so at most about two seconds are spent
         // waiting.
         for(int attempt = 0; attempt < 3; ++attempt) {
            if (attempt > 0) {
               try {
                  // An interrupt only cuts the wait short, and the next mkdirs attempt still runs.
                  Thread.sleep(1000L);
               } catch (InterruptedException e) {
               }
            }

            if (dir.mkdirs()) {
               created = true;
               break;
            }
         }

         // True as soon as any one of the three attempts made the folder.
         if (!created) {
            FlInstallUtil.logError("Failed to create start menu shortcuts folder " + dir);
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * On Windows, Update and Setup shortcuts go into the install folder root, marked as
    * no-highlight and no-pin. On Linux and macOS an "update" symlink to "setup" is made instead.
    */
   private void createUpdateLinks() {
      File installDir = this.installer.installDir();
      if (SystemUtil.isWindows()) {
         FlInstallRegistry registry = this.installer.registry();
         int windowStyle = this.installer.isInstallServer() ? 1 : 0;
         (new ShortcutBuilder(registry)).setShortcutDir(installDir).setShortcutName("Update")
       .setTargetFile(new File(installDir, "bin\\win64\\update.exe")).setStartDir(installDir)
       .setNoHighlight(true).setNoPin(true).setWindowStyle(windowStyle).create();
         String args = "-modify true \"" + installDir.getAbsolutePath() + "\"";
         (new ShortcutBuilder(registry)).setShortcutDir(installDir)
       .setShortcutName("Setup").setTargetFile(new File(installDir, "bin\\win64\\setup.exe"))
       .setStartDir(installDir).setArguments(args).setNoHighlight(true).setNoPin(true)
       .setWindowStyle(windowStyle).create();
      }

      if (SystemUtil.isLinux || SystemUtil.isMacOSX) {
         File updateLink = new File(installDir, "update");
         // Any existing symlink is kept whatever it points to. A regular file named update makes
         // createSymbolicLink fail, and that failure is only logged.
         if (!Files.isSymbolicLink(updateLink.toPath())) {
            File setupFile = new File(installDir, "setup");
            // Without a setup file there is nothing to link to, so the method stops here.
            if (!setupFile.exists()) {
               return;
            }

            try {
               Files.createSymbolicLink(updateLink.toPath(), setupFile.toPath());
            } catch (IOException e) {
               FlInstallUtil.logError("Could not create symbolic link " + updateLink.getAbsolutePath() + ": " + e.getMessage());
            }
         }
      }

   }

   /**
    * Only server installs get a manual link. It is added through createDocShortcuts, so a missing
    * PDF is skipped quietly.
    */
   private void createManualShortcut(File startMenuDir) {
      if (this.installer.isInstallServer()) {
         File installDir = this.installer.installDir();
         File pdfDir = new File(installDir, "doc");
         pdfDir = new File(pdfDir, "pdf");
         // Each row is {shortcut name, path relative to docDir}. Windows resolves the backslash
         // inside the relative path.
         String[][] manuals = new String[][]{{"ZENTARIA Server Manual", "ZENTARIA_Server\\COMSOL_ServerManual.pdf"}};
         this.createDocShortcuts(startMenuDir, pdfDir, manuals);
      }

   }

   /**
    * The shortcut folder is created only once at least one listed document exists. If that
    * creation fails, the remaining documents are skipped as well.
    */
   private void createDocShortcuts(File shortcutDir, File docDir, String[][] docs) {
      File installDir = this.installer.installDir();

      for(int i = 0; i < docs.length; ++i) {
         File docFile = new File(docDir, docs[i][1]);
         if (docFile.exists()) {
            if (!shortcutDir.exists() && !shortcutDir.mkdirs()) {
               FlInstallUtil.logError("Failed to create start menu shortcuts subfolder " + shortcutDir);
               return;
            }

            FlInstallRegistry registry = this.installer.registry();
            (new ShortcutBuilder(registry)).setShortcutDir(shortcutDir).setShortcutName(docs[i][0]).
       setTargetFile(docFile).setStartDir(installDir).create();
         }
      }

   }

   /**
    * Writes an Internet-shortcut file with an [InternetShortcut] section and a URL line, in the
    * platform default charset. The result is true only after both lines are written and the file
    * is closed. Any Throwable is logged as a warning, and the only caller ignores the result.
    */
   private boolean writeUrlShortcut(File file, String url) {
      boolean written = false;

      try {
         BufferedWriter writer = null;

         try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write("[InternetShortcut]");
            writer.newLine();
            writer.write("URL=" + url);
            writer.newLine();
            writer.close();
            // Nulling the writer after the explicit close means the finally block closes it only
            // when an earlier write threw.
            writer = null;
            written = true;
         } finally {
            if (writer != null) {
               writer.close();
            }

         }
      } catch (Throwable t) {
         FlInstallUtil.logWarning("Failed creating shortcut " + file + ": " + t.getMessage());
      }

      return written;
   }

   /**
    * A null path means no external install. Otherwise the win64 executable is checked first and
    * then win32, and the result rests only on that file existing.
    */
   private static boolean hasMatlabInstall(String matlabPath) {
      if (matlabPath == null) {
         return false;
      } else {
         if ((new File(new File(new File(matlabPath, "bin"), "win64"), "MATLAB.exe")).exists()) {
            return true;
         } else {
            return (new File(new File(new File(matlabPath, "bin"), "win32"), "MATLAB.exe")).exists();
         }
      }
   }

   /**
    * Removes only the desktop and start-menu shortcuts. The launchers folder inside the install
    * folder is not touched here.
    */
   private void removeShortcutsOnWindows() {
      if (!SystemUtil.isWindows()) {
         return;
      }
      removeDesktopShortcuts(this.installer);
      this.removeStartMenuShortcuts();
   }

   /**
    * Deletes the fixed names that the creators use, so these literals must stay in step with the
    * shortcut titles. The kinds are tested in the order multiphysics, server, db server, and only
    * the first matching kind's names are deleted. Both license-title variants are removed because
    * either may have been created.
    */
   private static void removeDesktopShortcuts(FlInstaller installer) {
      if (!SystemUtil.isWindows()) {
         return;
      }
      FlInstallUtil.logInfo("ShortCutTask.removeDesktopShortcuts");
      File desktopDir = getDesktopFolder();
      if (desktopDir == null) {
         FlInstallUtil.logWarning("Failed to remove desktop shortcuts.");
      } else if (installer.isInstallMultiphysics()) {
         deleteFile(new File(desktopDir, "ZENTARIA Multiphysics 6.1.lnk"));
         deleteFile(new File(desktopDir, "(Classkit License) ZENTARIA Multiphysics 6.1.lnk"));
         deleteFile(new File(desktopDir, "ZENTARIA Multiphysics 6.1 with MATLAB.lnk"));
         deleteFile(new File(desktopDir, "ZENTARIA Multiphysics 6.1 with Simulink.lnk"));
      } else if (installer.isInstallServer()) {
         deleteFile(new File(desktopDir, "ZENTARIA Server 6.1.lnk"));
         deleteFile(new File(desktopDir, "ZENTARIA Server 6.1 with MATLAB.lnk"));
      } else if (installer.isInstallDbServer()) {
         deleteFile(new File(desktopDir, "ZENTARIA Model Manager Server 6.1.lnk"));
      }

   }

   /**
    * Returns the result of the delegate, but every caller in this class ignores it.
    */
   private static boolean deleteFile(File file) {
      return UninstallActions.deleteFile(file);
   }

   /**
    * Deletes the whole descName folder under the all-users programs folder, together with any
    * subfolders and the launchers link. createShortcuts also calls it before building, so each
    * install starts from an empty folder.
    */
   public void removeStartMenuShortcuts() {
      if (!SystemUtil.isWindows()) {
         return;
      }
      FlInstallUtil.logInfo("ShortCutTask.removeStartMenuShortcuts");
      File startMenuDir = getStartMenuFolder();
      String descName;
      if (startMenuDir == null) {
         FlInstallUtil.logWarning("Failed to remove start menu shortcuts.");
      }
      else {
         descName = this.installer.getDescName();
         File productDir = new File(startMenuDir, descName);
         UninstallActions.deleteDirectory(productDir);
      }
   }

   private void updateMacIcons() {
      if (!SystemUtil.isMacOSX) {
         return;
      }
      FlInstallUtil.logInfo("Updating app icons...");
      File installDir = this.installer.installDir();
      // The icon is looked up under bin/<architecture name in lower case>/ inside the install
      // folder.
      File serverIcon = new File(installDir, "bin/" + SystemUtil.getArchName().toLowerCase(Locale.ENGLISH) + "/" + "zentaria_server.icns");
      File setupIcon = new File(installDir, "ZENTARIA Setup.app/Contents/Resources/zentaria.icns");
      File updateIcon = new File(installDir, "ZENTARIA Update.app/Contents/Resources/zentaria.icns");
      // Nothing is copied when the server icon is missing, and a bundle icon is overwritten only
      // when that bundle already has one.
      if (serverIcon.exists()) {
         if (setupIcon.exists()) {
            InstallUtil.copyFile(serverIcon, setupIcon);
         }

         if (updateIcon.exists()) {
            InstallUtil.copyFile(serverIcon, updateIcon);
         }
      }

   }

   /**
    * Admin installs write the desktop entry to /usr/share/applications. Other installs write it to
    * ~/.local/share/applications, creating that folder if needed. It is skipped when the launcher
    * does not exist in the architecture bin folder. Any failure, including a refused write or
    * permission change, is logged as a warning.
    */
   private void createLinuxDesktopEntry() {
      File installDir = this.installer.installDir();
      FlInstallUtil.logInfo("ShortCutTask.createLinuxGUIShortcuts");
      String desktopFile = "";
      String separator = File.separator;
      // Built as an absolute path, so Exec and Icon below work from any working directory. For
      // example, it has the form <install>/bin/<arch in lower case>.
      String archBinDir = installDir.getAbsolutePath() + separator + "bin" + separator + SystemUtil.getArchName().toLowerCase(Locale.ENGLISH);
      File launcher = new File(archBinDir + separator + "zentaria");
      if (!launcher.exists()) {
         return;
      }
      try {
         // A registry vendor selects the license-prefixed title, which fills Name, GenericName and
         // Comment alike.
         String title = this.installer.registry().hasVendor() ? "(Classkit License) ZENTARIA Multiphysics 6.1" : "ZENTARIA Multiphysics 6.1";
         // The version is the text after the last space of the title, so both titles give "6.1"
         // and the entry file becomes zentaria-multiphysics-6.1.desktop. removeLinuxLinks hardcodes
         // "6.1", so the title suffix and that literal must change together.
         String version = title.substring(title.lastIndexOf(" ") + 1);
         File applicationsDir;
         if (SystemUtil.isLinuxAdmin()) {
            desktopFile = "/usr/share/applications/zentaria-multiphysics-" + version + ".desktop";
         } else {
            applicationsDir = new File(SystemUtil.getUserHome() + "/.local/share/applications");
            desktopFile = applicationsDir.getAbsolutePath() + "/zentaria-multiphysics-" + version + ".desktop";
            if (!applicationsDir.exists()) {
               applicationsDir.mkdirs();
            }
         }

         // try-with-resources closes the file before setExecutable runs, so the permissions apply
         // to the finished entry.
         try (BufferedWriter writer = new BufferedWriter(new FileWriter(desktopFile))) {
            writer.write("[Desktop Entry]");
            writer.newLine();
            writer.write("Name=" + title);
            writer.newLine();
            writer.write("GenericName=" + title);
            writer.newLine();
            writer.write("Comment=Launch " + title);
            writer.newLine();
            // Exec and Icon both point at files in the same architecture bin folder as the
            // launcher checked above.
            writer.write("Exec=" + archBinDir + separator + "zentaria");
            writer.newLine();
            writer.write("Icon=" + archBinDir + separator + "zentaria.png");
            writer.newLine();
            writer.write("Terminal=false");
            writer.newLine();
            writer.write("Type=Application");
            writer.newLine();
            writer.write("Categories=Engineering;Science;");
            writer.newLine();
            writer.write("StartupNotify=true");
            writer.newLine();
         }

         setExecutable(new File(desktopFile));
      } catch (Throwable t) {
         FlInstallUtil.logWarning("Failed creating shortcut " + desktopFile + ": " + t.getMessage());
      }

   }

   /**
    * Runs only on Linux when the symlinks option is set, for non-server installs, and only when
    * the launcher exists. It makes /usr/local/bin/zentaria plus a versioned link whose name joins
    * FlVersion's short name and major number with a dot.
    */
   private void createLinuxSymlinks() {
      File installDir = this.installer.installDir();
      if (SystemUtil.isLinux &&
       this.installer.registry().getBoolean("options.shortcut.symlinks") && !this.installer.isInstallServer()) {
         File launcher = new File(installDir, "/bin/" + SystemUtil.getArchName().toLowerCase(Locale.ENGLISH) + "/zentaria");
         if (!launcher.exists()) {
            return;
         }
         try {
            // A failure here is only a warning, and the link creation below then fails and is
            // logged on its own.
            Files.createDirectories(Paths.get("/usr/local/bin"));
         } catch (Exception e) {
            FlInstallUtil.logWarning("Could not create /usr/local/bin");
         }

         File link = new File("/usr/local/bin/zentaria");
         File versionedLink = new File("/usr/local/bin/zentaria-" + FlVersion.currentVersion().shortName() + "." + FlVersion.currentVersion().major());
         // Existing links are deleted unconditionally before being recreated, because
         // createSymbolicLink fails when the path already exists. The newest install therefore
         // owns /usr/local/bin/zentaria.
         deleteLinuxLink(link);
         deleteLinuxLink(versionedLink);

         try {
            Files.createSymbolicLink(link.toPath(), launcher.toPath());
         } catch (Exception e) {
            FlInstallUtil.logError("Could not create symbolic link " + link.getAbsolutePath());
            // When the plain link fails, the versioned link is not attempted.
            return;
         }

         try {
            Files.createSymbolicLink(versionedLink.toPath(), launcher.toPath());
         } catch (Exception e) {
            FlInstallUtil.logError("Could not create symbolic link " + versionedLink.getAbsolutePath());
         }

      }
   }

   /**
    * Sets rwxr-xr-x. This needs a POSIX file system, and NIO throws UnsupportedOperationException
    * elsewhere, which createLinuxDesktopEntry catches as a Throwable.
    */
   private static void setExecutable(File file) throws IOException {
      Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
   }

   /**
    * Runs only for multiphysics installs on Linux. Each link is checked without following it, and
    * removed only when its stored target starts with this install folder's absolute path. The
    * desktop entries are then deleted from the system folder for admins and from the user folder
    * in every case.
    */
   private void removeLinuxLinks() {
      File installDir = this.installer.installDir();
      if (SystemUtil.isLinux && this.installer.isInstallMultiphysics()) {
         File link = new File("/usr/local/bin/zentaria");
         File versionedLink = new File("/usr/local/bin/zentaria-" + FlVersion.currentVersion().shortName() + "." + FlVersion.currentVersion().major());

         // Only links pointing into this installation are removed.
         try {
            // readSymbolicLink throws an IOException when the path exists but is not a symlink.
            // That case is caught and only logged.
            if (Files.exists(link.toPath(), new LinkOption[]{LinkOption.NOFOLLOW_LINKS}) && Files.readSymbolicLink(link.toPath()).toString().startsWith(installDir.getAbsolutePath())) {
               deleteLinuxLink(link);
            }
         } catch (IOException e) {
            FlInstallUtil.logWarning("Failed to remove symbolic link " + link.getAbsolutePath());
         }

         try {
            if (Files.exists(versionedLink.toPath(), new LinkOption[]{LinkOption.NOFOLLOW_LINKS}) && Files.readSymbolicLink(versionedLink.toPath()).toString().startsWith(installDir.getAbsolutePath())) {
               deleteLinuxLink(versionedLink);
            }
         } catch (IOException e) {
            FlInstallUtil.logWarning("Failed to remove symbolic link " + versionedLink.getAbsolutePath());
         }

         // This literal must match the version that createLinuxDesktopEntry takes from its title,
         // or the entry file will not be found.
         String version = "6.1";
         File desktopFile;
         if (SystemUtil.isLinuxAdmin()) {
            desktopFile = new File("/usr/share/applications/zentaria-multiphysics-" + version + ".desktop");
            if (desktopFile.exists()) {
               deleteFile(desktopFile);
            }
         }

         // The per-user entry is checked even for admin uninstalls, since either location may hold
         // an entry.
         desktopFile = new File(SystemUtil.getUserHome() + "/.local/share/applications/zentaria-multiphysics-" + version + ".desktop");
         if (desktopFile.exists()) {
            deleteFile(desktopFile);
         }

      }
   }

   /**
    * Does nothing off Linux, so callers can use it without their own platform check.
    */
   private static void deleteLinuxLink(File file) {
      if (!SystemUtil.isLinux) {
         return;
      }
      deleteFile(file);
   }
}
