package com.zentaria.install.controls.widgets;

import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JList;
import javax.swing.JToolTip;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class FlListBox extends JList<String> implements NamedWidget {

	/**
	 * Parallel to the list model: entry i has short name i. shortNames must match items in length,
	 * or getSelectedShortName can index past the end.
	 */
	private ArrayList<String> shortnames;
	private String oldSelection;

	public FlListBox() {
		this(null, null, null);
	}

	public FlListBox(String name) {
		this(name, null, null);
	}

	public FlListBox(String[] items) {
		// The untranslated items double as short names.
		this(null, items, items);
	}

	public FlListBox(String[] items, String[] shortNames) {
		this(null, items, shortNames);
	}
	
	public FlListBox(String name, String[] items, String[] shortNames) {
		super();
		setName(name);
		setBackground(new Color(255, 255, 255));
		shortnames = (shortNames != null) ? new ArrayList<String>(Arrays
				.asList(shortNames)) : new ArrayList<String>();
		if (items != null) {
			String[] labels = new String[items.length];
			for (int i = 0; i < items.length; i++)
				labels[i] = LocaleManager.translate(items[i]);
			setListData(labels);
		}
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	@Override
	public boolean isEnabled() {
		return LookAndFeelUtils.isEffectivelyEnabled(this, super.isEnabled());
	}
		
	public void setItems(String[] items) {
		setItems(items, items);
	}

	public void setItems(String[] items, String[] shortNames) {
		ArrayList<String> newShort = new ArrayList<String>(Arrays
				.asList(shortNames));

		// Only short names are compared. If they are equal, new display items are ignored even
		// when they differ.
		if (shortnames.equals(newShort))
			return;

		shortnames = new ArrayList<String>(Arrays.asList(shortNames));
		String[] labels = new String[items.length];
		for (int i = 0; i < items.length; ++i)
			labels[i] = LocaleManager.translate(items[i]);
		setListData(labels);
	}

	/**
	 * Get the display name from the short name.
	 * 
	 * @param shortName
	 *            the short name to match as the key.
	 * @return the display name corresponding to the short name or null if
	 *         shortName is not found
	 */
	public String getDisplayName(String shortName) {
		int index = indexOfShortName(shortName);

		if (index < 0) {
			return null;
		}

		ListModel<String> model = getModel();
		return model.getElementAt(index);
	}

	/**
	 * Returns an array with the short names for the widget elements
	 * 
	 * @return String[] with short names
	 */
	public String[] getShortNames() {
		return shortnames.toArray(new String[0]);
	}

	public int indexOfShortName(String shortName) {
		return shortnames.indexOf(shortName);
	}

	/**
	 * setListData installs a new model, which clears the current selection.
	 */
	public void addItem(String item, String shortName) {
		shortnames.add(shortName);
		String translatedItem = LocaleManager.translate(item);
		ListModel<String> model = getModel();
		int oldSize = model.getSize();
		String[] newItems = new String[oldSize + 1];
		for (int i = 0; i < oldSize; i++) {
			newItems[i] = model.getElementAt(i);
		}
		newItems[oldSize] = translatedItem;
		setListData(newItems);
	}

	/**
	 * Set selection using the short names of the widget elements
	 * 
	 * @param shortName
	 *            the short name of the element to select
	 */
	public void selectByShortName(String shortName) {
		// Every matching index is selected in turn, so the last match wins. No match, including a
		// null shortName, leaves the selection unchanged.
		for (int i = 0; i < shortnames.size(); i++) {
			String name = shortnames.get(i);
			if (name.equals(shortName))
				setSelectedIndex(i);
		}
	}

	/**
	 * Get the short name of the selected element
	 * 
	 * @return the short name of the selected element or null if nothing is
	 *         selected
	 */
	public String getSelectedShortName() {
		int selectedIndex = getSelectedIndex();
		if (selectedIndex < 0) {
			return null;
		}
		return shortnames.get(selectedIndex);
	}

	// *** START NamedWidget ***

	// Change background color to the highlight color when enabled.
	public void setHighlighted(boolean highlighted) {

		if (isEnabled() == true) {
			if (highlighted == true)
				setBackground(NamedWidget.HIGHLIGHT_COLOR);
			else
				setBackground(LookAndFeelUtils.listBackground);
		} else {
			setBackground(LookAndFeelUtils.listBackground);
		}
	}

	// Returns whether the selection differs from the remembered one.
	@Override
	public boolean isChanged() {
		// Compares against the selection stored by the last markUnchanged. Both being null
		// counts as unchanged.
		String newSelection = getSelectedShortName();
		boolean changed;

		if (newSelection != null) {
			changed = !newSelection.equals(oldSelection);
		} else {
			changed = (oldSelection != null);
		}
		return changed;
	}

	@Override
	public void markUnchanged() {
		oldSelection = getSelectedShortName();
	}

	// Return string with short name selected on this panel.
	@Override
	public String getValue() {
		return getSelectedShortName();
	}

	@Override
	public void setValue(String value) {
		selectByShortName(value);
	}

	public String getOldSelection() {
		return oldSelection;
	}

	// *** END NamedWidget ***

	@Override
	public String toString() {
		return paramString();
	}

	@Override
	public JToolTip createToolTip() {
		return new FlToolTip();
	}
}
