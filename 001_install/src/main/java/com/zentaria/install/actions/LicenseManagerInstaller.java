/*
 * Keeps an lmgrd-based license manager service in step with the installer's lifecycle on Windows,
 * Linux and macOS. The installer framework drives it through the CustomTask hooks. init and
 * preInstall may stop an existing Windows service, and execute copies the license files and,
 * outside update mode, registers the service. execute and postInstall then restart whatever was
 * stopped. The static serviceStopped flag carries the stop state between these hooks, so a stop
 * must come before its matching restart. Registration uses installs.exe and sc.exe on Windows, a
 * systemd unit on Linux and a launchd plist on macOS, and removal reverses each of these after
 * checking which installation owns the service.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LicenseManager;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.OrderedProperties;
import com.zentaria.util.installer.CommandExecutor;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps the ZENTARIA License Manager service in step with the installation. On Windows it stops a
 * running service before files change. It installs or removes the service for each platform and
 * restarts a stopped service afterwards.
 */
public class LicenseManagerInstaller implements CustomTask {

    /**
     * The installer whose mode, registry, selected install sets and install directory drive every
     * decision in this class.
     */
    private final FlInstaller installer;
    /**
     * Static, so it is shared by all instances. stopServiceForUpdate sets it when sc.exe reports
     * the Windows service stopped, and restartServiceIfStopped clears it once a restart has been
     * attempted.
     */
    private static boolean serviceStopped = false;
    /**
     * Open-file limit written as LimitNOFILE in the systemd unit and as both the soft and hard
     * NumberOfFiles limit in the launchd plist.
     */
    private static final int maxOpenFiles = 65000;
    /**
     * Used to build the Windows registry key paths for the service; the sc.exe and installs.exe
     * calls spell the same name out as a quoted literal instead.
     */
    private static final String serviceName = "ZENTARIA License Manager";

    public LicenseManagerInstaller(FlInstaller installer) {
        this.installer = installer;
    }

    @Override
    public void init() {
        // Stops a Windows service that is about to be updated, so its files are not in use while
        // they change.
        stopServiceForUpdate();
    }

    @Override
    public void preUninstall() {
        // Because && binds tighter than ||, removal happens on a full uninstall, or on a feature
        // change where the license manager install set has been deselected; every other mode
        // leaves the service alone.
        if (installer.getInstallerMode() == FlInstaller.Mode.UNINSTALL
                || installer.getInstallerMode() == FlInstaller.Mode.CHANGEFEATURES
                    && !installer.getInstallSetGroup(InstallSetType.LICENSE_MANAGER).isSelected()) {
            // Passing false keeps a service that was registered from a different installation
            // root.
            removeLicenseManager(false);
        }
    }

    @Override
    public void postUninstall() {
        // Nothing to do.
    }

    @Override
    public void preInstall() {
        // Recomputes the stop state: stopServiceForUpdate clears the flag first, and sc.exe exit
        // code 1062 for an already stopped service still counts as stopped.
        stopServiceForUpdate();
    }

    @Override
    public void postInstall() {
        // Calling this again after execute is a no-op, because restartServiceIfStopped clears the
        // flag after its first attempt.
        restartServiceIfStopped();
    }

    @Override
    public void stage() {
        // Nothing to do.
    }

    @Override
    public void execute(ProgressListener pl, String row) {

        // License files are only written for a full install, not for a runtime-only installation.
        if (!installer.isInstallRuntime()) {
            updateLicenseFiles(installer, pl);
        }

        FlInstallRegistry reg = installer.registry();
        // Update mode keeps the existing service registration and relies only on the stop and
        // restart around the file changes.
        if (installer.getInstallerMode() != FlInstaller.Mode.UPDATE) {
            if (reg.getBoolean("options.licmanager.install")) {
                // installLicenseManagerService removes any existing registration first and then
                // starts the new one.
                installLicenseManagerService();
            } else if (FlInstallUtil.licenseHostIdMatches()
                    && !FlInstallUtil.isLicenseManagerInstalled()
                    && installer.getInstallSetGroup(InstallSetType.LICENSE_MANAGER).isSelected()) {
                // Only a warning: the license needs a server on this host, no service exists yet
                // and the license manager set is selected, but automatic startup was not
                // requested.
                FlInstallUtil.logWarning("Setup detected a license file that requires a ZENTARIA License Manager "
                        + "but ZENTARIA License Manager was not configured to run automatically.\n"
                        + "For more information, see the installation guide.");
            }
        }

        // Restarts a Windows service that init or preInstall stopped; without this step an update
        // would leave the service down.
        restartServiceIfStopped();
    }

    /**
     * Copies the license file named in the registry to license/license.dat and optionally rewrites
     * it. It then duplicates the file as license.trial or license.paid and, for the MPH root or
     * database server sets, writes licenseinfo.ini before updating the ini files. Failures are
     * logged at fatal, warning or error level rather than thrown.
     */
    public static void updateLicenseFiles(FlInstaller installer, ProgressListener pl) {
        FlInstallUtil.logInfo("FlInstallActions.updateLicenseFiles");

        // Server settings are applied against islDir before any license file is written.
        InstallActions.applyServerSettings(installer, installer.islDir());

        FlInstallRegistry reg = installer.registry();

        // The progress listener is optional; null skips the message.
        if (pl != null)
            pl.setMessage("#license.dat");

        File rootDir = installer.installDir();
        File licDir = new File(rootDir, "license");

        // The source path comes from the registry; the target is always the fixed name license.dat
        // under the install root's license folder.
        File srcfile = new File(reg.getString("license.datfile"));
        File dstfile = new File(licDir, "license.dat");
        try {
            InstallUtil.copyFile(srcfile, dstfile);
        } catch (Throwable e) {
            // Any Throwable from the copy is caught and logged as fatal; the method does not
            // return here and continues with the later steps.
            FlInstallUtil.logFatal("Failed to create " + dstfile + "\n - " + e.toString());
        }

        // With the nsl option, the freshly copied license.dat is updated in place using the
        // configured user name. This runs before the trial or paid copy, so that copy includes the
        // change.
        if (reg.getBoolean("options.licmanager.nsl")) {
            try {
                LicenseManager.updateLicenseFile(dstfile.getAbsolutePath(), reg.getString("options.licmanager.username"));
            } catch (FlInstException e) {
                FlInstallUtil.logFatal("Failed create options file (" + e.toString() + ")");
            }
        }

        File licdat = dstfile;
        // Example: with license.istrial true the copy is license/license.trial, otherwise
        // license/license.paid. A failure here is only a warning.
        dstfile = new File(licDir, "license." + (reg.getBoolean("license.istrial") ? "trial" : "paid"));
        try {
            InstallUtil.copyFile(licdat, dstfile);
        } catch (Throwable e) {
            FlInstallUtil.logWarning("Unable to create " + dstfile + "\n - " + e.toString());
        }

        boolean hasMPHRoot = installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected();
        boolean hasDbServer = installer.getInstallSetGroup(InstallSetType.DBSERVER).isSelected();

        // licenseinfo.ini is only produced when at least one of these two install sets is
        // selected.
        if (hasMPHRoot || hasDbServer) {
            if (pl != null)
                pl.setMessage("#licenseinfo.ini");

            File licinfoini = new File(rootDir, "licenseinfo.ini");
            try {
                // The properties are stored to the installer's temp file first, and that file is
                // then copied over licenseinfo.ini in the install root.
                try (FileOutputStream fos = new FileOutputStream(InstallActions.getTempFile())) {
                    Properties licinfo = new OrderedProperties();

                    licinfo.setProperty("Name", reg.getString("license.user.name"));
                    licinfo.setProperty("Company", reg.getString("license.user.company"));
                    // The value written is whatever the installer's license data returns for the
                    // registry's license number.
                    licinfo.setProperty("LicenseNumber", installer.getLicenseData().getLicenseNumber(reg.getString("license.licno")));
                    licinfo.setProperty("Vendorstring", FlInstallUtil.buildVendorString(installer));

                    licinfo.store(fos, "License properties.");
                    InstallUtil.copyFile(InstallActions.getTempFile(), licinfoini);
                }
            } catch (Throwable e) {
                // A failure here is logged as an error, and the ini updates below still run.
                FlInstallUtil.logError("Failed to create " + licinfoini + "\n" + " - " + e.toString());
            }
        }

        // update *.ini files
        IniFileUpdater.addLinesToIniFiles(installer, rootDir, true);
    }

    /**
     * Windows only. Resets the shared flag, then stops the service when it is installed, its set
     * is selected, the mode is a feature change, license change or update, and the registered
     * lmgrd path lies under this install directory. Example: install dir C:\Z with Lmgrd value
     * C:\Z\license\win64\lmgrd.exe passes the prefix test, so the service is stopped.
     */
    private void stopServiceForUpdate() {
        serviceStopped = false;
        if (SystemUtil.isWindows
                && FlInstallUtil.isLicenseManagerInstalled()
                && installer.getInstallSetGroup(InstallSetType.LICENSE_MANAGER).isSelected()
                && (installer.getInstallerMode() == FlInstaller.Mode.CHANGEFEATURES
                    || installer.getInstallerMode() == FlInstaller.Mode.CHANGELIC
                    || installer.getInstallerMode() == FlInstaller.Mode.UPDATE)) {
            // The Lmgrd value under the FLEXlm service key records which executable the service
            // runs, and that path identifies the owning installation.
            String lmgrdFile = SystemUtil.getRegKey(
                    "HKLM", "SOFTWARE\\FLEXlm License Manager\\" + serviceName, "Lmgrd", true);
            if (lmgrdFile == null) {
                // Without the registry value ownership cannot be checked, so the service is left
                // running and the flag stays false.
                FlInstallUtil.logInfo("Cannot obtain license manager lmgrd path from registry.");
            } else if (lmgrdFile.startsWith(installer.installDir().getAbsolutePath())) {
                // Only stop the service if it is the one we want to update
                serviceStopped = stopLicenseManagerService();
            }
        }
    }

    /**
     * The flag is cleared even if sc.exe fails to start the service, so a later call does not
     * retry a failed restart.
     */
    private static void restartServiceIfStopped() {
        if (serviceStopped) {
            startLicenseManagerService();
            serviceStopped = false;
        }
    }

    /**
     * Returns true only when sc.exe exits with 0; any other code is logged as a warning and
     * reported as false.
     */
    public static boolean startLicenseManagerService() {
        // Start the service
        FlInstallUtil.logInfo("Starting ZENTARIA License Manager");
        // sc.exe is resolved under the system root rather than from the search path.
        int ret = CommandExecutor.execute(
                FlInstallUtil.getSystemRoot() + "\\System32\\sc.exe",
                new String[] {
                        "start",
                        "\"ZENTARIA License Manager\""
                },
                true,
                FlInstallUtil.getLog(), "warning");
        if (ret != 0) {
            FlInstallUtil.logWarning("ZENTARIA License Manager service failed to start: " + ret);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the service stopped or was already stopped, and false for any other
     * non-zero exit code.
     */
    private static boolean stopLicenseManagerService() {
        FlInstallUtil.logInfo("Stopping ZENTARIA License Manager");

        // Stop the service; 1062 means the service was not running
        int ret = CommandExecutor.execute(
                FlInstallUtil.getSystemRoot() + "\\System32\\sc.exe",
                new String[] {
                        "stop",
                        "\"ZENTARIA License Manager\""
                },
                true,
                FlInstallUtil.getLog(), "warning");
        // Both accepted outcomes make stopServiceForUpdate record the service as stopped, so it is
        // started again afterwards.
        if (ret != 0 && ret != 1062) {
            FlInstallUtil.logWarning("ZENTARIA License Manager service failed to stop: " + ret);
            return false;
        }
        return true;
    }

    /**
     * Builds the lmgrd option string from registry flags and removes any existing service,
     * whichever root it came from. It then registers and starts the service in each platform's own
     * way. All paths point into license/<arch> under the install directory.
     */
    private void installLicenseManagerService() {
        FlInstallUtil.logInfo("Installing license manager service...");
        File rootDir = installer.installDir();
        File licDir = new File(rootDir, "license");
        File licenseDatFile = new File(licDir, "license.dat");

        String options;

        // Locale.ENGLISH keeps the lowercase conversion independent of the default locale, so the
        // architecture folder name is the same on every system.
        String archName = SystemUtil.getArchName().toLowerCase(Locale.ENGLISH);
        File archDir = new File(licDir, archName);

        // This extensionless name is used on Linux and macOS; the Windows branch replaces it with
        // lmgrd.exe.
        File lmgrdFile = new File(archDir, "lmgrd");
        File logFile;
        FlInstallRegistry reg = installer.registry();
        {
            String fn = reg.getString("options.licmanager.logfile");
            logFile = new File(fn);
        }
        // Worked example: lmdown and lmremove set gives "-x lmdown -x lmremove", and local alone
        // gives "-local". lmdown wins over local because of the else.
        options = "";
        if (reg.getBoolean("options.licmanager.lmdown"))
            options = "-x lmdown";
        else if (reg.getBoolean("options.licmanager.local"))
            options = "-local";
        if (reg.getBoolean("options.licmanager.lmremove")) {
            if (options.length() != 0)
                options += " " + "-x lmremove";
            else
                options = "-x lmremove";
        }

        // removeOther is true here, so a service registered by another installation is replaced by
        // this one.
        if (FlInstallUtil.isLicenseManagerInstalled()) {
            removeLicenseManager(true);
        }

        if (SystemUtil.isWindows) {
            File installsExe = new File(archDir, "installs.exe");
            lmgrdFile = new File(archDir, "lmgrd.exe");

            String[] args;
            // The -k option, carrying the quoted lmgrd options, is only passed when there is at
            // least one option.
            if (options.length() != 0) {
                args = new String[] { "-e", "\"" + lmgrdFile.getAbsolutePath() + "\"", "-c",
                        "\"" + licenseDatFile.getAbsolutePath() + "\"", "-l", "\"" + logFile.getAbsolutePath() + "\"",
                        "-n", "\"ZENTARIA License Manager\"", "-k", "\"" + options + "\"" };
            } else {
                args = new String[] { "-e", "\"" + lmgrdFile.getAbsolutePath() + "\"", "-c",
                        "\"" + licenseDatFile.getAbsolutePath() + "\"", "-l", "\"" + logFile.getAbsolutePath() + "\"",
                        "-n", "\"ZENTARIA License Manager\"" };
            }
            int ret = CommandExecutor.execute(
                    installsExe.getAbsolutePath(), args,
                    true, FlInstallUtil.getLog(), "error");
            // On failure the service is not started; on success it is started right away.
            if (ret != 0) {
                FlInstallUtil.logError("ZENTARIA License Manager service failed to install: " + ret);
            } else {
                // Quote the lmgrd path in the service ImagePath when it contains spaces.
                if (lmgrdFile.getAbsolutePath().contains(" ")) {
                    // Rewrites the ImagePath value under the service's key in the services
                    // registry tree with the quoted executable path.
                    WinRegistryTask.setRegistryString("HKLM", "SYSTEM\\CurrentControlSet\\services\\" + serviceName, "ImagePath",
                            "\"" + lmgrdFile.getAbsolutePath() + "\"",
                            rootDir);
                }
                startLicenseManagerService();
            }
        }
        if (SystemUtil.isLinux) {
            // get service file
            File unitFile = FlInstallUtil.getSystemdServiceFile();
            // Tokens are separated by single spaces and kept in this order. removeLicenseManager
            // splits the ExecStart line on spaces and reads the license path at index 2 and the
            // log path at index 4.
            String command = lmgrdFile.getAbsolutePath() + " -c " + licenseDatFile.getAbsolutePath() + " -L "
                    + logFile.getAbsolutePath() + (options.length() != 0 ? " " + options : "");

            // add service lines
            String user = reg.getString("options.licmanager.user");
            // An empty user or group yields an empty line in the unit instead of a User= or Group=
            // entry.
            String userValue = (user.length() > 0) ? "User=" + user : "";
            String group = reg.getString("options.licmanager.group");
            String groupValue = (group.length() > 0) ? "Group=" + group : "";

            // Type=forking makes systemd treat the service as started once the ExecStart process
            // exits, with its forked child as the running service.
            String[] service = {
                    "Description=ZENTARIA License Manager",
                    "Wants=network.target network-online.target",
                    "After=network.target network-online.target",
                    "",
                    "[Service]",
                    "Type=forking",
                    userValue,
                    groupValue,
                    "LimitNOFILE=" + maxOpenFiles,
                    "ExecStart=" + command,
                    "",
                    "TimeoutSec=300",
                    "[Install]",
                    "WantedBy=multi-user.target",
                    ""
            };

            // Creates the unit's directory if needed; the mkdirs result is not checked.
            unitFile.getParentFile().mkdirs();
            FlInstallUtil.logInfo("Writing systemd unit file: " + unitFile.getAbsolutePath());
            // write [Unit] first, then append the remaining lines
            FlFileUtil.writeLines(unitFile.getAbsolutePath(), new String[] { "[Unit]" }, false, "UTF-8");
            FlFileUtil.writeLines(unitFile.getAbsolutePath(), service, true, "UTF-8");

            // make sure directory exists and has the right permissions
            File tmpDir = new File("/usr/tmp");
            // /usr/tmp is created and given mode 1777: anyone may create files there, but the
            // sticky bit lets users remove only their own.
            FlInstallUtil.logInfo("Creating: " + tmpDir.getAbsolutePath());
            try {
                tmpDir.mkdirs();
            } catch (Exception ex) {
                FlInstallUtil.logWarning("Cannot create directory " + tmpDir.getAbsolutePath() + ": " + ex.getMessage());
            }

            FlInstallUtil.logInfo("Setting permissions on: " + tmpDir.getAbsolutePath());
            int ret = CommandExecutor.execute(
                    "chmod", new String[] { "1777", tmpDir.getAbsolutePath() },
                    true,
                    FlInstallUtil.getLog(), "warning");
            if (ret != 0)
                FlInstallUtil.logWarning("Failed setting permissions on " + tmpDir.getAbsolutePath() + ": " + ret);

            FlInstallUtil.logInfo("Enabling and starting service");
            String systemctl = "systemctl";
            // enable registers the unit for boot through its WantedBy target, and start launches
            // it now; a failure of either is only a warning.
            ret = CommandExecutor.execute(
                    systemctl, new String[] { "enable", "lmcomsol" },
                    true,
                    FlInstallUtil.getLog(), "warning");
            if (ret != 0)
                FlInstallUtil.logWarning("Cannot enable license manager service: " + ret);
            ret = CommandExecutor.execute(
                    systemctl, new String[] { "start", "lmcomsol" },
                    true,
                    FlInstallUtil.getLog(), "warning");
            if (ret != 0)
                FlInstallUtil.logWarning("lmcomsol service failed to start: " + ret);
        }
        // macOS writes a launchd property list whose ProgramArguments mirror the Linux ExecStart,
        // with each argument as a separate string element.
        if (SystemUtil.isMacOSX) {
            File unitFile = FlInstallUtil.getLaunchDaemonFile();
            String user = reg.getString("options.licmanager.user");
            String group = reg.getString("options.licmanager.group");
            FlStringList service = new FlStringList();
            service.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            service.add("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
            service.add("<plist version=\"1.0\">");
            service.add("<dict>");
            service.add("\t<key>AbandonProcessGroup</key>");
            service.add("\t<true/>");
            service.add("\t<key>LaunchOnlyOnce</key>");
            service.add("\t<true/>");
            service.add("\t<key>Label</key>");
            service.add("\t<string>ZENTARIA License Manager</string>");
            service.add("\t<key>ProgramArguments</key>");
            service.add("\t<array>");
            // removeLicenseManager finds the log path on the line after the -L element, so these
            // elements must stay one per line and adjacent.
            service.add("\t\t<string>" + lmgrdFile.getAbsolutePath() + "</string>");
            service.add("\t\t<string>-c</string>");
            service.add("\t\t<string>" + licenseDatFile.getAbsolutePath() + "</string>");
            service.add("\t\t<string>-L</string>");
            service.add("\t\t<string>" + logFile.getAbsolutePath() + "</string>");
            // Same precedence as the option string above: lmdown excludes local, and lmremove is
            // added independently.
            if (reg.getBoolean("options.licmanager.lmdown")) {
                service.add("\t\t<string>-x</string>");
                service.add("\t\t<string>lmdown</string>");
            } else if (reg.getBoolean("options.licmanager.local")) {
                service.add("\t\t<string>-local</string>");
            }
            if (reg.getBoolean("options.licmanager.lmremove")) {
                service.add("\t\t<string>-x</string>");
                service.add("\t\t<string>lmremove</string>");

            }
            service.add("\t</array>");
            service.add("\t<key>RunAtLoad</key>");
            service.add("\t<true/>");
            // The UserName and GroupName keys are only written when the registry values are
            // non-empty.
            if (user.length() > 0) {
                service.add("\t<key>UserName</key>");
                service.add("\t<string>" + user + "</string>");
            }
            if (group.length() > 0) {
                service.add("\t<key>GroupName</key>");
                service.add("\t<string>" + group + "</string>");
            }
            service.add("\t<key>WorkingDirectory</key>");
            service.add("\t<string>/var/tmp</string>");
            service.add("\t<key>SoftResourceLimits</key>");
            service.add("\t<dict>");
            service.add("\t\t<key>NumberOfFiles</key>");
            service.add("\t\t<integer>" + maxOpenFiles + "</integer>");
            service.add("\t</dict>");
            service.add("\t<key>HardResourceLimits</key>");
            service.add("\t<dict>");
            service.add("\t\t<key>NumberOfFiles</key>");
            service.add("\t\t<integer>" + maxOpenFiles + "</integer>");
            service.add("\t</dict>");
            service.add("</dict>");
            service.add("</plist>");
            service.add("");
            unitFile.getParentFile().mkdirs();
            FlInstallUtil.logInfo("Writing launchd config file: " + unitFile.getAbsolutePath());
            // append is false, so an existing plist is overwritten.
            FlFileUtil.writeLines(unitFile.getAbsolutePath(), service.toArray(), false, "UTF-8");
            // Owner read and write only, i.e. mode 0600.
            Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            try {
                Files.setPosixFilePermissions(unitFile.toPath(), perms);
            } catch (IOException e) {
                FlInstallUtil.logWarning("Failed setting permissions on file: " + unitFile.getAbsolutePath());
            }

            FlInstallUtil.logInfo("Enabling and starting daemon");
            // load -w loads the daemon and clears its Disabled override, and RunAtLoad in the
            // plist starts it immediately.
            int ret = CommandExecutor.execute(
                    "launchctl", new String[] { "load", "-w", FlInstallUtil.getLaunchDaemonFile().getAbsolutePath() },
                    true, FlInstallUtil.getLog(), "warning");
            if (ret != 0)
                FlInstallUtil.logWarning("Cannot load license manager daemon: " + ret);
        }
    }

    /**
     * Removes the license manager service if it was installed from this
     * installation root.
     *
     * @param removeOther {@code true}: If the service is from another installation
     *                    structure it is removed anyway. {@code false}: It is not
     *                    removed.
     */
    public void removeLicenseManager(boolean removeOther) {
        FlInstallUtil.logInfo("LicManTask.removeLicenseManager");

        // On every platform the method returns at once when no service is detected.
        if (!FlInstallUtil.isLicenseManagerInstalled())
            return;  // No license manager service installed, so nothing to do.

        File rootDir = installer.installDir();

        int ret;
        File logFile;
        // On Windows ownership is decided from registry values; any exception in this branch is
        // caught and logged as an error.
        if (SystemUtil.isWindows) {
            try {
                String LicenseManagerRegKey = "SOFTWARE\\FLEXlm License Manager\\" + serviceName;
                logFile = new File(SystemUtil.getRegKey("HKLM", LicenseManagerRegKey, "LMGRD_LOG_FILE", true));
                File logParentDir = logFile.getParentFile();
                // The service executable's directory; installs.exe is looked for next to it.
                File lmgrdBinDir = new File(SystemUtil.getRegKey("HKLM", LicenseManagerRegKey, "Lmgrd", true)).getParentFile();

                // Example: Lmgrd C:\Z\license\win64\lmgrd.exe gives lmgrdBinDir
                // C:\Z\license\win64, whose grandparent C:\Z must equal the install root.
                // Otherwise the method returns unless removeOther is set.
                if (!rootDir.getAbsolutePath().equals(lmgrdBinDir.getParentFile().getParent()) && !removeOther) {
                    // lmgrd belongs to another installation, leave its service alone
                    return;
                }

                // The stop result is ignored; removal continues either way.
                stopLicenseManagerService();

                boolean deleteLog = true;

                File installsExe = new File(lmgrdBinDir, "installs.exe");
                if (installsExe.exists()) {
                    deleteLog = true;
                } else {
                    // fallback if installs.exe is missing next to lmgrd
                    deleteLog = false;
                    // The fallback is the win64 copy under this install root, and in that case the
                    // log file is kept.
                    installsExe = new File(rootDir, "license\\win64\\installs.exe");
                }

                String[] args = new String[] { "-r", "-n", "\"ZENTARIA License Manager\"" };
                ret = CommandExecutor.execute(installsExe.getAbsolutePath(), args,
                        true, FlInstallUtil.getLog(), "warning");

                // Waits on the service by name before deciding how to clean up.
                WinServiceHelper.waitForService("ZENTARIA License Manager", "Waiting for license manager to shut down");

                // if installs.exe failed, remove the service by other means and keep the log file
                if (ret != 0) {
                    // Fallback removal; the log file is kept in this case.
                    FlInstallUtil.removeLicenseManagerService();
                    deleteLog = false;
                }
                if (deleteLog) {
                    UninstallActions.deleteFile(logFile);
                    // The parent directory is removed only when deleting the log left it empty; if
                    // list() returns null, the directory is treated as not empty.
                    if (logParentDir != null && logParentDir.isDirectory()) {
                        String[] files = logParentDir.list();
                        // delete directory if empty
                        if (files != null && files.length == 0) {
                            UninstallActions.deleteDirectory(logParentDir);
                        }
                    }
                }
            } catch (Exception e) {
                FlInstallUtil.logError("Uninstallation of ZENTARIA License Manager failed: " + e.getMessage());
            }
        }
        if (SystemUtil.isLinux) {
            // On Linux, ownership comes from the unit file's ExecStart line.
            File unitFile = FlInstallUtil.getSystemdServiceFile();
            logFile = null;
            try {
                String[] serviceFile = FlFileUtil.readLines(unitFile);
                for (String line : serviceFile) {
                    line = line.trim();
                    if (line.startsWith("ExecStart=")) {
                        String[] split = line.replace("ExecStart=", "").split(" ");
                        // parse exec line, format:
                        // ExecStart=<lmgrd> -c <license.dat> -L <logfile> [options]
                        if (split.length > 2) {
                            // Example: ExecStart=/opt/z/license/x/lmgrd -c
                            // /opt/z/license/license.dat -L /var/log/lm.log gives split[2]
                            // /opt/z/license/license.dat, whose grandparent /opt/z is compared
                            // with the install root. split[4] /var/log/lm.log becomes the log
                            // file.
                            File licExec = new File(split[2]);
                            // A missing license file or removeOther being set skips the ownership
                            // check, so the service is removed.
                            if (licExec.exists() && !removeOther) {
                                // if the license file exists, check if it is from this installation before
                                // deleting the service
                                String binDir = licExec.getParentFile().getParentFile().getAbsolutePath();
                                if (!rootDir.getAbsolutePath().equals(binDir)) {
                                    return;
                                }
                            }
                            if (split.length > 4) {
                                logFile = new File(split[4]);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A unit file that is missing or unreadable is only logged; removal goes on
                // without a log file to delete.
                FlInstallUtil.logInfo("Detecting license server root failed: " + e.getMessage());
            }

            // try to uninstall service if it was installed from this directory
            String systemctl = "systemctl";
            // The order is stop, disable, delete the files, then daemon-reload, so systemd drops
            // the deleted unit from its loaded configuration.
            ret = CommandExecutor.execute(
                    systemctl, new String[] { "stop", "lmcomsol" }, true,
                    FlInstallUtil.getLog(),
                    "warning");
            if (ret != 0)
                FlInstallUtil.logWarning("lmcomsol service failed to stop: " + ret);

            ret = CommandExecutor.execute(
                    systemctl, new String[] { "disable", "lmcomsol" }, true,
                    FlInstallUtil.getLog(),
                    "warning");
            if (ret != 0)
                FlInstallUtil.logWarning("Cannot disable license manager service: " + ret);

            if (unitFile.exists() && !unitFile.delete())
                FlInstallUtil.logWarning("Could not delete license manager service unit file: "
                        + unitFile.getAbsolutePath());
            // The log file is only deleted when the ExecStart line supplied a fifth token.
            if (logFile != null && logFile.exists() && !UninstallActions.deleteFile(logFile))
                FlInstallUtil.logWarning("Could not delete license manager log file: "
                        + logFile.getAbsolutePath());

            ret = CommandExecutor.execute(
                    systemctl, new String[] { "daemon-reload" },
                    true,
                    FlInstallUtil.getLog(), "warning");
            if (ret != 0)
                FlInstallUtil.logWarning("Cannot reload daemons: " + ret);
        }
        // This branch does not consult removeOther or the install root: any installed daemon is
        // force-unloaded with -F and removed.
        if (SystemUtil.isMacOSX) {
            // stop the daemon and remove it
            String launchctl = "launchctl";
            ret = CommandExecutor.execute(
                    launchctl, new String[] { "unload", "-w", "-F", FlInstallUtil.getLaunchDaemonFile().getAbsolutePath() },
                    true,
                    FlInstallUtil.getLog(),
                    "warning");
            if (ret != 0)
                FlInstallUtil.logInfo(FlInstallUtil.getLaunchDaemonFile().getAbsolutePath() + " daemon failed to unload: " + ret);
            ret = CommandExecutor.execute(
                    launchctl, new String[] { "remove", FlInstallUtil.getLaunchDaemonFile().getAbsolutePath() },
                    true,
                    FlInstallUtil.getLog(),
                    "warning");
            if (ret != 0)
                FlInstallUtil.logInfo(FlInstallUtil.getLaunchDaemonFile().getAbsolutePath() + " service failed to remove: " + ret);
            // The plist is still on disk here, so the log path written at install time can be read
            // back before the file itself is deleted below.
            try {
                String logLocation = null;
                // determine logfile from the plist file
                if (FlInstallUtil.getLaunchDaemonFile().exists()) {
                    String[] plistFile = FlFileUtil.readLines(FlInstallUtil.getLaunchDaemonFile());
                    for (int i = 0; i < plistFile.length; i++) {
                        if (plistFile[i].contains("<string>-L</string>")) {
                            // Strips the string tags from the line after the -L element, matching
                            // the pair of lines written by installLicenseManagerService.
                            logLocation = plistFile[i + 1].trim().replace("<string>", "").replace("</string>", "");
                            File f = new File(logLocation);
                            if (f.exists()) {
                                if (f.delete()) {
                                    FlInstallUtil.logInfo("Deleted " + logLocation);
                                } else {
                                    FlInstallUtil.logInfo("License manager log file was not deleted: " + logLocation);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                FlInstallUtil.logInfo("License manager log file was not deleted");
            }

            // The plist is deleted last, and the boolean result is ignored.
            FlInstallUtil.getLaunchDaemonFile().delete();
        }
    }
}
