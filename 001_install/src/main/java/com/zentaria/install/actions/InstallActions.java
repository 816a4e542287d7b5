/*
 * Runs the installer's own steps around a product install or update. Before install it prepares
 * the install-state directory and calls custom task hooks. After install it writes a version file,
 * rewrites launcher ini files, makes data directories writable, optionally clears settings and
 * logs platform warnings. It then runs tasks, saves the install configuration and writes a setup
 * log. Tasks from the installer are called at fixed points: init or preInstall before install,
 * execute after install, postInstall after an update, and stage from runFinalCustomTasks. The
 * shared static temp file handed out by getTempFile is deleted near the end of postInstall.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallConfig;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.RuntimeInstallerSettings;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.OrderedProperties;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.license.LicenseChecker;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Actions to be performed at start and end of installations.
 *
 * All these static methods should be called from different places during installation.
 */
public class InstallActions {
   /**
    * Created lazily by getTempFile and shared across callers until postInstall deletes it and
    * resets it to null.
    */
   private static File tempFile;

   /**
    * Calls stage on each task, in the order the installer returns them.
    */
   public static void runFinalCustomTasks(FlInstaller installer) {
        for (CustomTask task : installer.getCustomTasks()) {
            task.stage();
        }
    }

    public static void preInstall(FlInstaller installer, boolean repair) {
        File instDir = installer.installDir();
        FlInstallUtil.logInfo("FlInstallActions.preInstall\n"
                + " - instDir: " + instDir);

        // A repair skips creating the install-state directory and calls preInstall on each task
        // instead of init.
        if (repair) {
            for (CustomTask task : installer.getCustomTasks()) {
                task.preInstall();
            }
            return;
        }

        File islDir = installer.islDir();

        // mkdirs also creates missing parents. Its result is not checked, so a failure shows up
        // only later, when files are written there.
        islDir.mkdirs();

        for (CustomTask task : installer.getCustomTasks()) {
            task.init();
        }
    }

    public static void postInstall(FlInstaller installer, String installPackageDir,
            ProgressListener progressListener) {
        // The repair flag is only logged here; every later step in this method runs the same way
        // for a repair.
        boolean repair = installer.registry().getBoolean("feature.repair");

        File instDir = installer.installDir();
        File islDir = installer.islDir();

        FlInstallUtil.logInfo("FlInstallActions.postInstall\n"
                + " - instDir: " + instDir + "\n"
                + " - islDir: " + islDir + "\n"
                + " - repair: " + repair);

        boolean hasMph = installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected();

        FlInstallRegistry reg = installer.registry();

        // bin is created only when the main product set is selected. mkdir does not create
        // parents, so this relies on instDir already existing.
        if (!FlFileUtil.isDirectory(new File(instDir, "bin"))
                && hasMph) {
            (new File(instDir, "bin")).mkdir();

        }

        if (FlFileUtil.isDirectory(instDir)) {
            writeVersionFile(reg, instDir);
        }

        if (FlFileUtil.isDirectory(new File(instDir, "bin")) &&
                progressListener != null) {
            progressListener.setStatusKey("startup_scripts");
        }

        // Runtime installs get the runtime ini rewrite instead of the normal one.
        if (installer.isInstallRuntime()) {
            IniFileUpdater.addRuntimeIniLines(installer, instDir);

        } else {
            IniFileUpdater.addLinesToIniFiles(installer, instDir, false);
        }

        // Sets a process-wide system property, so code run later in this JVM, including the custom
        // tasks below, sees the doc folder path.
        System.setProperty("cs.client.docroot", instDir + File.separator + "doc");

        if (installer.isInstallMultiphysics() || installer.isInstallServer()) {
            LicenseChecker.setVendorString(FlInstallUtil.buildVendorString(installer));
        }

        File appRoot = new File(instDir, "applications");
        // An existing applications folder is made writable for any install type. It is created
        // when missing only for multiphysics installs with the main product set.
        if (appRoot.exists()) {
            FlFileUtil.makeWritable(appRoot, null);
        }

        if (installer.isInstallMultiphysics()
                && hasMph) {
            // Make sure the root applications directory actually can be written to.
            if (!FlFileUtil.ensureWritableDirectory(appRoot)) {
                FlInstallUtil.logWarning("Failed to create applications root "
                        + "directory: " + appRoot.getAbsolutePath());
            }
        }

        // Make sure the report templates data folder actually can be written to.
        if (installer.isInstallMultiphysics() || installer.isInstallRuntime()) {
            File reportTemplatesDirectory = new File(instDir,
                    "data" + File.separator + "reporttemplates");

            if (!FlFileUtil.ensureWritableDirectory(reportTemplatesDirectory)) {
                FlInstallUtil.logWarning("Failed to create report templates data "
                        + "directory: " + reportTemplatesDirectory.getAbsolutePath());
            }
        }

        // Clearing runs before the custom tasks, so anything the tasks write to the settings
        // directory survives.
        if (reg.getBoolean("options.clearsettings")) {
            if (progressListener != null) {
                String statusKey = progressListener.getStatusKey();
                progressListener.showStatus(statusKey, "#Clearing settings directory", "");
            }
            clearSettingsDir(progressListener);
        }

        // Warnings are only given for new installations.
        if (!InstallUtil.isBatchMode() && installer.getInstallerMode() == FlInstaller.Mode.NEW) {
            if (SystemUtil.isWindows && installer.needsRestart()) {
                FlInstallUtil.logWarning("Computer restart is required before Examplesoft "
                        + "can be used.");
            }

            if (SystemUtil.isLinux) {
                if (installer.getInstallSetGroup(InstallSetType.MATLAB_ROOT).isSelected()
                        && !FlInstallUtil.hasCsh()) {
                    FlInstallUtil.logWarning("csh cannot be found.\n"
                            + "csh is required by LiveLink for MATLAB in order to call MATLAB "
                            + "functions while solving");
                }

                if (installer.getInstallSetGroup(InstallSetType.LICENSE_MANAGER).isSelected()
                        && !FlInstallUtil.hasLsbLoader()) {
                    FlInstallUtil.logWarning("License Manager was installed but LSB core "
                            + "was not found.\nSee www.vendor.example/system-requirements "
                            + "for more information.");
                }
            }
        }

        // Execute user-registered tasks.
        for (CustomTask task : installer.getCustomTasks()) {
            // Each task receives the install package directory as its message argument.
            task.execute(progressListener, installPackageDir);
        }

        // This runs before the configuration below is read from the registry and saved to islDir.
        applyServerSettings(installer, islDir);

        InstallConfig config = new InstallConfig();
        config.readFromRegistry(reg);
        config.saveConfiguration(islDir);

        // Clean up files used by install.
        FlInstallUtil.logInfo("FlInstallActions.postInstall: clean up");
        FlInstallUtil.logInfo("Deleting temp file " + tempFile);
        // The temp file is deleted only if getTempFile created it during this process; resetting
        // to null lets a later call create a fresh one.
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }

        // The log is written after the configuration is saved, so the report reflects the final
        // registry state.
        writeLogFile(installer, instDir, "comsolsetup.log");

        // Runtime installer with logged errors: back up the setup log.
        if(installer.isInstallRuntime() && RuntimeInstallerSettings.isRuntimeInstaller() &&
                FlInstallUtil.hasErrorsOrFatals()){
          // This copies the log out before the install directory is cleared.
          backupSetupLog(installer);
        }

        // Completion is marked only after every step above has finished.
        FlInstallUtil.setInstallCompleted();
    }

    /**
     * Unlike postInstall, an update skips directory fixes, settings clearing and the execute hook.
     * Tasks get postInstall, and the log file name carries the version string, so each update
     * keeps its own log.
     */
    public static void postUpdate(FlInstaller installer) {
        FlInstallRegistry reg = installer.registry();
        File instDir = installer.installDir();

        writeVersionFile(reg, instDir);

        IniFileUpdater.addLinesToIniFiles(installer, instDir, true);

        // Execute user-registered tasks.
        for (CustomTask task : installer.getCustomTasks()) {
            task.postInstall();
        }

        FlInstallUtil.VersionInfo ver = FlInstallUtil.VersionInfo.fromRegistry(reg);
        writeLogFile(installer, instDir, "comsolupdate_" + ver.getVersionString() + ".log");

        FlInstallUtil.setInstallCompleted();
    }

    /**
     * Clears the settings directory of the current version.
     */
    private static void clearSettingsDir(ProgressListener progressListener) {
        // A null settings directory means no settings are cleared and no warning is logged.
        String settingsDir = FlInstallUtil.getInstallerSettingsDir();
        if (settingsDir == null) {
            // If the settings dir cannot be located, abort, doing nothing.
            return;
        }

        FlInstallUtil.logInfo("FlInstallActions.clearSettingsDir: " + settingsDir);

        ArrayList<String> errorFilesOut = new ArrayList<>();
        boolean success = FlInstallUtil.clearDirectory(new File(settingsDir), errorFilesOut,
                progressListener);
        if (!success) {
            FlInstallUtil.logWarning("Failed to clear settings directory");
        }
    }

    /**
     * Unlike the call in postInstall, postUpdate calls this without checking that instDir is a
     * directory; a write failure is then only logged.
     */
    private static void writeVersionFile(FlInstallRegistry reg, File instDir) {
        // "fl.ver" contains information about the version that is installed.
        // If this file already exists, it is rolled over to "fl_old.ver".
        File verFile = new File(getUninstallDir(instDir), "fl.ver");

        FlInstallUtil.VersionInfo oldVer = FlInstallUtil.VersionInfo.readFromFile(verFile);
        FlInstallUtil.VersionInfo newVer = FlInstallUtil.VersionInfo.fromRegistry(reg);

        // Rollover happens only when an earlier version was read and it differs from the registry
        // version. Reinstalling the same version leaves fl_old.ver untouched.
        if (oldVer.getName() != null && !oldVer.equals(newVer)) {
            // Version exists and is different.
            File oldVerFile = new File(getUninstallDir(instDir), "fl_old.ver");
            try {
                FlFileUtil.copyFile(verFile, oldVerFile);
            } catch (IOException e) {
                FlInstallUtil.logWarning("Failed to create " + oldVerFile.getAbsolutePath());
            }
        }

        FlInstallUtil.logInfo("Creating " + verFile);
        // The version file is overwritten each time. Any failure, including unchecked ones, is
        // only logged.
        try (FileOutputStream fileOut = new FileOutputStream(verFile)) {
            Properties verProps = new OrderedProperties();
            verProps.setProperty("ver.name", newVer.getName());
            verProps.setProperty("ver.major", Integer.toString(newVer.getMajor()));
            verProps.setProperty("ver.build", Integer.toString(newVer.getBuild()));
            verProps.store(fileOut, "Version properties.");
        } catch (Throwable ex) {
            FlInstallUtil.logError("Failed to create " + verFile + "\n"
                    + " - " + ex.toString());
        }
    }

    static void applyServerSettings(FlInstaller installer, File islDir) {
        // Returns unless this is a server install whose settings may not be changed.
        if (!installer.isInstallServer() || installer.allowChangeServerSettings()) {
            // Only done when the server settings cannot be changed.
            return;
        }

        InstallConfig config = new InstallConfig();
        config.loadConfiguration(islDir);
        config.applyServiceOptions(installer.registry());
    }

    static String getCklArgument(FlInstallRegistry reg) {
        // Returns an empty string when no vendor is set, so callers can always concatenate the
        // result.
        return reg.hasVendor() ? "-Dcs.ckl" : "";
    }

    private static void writeLogFile(FlInstaller installer, File instDir, String fileName){
      FlInstallUtil.logInfo("FlInstallActions.createLogFile");
      File logFile = new File(instDir, fileName);

      // An existing log is renamed to .old. If the rename fails, the old log is overwritten,
      // because the stream below opens without append.
      if (logFile.exists()) {
          FlInstallUtil.logInfo("Renaming " + logFile);
          if(!logFile.renameTo(new File(instDir, fileName + ".old"))) {
              FlInstallUtil.logInfo("Failed to rename old log file");
          }
      }

      FlInstallUtil.logInfo("Writing log to " + logFile);

      try {
        FileOutputStream fout = new FileOutputStream(logFile, false);
        PrintWriter pout = new PrintWriter(fout);

        String logReport = FlInstallUtil.buildLogReport(installer.registry());

        // Splitting on newlines and using println writes each line with the platform line
        // separator.
        String[] logLines = logReport.split("\\n");
        for (int i = 0; i < logLines.length; i++) {
            pout.println(logLines[i]);
        }

        pout.close();
        // The installer's log is pointed at this file only after a successful write.
        installer.getLog().setCustomLogFile(logFile);
      } catch (Throwable ex) {
          FlInstallUtil.logInfo("Failed to create " + logFile + "\n"
                  + " - " + ex.toString());
      }
    }

    static File getTempFile() throws IOException {
        // The path is created once and reused until postInstall clears the field.
        if (tempFile == null) {
            tempFile = new File(SystemUtil.getTempFilePath("tmp", ".tmp"));
        }

        return tempFile;
    }

    private static File getUninstallDir(File instDir) {
        return new File(instDir, "uninstall");
    }

    private static void backupSetupLog(FlInstaller installer){
      // Removes the Windows registry keys, then copies the setup log next to the runtime installer
      // executable. If that copy fails, it copies the log into the system temp directory instead.
      // It records where the log went and then clears the whole install directory. If both copies
      // fail, no backup path is recorded.
      WinRegistryTask.removeRegistryKeys(installer);

      var dir = installer.installDir().getAbsolutePath();
      Path logFile = Paths.get(dir, "comsolsetup.log");

      try{
        Path oldLogFile = Paths.get( RuntimeInstallerSettings.getRuntimeInstallerExeFolder(),
            "comsolsetup.log");
        Files.copy(logFile, oldLogFile, StandardCopyOption.REPLACE_EXISTING);
        installer.setRuntimeBackupLogPath(oldLogFile.toAbsolutePath().toString());
      }catch(IOException ex){
        try{
          var sysTempDir = SystemUtil.getSystemTempDir();
          Path oldLogFile = Paths.get(sysTempDir, "comsolsetup.log");
          Files.copy(logFile, oldLogFile, StandardCopyOption.REPLACE_EXISTING);
          installer.setRuntimeBackupLogPath(oldLogFile.toAbsolutePath().toString());
        }catch(IOException ex2){
          //if this can't work we can't do much
        }
      }

      // This runs after the copy because the log lives inside the install directory that is being
      // cleared.
      FlInstallUtil.clearDirectory(installer.installDir(), new ArrayList<>(), null);
    }
}
