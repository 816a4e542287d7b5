/*
 * Shows translated item texts in a combo box while callers select and read values by short name, a
 * parallel list kept aligned with the items by index. Selection is saved by markUnchanged and
 * compared by isChanged for change tracking. selectShortnameQuietly clears a flag that
 * fireActionEvent checks, so a programmatic selection notifies no action listeners.
 */
package com.zentaria.install.controls.widgets;

import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JToolTip;

@SuppressWarnings("serial")
public class FlComboBox extends JComboBox<String> implements NamedWidget {
    private ArrayList<String> shortnames;
    private String oldSelection;
    private boolean doFireActionEvent = true;

    public FlComboBox() {
        this(null, null, null);
    }

    public FlComboBox(String name) {
        this(name, null, null);
    }

    public FlComboBox(String[] items) {
        this(null, items, items);
    }

    public FlComboBox(String[] items, String[] shortnames) {
        this(null, items, shortnames);
    }

    public FlComboBox(String name, String[] items, String[] shortnames) {
        setName(name);
        setBackground(new Color(255, 255, 255));
        // A null short-name array gives an empty list; the one-array constructor passes the items
        // as their own short names.
        this.shortnames = shortnames == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(shortnames));
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                addItem(LocaleManager.translate(items[i]));
            }
        }
    }

    public void setItems(String[] items) {
        updateItems(items, items);
    }

    public void updateItems(String[] items, String[] shortnames) {
        ArrayList<String> newShortnames = new ArrayList<String>(Arrays.asList(shortnames));
        // The rebuild is skipped when the short-name lists are equal, so new item texts with
        // unchanged short names leave the old texts shown. A null shortnames array makes
        // Arrays.asList throw NullPointerException.
        if (!this.shortnames.equals(newShortnames)) {
            this.shortnames = newShortnames;
            removeAllItems();
            for (int i=0; i<items.length; i++) {
                addItem(LocaleManager.translate(items[i]));
            }
        }
    }

    /**
     * Reset the items in the combo box. Unlike updateItems, the items are
     * replaced even if the short names are unchanged.
     *
     * @param items
     * @param shortnames
     */
    public void replaceItems(String[] items, String[] shortnames) {
        // Update short names to reflect new values
        this.shortnames = new ArrayList<String>(Arrays.asList(shortnames));
        // Change the values in the combo box, note that this will trigger an ActionEvent
        // in Swing
        removeAllItems();
        for (int i=0; i<items.length; i++) {
            addItem(LocaleManager.translate(items[i]));
        }
    }

    public String getItemByShortname(String sn) {
        int idx = indexOfShortname(sn);
        // Returns the translated display text at the short name's index, or null when the short
        // name is absent.
        return idx < 0 ? null : getItemAt(idx);
    }

    public String[] getShortnames() {
        return shortnames.toArray(new String[0]);
    }

    public int indexOfShortname(String sn) {
        return shortnames.indexOf(sn);
    }

    public void addShortnamedItem(String item, String shortname) {
        shortnames.add(shortname);
        addItem(LocaleManager.translate(item));
    }

    public void selectShortname(String shortname) {
        for (int i=0; i<this.shortnames.size(); i++) {
            // There is no break, so with duplicate short names the last match ends up selected;
            // with no match the selection is left as it was.
            if (this.shortnames.get(i).equals(shortname)) {
                setSelectedIndex(i);
            }
        }
    }

    public void selectShortnameQuietly(String shortname) {
        doFireActionEvent = false;
        try {
            selectShortname(shortname);
        } finally {
            // Restored in finally so a throwing selection cannot leave action events switched off
            // for good.
            doFireActionEvent = true;
        }
    }

    public String getSelectedShortname() {
        int idx = getSelectedIndex();
        // getSelectedIndex returns -1 when nothing is selected, giving null.
        return idx < 0 ? null : shortnames.get(idx);
    }

    public void setActiveStyle(boolean active) {
        if (isEnabled()) {
            if (active) {
                setBackground(HIGHLIGHT_COLOR);
            } else {
                setBackground(LookAndFeelUtils.comboBoxBackground);
            }
        } else {
            setBackground(LookAndFeelUtils.comboBoxBackground);
        }
    }

    public String getSavedSelection() {
        return oldSelection;
    }

    // Returns true if the selection differs from the saved one.
    @Override
    public boolean isChanged() {
        String curSel = getSelectedShortname();
        boolean pathChanged = false;
        // Example: saved "a" and current null gives true; both null gives false; "a" and "a" gives
        // false.
        if (curSel != null) {
            pathChanged = !curSel.equals(oldSelection);
        } else if (oldSelection != null) {  // "curSel" is null and "oldSelection" isn't.
            pathChanged = true;
        }

        return pathChanged;
    }

    // Saves the current selection.
    @Override
    public void markUnchanged() {
        // Stores the short name, not the display text, so the saved value matches what isChanged
        // compares against.
        oldSelection = getSelectedShortname();
    }

    @Override
    public String getValue() {
        return getSelectedShortname();
    }

    @Override
    public void setValue(String newValue) {
        selectShortname(newValue);
    }

    @Override
    public String toString() {
        return paramString();
    }

    @Override
    protected void fireActionEvent() {
        // Do not fire an action event if doFireActionEvent has been cleared.
        if (!doFireActionEvent) {
            // Only action events pass through here; item listeners are still notified when the
            // selection changes.
            return;
        }

        super.fireActionEvent();
    }

    @Override
    public JToolTip createToolTip() {
        JToolTip toolTip = new FlToolTip();
        return toolTip;
    }

    @Override
    public boolean isEnabled() {
        // setActiveStyle relies on this value, so the highlight is applied only when this check
        // passes.
        return LookAndFeelUtils.isEffectivelyEnabled(this, super.isEnabled());
    }
}
