/*
 * Callback interface that hands a Swing text component to the implementing listener.
 */
package com.zentaria.install.controls.events;

import javax.swing.text.JTextComponent;

public interface TextInputListener {
	public void onTextComponent(JTextComponent control);
}
