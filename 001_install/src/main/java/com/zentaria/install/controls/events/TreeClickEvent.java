/*
 * Event whose source is the clicked tree node, always created with the adjusting flag cleared.
 */
package com.zentaria.install.controls.events;

import com.zentaria.install.controls.widgets.FlTreeNode;

public class TreeClickEvent extends FlEvent {

	public TreeClickEvent(FlTreeNode node) {
		super(node, false);
	}

	public FlTreeNode getNode() {
		return (FlTreeNode) getSource();
	}

}
