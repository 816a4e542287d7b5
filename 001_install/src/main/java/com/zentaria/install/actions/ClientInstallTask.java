/*
 * Runs the bundled Windows client installer as an extra step of a new server install. stage()
 * copies the installer from the media's client folder to a temporary .exe and keeps that copy.
 * execute() later runs the staged copy, or the media file if staging failed or never ran, and
 * waits for it to finish. Both methods re-check shouldInstallClient first, so an install that
 * doesn't qualify skips both.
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
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.IOException;

public class ClientInstallTask implements CustomTask {

	private final FlInstaller installer;
	/**
	 * Stays null until stage() copies the installer; while it is null, runClientInstaller uses the
	 * media file instead.
	 */
	private File stagedInstaller = null;

	public ClientInstallTask(FlInstaller installer) {
		this.installer = installer;
	}

	@Override
	public void init() {
	}

	@Override
	public void execute(ProgressListener progressListener, String databinding) {
		// The progress text is set before the blocking run and cleared after it, while the
		// progress value stays the same.
		if (isClientInstallNeeded()) {
			if (progressListener != null) {
				progressListener.update(progressListener.getProgress(),
						"ZENTARIA_Client", "Setup_for_ZENTARIA_Client");
			}
			FlInstallUtil.logInfo("Running ZENTARIA Client installer");
			runClientInstaller();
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
		if (isClientInstallNeeded()) {
			try {
				File installerFile = getClientInstallerFile();
				File tempFile = SystemUtil.createTempFile(".exe");
				FlFileUtil.copyFile(installerFile, tempFile);
				stagedInstaller = tempFile;
			} catch (IOException e) {
				FlInstallUtil.logWarning("Failed to copy ZENTARIA Client installer.");
			}
		}
	} 

	private boolean isClientInstallNeeded() {
		return shouldInstallClient(installer);
	}

	/**
	 * Every condition must hold: not live-link-only, not modify mode, a server install in NEW mode
	 * with the MPH_ROOT set selected, the installclient registry option true, and a Windows host.
	 */
	static boolean shouldInstallClient(FlInstaller installer) {
		if (InstallUtil.isLiveLinkOnly()) {
			return false;
		}
		if (installer.isModifyMode()) {
			return false;
		}
		FlInstallRegistry registry = installer.registry();
		boolean isNewInstall = installer.getInstallerMode() == FlInstaller.Mode.NEW;
		if (installer.isInstallServer()
			&& isNewInstall
			&& installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected()
			&& registry.getBoolean("options.installclient")
			&& SystemUtil.isWindows()) {

			return true;
		}
		return false;
	}

	private void runClientInstaller() {
		File installDir = installer.installDir();
		File installerFile = stagedInstaller != null ? stagedInstaller : getClientInstallerFile();
		File installParentDir = installDir.getParentFile();
		// The client goes beside the install directory: an install directory of C:\Apps\Server
		// gives C:\Apps\Client. With no parent directory, instdir is left empty.
		String clientInstDir = installParentDir != null ? new File(installParentDir, "Client").getAbsolutePath() : "";
		String[] installerArgs = {installerFile.getAbsolutePath(), "norunclient", "nodx9", "instdir=" + clientInstDir};
		try {
			// Blocks until the installer process exits; an IOException or InterruptedException
			// only logs a warning.
			Runtime.getRuntime().exec(installerArgs).waitFor();
		} catch (IOException | InterruptedException e) {
			FlInstallUtil.logWarning("Failed to install ZENTARIA Client.");
		}
	}
	
	private File getClientInstallerFile() {
		File cdRoot = installer.getCdRootDir();
		// The file name is the current version's compressed name plus _client_win64.exe, looked up
		// under cdRoot/client.
		String installerName = FlVersion.currentVersion().compressedName()+"_client_win64.exe";
		return new File(new File(cdRoot, "client"), installerName);
	}

}
