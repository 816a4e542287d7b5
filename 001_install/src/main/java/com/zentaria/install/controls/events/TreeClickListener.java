/*
 * Callback interface invoked with a tree click event naming the clicked node.
 */
package com.zentaria.install.controls.events;

public interface TreeClickListener {
	public void onTreeClick(TreeClickEvent event);
}
