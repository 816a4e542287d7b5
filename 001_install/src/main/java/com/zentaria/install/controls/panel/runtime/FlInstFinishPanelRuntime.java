/*
 * Provides the finish page of the runtime installer. When the runtime installer ran without
 * errors, it offers a run button beside close; otherwise it behaves like the common finish panel.
 * hasWarnings is true exactly for a runtime-installer run with no errors. It drives the button
 * set, the default action, autorun through the run button and the automatic advance in
 * change-features mode.
 */
package com.zentaria.install.controls.panel.runtime;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.RuntimeInstallerSettings;
import com.zentaria.install.controls.panel.FlInstFinishPanelCommon;
import com.zentaria.install.controls.panel.FlInstallerMainPanel;

import javax.swing.SwingUtilities;

public class FlInstFinishPanelRuntime extends FlInstFinishPanelCommon {

    /**
     * Creates a new FlInstFinishPanelRuntime with a main
     * installer frame (parent.)
     */
    public FlInstFinishPanelRuntime(final FlInstallerMainPanel parent) {
        super(parent);
    }

    @Override
    protected void addRerunMessage() {
        if (RuntimeInstallerSettings.isRuntimeInstaller()) {
            // Rows from 62 hold the revert message and the runtime backup log path, which is
            // appended after the # in the message key.
            int offset = 62;

            // Rerun message
            addComponent(createLabel("The_installation_has_been_reverted_due_to_error(s)._The_installer_has_to_be_rerun"), offset++, 10);

            addComponent(createLabel("The_installation_log_can_be_found_at_X#" + getInstaller().getRuntimeBackupLogPath()), offset++, 10);

        } else {
            super.addRerunMessage();
        }
    }

    @Override
    protected void addExtraComponents() {
        // Row 100 places the run hint below the other content. The hint appears only when a
        // runtime application is set and no errors occurred.
        int offset = 100;

        final String application = RuntimeInstallerSettings.getRuntimeInstallerApplication();
        if (application != null && !hasAnyErrors()) {
            addComponent(createLabel("Click_Run_to_start_the_application_X#" + application), offset++, 10);
        }
    }

    @Override
    public String getNextButtonAction() {
        if (hasWarnings()) {
            return "run";
        } else {
            return "close";
        }
    }

    @Override
    public void advanceToNext() {
        final FlInstallRegistry reg = getRegistry();
        // With autorun set to run in the registry, the run button is clicked later on the event
        // queue, after this call returns, instead of advancing normally.
        if (hasWarnings() && "run".equals(reg.getString("autorun"))) {
            SwingUtilities.invokeLater(() -> mainPanel.getButton("run").doClick(0));
        } else {
            super.advanceToNext();
        }
    }

    @Override
    public void onLoad() {
        // In change-features mode with auto-modify on, an error-free runtime run skips the normal
        // load and advances at once, which can lead to autorun.
        if (hasWarnings() && getInstallerMode() == FlInstaller.Mode.CHANGEFEATURES && RuntimeInstallerSettings.isAutoModify()) {
            advanceToNext();
        } else {
            super.onLoad();
        }
    }

    /**
     * The buttons for the panel.
     */
    @Override
    public String[] getButtonNames() {
        // Run is offered under the same condition that makes run the default action.
        if (hasWarnings()) {
            return new String[]{"zentaria_runtime_information", "close", "run"};
        } else {
            return new String[]{"zentaria_runtime_information", "close"};
        }
    }

    private boolean hasWarnings() {
        return RuntimeInstallerSettings.isRuntimeInstaller() && !hasAnyErrors();
    }
}
