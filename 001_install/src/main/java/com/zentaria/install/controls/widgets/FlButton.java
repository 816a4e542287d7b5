/*
 * A JButton whose text passes through LocaleManager.translate and whose model is an FlButtonModel,
 * so LookAndFeelUtils decides the enabled state. When the button is built from an Action on a
 * non-Windows system, it listens to its own mouse events and records the modifier keys held at the
 * press. fireActionPerformed rebuilds the action event with those modifiers ORed in and delivers
 * it itself, running the Action first and the other listeners after.
 */
package com.zentaria.install.controls.widgets;

import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;
import com.zentaria.systemutils.SystemUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolTip;

/**
Button with autolocalization.
 */
public class FlButton extends JButton implements MouseListener
{
	/**
	 * Holds the modifier mask of the current mouse press and is 0 otherwise. It only changes while
	 * the button is its own mouse listener.
	 */
	private int modifiers = 0;

	// Constructors.
	public FlButton() {
		super();
		configureButton(this);
	}

	public FlButton(String s) {
		super(LocaleManager.translate(s));
		configureButton(this);
	}

	/**
	 * The first argument becomes the component name and the second is the text key to translate.
	 */
	public FlButton(String s, String s1) {
		super(LocaleManager.translate(s1));
		setName(s);
		configureButton(this);
	}

	public FlButton(Icon icon) {
		super(icon);
		configureButton(this);
	}

	public FlButton(Action action) {
		super(action);
		// Only the Action constructor asks for the mouse listener.
		configureButton(this, true);
	}

	public FlButton(String s, Icon icon) {
		super(LocaleManager.translate(s), icon);
		configureButton(this);
	}

	private void configureButton(FlButton button) {
		configureButton(button, false);
	}

	private void configureButton(FlButton button, boolean addListener) {
		ButtonModel model = new FlButtonModel(button);
		button.setModel(model);

		if (addListener && !SystemUtil.isWindows())
			button.addMouseListener(button);
	}

	/** Set the text (label) with translation.
	 */
	public void setLocalizedText(String s) { super.setText(LocaleManager.translate(s)); }

	/** Return a String representation of this JButton. */
	@Override
	public String toString() { return paramString(); }
	
	// --------- Implementation of the MouseListener ---------------
	@Override
	public void mouseEntered(MouseEvent e) {
    }

	@Override
    public void mouseExited(MouseEvent e) {
    }

	@Override
    public void mouseClicked(MouseEvent e) {
    }

	@Override
    public void mousePressed(MouseEvent e) {
		// capture modifiers in order to propagate them to the final event
		modifiers = e.getModifiers();
	}

	@Override
    public void mouseReleased(MouseEvent e) {
		// reset modifiers
		modifiers = 0;
    }

	/**
	 * Replaces the delivery inherited from JButton entirely; the superclass method is not called.
	 */
	@Override
	// Overriding fireActionPerformed in JButton
	protected void fireActionPerformed(ActionEvent event) {
		// propagate control/shift/alt key modifiers
		dispatchAction(event, this, modifiers);
	}

	protected static void dispatchAction(ActionEvent event, AbstractButton button, int modifiers) {
		LookAndFeelUtils.notifyFocusEvent(button);

		ActionListener[] listeners = button.getListeners(ActionListener.class);
		// Swing registers a button's Action as one of its ActionListeners, so an empty array also
		// means there is no Action to run.
		if (listeners == null || listeners.length == 0)
			return;

		Action action = button.getAction();

		// add modifiers to regenerated event
		ActionEvent newEvent =
				new ActionEvent(button, ActionEvent.ACTION_PERFORMED, event.getActionCommand(), event.getModifiers() | modifiers);

		// action should be done first
		if (action != null)
			action.actionPerformed(newEvent);

		for (int i = 0; i < listeners.length; i++) {
			ActionListener listener = listeners[i];
			// The Action is skipped here because it already ran above and also appears in the
			// listener array.
			if (listener != null && listener != action)
				listener.actionPerformed(newEvent);
		}
	}

	@Override
	public JToolTip createToolTip() {
		return new FlToolTip();
	}
}
