package com.zentaria.install.controls.widgets;

import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

import javax.swing.DefaultButtonModel;
import javax.swing.JButton;

/* Button model whose enabled state is decided by LookAndFeelUtils for the owning button. */
public class FlButtonModel extends DefaultButtonModel {
	private final JButton button;

	public FlButtonModel(JButton button) {
		this.button = button;
	}

	@Override
	public boolean isEnabled() {
		// The stored enabled flag is only one input. The result can differ from what setEnabled
		// last set.
		return LookAndFeelUtils.isEffectivelyEnabled(button, super.isEnabled());
	}

}
