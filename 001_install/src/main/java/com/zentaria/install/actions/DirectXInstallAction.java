/*
 * Runs the bundled DirectX setup on Windows when the selected install needs it. stage copies the
 * media's ext/directx9 folder to a temporary location. execute later runs DXSetup.exe silently
 * from that copy, or from the media folder if staging failed or did not run. Both phases use the
 * same isDirectXRequired test, and tempFile is the state they share, so stage must run before
 * execute for the temporary copy to be used.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.IOException;

public class DirectXInstallAction implements CustomTask {

    private final FlInstaller installer;
    private File tempFile = null;

    public DirectXInstallAction(FlInstaller installer) {
        this.installer = installer;
    }

    @Override
    public void init() {
    }

    @Override
    public void execute(ProgressListener progressListener, String progressText) {
        if (isDirectXRequired()) {
            if (progressListener != null) {
                // The listener gets translation keys for the title and the description, and the
                // empty strings after setup clear them again. A null listener skips both updates.
                progressListener.update(progressListener.getProgress(), "Microsoft_DirectX", "Setup_for_microsoft_directx");
            }

            FlInstallUtil.logInfo("Installing DirectX runtime binaries");

            runDirectXSetup();
            
            if (progressListener != null) {
                progressListener.update(progressListener.getProgress(), "", "");
            }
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
        if (isDirectXRequired()) {
            try {
                File directXdir = getDirectXDir();
                // The new temp file is deleted at once so that its unique name can serve as the
                // path for the copied directory.
                tempFile = SystemUtil.createTempFile("");
                tempFile.delete();
                FlFileUtil.copyDirectory(directXdir, tempFile);
            } catch (IOException e) {
                // Resetting tempFile to null makes runDirectXSetup use the media folder instead.
                tempFile = null;
                FlInstallUtil.logWarning("Failed to copy DirectX runtime installer.");
            }
        }
    }

    private boolean isDirectXRequired() {
        FlInstallRegistry registry = installer.registry();
        boolean hasMissingMPHLicenses = installer.getInstallSetGroup(InstallSetType.MPH_ROOT).hasMissingLicenses();

        // Because && binds tighter than ||, all of these are required: Windows, not modify mode,
        // and either missing MPH_ROOT licenses or a runtime install outside tests. On top of that,
        // either a non-server install with options.directx set, or a client install.
        return SystemUtil.isWindows() && !installer.isModifyMode()
                && (hasMissingMPHLicenses || installer.isInstallRuntime() && !SystemUtil.isRunningTest())
                && (!installer.isInstallServer() && registry.getBoolean("options.directx")
                || ClientInstallTask.shouldInstallClient(installer));
    }

    private void runDirectXSetup() {
        File localDirectXDir = tempFile != null ? tempFile : getDirectXDir();
        try {
            String dxSetupPathname = new File(localDirectXDir, "DXSetup.exe").getAbsolutePath();
            String[] command = {dxSetupPathname, "/silent"};
            Process dxProc = Runtime.getRuntime().exec(command);
            // The call blocks until the setup exits. Its exit code is not checked, and an
            // interrupt only logs a warning.
            dxProc.waitFor();
        } catch (IOException | InterruptedException e) {
            FlInstallUtil.logWarning("Failed to install DirectX runtime binaries.");
        }
    }

    private File getDirectXDir() {
        File cdRootDir = installer.getCdRootDir();
        File directXRootDir = new File(cdRootDir, "ext");
        return new File(directXRootDir, "directx9");
    }

}
