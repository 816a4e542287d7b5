package com.zentaria.install.controls.components;

import com.zentaria.install.FlInstallSet;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlTextField;
import com.zentaria.install.proxy.DiskSpaceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;

public class FlInstDestinationPanel extends FlGridBagPanel {

	private final FlInstDiskDataPanel diskPanel;
	private final FlTextField flRootText;

	public FlInstDestinationPanel() {	
		
		this.addComponent(new FlLabel("Destination_folder:"), 4, 0, 1, 10);
		this.setWeightX(1e6f);
		flRootText = new FlTextField("flroot", 12);
		this.addComponent(flRootText, 5, 0, 2);
		this.resetWeights();
		this.addComponent(new FlButton("browseflroot", "Browse..."), 5, 1);
		this.addVerticalStrut(5, 0);
		this.setWeightY(1e6f);		
		this.resetWeights();
		
		this.addVerticalStrut(22, 0);

		this.useNoInsets();
		diskPanel = new FlInstDiskDataPanel();
		this.addComponent(diskPanel, 30, 0, 1, 10);

		this.useDefaultInsets();

		this.addVerticalSpacer(100, 0);
	}

	/**
	 * Update the disk usage table for the current selection of packages and
	 * the destination folder. Return true if the destination folders appear to
	 * have sufficient space, and false if insufficient space is detected.
	 */
	public boolean validateDestination(FlInstaller installer) {

		// One record for the install target, one for the folder holding downloaded archives.
		DiskSpaceInfo installSpace = new DiskSpaceInfo();
		DiskSpaceInfo downloadSpace = new DiskSpaceInfo();
		FlInstallSet[] flis = installer.getInstallSets();

		installSpace.path = flRootText.getText();
		installSpace.fileStore = getFileStore(installSpace.path);
		installSpace.copyFrom(FlInstallSet.computeDiskUsage(installer, flis));

		if (installer.isDownloadFromNet()) {
			downloadSpace.path = installer.archivesDir().getAbsolutePath();
			downloadSpace.fileStore = getFileStore(downloadSpace.path);
			downloadSpace.peakBytes = FlInstallSet.computeDownloadSpace(installer, flis);
		} else {
			downloadSpace.path = null;
		}

		// Downloaded archives count toward space needed during installation, never toward space
		// needed after it.
		downloadSpace.netBytes = 0;

		// On the same store the download bytes join the install peak and the second column is
		// hidden; an 800 MB install peak plus 300 MB of archives shows as 1100 MB.
		if ((downloadSpace.fileStore != null)
				&& downloadSpace.fileStore.equals(installSpace.fileStore)) {
			// if result installer and downloads are on the same disk, add them
			installSpace.peakBytes += downloadSpace.peakBytes;
			downloadSpace.path = null; // disable the download space labels
		}

		// Nothing to download also hides the download column.
		if (downloadSpace.peakBytes == 0) {
			downloadSpace.path = null;
		}

		return diskPanel.updateLabels(installSpace, downloadSpace);
	}

	/**
	 * Get the FileStore, if available, for the given path or the nearest
	 * parent folder that has one. Returns null if the path is not absolute or
	 * no file store is found.
	 */
	private FileStore getFileStore(String path) {
		// The trailing separator turns a bare drive such as "C:" into "C:\", which counts as
		// absolute on Windows; an empty path stays empty and yields null.
		if (!path.isEmpty() && !path.endsWith(File.separator)) {
			path += File.separator;
		}

		File file = new File(path);
		if (!file.isAbsolute()) {
			return null;
		}

		try {
			file = file.getCanonicalFile();
		} catch (IOException e) {
			return null;
		}

		// Walks up at most 100 parents, so a destination folder that does not exist yet maps to
		// the store of its nearest existing ancestor.
		for (int i = 0; i < 100 && file != null; i++) {
			try {
				return Files.getFileStore(file.toPath());
			} catch (IOException | InvalidPathException e) {
				// try the parent folder
			}
			file = file.getParentFile();
		}

		return null;
	}

}
