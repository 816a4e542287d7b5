/*
 * Shows a two-column disk usage table, with the install disk in column 1 and the download disk in
 * column 3. Its rows cover the file system, the space needed during and after installation, and
 * free space. updateLabels fills both columns from DiskSpaceInfo values, colours a column red when
 * its free space is too small, and returns whether both fit. describeStore shortens the file store
 * name for the first row.
 */
package com.zentaria.install.controls.components;

import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.proxy.DiskSpaceInfo;
import com.zentaria.systemutils.SystemUtil;

import java.awt.Color;
import java.nio.file.FileStore;

public class FlInstDiskDataPanel extends FlGridBagPanel {

	private final FlLabel fs1 = new FlLabel("filesystem_1", "");
	private final FlLabel fs2 = new FlLabel("filesystem_2", "");
	private final FlLabel req1 = new FlLabel("required_during_1", "");
	private final FlLabel req2 = new FlLabel("required_during_2", "");
	private final FlLabel reqa1 = new FlLabel("required_after_1", "");
	private final FlLabel reqa2 = new FlLabel("required_after_2", "");
	private final FlLabel free1 = new FlLabel("free_1", "");
	private final FlLabel free2 = new FlLabel("free_2", "");

	public FlInstDiskDataPanel () {
		
		// Each row puts its caption in column 0 and its values in columns 1 and 3 with a strut
		// between; row advances only in the spacer call.
		int row = 0;
		
		this.addComponent(new FlLabel("File_system:"), row, 0);
		this.addComponent(fs1, row, 1);
		this.addHorizontalStrut(row, 2);
		this.addComponent(fs2, row, 3);
		this.addHorizontalSpacer(row++, 3);
		
		this.addComponent(new FlLabel("Space_required_during_installation:"), row, 0);
		this.addComponent(req1, row, 1);
		this.addHorizontalStrut(row, 2);
		this.addComponent(req2, row, 3);
		this.addHorizontalSpacer(row++, 3);
		
		this.addComponent(new FlLabel("Space_required_after_installation:"), row, 0);
		this.addComponent(reqa1, row, 1);
		this.addHorizontalStrut(row, 2);
		this.addComponent(reqa2, row, 3);
		this.addHorizontalSpacer(row++, 3);
		
		this.addComponent(new FlLabel("Free_disk_space:"), row, 0);
		this.addComponent(free1, row, 1);
		this.addHorizontalStrut(row, 2);
		this.addComponent(free2, row, 3);
		this.addHorizontalSpacer(row++, 3);
	}

	/**
	 * Update the table of disk usage with the given values.
	 *
	 * @param installSpace The disk usage expected on the installation disk.
	 * @param downloadSpace The disk usage expected on the archive disk.
	 * @return true if, on every disk shown, nothing is required or the free
	 *             space is larger than the required space
	 */
	public boolean updateLabels(DiskSpaceInfo installSpace,
			DiskSpaceInfo downloadSpace) {

		boolean ans = true;

		for (int pass = 0; pass < 2; ++pass) {
			DiskSpaceInfo useInfo = (pass == 0) ? installSpace : downloadSpace;
			FlLabel useFs = (pass == 0) ? fs1 : fs2;
			FlLabel useFreeSpace = (pass == 0) ? free1 : free2;
			FlLabel useRequiredBytes = (pass == 0) ? req1 : req2;
			FlLabel useRequiredAfter = (pass == 0) ? reqa1 : reqa2;

			// A null path blanks the column and leaves the result unchanged, as when the download
			// space is folded into the install column.
			if (useInfo.path == null) {
				useFs.setText("");
				useFreeSpace.setText("");
				useRequiredBytes.setText("");
				useRequiredAfter.setText("");
				continue;
			}

			useFs.setText(describeStore(useInfo.fileStore));

			long freeBytes = FlInstallUtil.freeDiskSpace(useInfo.path);

			// A free-space value at or below zero is shown as '---'. If any bytes are required,
			// the check below then fails.
			String freeStr = (freeBytes <= 0) ? "---" : FlInstallUtil.formatMegabytes(freeBytes);
			useFreeSpace.setText(freeStr);
			useRequiredBytes.setText(FlInstallUtil.formatMegabytes(useInfo.peakBytes));
			useRequiredAfter.setText(FlInstallUtil.formatMegabytes(useInfo.netBytes));

			// For example, a 500 MB peak with 2 GB free passes. A 0 peak passes even when free
			// space is unknown.
			boolean enoughSpace = useInfo.peakBytes == 0 || useInfo.peakBytes < freeBytes;
			Color col = enoughSpace ? Color.BLACK : Color.RED;
			useFreeSpace.setForeground(col);
			useRequiredBytes.setForeground(col);
			useRequiredAfter.setForeground(col);

			// Both passes always run, so each column is coloured even after the other has failed.
			ans &= enoughSpace;
		}

		return ans;
	}

	private String describeStore(FileStore store) {
		if (store == null) {
			return "---";
		}

		String ans = store.toString();

		if (SystemUtil.isWindows) {
			// NTFS (C:)

			if (ans.endsWith(")")) {
				// Keeps only the text inside the last parentheses, so 'NTFS (C:)' becomes 'C:'.
				int x = ans.lastIndexOf('(');
				if (x >= 0) {
					ans = ans.substring(x + 1, ans.length() - 1);
				}
			}
		} else {
			// /Volumes/Macname (disk1)
			// /home
			if (ans.endsWith(")")) {
				int x = ans.lastIndexOf('(');
				// Requiring x > 0 ensures a character exists before '('; substring(0, x - 1) then
				// drops it as the separating space.
				if (x > 0) {
					ans = ans.substring(0, x - 1);
				}
			}
		}

		final int MAX_LENGTH = 14;

		if (ans.length() > MAX_LENGTH) {
			// Thirteen characters plus an ellipsis keep the result at 14, so '/Volumes/External
			// Drive' becomes '/Volumes/Exte…'.
			ans = ans.substring(0, MAX_LENGTH - 1) + "\u2026";
		}

		return ans;
	}

}
