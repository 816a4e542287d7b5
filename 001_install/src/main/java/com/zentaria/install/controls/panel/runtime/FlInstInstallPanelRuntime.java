/*
 * Builds the install-progress page of the runtime installer. It creates progress widgets with a
 * billboard image once, rebuilds the task list on each show, and starts installing as soon as the
 * panel loads. Every install set is listed under the single translated feature_runtime name, and
 * the task list is shown in reverse order.
 */
package com.zentaria.install.controls.panel.runtime;

import com.zentaria.install.FlInstallSet;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.panel.FlInstInstallPanelCommon;
import com.zentaria.install.controls.panel.FlInstallerMainPanel;
import com.zentaria.install.controls.widgets.FlImageIcon;

import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;

public class FlInstInstallPanelRuntime extends FlInstInstallPanelCommon {
    public FlInstInstallPanelRuntime(final FlInstallerMainPanel parent) {
        super(parent);
    }

    @Override
    public boolean buildContent(final boolean firstShow) {
        if (firstShow) {
            createProgressWidgets();
        }
        // The task list is rebuilt on every show, not just the first.
        this.buildTaskList();

        return true;
    }

    @Override
    public void createProgressWidgets() {
        super.createProgressWidgets();
        final FlImageIcon src = new FlImageIcon("modnav_femlab", "png");
        // The billboard image is laid out with an etched border after the common progress widgets
        // exist.
        layoutBillboard(src.getImage(), BorderFactory.createEtchedBorder(), false);
    }

    @Override
    public String getPanelId() {
        return "install";
    }

    @Override
    public String getNextButtonAction() {
        return "install";
    }

    @Override
    public String[] getButtonNames() {
        return new String[]{"zentaria_runtime_information", "back", "install", "cancel"};
    }

    @Override
    protected String getSetName(final FlInstallSet set) {
        // The set argument is ignored, so every set gets the same translated name.
        return LocaleManager.translate("feature_runtime");
    }

    @Override
    protected boolean isDone() {
        return false;
    }

    /**
     * A task change makes no per-task update to the display.
     */
    @Override
    protected void setCurrentTask(TaskEntry tt, boolean ok) {
    }

    /**
     * Automatically performs the installation.
     */
    @Override
    public void onLoad() {
        // Loading the panel calls advanceToNext directly, so installation starts without the user
        // pressing install.
        advanceToNext();
    }

    @Override
    protected void onTaskListReady(List<TaskEntry> listModel) {
        // The list is reversed in place, so the caller's own list changes order.
        Collections.reverse(listModel);
    }
}
