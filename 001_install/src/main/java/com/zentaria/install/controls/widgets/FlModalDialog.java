/*
 * An FlDialog made modal, so while it is shown it blocks input to the application's other windows.
 */
package com.zentaria.install.controls.widgets;

import javax.swing.JDialog;
import javax.swing.JFrame;

@SuppressWarnings("serial")
public class FlModalDialog extends FlDialog {
	
	public FlModalDialog(JFrame frame, String title, String helpDoc) {
		super(frame, title, helpDoc);
		setModal(true);
	}
	
	public FlModalDialog(JDialog dialog, String title, String helpDoc) {
		super(dialog, title, helpDoc);
		setModal(true);
	}
}
