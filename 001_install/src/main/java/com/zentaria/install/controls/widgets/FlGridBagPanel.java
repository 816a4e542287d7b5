/*
 * Lays out Swing components on a GridBagLayout through one shared GridBagConstraints object that
 * every add method fills in before calling add. Setters such as setAnchor, setFill, setWeights and
 * the use...Insets methods change that shared object, so they affect each component added after
 * them until they are changed again. The placement, filler and spacer methods save and restore the
 * fill, anchor, weights or insets they override for a single addition. addTitledSection frames a
 * grid area with a translated titled border, and the filler and spacer methods absorb extra space.
 * registerControls builds a name map that the typed getters, the change tracking and setEnabled
 * read from.
 */
package com.zentaria.install.controls.widgets;

import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FlGridBagPanel extends FlPanel {
	/**
	 * Name-to-component map built by registerControls; it is null until that method first runs,
	 * which setEnabled checks before looping.
	 */
	private Map<String, Component> controls;
	private final GridBagLayout gridBagLayout;
	/**
	 * Reused for every add call; this works because GridBagLayout keeps its own copy of the
	 * constraints passed with each component, so later changes here do not move components already
	 * added.
	 */
	private final GridBagConstraints gridBagConstraints;
	private boolean packTab = true;

	/**
	 * Shared by all instances and never mutated by this class (setInset builds a new object), so
	 * one panel cannot alter another's spacing; values are top, left, bottom, right in pixels.
	 */
	private static final Insets defaultInsets = new Insets(1, 3, 2, 3);
	private static final Insets uniformInsets = new Insets(1, 1, 1, 1);
	private static final Insets noInsets = new Insets(0, 0, 0, 0);
	private static final Insets wideInsets = new Insets(1, 6, 1, 6);
	private static final Insets rightPaddedInsets = new Insets(1, 3, 1, 10);
	private static final Insets leftPaddedInsets = new Insets(1, 10, 1, 3);
	private static final Insets topGapInsets = new Insets(9, 3, 1, 3);
	private static final Insets sectionInsets = new Insets(22, 3, 1, 3);
	private static final Insets bottomInsets = new Insets(0, 0, 2, 3);
	// Default strut size.
	private static final int defaultStrutSize = 4;
	private static final int compactStrutSize = 4;
	// Default value for gridBagConstraints
	private static final int defaultAnchor = GridBagConstraints.NORTHWEST;

	public FlGridBagPanel() {
		this(null);
	}

	public FlGridBagPanel(int fill) {
		this(null, fill);
	}

	public FlGridBagPanel(String name) {
		this(name, GridBagConstraints.NONE);
	}

	/**
	 * Starts with anchor NORTHWEST, weights 1.0 in both directions, defaultInsets and the given
	 * fill (NONE through the shorter constructors); later additions inherit these until a setter
	 * changes them.
	 */
	public FlGridBagPanel(String name, int fill) {
		super();
		setName(name);
		gridBagConstraints = new GridBagConstraints();
		gridBagLayout = new GridBagLayout();
		gridBagConstraints.anchor = defaultAnchor;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.fill = fill;
		gridBagConstraints.insets = defaultInsets;
		setLayout(gridBagLayout);
	}

	/**
	 * Overloads without a fill argument use the current fill and pass adjust=true, which lets a
	 * JLabel stretch over its cell; overloads with an explicit fill keep that fill even for
	 * labels.
	 */
	public void addComponent(Component component, int row, int col) {
		placeComponent(component, row, col, 1, 1,
				gridBagConstraints.fill, true);
	}

	public void addComponent(Component component, int row, int col,
			int rowSpan, int colSpan) {
		placeComponent(component, row, col, rowSpan, colSpan,
				gridBagConstraints.fill, true);
	}

	public void addComponent(Component component, int row, int col, int fill) {
		placeComponent(component, row, col, 1, 1, fill, false);
	}

	public void addComponent(Component component, int row, int col, int rowSpan,
			int colSpan, int fill) {
		placeComponent(component, row, col, rowSpan, colSpan, fill, false);
	}

	private void placeComponent(Component component, int row, int col,
			int rowSpan, int colSpan, int fill, boolean adjust) {
		// Fill and anchor are saved so the per-type tweaks below apply to this one component only.
		int fillOld = gridBagConstraints.fill;
		int orientationOld = gridBagConstraints.anchor;
		gridBagConstraints.fill = fill;
		// Labels added without an explicit fill stretch over the whole cell; combo boxes, text
		// fields and check boxes under the default NORTHWEST anchor move to WEST, which centres
		// them vertically in their cell, while any other anchor the caller set is kept. Only the
		// first matching branch runs.
		if (component instanceof JLabel && adjust) {
			gridBagConstraints.fill = GridBagConstraints.BOTH;
		} else if (component instanceof JComboBox) {
			if (gridBagConstraints.anchor == GridBagConstraints.NORTHWEST)
				gridBagConstraints.anchor = GridBagConstraints.WEST;
		} else if (component instanceof JTextField) {
			if (gridBagConstraints.anchor == GridBagConstraints.NORTHWEST)
				gridBagConstraints.anchor = GridBagConstraints.WEST;
		} else if (component instanceof JCheckBox) {
			if (gridBagConstraints.anchor == GridBagConstraints.NORTHWEST)
				gridBagConstraints.anchor = GridBagConstraints.WEST;
		}
		// Set constraints.
		gridBagConstraints.gridx = col;
		gridBagConstraints.gridy = row;
		// Example: addComponent(c, 2, 0, 1, 3) gives gridx 0, gridy 2, gridwidth 3, gridheight 1,
		// so c spans columns 0 to 2 of row 2; note the arguments come as row then column, while
		// GridBag uses x then y.
		gridBagConstraints.gridwidth = colSpan;
		gridBagConstraints.gridheight = rowSpan;
		add(component, gridBagConstraints);
		// Reset parameters used.
		gridBagConstraints.fill = fillOld;
		gridBagConstraints.anchor = orientationOld;
	}

	// Add border titled section
	// The section is placed starting at position row and spanning colSpan
	// columns and rowSpan rows
	public void addTitledSection(String section, int row, int col,
			int rowSpan, int colSpan) {
		gridBagConstraints.gridx = col;
		gridBagConstraints.gridy = row;
		gridBagConstraints.gridwidth = colSpan;
		gridBagConstraints.gridheight = rowSpan;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		// The bordered panel covers the whole area with fill BOTH and holds nothing itself; the
		// section's controls are added to the same grid cells of this panel.
		FlPanel jp = new FlPanel();
		jp.setOpaque(false);
		jp.setBorder(BorderFactory.createTitledBorder(LocaleManager
				.translate(section)));
		add(jp, gridBagConstraints);
		// Struts give the edge rows and columns a minimum size: 20 pixels in the top row for the
		// title, 8 pixels in the bottom row, and 3 pixels in the first and last columns. Example:
		// row 1 with rowSpan 5 puts the 20-pixel strut in row 1 and the 8-pixel strut in row 5.
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridy = row;
		add(Box.createVerticalStrut(20), gridBagConstraints);
		gridBagConstraints.gridy = row + rowSpan - 1;
		add(Box.createVerticalStrut(8), gridBagConstraints);
		gridBagConstraints.gridy = row;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = rowSpan;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		add(Box.createHorizontalStrut(3), gridBagConstraints);
		// col + colSpan - 1 is the last column of the area; for example, col 0 with colSpan 4
		// gives column 3.
		gridBagConstraints.gridx = col + colSpan - 1;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		add(Box.createHorizontalStrut(3), gridBagConstraints);
	}

	/**
	 * The label goes through LocaleManager.translate, whereas setTitledBorder2 below uses its
	 * argument as given.
	 */
	public void setTitledBorder(String label) {
		setBorder(BorderFactory.createTitledBorder(LocaleManager
				.translate(label)));
	}

	public void setEmptyBorder() {
		setBorder(BorderFactory.createEmptyBorder());
	}

	public void setTitledBorder2(String label) {
		setBorder(BorderFactory.createTitledBorder(label));
	}

	/**
	 * Leaves 5 pixels of blank space on each side and draws no line.
	 */
	public void setPaddedBorder() {
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	// Add a vertical strut with height defaultStrutSize.
	public void addVerticalStrut(int row, int col) {
		// The strut still gets the current insets, so with defaultInsets its row is at least 4 + 1
		// + 2 = 7 pixels tall.
		addComponent(Box.createVerticalStrut(defaultStrutSize), row, col);
	}

	// Add a vertical strut with height strutHeight.
	public void addVerticalStrut(int strutHeight, int row, int col) {
		addComponent(Box.createVerticalStrut(strutHeight), row, col);
	}

	// Add a vertical strut with height strutHeight.
	public void addVerticalStrut(int strutHeight, int row, int col, int rowSpan,
			int colSpan) {
		// Unlike the other strut methods, this one spans cells, giving a minimum height across the
		// spanned area.
		placeComponent(Box.createVerticalStrut(strutHeight), row, col, rowSpan,
				colSpan, gridBagConstraints.fill, true);
	}

	// Add a horizontal strut with width defaultStrutSize.
	public void addHorizontalStrut(int row, int col) {
		// With defaultInsets the column is at least 4 + 3 + 3 = 10 pixels wide.
		addComponent(Box.createHorizontalStrut(defaultStrutSize), row, col);
	}

	// Add a horizontal strut with width strutWidth.
	public void addHorizontalStrut(int strutWidth, int row, int col) {
		addComponent(Box.createHorizontalStrut(strutWidth), row, col);
	}

	// Modify gridBagConstraints.
	public void setAnchor(int anchor) {
		gridBagConstraints.anchor = anchor;
	}

	public void setFill(int fill) {
		gridBagConstraints.fill = fill;
	}

	// Weight modification
	public void setWeights(float x, float y) {
		// GridBagLayout gives each column the largest weightx of its components and splits extra
		// width in proportion, so a column at weight 1.0 next to one at 3.0 receives a quarter of
		// the extra width; weighty works the same for rows.
		gridBagConstraints.weightx = x;
		gridBagConstraints.weighty = y;
	}

	public void setWeightX(float x) {
		gridBagConstraints.weightx = x;
	}

	public void setWeightY(float y) {
		gridBagConstraints.weighty = y;
	}

	/**
	 * Goes back to the constructor's 1.0 values, not to whatever was set before the last
	 * setWeights call.
	 */
	public void resetWeights() {
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
	}

	public void useUniformInsets() {
		gridBagConstraints.insets = uniformInsets;
	}

	public void useDefaultInsets() {
		gridBagConstraints.insets = defaultInsets;
	}

	public Insets getDefaultInsets() {
		// Returns a copy, so callers cannot alter the static insets shared with every panel.
		return (Insets) defaultInsets.clone();
	}

	public void useNoInsets() {
		gridBagConstraints.insets = noInsets;
	}

	public void useLeftPaddedInsets() {
		gridBagConstraints.insets = leftPaddedInsets;
	}

	public void useRightPaddedInsets() {
		gridBagConstraints.insets = rightPaddedInsets;
	}

	public void useTopGapInsets() {
		gridBagConstraints.insets = topGapInsets;
	}

	public void useWideInsets() {
		gridBagConstraints.insets = wideInsets;
	}

	public void useSectionInsets() {
		gridBagConstraints.insets = sectionInsets;
	}

	public void useBottomInsets() {
		gridBagConstraints.insets = bottomInsets;
	}

	/**
	 * The object is stored, not copied, so changing it afterwards changes the spacing of
	 * components added later.
	 */
	public void setInsets(Insets insets) {
		gridBagConstraints.insets = insets;
	}

	/**
	 * Sets the left inset of the components added after this call. The other sides keep their
	 * current values, and the shared static insets are not changed.
	 */
	public void setInset(int left) {
		Insets current = gridBagConstraints.insets;
		gridBagConstraints.insets = new Insets(current.top, left, current.bottom, current.right);
	}

	public void resetAnchor() {
		// NORTHWEST, as set by the constructor.
		gridBagConstraints.anchor = defaultAnchor;
	}

	/**
	 * Has the same effect as setAnchor.
	 */
	public void setAnchorValue(int anchor) {
		gridBagConstraints.anchor = anchor;
	}

	public void setPackTab(boolean packTab) {
		this.packTab = packTab;
	}

	public boolean isPackTab() {
		return packTab;
	}

	// **************************************************
	//
	// FILLER METHODS
	//
	// **************************************************
	// Adds an invisible filler at grid position (100, 100) that takes up the extra space.
	public void addFiller() {
		addFiller(true, true);
	}

	public void addFiller(boolean expandWidth, boolean expandHeight) {
		// Save old values.
		double savedWeightX = gridBagConstraints.weightx;
		double savedWeightY = gridBagConstraints.weighty;
		Insets savedInsets = gridBagConstraints.insets;
		// Set new values.
		gridBagConstraints.weightx = (expandWidth ? 1E300 : 0.);
		gridBagConstraints.weighty = (expandHeight ? 1E300 : 0.);
		// Column and row 100 lie past the cells used by content placed at lower indices, so the
		// extra space lands after the content and keeps it at the top left.
		gridBagConstraints.gridx = 100;
		gridBagConstraints.gridy = 100;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		JLabel filler = new JLabel("");
		add(filler, gridBagConstraints);
		// Revert.
		gridBagConstraints.weightx = savedWeightX;
		gridBagConstraints.weighty = savedWeightY;
		gridBagConstraints.insets = savedInsets;
	}

	/**
	 * Like addFiller(), but the filler takes the single cell at (row, column), so the extra space
	 * goes to that row and column.
	 */
	public void addFiller(int row, int column) {
		double savedWeightX = gridBagConstraints.weightx;
		double savedWeightY = gridBagConstraints.weighty;
		Insets savedInsets = gridBagConstraints.insets;
		gridBagConstraints.weightx = 1E300;
		gridBagConstraints.weighty = 1E300;
		gridBagConstraints.gridx = column;
		gridBagConstraints.gridy = row;
		// The span is set to 1 so that an earlier multi-cell placement does not stretch the filler
		// over neighbouring cells.
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		add(new JLabel(""), gridBagConstraints);
		gridBagConstraints.weightx = savedWeightX;
		gridBagConstraints.weighty = savedWeightY;
		gridBagConstraints.insets = savedInsets;
	}

	public void addVerticalSpacer(int row, int column) {
		double savedWeightY = gridBagConstraints.weighty;
		Insets savedInsets = gridBagConstraints.insets;
		// A weight of 10000 outweighs the default of 1.0: with one other row at weight 1.0, this
		// row takes 10000/10001 of the extra height. Unlike addFiller, it leaves weightx as it is.
		gridBagConstraints.weighty = 10000;
		gridBagConstraints.gridx = column;
		gridBagConstraints.gridy = row;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		JLabel filler = new JLabel("");
		add(filler, gridBagConstraints);
		gridBagConstraints.weighty = savedWeightY;
		gridBagConstraints.insets = savedInsets;
	}

	public void addHorizontalSpacer(int row, int column) {
		double savedWeightX = gridBagConstraints.weightx;
		Insets savedInsets = gridBagConstraints.insets;
		// Horizontal counterpart: the column gets weight 10000 and weighty stays unchanged.
		gridBagConstraints.weightx = 10000;
		gridBagConstraints.gridx = column;
		gridBagConstraints.gridy = row;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		JLabel filler = new JLabel("");
		add(filler, gridBagConstraints);
		gridBagConstraints.weightx = savedWeightX;
		gridBagConstraints.insets = savedInsets;
	}

	// **************************************************
	//
	// METHODS FOR NAMED WIDGETS
	//
	// **************************************************
	public void registerControls() {
		// The map is rebuilt on every call. Until the first call it is null, so the lookups,
		// getChangedControlNames and markControlsUnchanged depend on this having run.
		controls = new HashMap<String, Component>();
		LookAndFeelUtils.collectNamedComponents(this, controls, true);
	}

	public void markControlsUnchanged() {
		LookAndFeelUtils.markWidgetsUnchanged(controls);
	}

	public String[] getChangedControlNames() {
		return LookAndFeelUtils.getChangedWidgetNames(controls);
	}

	// Lookup of registered controls by name.
	public FlButton getButton(String name) {
		// Each typed getter casts the map entry: an unknown name returns null, and a name
		// registered with a different class throws ClassCastException. registerControls must have
		// run first, or controls is null and the lookup throws NullPointerException.
		return (FlButton) controls.get(name);
	}
	public FlRadioButton getRadioButton(String name) {
		return (FlRadioButton) controls.get(name);
	}
	public FlRadioButtonPanel getRadioButtonPanel(String name) {
		return (FlRadioButtonPanel) controls.get(name);
	}
	public FlCheckBox getCheckBox(String name) {
		return (FlCheckBox) controls.get(name);
	}
	public FlComboBox getComboBox(String name) {
		return (FlComboBox) controls.get(name);
	}
	public FlListBox getListBox(String name) {
		return (FlListBox) controls.get(name);
	}
	public FlLabel getLabel(String name) {
		return (FlLabel) controls.get(name);
	}
	public FlGridBagPanel getGridBagPanel(String name) {
		return (FlGridBagPanel) controls.get(name);
	}
	public FlTextField getTextField(String name) {
		return (FlTextField) controls.get(name);
	}
	public FlTextArea getTextArea(String name) {
		return (FlTextArea) controls.get(name);
	}
	public FlPasswordField getPasswordField(String name) {
		return (FlPasswordField) controls.get(name);
	}
	public FlCheckBorderPanel getCheckBorderPanel(String name) {
		return (FlCheckBorderPanel) controls.get(name);
	}
	public JComponent getControl(String name) {
		return (JComponent) controls.get(name);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// super.isEnabled goes to FlPanel's override, so the comparison uses the value from
		// LookAndFeelUtils.isEffectivelyEnabled, read before super.setEnabled changes the flag.
		boolean isEnabledNow = super.isEnabled();
		super.setEnabled(enabled);
		// The registered controls are only updated when the enabled state
		// changes, the propagatesIsEnabled property is not set and
		// controls have been registered.
		if (enabled == isEnabledNow || isPropagatesEnabled()
				|| (controls == null))
			return;
		// Example: if the previous state was enabled, setEnabled(false) disables each registered
		// control; a second setEnabled(false) returns early and leaves them alone.
		for (Map.Entry<String, Component> entry : controls.entrySet()) {
			Component component = entry.getValue();
			component.setEnabled(enabled);
		}
	}
}
