/*
 * Drives the repair step for trusted storage: it takes the first activation key in the BROKEN
 * state, builds a repair request for it through LicenseManager and processes the response the user
 * supplies. Unlike the deactivation panel, it does not disable itself after processing. Its only
 * way forward is the license panel, and that panel must be present and enabled.
 */
package com.zentaria.install.controls.panel.activation;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.LicenseManager;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.panel.FlInstLicensePanel;
import com.zentaria.install.controls.panel.FlInstallerMainPanel;
import com.zentaria.nativejni.util.FlLicense;

public class FlInstRepairTSPanel extends FlInstTSPanelBase {
    public static final String panelName = "repair";

    public FlInstRepairTSPanel(FlInstallerMainPanel parent) {
        super(panelName, parent);
    }

    @Override
    protected String getActivationKey() {
        try {
            // Only keys in the BROKEN state are considered here.
            final String[] brokenTSKeys = LicenseManager.getTSActivationKeys(FlLicense.TSActKeyState.BROKEN, getInstaller());

            // Only the first broken key is used. With none, an internal-error message is shown and
            // the key is empty; the request below is then built from that empty key.
            if (brokenTSKeys.length > 0) {
                return brokenTSKeys[0];
            } else {
                MessageDlg.showMessage(mainPanel.getMainWindow(), "Internal_error_no_broken_activation_key_in_trusted_storage");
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
        return "To_repair_send_the_repair_data_etc";
    }

    @Override
    protected String getDataLabel() {
        return "Repair_data:";
    }

    @Override
    protected String getSaveLabel() {
        return "Save_repair_data:";
    }

    @Override
    protected String getLoadLabel() {
        return "Load_repair_response_data:";
    }

    @Override
    protected String createRequestData(String activationKey) {
        try {
            // The key is looked up again here rather than taken from the parameter, so each
            // request refresh queries trusted storage a second time.
            return LicenseManager.createRepairRequest(getActivationKey());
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
        final String responseData = getTextArea("responsedata").getText().trim();

        try {
            // A processing failure is logged and shown, and returning false keeps the user on this
            // panel.
            LicenseManager.processResponse(responseData);
        } catch (final FlInstException e) {
            FlInstallUtil.logException(e);
            MessageDlg.showException(mainPanel.getMainWindow(), e);
            return false;
        }

        final FlInstLicensePanel licensePanel = mainPanel.getLicensePanel();
        // After a successful repair, the license panel is shown and validated with no response
        // data. Without an enabled license panel, the code throws an internal error.
        if (licensePanel != null && licensePanel.isEnabled()) {
            mainPanel.showPanel("license");
            return licensePanel.validateLicense(false, null);
        } else {
            throw new RuntimeException("Internal error");
        }
    }
}
