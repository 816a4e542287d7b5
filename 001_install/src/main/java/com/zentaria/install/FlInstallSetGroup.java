/*
 * Builds a tree of feature groups, each holding install sets and child groups, and keeps a
 * three-state selection for each group. A change to a group calls refresh, which recomputes every
 * ancestor from its children through updateParentState and then redraws the single panel shared by
 * all groups. updateSelection walks bottom-up and derives states from which sets are already
 * installed.
 */
package com.zentaria.install;

import com.zentaria.install.controls.components.FlTreeInstallNode;
import com.zentaria.install.controls.panel.FlInstFeaturePanel;

import java.util.ArrayList;

public class FlInstallSetGroup {

    private final ArrayList<FlInstallSet> installSets = new ArrayList<>();
    private final ArrayList<FlInstallSetGroup> subGroups = new ArrayList<>();
    /**
     * Static, so one panel serves every group. While it is null, refresh only updates the parent
     * states.
     */
    private static FlInstFeaturePanel panel;
    private FlInstallSetGroup parent;
    private SelectionState selectionState = SelectionState.NOT_SELECTED;
    private final InstallSetType type;

    public FlInstallSetGroup(InstallSetType t) {
        type = t;
    }

    public void addInstallSet(FlInstallSet inst_set) {
        installSets.add(inst_set);
    }

    /**
     * Sets the parent before adding, so attaching a group that already has a parent throws and
     * leaves this list unchanged.
     */
    public void addSubGroup(FlInstallSetGroup sub_group) {
        sub_group.setParent(this);
        subGroups.add(sub_group);
    }

    public ArrayList<FlInstallSet> getInstallSets() {
        return installSets;
    }

    public ArrayList<FlInstallSetGroup> getSubGroups() {
        return subGroups;
    }

    /**
     * Throws only when both the new and the existing parent are non-null. Passing null always
     * clears the link.
     */
    public void setParent(FlInstallSetGroup par) {
        if (par != null && parent != null) {
            throw new RuntimeException("Group " + getName() + " already has a parent " + parent.getName() + " (trying to add to " + par.getName() + ")");
        }
        parent = par;
    }

    private FlInstallSet getInstallSet(int i) {
        return installSets.get(i);
    }

    /**
     * Each child's own descendants are added before the direct children, which are appended last,
     * e.g. root→A→B gives [B, A]. The receiver itself is excluded.
     */
    public ArrayList<FlInstallSetGroup> getAllDescendants() {
        ArrayList<FlInstallSetGroup> descendants = new ArrayList<>();
        for (FlInstallSetGroup subGroup : subGroups) {
            descendants.addAll(subGroup.getAllDescendants());
        }
        descendants.addAll(subGroups);
        return descendants;
    }

    /**
     * Pre-order, with the receiver first, so callers get the whole subtree including this group.
     */
    public void collectGroups(ArrayList<FlInstallSetGroup> groups) {
        groups.add(this);
        for (FlInstallSetGroup group : subGroups) {
            group.collectGroups(groups);
        }
    }

    public static void setPanel(FlInstFeaturePanel p) {
        FlInstallSetGroup.panel = p;
    }

    /**
     * Builds the node tree recursively, with one node per group. Install sets get no nodes of
     * their own.
     */
    public FlTreeInstallNode createTreeNode(FlInstaller installer) {
        FlTreeInstallNode node = new FlTreeInstallNode(installer, getName(), this);

        for (FlInstallSetGroup group : subGroups) {
            node.add(group.createTreeNode(installer));
        }
        return node;
    }

    public String getName() {
        return type.getFeatureName();
    }

    public String getDisplayName() {
        if (type == InstallSetType.ROOT) {
            return "ZENTARIA 6.1";
        }
        return LocaleManager.translate(this.getName());
    }

    public String getDescription() {
        return LocaleManager.translate(this.getName() + "_descr");
    }

    /**
     * Children are handled first, so getAllDescendants sees their new states. A group with a
     * runtime-installed set becomes SELECTED, or SELECTED_BY_CHILD if any descendant is not
     * SELECTED. Without such a set its state is left unchanged.
     */
    public void updateSelection(FlInstaller installer) {
        for (FlInstallSetGroup group : subGroups) {
            group.updateSelection(installer);
        }

        boolean hasInstalledSet = false;
        for (FlInstallSet set : installSets) {
            if (set.isRuntimeInstalled()) {
                hasInstalledSet = true;
                break;
            }
        }
        if (hasInstalledSet) {
            selectionState = SelectionState.SELECTED;
            boolean hasUnselectedDescendant = false;
            for (FlInstallSetGroup descendant : getAllDescendants()) {
                if (descendant.getSelectionState() != SelectionState.SELECTED) {
                    hasUnselectedDescendant = true;
                    break;
                }
            }
            if (hasUnselectedDescendant) {
                selectionState = SelectionState.SELECTED_BY_CHILD;
            }
        }
        refresh(installer);
    }

    /**
     * Asks the parent, not this group, to recompute, because this group's own state has just been
     * set by the caller.
     */
    public void refresh(FlInstaller installer) {
        if (parent != null) {
            parent.updateParentState(installer);
        }

        if (panel != null) {
            panel.repaint();
            panel.applyInstallerState(installer);
            panel.refreshMainPanel();
        }
    }

    /**
     * Changes only this group. Its children keep their states.
     */
    public void setSelected(FlInstaller installer, boolean selected) {
        selectionState = selected ? SelectionState.SELECTED : SelectionState.NOT_SELECTED;
        refresh(installer);
    }

    /**
     * Sets the whole subtree first, then does a single refresh.
     */
    public void setSelectedRecursive(FlInstaller installer, boolean selected) {
        applySelection(selected);
        refresh(installer);
    }

    private void applySelection(boolean selected) {
        selectionState = selected ? SelectionState.SELECTED : SelectionState.NOT_SELECTED;
        for (FlInstallSetGroup group : subGroups) {
            group.applySelection(selected);
        }
    }

    /**
     * A leaf returns at once, so its state only changes through the setters or updateSelection.
     */
    private void updateParentState(FlInstaller installer) {
        if (subGroups.size() == 0) {
            return;
        }

        boolean hasSelected = false;
        boolean hasNotSelected = false;
        for (FlInstallSetGroup subGroup : subGroups) {
            // SELECTED_BY_CHILD counts as both selected and unselected, so any partly selected
            // child makes this group partial as well.
            switch (subGroup.getSelectionState()) {
                case NOT_SELECTED:
                    hasNotSelected = true;
                    break;
                case SELECTED:
                    hasSelected = true;
                    break;
                case SELECTED_BY_CHILD:
                    hasSelected = true;
                    hasNotSelected = true;
                    break;
            }
        }

        SelectionState newState;
        // E.g. children SELECTED and NOT_SELECTED give SELECTED_BY_CHILD; all SELECTED gives
        // SELECTED.
        if (hasSelected && hasNotSelected) {
            newState = SelectionState.SELECTED_BY_CHILD;
        } else if (hasSelected) {
            newState = SelectionState.SELECTED;
        } else if (hasNotSelected) {
            newState = SelectionState.NOT_SELECTED;
        } else {
            newState = selectionState;
        }

        // Even with no selected children, the group stays partial if one of its runtime sets needs
        // installing, or is an installed base that is either not being removed or still needed by
        // the runtime.
        if (newState == SelectionState.NOT_SELECTED && installSets.size() > 0) {
            for (FlInstallSet set : installSets) {
                if (set.isRuntimeSet() && (set.needsInstall(installer) || (set.isInstalledBase() && (set.getActionType(installer) != FlInstallSet.ActionType.REMOVE || set.needsRuntime(installer))))) {
                    newState = SelectionState.SELECTED_BY_CHILD;
                    break;
                }
            }
        }

        // Goes on up the tree only when the state changed, so the recursion stops at the first
        // ancestor that stays the same.
        if (newState != selectionState) {
            selectionState = newState;
            if (parent != null) {
                parent.updateParentState(installer);
            }
        }
    }

    public SelectionState getSelectionState() {
        return selectionState;
    }

    /**
     * A partial selection also counts as selected.
     */
    public boolean isSelected() {
        return (getSelectionState() != SelectionState.NOT_SELECTED);
    }

    /**
     * True when a set of this group or of one of its descendants is not licensed.
     */
    public boolean hasMissingLicenses() {
        ArrayList<FlInstallSetGroup> groups = new ArrayList<>();
        collectGroups(groups);
        // Reads the installer's shared registry and stops at the first unlicensed set it finds.
        for (FlInstallSetGroup group : groups) {
            for (FlInstallSet set : group.installSets) {
                if (!set.isLicensed(FlInstaller.installer.registry(), false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each level adds two spaces. A group's sets are printed after its subgroups, indented two
     * spaces past the group line.
     */
    public void printTree(int indent) {
        StringBuilder indentBuilder = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            indentBuilder.append(" ");
        }
        System.out.println(indentBuilder.toString() + getDisplayName() + " (" + this.toString() + ")");

        for (FlInstallSetGroup group : subGroups) {
            group.printTree(indent + 2);
        }

        for (int i = 0; i < installSets.size(); i++) {
            System.out.println(indentBuilder.toString() + "  " + getInstallSet(i).getName());
        }
    }

    @Override
    public String toString() {
        return String.format("type:%s%nparent:%s%ninstallSets:%s%nselected:%s", type, parent != null ? parent.type : "null", installSets.toString(), selectionState);
    }

    public static enum SelectionState {
        NOT_SELECTED,
        SELECTED,
        SELECTED_BY_CHILD
    }
}
