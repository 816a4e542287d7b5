/*
 * Drives the deactivation step: it chooses which trusted-storage activation key to return, builds
 * a return request for it and processes the response the user loads or pastes. The key choice
 * prefers any key in the DISABLED state. After that come ENABLED keys from trusted storage, then
 * the license panel's key. After a response is processed successfully, this panel disables itself
 * and hands control on. Control goes to the activation panel if it is still enabled, otherwise to
 * the license panel, otherwise to the uninstall panel.
 */
package com.zentaria.install.controls.panel.activation;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.LicenseManager;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.panel.FlInstLicensePanel;
import com.zentaria.install.controls.panel.FlInstallerMainPanel;
import com.zentaria.install.controls.panel.FlInstallerPanel;
import com.zentaria.nativejni.util.FlLicense;
import com.zentaria.util.methods.CollectionUtil;

public class FlInstDeactivationPanel extends FlInstTSPanelBase {
    public static final String panelName = "deactivation";

    public FlInstDeactivationPanel(FlInstallerMainPanel parent) {
        super(panelName, parent);
    }

    @Override
    protected String getActivationKey() {
        try {
            // Both lookups query trusted storage for the installer. Either one may throw
            // FlInstException, and the catch below turns that into a dialog and an empty key.
            final String[] enabledTSKeys = LicenseManager.getTSActivationKeys(FlLicense.TSActKeyState.ENABLED, getInstaller());
            final String[] disabledTSKeys = LicenseManager.getTSActivationKeys(FlLicense.TSActKeyState.DISABLED, getInstaller());

            final FlInstLicensePanel licensePanel = mainPanel.getLicensePanel();
            // The license panel's own key joins the candidates only when that panel exists, is
            // enabled and holds an activation-format key; otherwise an empty array is
            // concatenated.
            final String[] fileKey = licensePanel != null && licensePanel.isEnabled() && licensePanel.isActivationFormat() ? new String[]{licensePanel.getActivationKey()} : new String[]{};
            final String[] allEnabledKeys = (String[]) CollectionUtil.concat(enabledTSKeys, fileKey);

            // Example: with one DISABLED key and two ENABLED keys, the DISABLED one is returned.
            // With no DISABLED key and no ENABLED key anywhere, an internal-error message is shown
            // and the key is empty.
            if (disabledTSKeys.length > 0) {
                return disabledTSKeys[0];
            } else if (allEnabledKeys.length > 0) {
                return allEnabledKeys[0];
            } else {
                MessageDlg.showMessage(mainPanel.getMainWindow(), "Internal_error_no_activation_key_in_trusted_storage");
                return "";
            }
        } catch (final FlInstException e) {
            FlInstallUtil.logException(e);
            MessageDlg.showException(mainPanel.getMainWindow(), e);
            return "";
        }
    }

    @Override
    protected String getHelpText() {
        return "To_deactivate_send_the_deactivation_data_etc";
    }

    @Override
    protected String getDataLabel() {
        return "Deactivation_data:";
    }

    @Override
    protected String getSaveLabel() {
        return "Save_deactivation_data:";
    }

    @Override
    protected String getLoadLabel() {
        return "Load_deactivation_response_data:";
    }

    @Override
    protected String createRequestData(String activationKey) {
        try {
            // The key is looked up again through getActivationKey rather than taken from the
            // parameter, so each request refresh queries trusted storage once more.
            return LicenseManager.createReturnRequest(getActivationKey());
        } catch (final FlInstException e) {
            FlInstallUtil.logException(e);
            MessageDlg.showException(mainPanel.getMainWindow(), e);
            return "";
        }
    }

    @Override
    public String getPanelId() {
        return panelName;
    }

    @Override
    public boolean validate2() {
        // The trimmed response text goes to LicenseManager unchanged.
        final String responseData = getTextArea("responsedata").getText().trim();

        try {
            // A response that fails processing is logged and shown, and returning false keeps this
            // panel enabled so another response can be tried.
            LicenseManager.processResponse(responseData);
        } catch (final FlInstException e) {
            FlInstallUtil.logException(e);
            MessageDlg.showException(mainPanel.getMainWindow(), e);
            return false;
        }

        // The panel disables itself only after processing succeeds. The checks below read other
        // panels' enabled state to pick where to go next.
        setEnabled(false);
        mainPanel.updateProgressLabelVisibility();

        final FlInstallerPanel activationPanel = mainPanel.getInstallerPanel(FlInstActivationPanel.panelName);
        // While the activation panel is still enabled, returning true lets the normal flow move on
        // to it.
        if (activationPanel.isEnabled()) {
            return true;
        } else {
            final FlInstLicensePanel licensePanel = mainPanel.getLicensePanel();
            final FlInstallerPanel uninstallPanel = mainPanel.getInstallerPanel("uninstall");
            // Otherwise the license panel is shown and validated with a null response. Failing
            // that, the uninstall panel is shown and its own validate2 decides the result.
            if (licensePanel != null && licensePanel.isEnabled()) {
                mainPanel.showPanel("license");
                return licensePanel.validateLicense(false, null);
            } else if (uninstallPanel != null && uninstallPanel.isEnabled()) {
                mainPanel.showPanel("uninstall");
                return uninstallPanel.validate2();
            } else {
                // Reaching here means no activation, license or uninstall panel is enabled to
                // continue with.
                throw new RuntimeException("Internal error");
            }
        }
    }
}
