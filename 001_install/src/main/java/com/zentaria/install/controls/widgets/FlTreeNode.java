/*
 * Tree node carrying a fixed string tag, used by FlTree for lookups, plus an optional tooltip.
 * Without an explicit tooltip the node shows its user object's text, or an empty string when it
 * has none.
 */
package com.zentaria.install.controls.widgets;

import com.zentaria.install.LocaleManager;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class FlTreeNode extends DefaultMutableTreeNode {
	private final String tag;
	private String toolTip = null;

	public FlTreeNode(String tag) {
		this.tag = tag;
	}

	public FlTreeNode(String tag, Object userObject) {
		super(userObject);
		this.tag = tag;
	}

	public TreePath getTreePath() {
		return new TreePath(getPath());
	}

	public DefaultMutableTreeNode getParentNode() {
		return (DefaultMutableTreeNode) getParent();
	}

	public ArrayList<FlTreeNode> getChildNodes() {
		Enumeration childNodes = this.children();
		ArrayList childNodeList = new ArrayList();

		while (childNodes.hasMoreElements()) {
			// Every child must be an FlTreeNode; the list is a new copy, so changing it leaves the
			// tree as it is.
			childNodeList.add((FlTreeNode) childNodes.nextElement());
		}

		return childNodeList;
	}

	public String getTag() {
		return this.tag;
	}

	public String getToolTip() {
		if (toolTip == null) {
			Object userObject = this.getUserObject();
			return userObject == null ? "" : userObject.toString();
		} else {
			return toolTip;
		}
	}

	public void setToolTip(String toolTip) {
		if (toolTip == null) {
			this.toolTip = null;
		} else {
			// Stored already translated; passing null brings back the user-object fallback.
			this.toolTip = LocaleManager.translate(toolTip);
		}

	}
}
