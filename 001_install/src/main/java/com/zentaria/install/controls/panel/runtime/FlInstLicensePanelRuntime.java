/*
 * Provides the license agreement page of the runtime installer. It shows the runtime license text
 * in the GUI language and passes English as the fallback file. Next is enabled only while the
 * accept radio button is selected. The accepted field is reread from the radio button on every
 * click and on validation, and updateNextButton copies it onto the main panel's next button. A
 * pending-reboot warning is shown at most once per process.
 */
package com.zentaria.install.controls.panel.runtime;

import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.controls.InstallWarnings;
import com.zentaria.install.controls.panel.FlInstLicensePanelCommon;
import com.zentaria.install.controls.panel.FlInstallerMainPanel;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlTextArea;

import java.awt.event.ActionEvent;

public class FlInstLicensePanelRuntime extends FlInstLicensePanelCommon {
    public static final String panelName = "runtimelicense";
    /**
     * The buildContent parameter of the same name shadows this static field, so the code reaches
     * the field through the class name.
     */
    private static boolean firstShow = true;
    /**
     * Kept per instance so the radio buttons can be restored from it when they are bound.
     */
    private boolean accepted = false;

    public FlInstLicensePanelRuntime(final FlInstallerMainPanel parent) {
        super(panelName, parent);
    }

    @Override
    public boolean buildContent(final boolean firstShow) {
        // Only show the reboot warning the first time the user opens the panel with the license
        if (FlInstLicensePanelRuntime.firstShow) {
            // The static flag is cleared whether or not a reboot is pending, so the check runs
            // only once.
            if (FlInstallUtil.hasPendingReboot()) {
                InstallWarnings.showRebootWarning(mainPanel);
            }

            FlInstLicensePanelRuntime.firstShow = false;
        }

        // This is the parameter: the license view and radio bindings are built only on the panel's
        // own first show.
        if (firstShow) {
            this.buildLicenseView();
            this.bindAcceptButtons();
        }

        mainPanel.updateBannerIcon();

        getControl("licscroll").setEnabled(false);

        this.updateNextButton();

        ((FlTextArea) getControl("lictext")).select(0, 0);
        return true;
    }

    public void buildLicenseView() {
        setWeights(1E09F, 1E09F);
        addComponent(buildLicenseText(), 2, 0, 1);
        resetWeights();
        registerControls();
    }

    private FlGridBagPanel buildLicenseText() {
        final String lang = getRegistry().getString("gui.language");
        // Example: with gui.language set to de_DE, license_runtime_de_DE.txt is requested, with
        // license_runtime_en_US.txt given as the fallback.
        return buildLicensePanel("license_runtime_" + lang + ".txt", "license_runtime_en_US.txt");
    }

    private void bindAcceptButtons() {
        getRadioButton("accept").addActionListener(this);
        getRadioButton("notaccept").addActionListener(this);

        // Exactly one radio button is selected from the stored flag. On the first binding accepted
        // is false, so notaccept starts selected.
        getRadioButton("accept").setSelected(accepted);
        getRadioButton("notaccept").setSelected(!accepted);
    }

    @Override
    public String getPanelId() {
        return "license";
    }

    @Override
    public String[] getButtonNames() {
        return new String[]{"zentaria_runtime_information", "next", "cancel"};
    }

    @Override
    public boolean validate2() {
        // Validation only records the choice and returns true. Next stays disabled unless the
        // license is accepted, and that is what holds the user on this page.
        this.onActivate();
        return true;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        // Every action event from either radio button rereads the choice and updates next.
        this.onActivate();
        updateNextButton();
    }

    /**
     * Reads the acceptance state from the accept radio button.
     */
    @Override
    public void onActivate() {
        accepted = getRadioButton("accept").isSelected();
    }

    private boolean updateNextButton() {
        // The main panel's next button mirrors accepted, and the same value is returned.
        mainPanel.getButton("next").setEnabled(accepted);
        return accepted;
    }
}
