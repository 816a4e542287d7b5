/*
 * Modal dialog that asks the user to insert a numbered installation DVD and to type or browse to
 * its root folder. selectDvdRoot builds the dialog, which lays out and shows itself from the
 * constructor, then returns newDvdRoot. isOkAllowed sets that field only when the disc marker
 * check passes for the requested disc number. A confirmed cancel clears it, so null tells the
 * caller the operation was cancelled. browseForDvd updates currentDvdRoot, which onShow uses to
 * fill the path field.
 */
package com.zentaria.install.controls.components;

import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.Palette;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlImageIcon;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlModalDialog;
import com.zentaria.install.controls.widgets.FlTextField;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.FlVersion;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFrame;

// Show a dialog that allows user to locate a new root directory containing
// a DVD with the given disc number
public class FlDiscDlg extends FlModalDialog {
    private final JFrame mainFrame;
	private File currentDvdRoot;
	private final int discNo;
	private final boolean cancelIsBad;
    private File newDvdRoot; // null == operation cancelled

    private FlDiscDlg(JFrame owner, File currentDvdRoot, int discNo,
			boolean cancelIsBad) {
        super(owner, "diskdlg", "Change_ZENTARIA_Installation_DVD");
        this.mainFrame = owner;
		this.currentDvdRoot = currentDvdRoot;
		this.discNo = discNo;
		this.cancelIsBad = cancelIsBad;
        addLinuxResizeFix();
        refreshControls();
        addListeners();
        setIconImage(new FlImageIcon("zentaria_small", "png").getImage());
		showCentered();
	}

	/**
	 * Names the disc as printed on its label; for example, disc 2 gives the current version string
	 * followed by ', DVD 2'.
	 */
	public static String discLabel(int discNo) {
		String disc = ", DVD " + discNo;
		return FlVersion.currentVersionString() + disc;
	}

    /**
     * Builds the whole layout: the disc prompt on row 0, the path caption on row 2, the path field
     * and Browse button on row 4, and the button panel anchored bottom-right on row 6.
     */
    private void addLinuxResizeFix() {
        FlGridBagPanel mp = getMainPanel();
		String mess = LocaleManager.translate(
				"Please_insert_the_DVD_labeled_X#<b>" + discLabel(discNo) + "</b>");
		mess = "#<html>" + mess + "</html>";
		FlLabel messLabel = new FlLabel(mess);
        if (SystemUtil.isWindows()) {
            messLabel.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        } else {
            messLabel.setFont(messLabel.getFont().deriveFont(14f));
        }
		messLabel.setForeground(Palette.mediumBlue);
		mp.addComponent(messLabel, 0, 0, 1, 4);
        mp.addVerticalStrut(1, 0);
        mp.addComponent(new FlLabel("ZENTARIA_installation_DVD_path:"), 2, 0, 1, 4);
        // A very large horizontal weight makes the path field take all spare width; resetWeights
        // keeps the Browse button at its natural size.
        mp.setWeightX(1e6f);
        mp.addComponent(new FlTextField("path", 30), 4, 0, 2);
		mp.resetWeights();
		mp.addComponent(new FlButton("browse", "Browse..."), 4, 1);
        mp.addVerticalStrut(5, 0);
        mp.setAnchor(GridBagConstraints.SOUTHEAST);
        mp.addComponent(createButtonPanel(0), 6, 0, 1, 4);
    }

    private void addListeners() {
        this.getButton("browse").addActionListener(this);
    }

    @Override
	protected void onShow() {
		// currentDvdRoot must be non-null here. It holds the constructor argument or the last
		// folder picked with Browse.
		getTextField("path").setText(currentDvdRoot.getAbsolutePath());
	}

	public static File selectDvdRoot(JFrame parent, File currentDvdRoot,
			int discNo, boolean cancelIsBad) {
		FlDiscDlg dlg = new FlDiscDlg(parent, currentDvdRoot, discNo,
				cancelIsBad);
		return dlg.newDvdRoot;
	}

    /**
     * The "Browse" button was pressed, and we need to select a directory
     */
    @Override
	protected void handleOther(ActionEvent event) {
        if (event.getSource() == this.getButton("browse")) {
            browseForDvd();
        }
    }

    /**
     * Based the dialog, to see whether the user is allowed to continue.
     * @return true if we are okay to continue, false otherwise.
     */
    @Override
	protected boolean isOkAllowed(ActionEvent event) {
        // The typed text is validated, not currentDvdRoot, so manual edits to the field count.
        String flroot = getTextField("path").getText().trim();

		File newRoot = new File(flroot).getAbsoluteFile();

		FlInstallUtil.DvdDiscMarker status = FlInstallUtil.getDvdMarkerStatus(
				newRoot, discNo);
		if (status.valid) {
			this.newDvdRoot = newRoot;
			return true;
		}

		String trg = LocaleManager.translate("Invalid_ZENTARIA_DVD_path");
		// A non-empty version means a disc marker was found but for another release, so the found
		// and expected versions are both shown.
		if ( ! status.version.isEmpty() ) {
			trg += "\n" + LocaleManager.translate("Wrong_ZENTARIA_version")
					+ ": " + status.version;
			trg += "\n" + LocaleManager.translate("Expected_version")
					+ ": " + FlVersion.currentFullNumericalVersion();
		}

		MessageDlg.showMessage(mainFrame, "#" + trg);
        // Returning false refuses the OK after the error message has been shown.
        return false;
    }

    @Override
	protected void handleCancel(ActionEvent event) {
		if( this.newDvdRoot != null) {
			// Already valid root selected, always continue
			super.handleCancel(event);
			return;
		}

        // The extra warning line is added only when the caller passed cancelIsBad. Any answer but
        // Yes returns without calling super.handleCancel.
        FlStringList cancelMessages = new FlStringList(4);
		cancelMessages.add("Are_you_sure_you_want_to_quit_the_installer");
		if ( cancelIsBad ) {
			cancelMessages
					.add("Canceling_the_installation_will_most_likely_lead_to_an_invalid_installation");
		}
		cancelMessages.add("Click_Yes_to_quit_the_installer.");
		cancelMessages
				.add("Click_No_to_continue_the_installation.");
		QuestDlg.Answer result = QuestDlg.ask(this, QuestDlg.QuestType.YESNO,
				cancelMessages.toArray(), "no");
		if (result == QuestDlg.Answer.YES) {
			this.newDvdRoot = null;
			super.handleCancel(event);
		}
        return;
    }

    /**
     * Opens a Browse dialog for choosing new DVD location.
     */
	private void browseForDvd() {
        String flroot = this.getTextField("path").getText().trim();
		flroot = new File(flroot).getAbsolutePath();

		File newRoot = InstallUtil.chooseDirectory(
				this.getButton("browse"),
				"Select_ZENTARIA_Installation_DVD",
				flroot, false, false);
        // A null result leaves both the field and currentDvdRoot unchanged.
        if (newRoot != null) {
			currentDvdRoot = newRoot;
			this.getTextField("path").setText(currentDvdRoot.getAbsolutePath());
        }
    }
}
