/*
 * Represents one install-set group as a tree node in a checkbox-style JTree. Each node owns a
 * small panel made of a painted status box and a label, and the shared renderer returns that panel
 * as the row's cell. The shared mouse listener turns a click into node-relative coordinates and
 * lets the node toggle its group's selection when the click lands on the box. The tree model is
 * then told the node changed. refreshState recolours labels down the subtree and up the ancestor
 * chain, so every node in the tree must be a FlTreeInstallNode.
 */
package com.zentaria.install.controls.components;

import com.zentaria.install.FlInstallSetGroup;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlTreeNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class FlTreeInstallNode extends FlTreeNode
{
	private FlGridBagPanel panel;
	private FlGroupStatusComponent groupStatusComponent;
	private JLabel label;
	private final FlInstallSetGroup group;
	private final FlInstaller installer;

	public FlTreeInstallNode(final FlInstaller installer,
		final String name, final FlInstallSetGroup group)
	{
		super(name, group);
		this.group = group;
		this.installer = installer;
		buildPanel(group);
	}

	// Builds the panels
	private void buildPanel(FlInstallSetGroup group)
	{
		panel = new FlGridBagPanel();
		panel.setBackground(null);
		panel.useNoInsets();
		panel.setFill(GridBagConstraints.NONE);
		panel.setAnchor(GridBagConstraints.CENTER);

		groupStatusComponent = new FlGroupStatusComponent(group);
		panel.addComponent(groupStatusComponent,0,0);
		label = new JLabel(group.getDisplayName());
		label.setOpaque(false);
		panel.addComponent(label,0,1);
		panel.addHorizontalSpacer(0,2);
	}

	public FlInstallSetGroup getGroup()
	{
		return group;
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public FlGroupStatusComponent getStatusComponent()
	{
		return groupStatusComponent;
	}

	public JLabel getLabel()
	{
		return label;
	}

	// This handler is called when this node is clicked
	public void handleClick(int x, int y)
	{
		// Coordinates are relative to the row bounds; with the box constants the offset is 12, so
		// clicks at x 0 to 11 hit the box and toggle, while clicks on the text do nothing.
		if (groupStatusComponent.getTextOffset() > x)
			toggleSelection();
	}

	public void setHighlighted(boolean highlighted)
	{
		// Sets transparent if not highlighted
		label.setBackground(new Color(171,208,238));
		label.setOpaque(highlighted);
	}

	public void toggleSelection()
	{
		// The installer goes along with the inverted flag, and the group applies the change to
		// itself and its descendants.
		group.setSelectedRecursive(installer,!group.isSelected());
	}

	public void refreshState()
	{
		// The subtree pass goes down and the ancestor pass goes up; the node itself is recoloured
		// by both, which is harmless.
		refreshSubtree();
		refreshAncestors();
	}

	private void updateLabelColor()
	{
		// Selected groups get black text; unselected ones are greyed out.
		label.setForeground(group.isSelected() ? Color.BLACK : Color.GRAY);
	}

	private void refreshSubtree()
	{
		updateLabelColor();
		for (FlTreeNode node : getChildNodes())
			((FlTreeInstallNode)node).refreshSubtree();
	}

	private void refreshAncestors()
	{
		updateLabelColor();
		// Casting null is allowed, so the root ends the upward recursion when it has no parent.
		FlTreeInstallNode node = (FlTreeInstallNode)getParentNode();
		if (node != null)
			node.refreshAncestors();
	}

	public static DefaultTreeCellRenderer createRenderer()
	{
		return new DefaultTreeCellRenderer()
		{
			public Component getTreeCellRendererComponent(JTree tree,
					Object value,boolean sel,boolean expanded,boolean leaf,
					int row,boolean hasFocus)
			{
				// Install nodes render as their own prebuilt panel, so the tree's sel and hasFocus
				// flags do not affect them; highlighting goes through setHighlighted instead.
				if (value instanceof FlTreeInstallNode)
					return ((FlTreeInstallNode)value).getPanel();
				else
					return super.getTreeCellRendererComponent(tree,value,
						sel,expanded,leaf,row,hasFocus);
			}
		};
	}

	public static MouseAdapter createMouseListener()
	{
		return new MouseAdapter()
		{
			public void mouseClicked(MouseEvent event)
			{
				JTree tree = (JTree)event.getSource();
				int x = event.getX();
				int y = event.getY();
				// A click outside any row gives row -1, for which getPathForRow returns null, so
				// nothing is handled.
				int row = tree.getRowForLocation(x,y);
				TreePath path = tree.getPathForRow(row);
				Object component = (path == null) ? null : path.getLastPathComponent();

				if ((component != null) && (component instanceof FlTreeInstallNode))
				{
					FlTreeInstallNode node = (FlTreeInstallNode)component;
					// The row bounds convert the event position into coordinates inside the node's
					// panel, which handleClick expects.
					Rectangle rect = tree.getRowBounds(row);
					node.handleClick(x-rect.x,y-rect.y);
					((DefaultTreeModel)tree.getModel()).nodeChanged(node);
				}
			}
		};
	}

	/**
	 * Paints a 10-pixel checkbox whose look follows the group's three-way selection state.
	 */
	public static class FlGroupStatusComponent extends JComponent
	{
		private static final int MARGIN_X = 2;
		private static final int MARGIN_TOP = 2;
		private static final int MARGIN_BOTTOM = 2;
		private static final int BOX_SIZE = 10;
		private static final int TICK_SIZE = 7;
		private final FlInstallSetGroup group;
		/**
		 * Shared by all instances and computed once, on first construction; each component gets
		 * its own copy through new Dimension, so no component's sizes alias the shared value.
		 */
		private static Dimension size;

		public FlGroupStatusComponent(FlInstallSetGroup group)
		{
			this.group = group;
			initSize();
			setPreferredSize(new Dimension(size));
			setMinimumSize(new Dimension(size));
			setMaximumSize(new Dimension(size));
			setBackground(null);
			setOpaque(false);
		}

		protected void paintComponent(Graphics g)
		{
			Color origColor = g.getColor();
			// With a height of 20 the box is centred between the margins: y = 2 + ((20-2-2)-10)/2
			// = 5.
			int y = MARGIN_TOP + ((size.height-MARGIN_TOP-MARGIN_BOTTOM)- BOX_SIZE)/2;
			int x = MARGIN_X;
			FlInstallSetGroup.SelectionState state = group.getSelectionState();

			// Draw the rectangle
			g.setColor(Color.BLACK);
			g.drawRect(x,y,BOX_SIZE,BOX_SIZE);

			// Fill the box, color depending on the selection state
			if (state == FlInstallSetGroup.SelectionState.SELECTED_BY_CHILD)
				g.setColor(new Color(0x5ccfff));
			else
				g.setColor(Color.WHITE);
			g.fillRect(x+1,y+1,BOX_SIZE-1,BOX_SIZE-1);

			// Draw a check mark if selected
			if (state != FlInstallSetGroup.SelectionState.NOT_SELECTED)
			{
				g.setColor(Color.black);
				int ymark = y + 3;
				x += 2;
				ymark++;
				for (int i=0; i<TICK_SIZE; i++)
				{
					g.drawLine(x,ymark,x,ymark+2);
					x++;
					if (i<2)
						ymark++;
					else
						ymark--;
				}
			}
			g.setColor(origColor);
		}

		private void initSize()
		{
			// Height is max(16,10)+2+2 = 20 and width is 18.
			if (size == null)
			{
				int iconWidth = 18;
				int iconHeight = Math.max(16,BOX_SIZE);
				size = new Dimension(iconWidth,
					iconHeight+MARGIN_TOP+MARGIN_BOTTOM);
			}
		}

		public int getTextOffset()
		{
			// Right edge of the box measured from the component's left side: 2 + 10 = 12.
			return (MARGIN_X + BOX_SIZE);
		}
	}
}
