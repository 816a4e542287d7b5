/*
 * Runs the runtime installer's options panel: it shows a destination chooser and a Livelink
 * registration checkbox, and keeps the installation path and the registerll flag in the installer
 * registry. On each show it reads the path from the registry into the flroot field and re-checks
 * the destination. Whenever the runtime install-set group differs from the one remembered, that
 * whole group is selected again. Validation applies the typed path and asks for confirmation if
 * the destination check fails. The checkbox decides whether the forward button is next or install.
 */
package com.zentaria.install.controls.panel.runtime;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallSetGroup;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.LicenseInstallChecks;
import com.zentaria.install.RuntimeInstallerSettings;
import com.zentaria.install.controls.components.FlInstDestinationPanel;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.panel.FlInstFeaturePanel;
import com.zentaria.install.controls.panel.FlInstFeaturePanelCommon;
import com.zentaria.install.controls.panel.FlInstallerMainPanel;
import com.zentaria.install.controls.widgets.FlCheckBox;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class FlInstFeaturePanelRuntime extends FlInstFeaturePanelCommon {
    public static final String panelName = "feature_runtime";

    /**
     * Holds the runtime install-set group seen on the last show. A different object triggers
     * reselection of the whole group.
     */
    private FlInstallSetGroup rootGroup;

    /**
     * Created in buildUi, so applyInstallerState, and with it loadPathSettings, needs buildUi to
     * have run on the first show.
     */
    private FlInstDestinationPanel destination;

    public FlInstFeaturePanelRuntime(final FlInstallerMainPanel mainFrame) {
        super(panelName, mainFrame);
    }

    /**
     * Updates the global variable for the installation path.
     */
    @Override
    public void onActivate() {
        // Stores the trimmed flroot text as path.installation, so the registry holds the last path
        // the user typed.
        final String sip = this.getTextField("flroot").getText().trim();
        getRegistry().setString("path.installation", sip);
    }

    @Override
    public boolean buildContent(final boolean firstShow) {
        this.initInstallPath();

        FlInstallSetGroup.setPanel((FlInstFeaturePanel) null);

        final FlInstallSetGroup curRootGroup = getInstaller().getInstallSetGroup(InstallSetType.COMSOLRUNTIME);
        // The groups are compared by reference, so a new group object counts as changed even with
        // equal content. The first show counts as changed unless the installer returns null.
        final boolean ugsBinChanged = curRootGroup != rootGroup;
        if (ugsBinChanged) {
            rootGroup = curRootGroup;
            this.getInstallPath();
        }

        if (firstShow) {
            // Any components already on the panel are removed before the runtime layout is built.
            this.removeAll();
            buildUi();
            registerListeners();
        }

        // This runs on every show, after buildUi has created destination, so the field mirrors the
        // registry path and the destination is checked again.
        loadPathSettings();

        return true;
    }

    public void getInstallPath() {
        final FlInstaller installer = getInstaller();
        // Selects the runtime group and, recursively, every set under it.
        installer.getInstallSetGroup(InstallSetType.COMSOLRUNTIME).setSelectedRecursive(installer, true);
    }

    public void buildUi() {
        int row = 0;

        setFill(GridBagConstraints.BOTH);
        this.addHorizontalStrut(0, 1);

        // destination parameters
        {
            final FlGridBagPanel destPanel = new FlGridBagPanel();
            destPanel.setFill(GridBagConstraints.NONE);
            destination = new FlInstDestinationPanel();
            destPanel.add(destination);
            {
                setWeightX(60.0F);
                addComponent(destination, row++, 0, 1);
                resetWeights();
            }
        }

        final FlCheckBox livelinkPanel = new FlCheckBox("livelinkpanel", "Register_Livelink");
        // In the runtime installer the checkbox is both hidden and disabled; elsewhere it is
        // visible and enabled. Either way it starts from the stored registerll value.
        livelinkPanel.setVisible(!RuntimeInstallerSettings.isRuntimeInstaller());
        if (RuntimeInstallerSettings.isRuntimeInstaller()) {
            livelinkPanel.setEnabled(false);
        }
        livelinkPanel.setSelected(getRegistry().getBoolean("registerll"));
        addComponent(livelinkPanel, row++, 0, 0);

        // An empty label with a very large vertical weight is placed last as padding below the
        // content.
        setWeightY(1E10F);
        addComponent(new FlLabel("verticalpad", ""), row++, 0);
        resetWeights();

        registerControls();
    }

    private void registerListeners() {
        getButton("browseflroot").addActionListener(this);
        getTextField("flroot").addValueChangeListener(this);
        getCheckBox("livelinkpanel").addActionListener(this);
    }

    private void loadPathSettings() {
        final String ipath = getRegistry().getString("path.installation");
        getTextField("flroot").setText(ipath);
        // The field and browse button are made editable and enabled on every show. The destination
        // result is ignored here, and validate2 acts on it.
        getTextField("flroot").setEditable(true);
        getButton("browseflroot").setEnabled(true);
        applyInstallerState(getInstaller());
    }

    @Override
    public String getPanelId() {
        // The id is options rather than panelName, so lookups by id must use that string.
        return "options";
    }

    @Override
    public String[] getButtonNames() {
        // Next is offered only when registration is ticked and isProEOrMatlabLicensed holds.
        // Otherwise this panel's forward action is install.
        if (getCheckBox("livelinkpanel").isSelected() && LicenseInstallChecks.isProEOrMatlabLicensed()) {
            return new String[]{"zentaria_runtime_information", "back", "next", "cancel"};
        } else {
            return new String[]{"zentaria_runtime_information", "back", "install", "cancel"};
        }
    }

    @Override
    public boolean validate2() {
        this.mainPanel.updateProgressLabelVisibility();

        final String ip = this.getTextField("flroot").getText().trim();

        try {
            // An invalid path shows the exception and keeps the user on this panel.
            applyInstallPath(ip);
        } catch (FlInstException ex) {
            MessageDlg.showException(getInstaller().getMainFrame(), ex);
            return false;
        }

        // A failed destination check is treated as low disk space. The user can confirm to
        // continue anyway or decline to stay.
        if (!applyInstallerState(getInstaller())) {
            if (!askConfirmation("Not_enough_free_disk_space")) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        final String name = ((JComponent) actionEvent.getSource()).getName();
        if (name.equals("browseflroot")) {
            browseForDirectory();
        } else if (name.equals("livelinkpanel")) {
            // Toggling the checkbox stores registerll at once and reapplies this panel's buttons,
            // so getButtonNames switches between next and install.
            getRegistry().setBoolean("registerll", this.getCheckBox("livelinkpanel").isSelected());
            this.mainPanel.updateProgressLabelVisibility();
            mainPanel.applyPanelButtons(this);
        } else {
            super.actionPerformed(actionEvent);
        }
    }

    @Override
    public boolean applyInstallerState(final FlInstaller installer) {
        // Delegates to the destination panel; true means the destination passed its checks for
        // this installer.
        return destination.validateDestination(installer);
    }
}
