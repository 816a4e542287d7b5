/*
 * Lets the user choose where the installer gets the files for newly selected features in modify
 * mode: a download or a local DVD path. When partOfBuildUI is true, buildContent builds the
 * controls and adds listeners. On every call, loadSettings restores the choice from the registry
 * keys options.modify.download and options.modify.dvdpath. Radio clicks in actionPerformed update
 * the download flag at once and switch the DVD controls on or off. validate2 checks the chosen
 * source, configures the FlInstaller, and only then saves both registry values. getMinDiscNumber
 * gives the lowest disc order still needed, which feeds the tooltip and the disc marker check.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.DvdInfo;
import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallSet;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.components.FlDiscDlg;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlRadioButton;
import com.zentaria.install.controls.widgets.FlRadioButtonPanel;
import com.zentaria.install.controls.widgets.FlTextField;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.methods.FlFileUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class FlInstallModifyPanel extends FlInstallerPanel {

    public static final String MODIFY_MODE = "modify";

    public FlInstallModifyPanel(FlInstallerMainPanel fl) {
        super(MODIFY_MODE, fl);
    }

    /**
     * Rebuilding and adding listeners only on the build pass attaches listeners to the newly
     * created controls. loadSettings runs on every call, so the controls always reflect the
     * registry at that moment.
     */
    @Override
    public boolean buildContent(boolean partOfBuildUI) {
        if (partOfBuildUI) {
            removeAll();
            buildPanel();
            addListeners();
        }
        loadSettings();
        return true;
    }

    /**
     * Both radios are set from one flag, one of them negated, so exactly one ends up selected. If
     * no install set still needs an archive, getMinDiscNumber returns Integer.MAX_VALUE, and that
     * number appears in the tooltip.
     */
    private void loadSettings() {
        FlInstallRegistry flInstallRegistry = getRegistry();
        getRadioButton("frominternet").setSelected(flInstallRegistry.getBoolean("options.modify.download"));
        getRadioButton("fromdvd").setSelected(!flInstallRegistry.getBoolean("options.modify.download"));
        getTextField("dvdroot").setText(flInstallRegistry.getString("options.modify.dvdpath"));
        int dvdNumber = getMinDiscNumber();
        String tip =
                LocaleManager.translate("Path_to_the_full_ZENTARIA_DVD_or_to_ZENTARIA_DVD_disc_number_X#" + dvdNumber);
        getTextField("dvdroot").setToolTipText(tip);
        // The path field, label and browse button follow the restored radio choice, not a default.
        setDvdFieldsEnabled(getRadioButton("fromdvd").isSelected());
    }


    private void addListeners() {
        getRadioButton("frominternet").addActionListener(this);
        getRadioButton("fromdvd").addActionListener(this);
        getButton("browsecomsoldvd").addActionListener(this);
    }


    /**
     * addComponent takes row then column. The label, radio panel and browse panel sit in rows 0, 2
     * and 4, and the browse row holds label, field and button in columns 1 to 3.
     */
    private void buildPanel() {

        setFill(GridBagConstraints.HORIZONTAL);

        FlGridBagPanel instSourcePanel = new FlGridBagPanel("instsourcepanel");

        instSourcePanel.setFill(GridBagConstraints.HORIZONTAL);
        instSourcePanel.setWeightX(1E06F);


        instSourcePanel
                .addComponent(new FlLabel("Setup_needs_the_original_installation_files_to_install_new_features_Select_media"),
                        0, 0);
        instSourcePanel.addVerticalStrut(1, 0);


        FlRadioButtonPanel radbuttonPanel = new FlRadioButtonPanel();

        radbuttonPanel.setFill(GridBagConstraints.HORIZONTAL);
        radbuttonPanel.setWeightX(1E06F);

        FlRadioButton downloadFromInternetRadio = new FlRadioButton("frominternet", "Install_from_Internet");
        radbuttonPanel.addComponent(downloadFromInternetRadio, 0, 0);
        radbuttonPanel.addVerticalStrut(1, 0);

        FlRadioButton dvdInstallRadio = new FlRadioButton("fromdvd", "Install_from_local_DVD");
        radbuttonPanel.addComponent(dvdInstallRadio, 2, 0);
        // setButtons groups the two radios so they act as one choice.
        radbuttonPanel.setButtons(new FlRadioButton[] { downloadFromInternetRadio, dvdInstallRadio });


        instSourcePanel.addComponent(radbuttonPanel, 2, 0);
        FlGridBagPanel browsePanel = new FlGridBagPanel("browsePanel");

        browsePanel.setFill(GridBagConstraints.HORIZONTAL);

        browsePanel.addComponent(new FlLabel("dvdpathlabel", "ZENTARIA_DVD_path:"), 0, 1);

        // The very large x weight makes the text field take almost all spare width, while the
        // button's weight of 1 keeps it near its natural size.
        browsePanel.setWeightX(1E06F);
        browsePanel.addComponent(new FlTextField("dvdroot", 30), 0, 2);

        browsePanel.setWeightX(1.0f);
        browsePanel.addComponent(new FlButton("browsecomsoldvd", "Browse..."), 0, 3);

        instSourcePanel.addComponent(browsePanel, 4, 0);
        addComponent(instSourcePanel, 1, 0);

        // The huge y weight gives the filler all extra height, which pushes the content to the
        // top.
        setWeightY(1E10F);
        addFiller(false, true);

        // Runs after every named control has been added, because the getter methods look controls
        // up by these names.
        registerControls();

    }


    @Override
    public String getPanelId() {
        return MODIFY_MODE;
    }

    @Override
    public String[] getButtonNames() {
        return new String[] { "product_information", "back", "next", "cancel" };
    }



    /**
     * Returns false with a message at the first failed check, and registry settings are written
     * only on success. For the Internet choice, the system temp directory becomes the CD root and
     * gets an archives subfolder, and the download URL comes from the current full numerical
     * version. Any exception there is logged and blocks the step.
     */
    @Override
    public boolean validate2() {
        FlInstallRegistry reg = getRegistry();
        FlInstaller installer = getInstaller();
        if (getRadioButton("frominternet").isSelected()) {
            boolean internetInstall = true;
            try {
                installer.resetInstallSets(false);
                installer.setDownloadFromNet(internetInstall);
                File tempRoot = new File(SystemUtil.getTempDir());
                installer.setFlCdRootDir(tempRoot);
                installer.computeIsMultiDisc(tempRoot);
                new File(installer.getCdRootDir(), "archives").mkdirs();
                String url = FlInstallUtil.getNetInstallUrl(FlVersion.currentFullNumericalVersion());
                installer.setNetInstallURL(url);
            } catch (Exception ex) {
                installer.getLog().logException(ex);
                MessageDlg.showMessage(mainPanel.getMainWindow(), "#Error: " + ex.getMessage());
                return false;
            }
        }
        // DVD checks run in this order: non-empty path, path exists, archives folder, same
        // localization, same DVD type, optional version file, then the disc marker for the first
        // needed disc.
        if (getRadioButton("fromdvd").isSelected()) {
            String path = getTextField("dvdroot").getText().trim();
            if (path.length() == 0) {
                MessageDlg.showMessage(mainPanel.getMainWindow(),
                        "You_haven't_specified_path_to_the_ZENTARIA_installation_DVD");
                return false;
            }
            File dvdPath = new File(path);
            if (!dvdPath.exists()) {
                MessageDlg.showMessage(mainPanel.getMainWindow(), "The_ZENTARIA_installation_DVD_path_does_not_exist");
                return false;
            }
            File archivesDir = new File(dvdPath, "archives");
            if (!archivesDir.exists()) {
                MessageDlg.showMessage(mainPanel.getMainWindow(),
                        "The_path_does_not_seem_to_contain_valid_ZENTARIA_installation_files");
                return false;
            }
            DvdInfo dvdNow = installer.getDvdInfo();
            DvdInfo dvdFile = FlInstallUtil.readDvdInfo(path);
            String localeNow = dvdNow.getPath();
            // Objects.equals treats two null paths as a match. A null current path means the
            // installation is unlocalized, so the message asks for an unlocalized DVD instead of
            // naming a locale.
            if (!Objects.equals(localeNow, dvdFile.getPath())) {
                String msg;
                if (localeNow == null)
                    msg =
                            "The_path_does_not_seem_to_contain_the_same_DVD_localization_as_the_installation_Please_insert_an_unlocalized_DVD";
                else
                    msg =
                            "The_path_does_not_seem_to_contain_the_same_DVD_localization_as_the_installation_Please_insert_a_DVD_localized_for_X#"
                                    + LocaleManager.getDisplayName(localeNow);
                MessageDlg.showMessage(mainPanel.getMainWindow(), msg);
                return false;
            }
            if (dvdNow.getType() != dvdFile.getType()) {
                MessageDlg.showMessage(mainPanel.getMainWindow(),
                        "The_path_does_not_seem_to_contain_the_same_DVD_type_as_the_installation_Please_insert_a_DVD_of_type_X#"
                                + dvdNow.getDescription());
                return false;
            }
            String version = FlVersion.currentFullNumericalVersion();
            // The version file may be missing, so only check it when present
            File f = new File(path, "ver");
            if (f.exists()) {
                boolean foundSameVersion = false;
                try {
                    // A line matches when, once trimmed, it equals the current version exactly. A
                    // read error counts as no match, so an unreadable ver file rejects the path.
                    for (String s : FlFileUtil.readLines(f)) {
                        if (version.equals(s.trim())) {
                            foundSameVersion = true;
                            break;
                        }
                    }
                } catch (IOException ex) {
                    foundSameVersion = false;
                }

                if (!foundSameVersion) {
                    MessageDlg.showMessage(mainPanel.getMainWindow(),
                            "The_path_does_not_seem_to_contain_the_same_version_X#" + version);
                    return false;
                }
            }
            int minPos = getMinDiscNumber();
            FlInstallUtil.DvdDiscMarker marker = FlInstallUtil.getDvdMarkerStatus(dvdPath, minPos);
            // An invalid marker that still carries a version string means a disc from another
            // version, which gets the version message. An empty version means the wrong disc or
            // none, so the user is asked for the disc labelled for minPos.
            if (!marker.valid) {
                if (!marker.version.isEmpty()) {
                    MessageDlg.showMessage(mainPanel.getMainWindow(),
                            "The_path_does_not_seem_to_contain_the_same_version_X#" + version);
                    return false;
                }
                String discLabel = FlDiscDlg.discLabel(minPos);
                MessageDlg.showMessage(mainPanel.getMainWindow(), "Please_insert_the_DVD_labeled_X#" + discLabel);
                return false;
            }
            // The installer is only changed after every check has passed, so a rejected path
            // leaves its earlier state alone.
            installer.setDownloadFromNet(false);
            installer.setFlCdRootDir(dvdPath);
            installer.resetInstallSets(false);
            installer.computeIsMultiDisc(dvdPath);
        }
        // The DVD path is saved even in Internet mode, so it comes back the next time loadSettings
        // runs.
        reg.setBoolean("options.modify.download", getRadioButton("frominternet").isSelected());
        reg.setString("options.modify.dvdpath", getTextField("dvdroot").getText().trim());
        return true;
    }

    /**
     * Takes the smallest order among sets that still need installing and have a non-zero archive
     * size; sets with nothing to read from disc are ignored. Example: sets of order 3 and 2 that
     * need installing, plus an order 1 set that does not, give 2. If no set qualifies, the result
     * is Integer.MAX_VALUE.
     */
    private int getMinDiscNumber() {
        // Figure out the first disc number to install.
        int minPos = Integer.MAX_VALUE;
        for (FlInstallSet s : getInstaller().getInstallSets()) {
            if (s.needsInstall(getInstaller()) && s.getArchiveSize() != 0) {
                minPos = Math.min(minPos, s.getOrder());
            }
        }
        return minPos;
    }

    /**
     * Dispatches on the source component's name. The registry flag is written as soon as a radio
     * is clicked, before validate2 runs, and any name not handled here goes to the superclass.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = ((Component) e.getSource()).getName();
        FlInstallRegistry reg = getRegistry();
        if (cmd.equals("frominternet")) {
            reg.setBoolean("options.modify.download", true);
            getRadioButton("frominternet").setSelected(true);
            setDvdFieldsEnabled(false);
            getRadioButton("fromdvd").setSelected(false);
        } else if (cmd.equals("fromdvd")) {
            reg.setBoolean("options.modify.download", false);
            getRadioButton("fromdvd").setSelected(true);
            setDvdFieldsEnabled(true);
            getRadioButton("frominternet").setSelected(false);
        } else if (cmd.equals("browsecomsoldvd")) {
            browseDvd();
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * The chooser starts from the current trimmed text. If the chooser returns null, for example
     * when the user cancels, the field keeps its old value.
     */
    private void browseDvd() {
        File path =
                InstallUtil.chooseDirectory(this, "ZENTARIA_installation_DVD_path",
                        getTextField("dvdroot").getTrimmedText(), false, false);
        if (path != null) {
            String dir = path.getAbsolutePath();
            getTextField("dvdroot").setText(dir);
        }
    }

    /**
     * The path field is made read-only rather than disabled, so its text stays visible. The grey
     * label and the disabled button show that the DVD option is off.
     */
    private void setDvdFieldsEnabled(boolean enable) {
        getTextField("dvdroot").setEditable(enable);
        if (enable) {
            getLabel("dvdpathlabel").setForeground(Color.BLACK);
        } else {
            getLabel("dvdpathlabel").setForeground(Color.GRAY);
        }
        getButton("browsecomsoldvd").setEnabled(enable);
    }
}
