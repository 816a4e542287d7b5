/*
 * A ButtonGroup that also keeps its own list of added buttons, so buttons can be found and
 * selected by component name. The lookups scan that list in insertion order and call equals on
 * getName(), so every button needs a non-null name. In selectByName the named button ends up
 * selected in both branches.
 */
package com.zentaria.install.controls.widgets;

import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class FlButtonGroup extends ButtonGroup {
	private final ArrayList<AbstractButton> buttons = new ArrayList<AbstractButton>();

	public FlButtonGroup() {
		super();
	}

	public FlButtonGroup(AbstractButton[] abuttons) {
		super();
		for (int i = 0; i < abuttons.length; i++)
			this.add(abuttons[i]);
	}

	@Override
	public void add(AbstractButton abstractbutton) {
		super.add(abstractbutton);
		this.buttons.add(abstractbutton);
	}

	public void selectButton(AbstractButton button) {
		this.selectByName(button.getName());
	}

	/**
	Name not found, no action,
	One of the button is selected, not action
	No selected button, set the one with name selected to true, others to false
	 */
	public void selectByName(String name) {
		AbstractButton button;
		boolean not_any_selected = true;
		int i;

		for (i = 0; i < buttons.size(); i++) {
			if ((buttons.get(i)).isSelected())
			{
				not_any_selected = false;
				break;
			}
		}

		button = findButton(name);
		// An unknown name returns before any button is changed.
		if (button == null)
			return;

		// When nothing is selected, every other button is explicitly deselected before the named
		// one is selected.
		if (not_any_selected) {
			for (i = 0; i < buttons.size(); i++) {
				button = (buttons.get(i));
				if (!button.getName().equals(name))
					button.setSelected(false);
			}
			button = findButton(name);
			button.setSelected(true);
		} else {
			button.setSelected(true);
		}
	}

	/**
	 * Returns the first selected button in insertion order, or null when none is selected.
	 */
	public String getSelectedName() {
		AbstractButton button;

		for (int i = 0; i < buttons.size(); i++) {
			button = (buttons.get(i));
			if (button.isSelected())
				return button.getName();
		}

		return (null);
	}

	/**
	 * Returns the earliest added button with that name, so a duplicate name always resolves to the
	 * first one.
	 */
	private AbstractButton findButton(String name) {
		int i;

		AbstractButton button = null;

		for (i = 0; i < buttons.size(); i++) {
			button = (buttons.get(i));
			if (button.getName().equals(name))
				return button;
		}

		return (null);
	}

}
