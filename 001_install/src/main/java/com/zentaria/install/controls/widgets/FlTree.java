/*
 * Swing tree of FlTreeNode items that adds tag lookup, reveal-and-scroll helpers, per-node
 * tooltips and double-click notification. Most methods cast the model to DefaultTreeModel and its
 * nodes to FlTreeNode, so the tree must be built from those types. Tag lookups go through a map
 * from tag to node that is built on first use and kept in nodeMap; removeChildNodes and
 * reloadModel set it back to null so the next lookup rebuilds it. The first registered
 * TreeClickListener makes the tree listen to its own mouse events, and mouseClicked then passes
 * each double click on a row to every listener.
 */
package com.zentaria.install.controls.widgets;

import com.zentaria.install.controls.events.TreeClickEvent;
import com.zentaria.install.controls.events.TreeClickListener;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlHashMap;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FlTree extends JTree implements MouseListener {
	private final ArrayList<TreeClickListener> treeClickListenerList;
	/**
	 * Holds the entries from when getNodeMap built it until removeChildNodes or reloadModel sets
	 * it back to null.
	 */
	private FlHashMap<String, FlTreeNode> nodeMap;

	/**
	 * Only this constructor applies setUpAppearance; the model-based one keeps the default look
	 * and only switches to single selection.
	 */
	public FlTree(String name, TreeNode root) {
		super(root);
		treeClickListenerList = new ArrayList();
		nodeMap = null;
		setName(name);
		setUpAppearance();
		setSingleSelection();
	}

	public FlTree(String name, TreeModel treeModel) {
		super(treeModel);
		treeClickListenerList = new ArrayList();
		nodeMap = null;
		setName(name);
		setSingleSelection();
	}

	public boolean isEnabled() {
		return LookAndFeelUtils.isEffectivelyEnabled(this, super.isEnabled());
	}

	public void setUpAppearance() {
		BasicTreeUI basicTreeUI = new BasicTreeUI() {
			// Shortens the horizontal connector lines slightly
			protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
				super.paintHorizontalLine(g, c, y, left, Math.max(right - 3, left));
			}
		};
		// On Mac OS X the platform tree UI stays installed, so the shortened lines and the indent
		// reduced by 3 pixels apply only elsewhere.
		if (!SystemUtil.isMacOSX) {
			setUI(basicTreeUI);
			basicTreeUI.setRightChildIndent(basicTreeUI.getRightChildIndent() - 3);
		}

		setRootVisible(false);
		setShowsRootHandles(true);
		DefaultTreeCellRenderer defaultTreeCellRenderer = (DefaultTreeCellRenderer) getCellRenderer();
		defaultTreeCellRenderer.setLeafIcon(null);
		defaultTreeCellRenderer.setOpenIcon(null);
		defaultTreeCellRenderer.setClosedIcon(null);
	}

	public void setSingleSelection() {
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	}

	public void setDiscontiguousSelection() {
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
	}

	public boolean isSingleSelection() {
		return getSelectionModel().getSelectionMode() == TreeSelectionModel.SINGLE_TREE_SELECTION;
	}

	public void registerToolTips(boolean register) {
		if (register) {
			ToolTipManager.sharedInstance().registerComponent(this);
		} else {
			ToolTipManager.sharedInstance().unregisterComponent(this);
		}

	}

	public String getToolTipText(MouseEvent e) {
		// -1 means no row lies under the point, and returning null shows no tooltip there.
		if (getRowForLocation(e.getX(), e.getY()) == -1) {
			return null;
		} else {
			FlTreeNode treeNode = (FlTreeNode) getPathForLocation(e.getX(), e.getY()).getLastPathComponent();
			return treeNode.getToolTip();
		}
	}

	public void revealSubtree(TreeNode parentNode) {
		revealNodes(parentNode, true);
	}

	/**
	 * Leaf children are revealed one by one, inner children are descended into only when
	 * expandRevealed is true, and the parent is revealed last so the final scroll lands on it.
	 */
	public void revealNodes(TreeNode parentNode, boolean expandRevealed) {
		int numberOfChildren = parentNode.getChildCount();

		int i;
		TreeNode child;
		for (i = 0; i < numberOfChildren; ++i) {
			child = parentNode.getChildAt(i);
			if (child.isLeaf()) {
				revealNode((DefaultMutableTreeNode) child);
			} else if (expandRevealed && child.getChildCount() > 0) {
				revealNodes(child, expandRevealed);
			}
		}

		revealNode((DefaultMutableTreeNode) parentNode);
	}

	public void revealRoot() {
		revealNode(getRootNode());
	}

	public void revealNode(DefaultMutableTreeNode node) {
		revealNodeExpanding(node, true);
	}

	public void revealNodeExpanding(DefaultMutableTreeNode node, boolean expanding) {
		TreeNode[] path = getTreeModel().getPathToRoot(node);
		if (path != null) {
			TreePath treePath = new TreePath(path);
			if (expanding) {
				// Expanding a leaf's path has no effect, so for leaves only the scroll matters.
				expandPath(treePath);
			}

			scrollPathToVisible(treePath);
		}

	}

	public void setSelectedNodes(FlTreeNode[] nodes) {
		TreePath[] treePaths = new TreePath[nodes.length];

		for (int i = 0; i < nodes.length; ++i) {
			treePaths[i] = nodes[i].getTreePath();
		}

		setSelectionPaths(treePaths);
	}

	public FlTreeNode[] getSelectedNodes() {
		TreePath[] treePaths = getSelectionPaths();
		// With nothing selected, getSelectionPaths returns null, which becomes an empty array
		// rather than null.
		int count = treePaths == null ? 0 : treePaths.length;
		FlTreeNode[] selectedNodes = new FlTreeNode[count];

		for (int i = 0; i < count; ++i) {
			selectedNodes[i] = (FlTreeNode) treePaths[i].getLastPathComponent();
		}

		return selectedNodes;
	}

	public String[] getSelectedNodeTags() {
		TreePath[] treePaths = getSelectionPaths();
		int count = treePaths == null ? 0 : treePaths.length;
		String[] tags = new String[count];

		for (int i = 0; i < count; ++i) {
			tags[i] = ((FlTreeNode) treePaths[i].getLastPathComponent()).getTag();
		}

		return tags;
	}

	/**
	 * Returns null for a tag missing from the index, including the root's tag, which indexNodes
	 * never adds.
	 */
	public TreePath findSelectionPath(String tag) {
		FlTreeNode treeNode = getNodeByTag(tag);
		return treeNode == null ? null : treeNode.getTreePath();
	}

	public FlHashMap<String, FlTreeNode> getNodeMap() {
		if (nodeMap == null) {
			nodeMap = new FlHashMap();
			indexNodes(getRootNode(), nodeMap);
		}

		return nodeMap;
	}

	/**
	 * Unlike getNodeByTag, this walks the whole tree breadth-first on every call, includes the
	 * root, and returns the shallowest matching node, or null.
	 */
	public FlTreeNode findNodeByTag(String tag) {
		Enumeration e = getRootNode().breadthFirstEnumeration();

		FlTreeNode node;
		do {
			if (!e.hasMoreElements()) {
				return null;
			}

			node = (FlTreeNode) e.nextElement();
		} while (!node.getTag().equals(tag));

		return node;
	}

	public FlTreeNode getNodeByTag(String tag) {
		return getNodeMap().get(tag);
	}

	/**
	 * Depth-first pre-order walk; every descendant, leaf or not, is stored under its tag, but node
	 * itself is not.
	 */
	private void indexNodes(FlTreeNode node, FlHashMap<String, FlTreeNode> nodeMap) {
		for (int i = 0; i < node.getChildCount(); ++i) {
			FlTreeNode child = (FlTreeNode) node.getChildAt(i);
			if (child.isLeaf()) {
				nodeMap.put(child.getTag(), child);
			} else {
				nodeMap.put(child.getTag(), child);
				this.indexNodes(child, nodeMap);
			}
		}

	}

	public String[] getNodeTags() {
		return getNodeMap().keysToArray(false);
	}

	public String getNodeText(String tag) {
		return getNodeByTag(tag).getUserObject().toString();
	}

	public FlTreeNode getSelectedNode() {
		return (FlTreeNode) getLastSelectedPathComponent();
	}

	public DefaultTreeModel getTreeModel() {
		return (DefaultTreeModel) getModel();
	}

	public FlTreeNode getRootNode() {
		return (FlTreeNode) getTreeModel().getRoot();
	}

	public void removeAllChildNodes() {
		removeChildNodes(getRootNode());
	}

	public void removeChildNodes(DefaultMutableTreeNode parent) {
		DefaultTreeModel treeModel = getTreeModel();
		// Children are removed from the highest index down so the positions still to be removed do
		// not shift; with three children it removes 2, then 1, then 0, and exits at -1.
		int i = treeModel.getChildCount(parent) - 1;

		while (true) {
			while (i < 0) {
				nodeMap = null;
				return;
			}

			// Removing through the model makes DefaultTreeModel notify its listeners, so the view
			// follows.
			treeModel.removeNodeFromParent((DefaultMutableTreeNode) treeModel.getChild(parent, i));
			--i;
		}
	}

	public void reloadModel() {
		getTreeModel().reload();
		nodeMap = null;
	}

	public void addTreeClickListener(TreeClickListener listener) {
		// The tree adds itself as a mouse listener only for the first listener, so each click is
		// dispatched once however many listeners exist.
		if (treeClickListenerList.size() == 0) {
			addMouseListener(this);
		}

		treeClickListenerList.add(listener);
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
		// Only a click count of exactly 2 counts; triple clicks and double clicks outside any row
		// are ignored.
		if (e.getClickCount() == 2) {
			TreePath treePath = getPathForLocation(e.getX(), e.getY());
			if (treePath != null) {
				for (int i = 0; i < treeClickListenerList.size(); ++i) {
					treeClickListenerList.get(i).onTreeClick(new TreeClickEvent(
							(FlTreeNode) treePath.getLastPathComponent()));
				}

			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Root gets "+ " after level blanks and leaf children "- " two blanks deeper; root A with leaf
	 * b at level 0 gives "+ A" then "  - b", each on a new line.
	 */
	public String toDebugString(int level) {
		String strBlanks = "                                                 ";
		DefaultTreeModel treeModel = getTreeModel();
		FlTreeNode root = (FlTreeNode) treeModel.getRoot();
		StringBuilder outString = new StringBuilder();
		outString.append("\n" + strBlanks.substring(0, level) + "+ " + root.toString());

		for (int i = 0; i < treeModel.getChildCount(root); ++i) {
			FlTreeNode child = (FlTreeNode) treeModel.getChild(root, i);
			if (child.isLeaf()) {
				outString.append("\n" + strBlanks.substring(0, level + 2) + "- " + child.toString());
			} else {
				// Each inner child is wrapped in a temporary tree so the recursion can treat it as
				// a root at the next indent.
				FlTree debugTree = new FlTree("", child);
				outString.append(debugTree.toDebugString(level + 2));
			}
		}

		return outString.toString();
	}

	public JToolTip createToolTip() {
		return new FlToolTip();
	}
}
