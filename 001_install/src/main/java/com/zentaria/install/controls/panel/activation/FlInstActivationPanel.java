/*
 * Supplies the activation version of the trusted-storage request and response panel. The base
 * class lays out the key, request and response areas and calls back here for the labels, the key
 * and the request text. The request comes from the license that the license panel builds, and the
 * pasted response is handed to the license panel's validation. On success this panel disables
 * itself, and the main panel refreshes its progress label.
 */
package com.zentaria.install.controls.panel.activation;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.LicenseManager;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.panel.FlInstLicensePanel;
import com.zentaria.install.controls.panel.FlInstallerMainPanel;

public class FlInstActivationPanel extends FlInstTSPanelBase {
    public static final String panelName = "activation";

    public FlInstActivationPanel(FlInstallerMainPanel parent) {
        super(panelName, parent);
    }

    @Override
    protected String getActivationKey() {
        // Shows the key held by the license panel, so this panel and the license panel always
        // display the same key.
        return mainPanel.getLicensePanel().getActivationKey();
    }

    @Override
    protected String getHelpText() {
        return "To_activate_send_the_activation_data_etc";
    }

    @Override
    protected String getDataLabel() {
        return "Activation_data:";
    }

    @Override
    protected String getSaveLabel() {
        return "Save_activation_data:";
    }

    @Override
    protected String getLoadLabel() {
        return "Load_activation_response_data:";
    }

    @Override
    protected String createRequestData(final String activationKey) {
        try {
            // The library is loaded before the license is built. A failure in either step is
            // logged, shown in a dialog and gives an empty request string.
            LicenseManager.loadLibrary();

            // The license is built with a null argument and asked for its request text; the
            // activationKey parameter takes no part in this.
            return mainPanel.getLicensePanel().buildLicense((String) null).createRequest();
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
        // The response is trimmed before validation, so blank lines pasted around it do not
        // matter.
        final String responseData = getTextArea("responsedata").getText().trim();
        final FlInstLicensePanel licensePanel = mainPanel.getLicensePanel();
        final boolean ok = licensePanel.validateLicense(false, responseData);
        // A true result disables this panel and refreshes the main panel's progress label. A false
        // result leaves the panel enabled so the user can correct the response.
        if (ok) {
            setEnabled(false);
            mainPanel.updateProgressLabelVisibility();
        }
        return ok;
    }
}
