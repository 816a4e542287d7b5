/*
 * Installs the VSTO runtime and .NET Framework 4.6.1 on Windows when options.netframework is on
 * and the installer is not in modify mode. stage copies each needed installer from the media's ext
 * folder to a temporary .exe. execute then runs the VSTO setup and after it the framework setup,
 * preferring the temporary copies and falling back to the media paths. Each setup is skipped when
 * a registry check finds a recent enough version. Exit codes that ask for a restart set the
 * installer's needs-restart flag.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.IOException;

public class DotNetInstallAction implements CustomTask {

    private final FlInstaller installer;
    /**
     * These stay null until stage copies an installer, and stay null if the copy fails, so the
     * install methods then run the media file.
     */
    private File vstoTempFile = null;
    private File netFxTempFile = null;

    public DotNetInstallAction(FlInstaller installer) {
        this.installer = installer;
    }

    @Override
    public void init() {
    }

    @Override
    public void execute(ProgressListener progressListener, String progressText) {
        // Each component has its own requirement test, and the framework's progress text is shown
        // only when the framework setup will be attempted.
        if (isVstoRequired()) {
            installVsto();
        }
        if (isNetFxRequired()) {

            if (progressListener != null) {
                progressListener.update(progressListener.getProgress(), "Microsoft_NET_Framework_461", "Setup_for_Net_Framework_461");
            }
            installNetFx();
        }
    }

    @Override
    public void preUninstall() {
    }

    @Override
    public void postUninstall() {
    }

    @Override
    public void preInstall() {
    }

    @Override
    public void postInstall() {
    }

    @Override
    public void stage() {
        // Nothing is copied for a component that is already present, because installVsto and
        // installNetFx return early in that case.
        if (isVstoRequired() && !isVstoInstalled()) {
            try {
                File vstoPath = getVstoInstallerPath();
                vstoTempFile = SystemUtil.createTempFile(".exe");
                FlFileUtil.copyFile(vstoPath, vstoTempFile);
            } catch (IOException e) {
                FlInstallUtil.logWarning("Failed to copy Visual Studio Tools for Office installer");
                vstoTempFile = null;
            }
        }
        if (isNetFxRequired() && !isNetFxInstalled()) {
            try {
                File netFxPath = getNetFxInstallerPath();
                netFxTempFile = SystemUtil.createTempFile(".exe");
                FlFileUtil.copyFile(netFxPath, netFxTempFile);
            } catch (IOException e) {
                FlInstallUtil.logWarning("Failed to copy .NET Framework 4.6.1 installer.");
                netFxTempFile = null;
            }
        }
    }

    private boolean isVstoRequired() {
        // VSTO is never installed for a runtime install, while the framework is needed for
        // multiphysics, runtime or client installs.
        return isNetFxOptionEnabled() && !installer.isInstallRuntime();
    }

    private boolean isNetFxRequired() {
        return isNetFxOptionEnabled() && (installer.isInstallMultiphysics() || installer.isInstallRuntime() || ClientInstallTask.shouldInstallClient(installer));
    }

    /**
     * Both requirement tests go through here, so on other platforms or in modify mode neither
     * component is ever staged or installed.
     */
    private boolean isNetFxOptionEnabled() {
        if (!SystemUtil.isWindows()) {
            return false;
        } else if (installer.isModifyMode()) {
            return false;
        } else {
            FlInstallRegistry registry = installer.registry();
            return registry.getBoolean("options.netframework");
        }
    }

    private void installVsto() {
        if (isVstoInstalled()) {
            return;
        }

        File localVstoPath = vstoTempFile != null ? vstoTempFile : getVstoInstallerPath();
        // /q runs the setup quietly and /norestart stops it from rebooting, which leaves the
        // restart decision to the exit-code check below.
        String[] command = new String[]{localVstoPath.getAbsolutePath(), "/q", "/norestart"};
        FlInstallUtil.logInfo("Installing Visual Studio Tools for Office Runtime");
        // If exec or waitFor throws, exit stays -1, so the exit-code warning is logged after the
        // failure warning.
        int exit = -1;
        try {
            Process vstoProc = Runtime.getRuntime().exec(command);
            exit = vstoProc.waitFor();
        } catch (IOException | InterruptedException e) {
            FlInstallUtil.logWarning("Failed to install Visual Studio Tools for Office Runtime");
        }
        if (exit != 0) {
            // These exit codes mean the setup succeeded but requires a restart
            if (exit == 3010 || exit == 1641) {
                installer.setNeedsRestart(true);
                FlInstallUtil.logInfo("Restart needed to complete installation");
            } else {
                FlInstallUtil.logWarning("Installing Visual Studio Tools for Office Runtime exited with exit code " + exit);
            }
        }
    }

    private static boolean isVstoInstalled() {

        String localMachine = "HKLM";
        String registryPath = "SOFTWARE\\Microsoft\\VSTO Runtime Setup\\v4R";
        String keyName = "Version";
        String version = SystemUtil.getRegKey(localMachine, registryPath, keyName);
        // When the first lookup finds no value, a second lookup with the extra true argument is
        // tried before giving up.
        if (version == null) {
            version = SystemUtil.getRegKey(localMachine, registryPath, keyName, true);
        }
        if (version != null) {
            // The version string is split on dots, so "10.0.50903" becomes three parts to compare
            // with the minimum.
            String v[] = version.split("\\.");
            final String[] validVer = {"10", "0", "50903"};
            boolean isValid = isVersionAtLeast(v, validVer);
            if (isValid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the numeric parts from left to right and decides at the first part that differs; it
     * returns true when all parts are equal, and false when the arrays differ in length. For
     * example, against 10.0.50903: "10.0.50903" passes at the last part, "10.1.0" passes at the
     * second part because 1 > 0, "9.9.99999" fails at the first part, and "10.0" fails on length.
     */
    private static boolean isVersionAtLeast(String[] v, String[] validVer) {
        if (v.length != validVer.length) {
            return false;
        }
        for (int i = 0; i < v.length; ++i) {
            int vci = Integer.parseInt(v[i]);
            int vvi = Integer.parseInt(validVer[i]);
            if (vci < vvi) {
                return false;
            }
            if (vci > vvi) {
                return true;
            }
            if (i == v.length - 1 && vci == vvi) {
                return true;
            }
        }
        return false;
    }


    private void installNetFx() {
        if (isNetFxInstalled()) {
            return;
        }

        File localNetFxPath = netFxTempFile != null ? netFxTempFile : getNetFxInstallerPath();
        FlStringList command = new FlStringList();
        command.add(localNetFxPath.getAbsolutePath());
        command.add("/norestart");
        command.add("/passive");
        // The /log switch is added only when a system temp dir is known, and the log file
        // install_ndp461.html goes into that folder.
        String tempDir = FlInstallUtil.getSystemTempDir();
        if (tempDir != null && !tempDir.isEmpty()) {
            command.add("/log");
            command.add(tempDir + "\\" + "install_ndp461.html");
        }
        FlInstallUtil.logInfo("Installing .NET Framework 4.6.1 with command " + command.toString());
        int exit = -1;
        try {
            Process netFxProc = Runtime.getRuntime().exec(command.toArray());
            exit = netFxProc.waitFor();
        } catch (IOException | InterruptedException e) {
            // Unlike the VSTO step, a failure here is logged as fatal.
            FlInstallUtil.logFatal("Failed to install .NET Framework 4.6.1");
        }
        if (exit != 0) {
            // These exit codes mean the setup succeeded but requires a restart
            if (exit == 3010 || exit == 1641) {
                installer.setNeedsRestart(true);
                FlInstallUtil.logInfo("Restart needed to complete installation");
            } else {
                FlInstallUtil.logFatal("Installing .NET Framework 4.6.1 exited with exit code " + exit);
            }
        }
    }

    public static boolean isNetFxInstalled() {
        int release = SystemUtil.getRegKeyDWORD("HKLM",
                "SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full",
                "Release");
        // A value of -1 is treated as the Release value being absent. Any other value must reach
        // 394254 to count as installed.
        if (release == -1) {
            return false;
        } else if (release >= 394254) {
            return true;
        } else {
            return false;
        }
    }

    private File getVstoInstallerPath() {
        File cdRootDir = installer.getCdRootDir();
        File extDir = new File(cdRootDir, "ext");
        return new File(extDir, "vstor_redist.exe");
    }

    private File getNetFxInstallerPath() {
        File cdRootDir = installer.getCdRootDir();
        FlInstallUtil.logInfo("Installing .NET Framework 4.6.1");
        File extDir = new File(cdRootDir, "ext");

        // The full installer file is preferred. If it is missing, the web installer path is
        // returned without checking that it exists.
        File netFxPath = new File(extDir, "NDP461-KB3102436-x86-x64-AllOS-ENU.exe");
        if (!netFxPath.exists()) {
            netFxPath = new File(extDir, "NDP461-KB3102438-Web.exe");
        }
        return netFxPath;
    }

}
