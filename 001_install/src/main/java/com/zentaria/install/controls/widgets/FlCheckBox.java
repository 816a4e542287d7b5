package com.zentaria.install.controls.widgets;

import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
FlCheckBox - A check box widget that can be made to enable its dependers.
 */
public class FlCheckBox extends JCheckBox implements NamedWidget, ItemListener
{
  /** A list with the components that gets disabled when this check box is checked. */
  private ArrayList<JComponent> disableComponents;
  /** A list with the components that gets enabled when this check box is checked. */
  private ArrayList<JComponent> enableComponents;
  /** A list with the components that gets shown when this check box is checked. */
  private ArrayList<JComponent> visibleComponents;
  private ArrayList<JComponent> hideComponents;
  /** A list with the components whose status should switch when this check box changes status. */
  private ArrayList<JComponent> copyComponents;
  /**
   * The five lists and the item listener are created together on the first binding. Until then all
   * lists are null and this box does not listen to itself.
   */
  private boolean gotItemListener = false;

    // Constructors.

  public FlCheckBox() {
    initialize();
  }

  public FlCheckBox(String name) {
    super(LocaleManager.translate(name));
    initialize();
  }

  public FlCheckBox(String s, String s1) {
    super(LocaleManager.translate(s1));
    setName(s);
    initialize();
  }

  public FlCheckBox(Action action) {
    super(action);
    initialize();
  }

  private void initialize() {
	// The model is replaced so that LookAndFeelUtils decides the enabled state. The background is
	// white.
	ButtonModel fm= new FlToggleButtonModel(this);
	setModel(fm);
	setBackground(new Color(255,255,255));
  }

  /** Set the text (label) with translation. */
  public void setLocalizedText(String text) {
    super.setText(LocaleManager.translate(text));
  }

  /** Adds a check box to be a copy of this (when this changes this will change too).
   * and when this is changed, it will generate events on all its depending check boxes. */
  public void bindCheckBox(FlCheckBox flCheckBox) {
    // The binding is two-way: each box copies the other's changes.
    bindCheckBoxMutual(flCheckBox, true);
  }

  /** Adds a check box to be a copy of this (when this changes this will change too).
   * will also add this to a (new) list of check boxes that should be copied.*/
  public void bindCheckBoxMutual(FlCheckBox flCheckBox, boolean mutual) {
    ensureItemListener();
    copyComponents.add(flCheckBox);
    if(mutual) {
	  // Passing false stops the reverse binding from binding back again without end.
	  flCheckBox.bindCheckBoxMutual(this, false);
	}
  }

  /** Adds a component to be enabled/disabled when this check box is checked/unchecked.
  ** @param component The component that should be enabled/disabled.
  ** @param enable    True if the component should be enabled, false if it should be disabled.
  */
  public void addToggleEnabled(JComponent component, boolean enable) {
    ensureItemListener();
    if(enable == true) {
	  enableComponents.add(component);
	} else {
      disableComponents.add(component);
    }
  }

  /** Adds a component to be visible/unvisible when this check box is checked/unchecked.
  ** @param component The component that should be shown/hidden.
  ** @param show    True if the component should be shown, false if it should be hidden.
  */
  public void addToggleVisible(JComponent component, boolean show) {
    ensureItemListener();
    if(show == true) {
	  visibleComponents.add(component);
	} else {
      hideComponents.add(component);
    }
  }

  /**************************************************************************/
  // --------------------- Implementation of ItemListener -------------------
  @Override
  public void itemStateChanged(ItemEvent ie) {
	// Only this box registers itself as listener, so the source is always an FlCheckBox.
	FlCheckBox flCheckBox = (FlCheckBox)ie.getSource();
    // Copy the selection state to the bound check boxes
    for(int i = 0; i < copyComponents.size(); i++) {
	  FlCheckBox chkBox = (FlCheckBox)copyComponents.get(i);
	  // The equality guard ends the ping-pong between mutually bound boxes. The copy fires the
	  // other box's listener, which finds the states equal and stops.
	  if (flCheckBox.isSelected() != chkBox.isSelected())
	    chkBox.setSelected(flCheckBox.isSelected());
	}
	// Enable or disable the components
    for(int i = 0; i < enableComponents.size(); i++) {
      enableComponents.get(i).setEnabled(flCheckBox.isSelected());
    }
    for(int i = 0; i < disableComponents.size(); i++) {
      disableComponents.get(i).setEnabled(!flCheckBox.isSelected());
    }
    for(int i = 0; i < visibleComponents.size(); i++) {
      visibleComponents.get(i).setVisible(flCheckBox.isSelected());
    }
    for(int i = 0; i < hideComponents.size(); i++) {
      hideComponents.get(i).setVisible(!flCheckBox.isSelected());
    }
  }

  private void ensureItemListener() {
    if(!gotItemListener) {
      gotItemListener = true;
      addItemListener(this);
      disableComponents = new ArrayList<JComponent>();
      enableComponents = new ArrayList<JComponent>();
      visibleComponents = new ArrayList<JComponent>();
      hideComponents = new ArrayList<JComponent>();
      copyComponents = new ArrayList<JComponent>();
    }
  }

  public void setPanelVisible(boolean show) {
    // A disabled box is never highlighted. The box must have a parent to take its background.
    if(isEnabled()) {
      if(show == true) {
		setBackground(HIGHLIGHT_COLOR); // highlight its panel
	  } else {
        setBackground(getParent().getBackground()); // unhighlight its panel
      }
    } else {
      setBackground(getParent().getBackground());
    }
  }

  /** Returns whether the selected state changed since the last markUnchanged().
  *  @return boolean True if the selected state changed.
  */
  @Override
  public boolean isChanged() {
    // True only when the selection differs from the baseline recorded by markUnchanged.
    // Before any notification the baseline is false.
    return isSelected() ^ oldIsSelected;
  }

  /** For internal use. Used by markUnchanged() */
  private boolean oldIsSelected;

  /** Make sure the result is not generated for the current value. */
  @Override
  public void markUnchanged() {
    oldIsSelected = isSelected();
  }

  /** Returns the abstract result of this FlCheckBox.
  *  @return String The result of this FlCheckBox.
  */
  @Override
  public String getValue() {
    // "on" or "off". setValue selects only for exactly "on"; any other string deselects.
    return isSelected() ? "on" : "off";
  }

  /** Sets the calculated value.
  *  @param value The calculated value.
  */
  @Override
  public void setValue(String value) {
    setSelected(value.equals("on"));
  }

  @Override
  public boolean isEnabled() {
    return LookAndFeelUtils.isEffectivelyEnabled(this, super.isEnabled());
  }

  /** Return a String representation of this FlCheckBox. */
  @Override
  public String toString() {
    return paramString();
  }

	@Override
	protected void fireActionPerformed(ActionEvent e) {
		// Focus is reported before any action listener runs.
		LookAndFeelUtils.notifyFocusEvent(this);
		super.fireActionPerformed(e);
	}

	@Override
	public JToolTip createToolTip() {
		return new FlToolTip();
	}
}
