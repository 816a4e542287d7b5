package com.zentaria.install.controls.widgets;

import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * This panel has capabilities to act as an empty container that does not add
 * the widgets placed inside it.
 *
 */

@SuppressWarnings("serial")
public class FlPanel extends JPanel {
	// Initialize to false.
	private boolean propagatesIsEnabled = false;

	// Minimum size of an empty panel; not set.
	private final Dimension panelSize = null;

	/**
	 * An empty panel drops components passed to the one-argument add and returns them unadded.
	 * Other add overloads, such as add(comp, constraints), still add.
	 */
	private boolean emptyPanel = false;

	public FlPanel() {
		this(false);
	}

	/**
	 * Constructs a panel. An empty panel does not add the widgets placed
	 * inside it.
	 * 
	 * @param isEmptyPanel
	 *            whether the panel acts as an empty container
	 */
	public FlPanel(boolean isEmptyPanel) {
		emptyPanel = isEmptyPanel;
		setBackground(new Color(255, 255, 255));
	}

	/**
	 * Sets the propagatesIsEnabled property of this panel and of all nested
	 * FlPanels.
	 */
	public void setPropagatesEnabled(boolean p) {
		// Recurses only through direct FlPanel children present now. FlPanels inside other
		// containers, or added later, keep their own value.
		propagatesIsEnabled = p;

		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof FlPanel)
				((FlPanel) comps[i]).setPropagatesEnabled(p);
		}
	}

	/**
	 * Returns the propagatesIsEnabled property of this panel.
	 */
	public boolean isPropagatesEnabled() {
		return propagatesIsEnabled;
	}

	/**
	 * A transparent panel paints no background of its own, so its parent's background shows.
	 */
	public void setTransparent(boolean transparent) {
		setOpaque(!transparent);
	}

	@Override
	public boolean isEnabled() {
		// The result can differ from the flag last given to setEnabled.
		return LookAndFeelUtils.isEffectivelyEnabled(this, super.isEnabled());
	}

	@Override
	public Component add(Component comp) {
		if (this.emptyPanel)
			return comp;
		else
			return super.add(comp);
	}

	@Override
	public void setPreferredSize(Dimension preferredSize) {
		// An empty panel ignores preferred and minimum size settings.
		if (!this.emptyPanel)
			super.setPreferredSize(preferredSize);
	}
	
	@Override
	public void setMinimumSize(Dimension minimumSize) {
		if (!this.emptyPanel)
			super.setMinimumSize(minimumSize);
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension preferredSize = super.getPreferredSize();
		// panelSize is final and null, so this and the other size getters always return the
		// superclass values.
		if (!this.emptyPanel || (this.panelSize == null))
			return preferredSize;

		preferredSize.width = Math.max(preferredSize.width, this.panelSize.width);
		preferredSize.height = Math.max(preferredSize.height, this.panelSize.height);
		return preferredSize;
	}

	@Override
	public Dimension getMinimumSize() {
		if (!this.emptyPanel || (this.panelSize == null)) 
			return super.getMinimumSize();
		
		return getPreferredSize();
	}

	@Override
	public Dimension getSize() {
		Dimension size = super.getSize();
		if (!this.emptyPanel || (this.panelSize == null))
			return size;

		size.width = Math.max(size.width, this.panelSize.width);
		size.height = Math.max(size.height, this.panelSize.height);
		return size;
	}

	@Override
	public Dimension getSize(Dimension rv) {
		if (!this.emptyPanel || (this.panelSize == null))
			return super.getSize(rv);
		else {
			Dimension size = getSize();
			rv.width = size.width;
			rv.height = size.height;
			return rv;
		}
	}

	@Override
	public int getWidth() {
		if (!this.emptyPanel || (this.panelSize == null))
			return super.getWidth();
		else { 
			Dimension size = getSize();
			return size.width;
		}
	}

	@Override
	public int getHeight() {
		if (!this.emptyPanel || (this.panelSize == null))
			return super.getHeight();
		else {
			Dimension size = getSize();
			return size.height;
		}
	}
}
