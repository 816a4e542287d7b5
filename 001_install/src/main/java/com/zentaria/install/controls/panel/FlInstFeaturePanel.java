/*
 * Builds and drives the installer page where the user picks products in a checkbox tree, chooses
 * application-library and documentation options and sees the destination. buildContent rebuilds
 * the root group and tree when the server flag flips, lays out the controls through
 * getInstallPath, wires listeners and then syncs the controls from the shared registry in
 * updateControls. Button, check box and tree events reach actionPerformed and valueChanged, whose
 * update methods write choices back to the registry, revalidate the destination panel through
 * applyInstallerState and repaint the tree root. validate2 runs when leaving the page and returns
 * false to keep the user here. Controls are later looked up by name, so the layout must exist
 * before listeners or updates touch them.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallSet;
import com.zentaria.install.FlInstallSetGroup;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.FlInstaller.Mode;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.actions.LicenseManagerInstaller;
import com.zentaria.install.controls.components.FlInstDestinationPanel;
import com.zentaria.install.controls.components.FlTreeInstallNode;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.widgets.FlCheckBox;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlImageIcon;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlRadioButtonPanel;
import com.zentaria.install.controls.widgets.FlTextArea;
import com.zentaria.install.controls.widgets.FlTree;
import com.zentaria.install.controls.widgets.FlTreeNode;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.CollectionUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeModel;

public class FlInstFeaturePanel extends FlInstFeaturePanelCommon {

	public static final String FEATURE_PANEL_ID = "feature";

	/**
	 * Replaced by a new instance each time getInstallPath lays out the panel; the update methods
	 * repaint through its model.
	 */
	private FlTree tree;
	private FlTextArea descrTextArea;
	/**
	 * Last root group seen; buildContent compares it by reference with the installer's current
	 * root group to decide whether the tree needs a new root.
	 */
	private FlInstallSetGroup rootGroup;
	private FlTreeInstallNode rootNode;
	/**
	 * Node currently highlighted, kept so valueChanged can clear its highlight when the selection
	 * moves; reset to null whenever the tree gets a new root.
	 */
	private FlTreeInstallNode selectedNode;
	/**
	 * Reentrancy guard shared by updateFeatureSelection and updateDocSelection: a call made while
	 * either is running returns at once. It is cleared in a finally block so an exception cannot
	 * leave both methods disabled.
	 */
	private boolean isBusy = false;
	/**
	 * Server flag from the previous buildContent call, starting false, so a first build for a
	 * server install counts as a change.
	 */
	private boolean lastIsServer = false;
	/**
	 * Created in getInstallPath; applyInstallerState dereferences it, so that method must not run
	 * before the layout is built.
	 */
	private FlInstDestinationPanel destination = null;

	// ========================================================================

	public FlInstFeaturePanel(FlInstallerMainPanel mainPanel) {
		super(FEATURE_PANEL_ID, mainPanel);
	}

	@Override
	public
	void onActivate() {
		// Pushes the current radio choices into the registry and, for a new installation, the
		// trimmed path text, so later checks read fresh values.
		FlInstallRegistry reg = getRegistry();
		boolean newInstallation = getInstallerMode() == Mode.NEW;
		updateFeatureSelection();
		updateDocSelection();
		if ( newInstallation ) {
			reg.setString("path.installation", getTextField("flroot").getText().trim());
		}
	}

	@Override
	public boolean buildContent(boolean needRebuild) {

		// Worked case for the XOR below: first build with a server install gives true ^ false =
		// true and forces a root group rebuild; a client install gives false and keeps the cached
		// group.
		initInstallPath();

		boolean isServer = getInstaller().isInstallServer();

		// reset the panel assignment of the groups
		FlInstallSetGroup.setPanel(null);

		boolean needRebuildTree = ( isServer ^ lastIsServer );
		lastIsServer = isServer;

		if ( needRebuildTree ) {
			// force rebuild of root group
			getInstaller().invalidateRootGroup();
		}

		FlInstallSetGroup newRootGroup = getInstaller().getRootGroup();
		// Reference comparison: any new root group object, such as one produced after
		// invalidation, triggers a new tree root and clears the selected node.
		boolean needRefreshTree = ( newRootGroup != rootGroup );

		if ( needRefreshTree ) {
			selectedNode = null;
			rootGroup = newRootGroup;
			initRootGroup();
			rootNode = rootGroup.createTreeNode(getInstaller());
			// On a full rebuild getInstallPath creates a fresh tree with rootNode, so the root is
			// only swapped into an existing tree when the layout is kept.
			if ( !needRebuild && tree != null ) {
				tree.getTreeModel().setRoot(rootNode);
			}
		}

		// Listeners are attached only together with a freshly built layout, so a plain refresh
		// does not register the panel twice on the same controls.
		if ( needRebuild || needRebuildTree ) {
			removeAll();
			getInstallPath();
			addListeners();
		}

		updateControls();

		// Expansion is redone whenever the tree or its root may be new, since a new root starts
		// collapsed.
		if ( needRebuild || needRefreshTree || needRebuildTree ) {
			expandAll(tree);
		}

		FlInstallSetGroup.setPanel(this);
		mainPanel.updateServiceButton();
		mainPanel.updateBannerIcon();

		return true;
	}

	public void initRootGroup() {

		// Selections are first cleared recursively so that only what updateSelection marks remains
		// selected; NEW and CHANGELIC instead start with everything selected.
		if ( getInstallerMode() != Mode.NEW && getInstallerMode() != Mode.CHANGELIC) {
			// Select installed components.
			getInstaller().getInstallSetGroup(InstallSetType.ROOT).setSelectedRecursive(getInstaller(), false);
			getInstaller().getInstallSetGroup(InstallSetType.ROOT).updateSelection(getInstaller());
		} else {
			// Select everything.
			getInstaller().getInstallSetGroup(InstallSetType.ROOT).setSelectedRecursive(getInstaller(), true);
		}
	}

	/**
	 * Despite its name, this lays out the whole page: a left column with label, tree, description
	 * and repair check box, a strut, and a right column with application, documentation,
	 * destination and an optional hint. It ends with registerControls so the name lookups used
	 * elsewhere can find these controls.
	 */
	public void getInstallPath() {

		FlInstaller installer = getInstaller();

		setFill(GridBagConstraints.BOTH);

		{
			FlGridBagPanel panel = new FlGridBagPanel();
			panel.setFill(GridBagConstraints.BOTH);
			setWeights(1.0E06F, 1.0E06F);

			useDefaultInsets();
			resetWeights();

			String label = "Select_products_to_install:";
			// For every mode but NEW the label becomes HTML inside a div 195 pixels wide, so the
			// longer text wraps instead of widening the column.
			if ( getInstallerMode() != Mode.NEW ) label = String.format(
					"#<html><div style=\"width:%dpx;\">%s</div></html>", 195, FlLocale.getString("Selected_products_stay_installed_or_are_added_to_the_installation:"));

			panel.addComponent( new FlLabel(label), 4, 0 );

			// Anonymous subclass routes key events through handleSpaceKey first; only keys it does
			// not consume reach the default tree handling.
			tree = new FlTree("tree", rootNode) {

				@Override
				protected void processKeyEvent(KeyEvent e) {
					if ( !handleSpaceKey(e) ) {
						super.processKeyEvent(e);
					}
				}

			};
			tree.setSingleSelection();
			tree.setShowsRootHandles(true);
			tree.setCellRenderer(FlTreeInstallNode.createRenderer());
			tree.addMouseListener(FlTreeInstallNode.createMouseListener());
			// Row height follows the root node's panel so each row has room for the node's panel.
			tree.setRowHeight(rootNode.getPanel().getHeight());
			tree.revalidate();

			JScrollPane scrollPaneTree = new JScrollPane(tree);
			// A small preferred height lets the grid-bag weights, not the tree's content, decide
			// how tall the scroll pane becomes.
			scrollPaneTree.setPreferredSize(new Dimension(200,8));
			// Put the scrollpane in the panel.
			panel.setWeightY(30F + 50F);

			panel.addComponent(scrollPaneTree, 8, 0, 1, 1, 1);

			// Add the module description text area.
			panel.resetWeights();
			FlLabel l = new FlLabel(
					"moduledescription",
					"Module_description:"
			);
			panel.addComponent(l, 20, 0, 1, 10);

			descrTextArea = new FlTextArea("decsr", 4, 6);
			descrTextArea.setFont( l.getFont() );
			descrTextArea.setEditable(false);
			descrTextArea.setLineWrap( true );
			descrTextArea.setWrapStyleWord( true );
			JScrollPane sp = new JScrollPane(descrTextArea);
			panel.setWeightY(20);
			panel.addComponent(sp, 21, 0, 1, 10, 1);

			panel.resetWeights();
			
			// Add the check box for reinstalling selected and installed products.
			panel.addComponent( new FlCheckBox("repair", "Reinstall_selected_and_installed_products"),
					22, 0, 1, 10
			);

			// Add the left panel.
			setWeightX(40);
			addComponent(panel, 0, 0);
			resetWeights();
		}

		// Add spacing between the left and the right panel.
		addHorizontalStrut(0, 1);

		{
			// Put panels for application, documentation and browse in a panel.
			FlGridBagPanel panel = new FlGridBagPanel();

			// This flag comes from isInstallDbServer, not isInstallServer, and only decides the
			// initial visibility of the two option panels and the hint.
			boolean isServer = installer.isInstallDbServer();

			panel.setFill(GridBagConstraints.NONE);
			setWeights(1.0E06F, 1.0E06F);

			useDefaultInsets();
			resetWeights();

			{

				// Application library and documentation selectors.
				{
					// Put the group of application libraries panels in the gridbag panel.
					FlGridBagPanel apppanel = new FlGridBagPanel("applicationpanel");
					apppanel.setPropagatesEnabled( true );
					apppanel.setFill(GridBagConstraints.BOTH);

					{
						String[] apptags;
						String[] appdescr;
						// Server installs get only the SELECTED and NO buttons; updateControls and
						// updateFeatureSelection rely on that when they map other app types.
						if ( installer.isInstallServer() ) {
							apptags = new String[] {
									FlInstallRegistry.AppType.SELECTED.tag,
									FlInstallRegistry.AppType.NO.tag
							};
							appdescr = new String[] {
									FlInstallRegistry.AppType.SELECTED.descr,
									FlInstallRegistry.AppType.NO.descr
							};
						} else {
							apptags = FlInstallRegistry.AppType.getTags();
							appdescr = FlInstallRegistry.AppType.getDescriptions();
						}
						FlRadioButtonPanel rbp = new FlRadioButtonPanel("applibradiopanel", appdescr, apptags);
						rbp.setPropagatesEnabled( true );
						apppanel.addComponent( rbp, 2, 0 );

						apppanel.setTitledBorder("Application_libraries");

						apppanel.setVisible( !isServer );

						panel.addComponent( apppanel, 1, 0, 1, 2 );
					}

					// Put the documentation panel in the gridbag panel.
					FlGridBagPanel docpanel = new FlGridBagPanel("docpanel");
					docpanel.setPropagatesEnabled( true );
					docpanel.setFill(GridBagConstraints.BOTH);

					{
						String[] localdocdescr = {
								"Install_documentation_relevant_to_selected_products",
								"Install_documentation_for_all_products",
								"Online_documentation_only"
						};
						// These tags become the button names that actionPerformed, addListeners,
						// updateControls and updateDocSelection look up.
						String[] localdoctags = {
								"full",
								"alldoc",
								"nodocs"
						};
						FlRadioButtonPanel rbp = new FlRadioButtonPanel("docradiopanel", localdocdescr, localdoctags);
						rbp.setPropagatesEnabled( true );
						docpanel.addComponent( rbp, 1, 0 );

						docpanel.setTitledBorder("Documentation");

						docpanel.setVisible( !isServer );

						panel.addComponent( docpanel, 2, 0, 1, 2 );
					}
					
					// Its validateDestination result becomes the return value of
					// applyInstallerState.
					destination = new FlInstDestinationPanel();
					panel.useNoInsets();
					panel.setFill(GridBagConstraints.HORIZONTAL);
					panel.addComponent( destination, 30, 0, 1, 10 );
					panel.useDefaultInsets();
					panel.addVerticalSpacer(100, 0);

					// Add a hint for user on windows during upgrade.
					if (getInstallerMode() != Mode.NEW
							&& SystemUtil.isWindows
							&& !isServer)
					{
						FlGridBagPanel compPanel = new FlGridBagPanel();
						{
							FlLabel hintLabel = new FlLabel(
									new FlImageIcon("about_information.png") );

							hintLabel.setName("hint");
							hintLabel.setEnabled(false);
							compPanel.addComponent(hintLabel, 0, 0);

							String message = String.format("#<html>%s</html>",
									FlLocale.getString("To_register_the_add-ins_for_all_selected_LiveLinks"));
							FlLabel label = new FlLabel(message);
							compPanel.setWeightX(1000000);
							compPanel.addComponent(label, 0, 1);
						}
						panel.addComponent(compPanel, 110, 0, 1, 2, 2);
					}

					// Add the right panel.
					setWeightX(60);
					addComponent(panel, 0, 2, 1);
					resetWeights();
				}

			}

		}

		registerControls();
	}

	/**
	 * Expands just the root's direct children, which makes the second level visible; deeper levels
	 * keep the tree's default state.
	 */
	private void expandAll(FlTree theTree) {
		// Expand the whole tree.
		ArrayList nodes = theTree.getRootNode().getChildNodes();
		for (int i = 0; i < nodes.size(); ++i) {
			FlTreeNode node = (FlTreeNode)nodes.get(i);
			theTree.expandPath(node.getTreePath());
		}
	}

	/**
	 * The panel itself is the listener for every control wired here.
	 */
	private void addListeners() {
		// This panel listens to the tree selection.
		tree.addTreeSelectionListener(this);

		FlInstaller installer = getInstaller();
		// The ALL and two preview library buttons plus the all-documentation button get listeners
		// only when this flag is true; the other buttons are wired whenever the install is not a
		// database server.
		boolean develop = installer.isInstallMultiphysics();

		// Add listeners to the application and documentation panels.
		if ( !installer.isInstallDbServer() ) {
			getRadioButton( FlInstallRegistry.AppType.SELECTED.tag ).addActionListener(this);
			getRadioButton( FlInstallRegistry.AppType.NO.tag ).addActionListener(this);
			if ( develop ) {
				getRadioButton( FlInstallRegistry.AppType.ALL.tag ).addActionListener(this);
				getRadioButton( FlInstallRegistry.AppType.PREVIEW_SELECTED.tag ).addActionListener(this);
				getRadioButton( FlInstallRegistry.AppType.PREVIEW_ALL.tag ).addActionListener(this);
				getRadioButton("alldoc").addActionListener(this);
			}
			getRadioButton("full").addActionListener(this);
			getRadioButton("nodocs").addActionListener(this);
		}

		getCheckBox("repair").addActionListener(this);
		getButton("browseflroot").addActionListener(this);
		// Editing the path field notifies the panel through the value-change callback.
		getTextField("flroot").addValueChangeListener(this);

	}

	/**
	 * Copies registry state into the controls, then calls the update methods so the registry holds
	 * the normalized choice back.
	 */
	private void updateControls() {
		FlInstallRegistry reg = getRegistry();
		FlInstaller installer = getInstaller();
		// True if we are installing a new product.
		boolean isNew = getInstallerMode() == Mode.NEW;

		// Selection of previously selected items.
		boolean repair = reg.getBoolean("feature.repair");
		boolean isServer = installer.isInstallServer();

		if ( !installer.isInstallDbServer() ) {

			//set app type according to server-client
			FlInstallRegistry.AppType appType = reg.getAppType();
			// Worked case: a server install with registry type ALL selects the SELECTED button,
			// and NO or either preview type selects NO, because only those two buttons exist for
			// servers.
			if ( isServer ) {
				switch (appType) {
					case SELECTED:
					case ALL:
						//server only offers selected or no application libraries
						getRadioButton( FlInstallRegistry.AppType.SELECTED.tag ).setSelected(true);
						break;
					default: 
						getRadioButton( FlInstallRegistry.AppType.NO.tag ).setSelected(true);
						break;
				}
			} else {
				getRadioButton( appType.tag ).setSelected(true);

				// An unknown documentation type leaves the documentation buttons as they were.
				switch (reg.getDocType()) {
					case NO:
						getRadioButton("nodocs").setSelected(true);
						break;
					case SELECTED:
						getRadioButton("full").setSelected(true);
						break;
					case ALL:
						getRadioButton("alldoc").setSelected(true);
						break;
					default:
						break;
				}
			}
		}

		// Whether ZENTARIA's license agreement has been accepted.
		boolean accepted = reg.getBoolean("license.ZENTARIA");

		// Init check box for reinstalling previously selected items.
		getCheckBox("repair").setSelected(repair);
		// The repair option applies only to an existing installation, so it is hidden in NEW mode.
		getCheckBox("repair").setVisible(!isNew);

		if ( !installer.isInstallDbServer() ) {
			// Documentation
			getGridBagPanel("docpanel").setVisible(!isServer && accepted);

			//Application libraries
			getGridBagPanel("applicationpanel").setVisible(accepted);
		}

		// Init to current Zentaria location.
		String path = isNew ? reg.getString("path.installation") : reg.getString("path.old.installation");
		getTextField("flroot").setText(path);
		// Install location can only be modified if installing a new product.

		getTextField("flroot").setEditable(isNew);
		getButton("browseflroot").setEnabled(isNew);

		// Run after the buttons are set so that, for example, a server's ALL type is stored back
		// as SELECTED.
		updateFeatureSelection();
		updateDocSelection();
		applyInstallerState(installer);
	}

	@Override
	public String getPanelId() {
		return "features";
	}

	@Override
	public String[] getButtonNames() {
		return new String[] {
				"product_information",
				"back",
				"next",
				"cancel"
		};
	}

	@Override
	public boolean validate2() {

		// Refreshes the registry from the controls first, so every check below sees the user's
		// latest choices and path.
		onActivate();

		// The license manager panel is only enabled when it is needed.
		boolean needs_lic_man = needsLicenseManager();
		// The license manager panel is enabled only when its group is selected and the license
		// service can be installed.
		mainPanel.getInstallerPanel("licman").setEnabled( needs_lic_man );

		mainPanel.updateProgressLabelVisibility();

		// Warn if the user has selected the License Manager but the LSB core loader library is not installed.
		if ( !InstallUtil.isGuiDisabled() && SystemUtil.isLinux ) {
			if ( FlInstallUtil.licenseHostIdMatches() ) {
				FlInstallSetGroup lmGroup = getInstaller().getInstallSetGroup(InstallSetType.LICENSE_MANAGER);
				if ( lmGroup.isSelected() && !getInstaller().isSilent() ) {
					if ( !FlInstallUtil.hasLsbLoader() ) {
						if ( SystemUtil.isLinuxAdmin() ) {
							String[] message = new String[] {
									"You_have_selected_to_install_License_Manager_but_LSB_core_is_not_installed.",
									"See_www_zentaria_com_system_requirements_for_more_information."
							};
							String title = "ok";
							String[] labels = {
									"ok"
							};
							String[] labelText = new String[] {
									"OK"
							};
							QuestDlg.askCustom(mainPanel.getMainWindow(), message, labels, labelText, title);
						}
					}
				}
			}
		}

		// With no changes and no license manager: CHANGEFEATURES moves on, CHANGELIC updates
		// license files and jumps to finish, and any other mode shows a message and stays.
		if ( !getInstaller().anyInstallSetChanges() && !needs_lic_man ) {
			//user has not made any changes but may need to update license files
			if ( getInstallerMode()==Mode.CHANGEFEATURES ) {
				//continue with the next panel
			} else if ( getInstallerMode()==Mode.CHANGELIC ) {
				LicenseManagerInstaller.updateLicenseFiles(getInstaller(),  null);
				// The switch is deferred until this validation has returned; returning false
				// cancels the normal move to the next panel.
				SwingUtilities.invokeLater(() -> mainPanel.showPanel("finish"));
				return false;
			} else {
				//otherwise nothing to install >> warn user
				MessageDlg.showMessage(mainPanel.getMainWindow(), "#" +
						LocaleManager.translate("Nothing_to_install_or_uninstall.")
				);
				return false;
			}
		}

		//perform next panel
		if ( getInstallerMode() == Mode.NEW ) {
			// A rejected path is shown as an exception dialog and keeps the user on this page; an
			// accepted one leads to refreshing the controls without a full rebuild.
			try {
				applyInstallPath( getTextField("flroot").getText().trim() );
			} catch (FlInstException e) {
				MessageDlg.showException(getInstaller().getMainFrame(), e);
				return false;
			}
			// Update the controls on the panel to reflect selections.
			buildContent(false);
		}

		// A false result counts as too little free disk space, but the user may still confirm and
		// continue.
		boolean enoughSpace = applyInstallerState(getInstaller());
		if ( !enoughSpace ) {
			// Enough space necessary. Ask whether to continue.
			if ( !askConfirmation("Not_enough_free_disk_space") )
				return false;
		}

		if ( getInstaller().isModifyMode() ) {
			// Modify mode enables its panel only if some install set both needs installing and has
			// a nonzero archive size.
			mainPanel.getInstallerPanel("modify").setEnabled( hasSelectedInstallSets() );
			mainPanel.updateProgressLabelVisibility();
		}

		return true;
	}

	// ========================================================================

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatch uses the source component's name, not the action command string, so every
		// source must be a named JComponent.
		String actionCommand = ((JComponent)e.getSource()).getName();

		// Application-library names are checked first; names matching nothing here fall through to
		// the base class handler.
		if ( CollectionUtil.contains(FlInstallRegistry.AppType.getTags(), actionCommand) )
			updateFeatureSelection();
		else if (
			actionCommand.equals("full")
			|| actionCommand.equals("alldoc")
			|| actionCommand.equals("nodocs")
		) {
			updateDocSelection();
		} else if ( actionCommand.equals("repair") ) {
			updateRepairOption();
		} else if ( actionCommand.equals("browseflroot") ) {
			browseForDirectory();
		} else {
			super.actionPerformed(e);
		}
	}

	// ========================================================================

	public void updateFeatureSelection() {
		// Scans the buttons in order SELECTED, NO, then for non-server installs ALL,
		// PREVIEW_SELECTED and PREVIEW_ALL, storing the first selected one; with none selected the
		// registry keeps its type.
		if ( isBusy ) return;
		isBusy = true;

		FlInstallRegistry reg = getRegistry();
		try {
			boolean isServer = getInstaller().isInstallServer();
			// Check which radio button is selected.
			if ( getRadioButton( FlInstallRegistry.AppType.SELECTED.tag ).isSelected() )
				reg.setAppType(FlInstallRegistry.AppType.SELECTED);
			else if ( getRadioButton( FlInstallRegistry.AppType.NO.tag ).isSelected() )
				reg.setAppType(FlInstallRegistry.AppType.NO);
			else if ( !isServer ) {
				if ( getRadioButton( FlInstallRegistry.AppType.ALL.tag ).isSelected() )
					reg.setAppType(FlInstallRegistry.AppType.ALL);
				else if ( getRadioButton( FlInstallRegistry.AppType.PREVIEW_SELECTED.tag ).isSelected() )
					reg.setAppType(FlInstallRegistry.AppType.PREVIEW_SELECTED);
				else if ( getRadioButton( FlInstallRegistry.AppType.PREVIEW_ALL.tag ).isSelected() )
					reg.setAppType(FlInstallRegistry.AppType.PREVIEW_ALL);
			}
		} finally {
			isBusy = false;
		}

		// Runs after the guard is cleared, so destination validation and the root repaint happen
		// even when no button matched.
		applyInstallerState(getInstaller());

		// Rebuild tree node to get updated images.
		((DefaultTreeModel)tree.getModel()).nodeChanged(rootNode);
	}

	// ========================================================================

	public void updateDocSelection() {
		// Server installs and installs without an accepted license always store SELECTED, whatever
		// the buttons show.
		if ( isBusy ) return;
		isBusy = true;

		FlInstallRegistry reg = getRegistry();
		try {
			boolean isServer = getInstaller().isInstallServer();
			boolean licensed = reg.getBoolean("license.ZENTARIA");
			//check which radio button is selected
			//perform documentation update only if no server and the license has been accepted
			if( !isServer && licensed ) {
				if ( getRadioButton("full").isSelected() )
					reg.setDocType(FlInstallRegistry.DocType.SELECTED);
				else if ( getRadioButton("alldoc").isSelected() )
					reg.setDocType(FlInstallRegistry.DocType.ALL);
				else if ( getRadioButton("nodocs").isSelected() )
					reg.setDocType(FlInstallRegistry.DocType.NO);
			} else {
				reg.setDocType(FlInstallRegistry.DocType.SELECTED);
			}
		} finally {
			isBusy = false;
		}
		// Revalidates the destination and repaints the root so the tree images follow the new
		// documentation choice.
		applyInstallerState(getInstaller());
		((DefaultTreeModel)tree.getModel()).nodeChanged(rootNode);
	}

	// ========================================================================

	public void updateRepairOption() {
		// Check and store whether the repair check box is checked.
		boolean repair = getCheckBox("repair").isSelected();
		// Stored under the key that updateControls reads back when the page is rebuilt.
		getRegistry().setBoolean("feature.repair", repair);
		// Rebuild tree node to get updated images.
		((DefaultTreeModel)tree.getModel()).nodeChanged(rootNode);
		applyInstallerState( getInstaller() );

		// Repair changes what will be installed, so the main panel's progress label visibility is
		// refreshed too.
		mainPanel.updateProgressLabelVisibility();
	}

	// ========================================================================

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Moves the highlight from the previous node to the current one, or clears it when nothing
		// is selected.
		FlTreeInstallNode node = getSelectedNode();
		//turn off highlighting on selected node
		if (selectedNode != null) {
			selectedNode.setHighlighted(false);
		}
		//turn on highlighting on current node
		if (node != null) {
			node.setHighlighted(true);
		}
		selectedNode = node;

		// The description stays empty when no install node is selected or the node has no group.
		String description = "";
		if ( selectedNode != null && selectedNode.getGroup() != null )
			description = selectedNode.getGroup().getDescription();

		descrTextArea.setText(description);
		// Puts the caret at the start so no text is left selected after the change.
		descrTextArea.select(0,0);
	}

	// ========================================================================

	private FlTreeInstallNode getSelectedNode() {
		// Returns null unless exactly one node is selected and it is an install node; a
		// multi-selection or a plain tree node gives null.
		FlTreeInstallNode node = null;
		FlTreeNode[] selectedNodes = tree.getSelectedNodes();
		if ( selectedNodes!=null && selectedNodes.length==1
				&& selectedNodes[0] instanceof FlTreeInstallNode )
		{
			node = (FlTreeInstallNode)selectedNodes[0];
		}
		return node;
	}

	// ========================================================================

	/**
	 * Check for a space-key event on the tree control
	 * and manually toggle the check-box's selection.
	 * @param event the key event
	 */
	private boolean handleSpaceKey(KeyEvent event) {
		if ( event!=null && event.getKeyCode()==KeyEvent.VK_SPACE ) {
			FlTreeInstallNode node = getSelectedNode();
			if ( node != null ) {
				// Press, release and typed events for space are all consumed while an install node
				// is selected, but only the press toggles it, so one keystroke toggles once.
				if ( event.getID()==KeyEvent.KEY_PRESSED ) {
					node.toggleSelection();
					((DefaultTreeModel)tree.getModel()).nodeChanged(node);
				}
				// Returning true keeps the default tree handling from also acting on space;
				// without an install node selected, false lets it through.
				return true;
			}
		}
		return false;
	}

	// ========================================================================

	private boolean hasSelectedInstallSets() {
		// Stops at the first set that needs installing and has a nonzero archive size; with no
		// install sets the result is false.
		for( FlInstallSet set : getInstaller().getInstallSets() ) {
			if ( set.needsInstall( getInstaller() ) && set.getArchiveSize()!=0 ) {
				return true;
			}
		}
		return false;
	}

	//
	// --------------------------------------------------------------------------------
	//

	private boolean needsLicenseManager() {
		// Only needed if the license manager group is selected.
		FlInstallSetGroup license_manager_group = getInstaller().getInstallSetGroup(InstallSetType.LICENSE_MANAGER);
		// An unselected license manager group answers false without asking whether the service can
		// be installed.
		if ( !license_manager_group.isSelected() ) return false;
		return FlInstallUtil.canInstallLicenseService( getInstaller() );
	}

	public void refreshMainPanel() {
		mainPanel.updateProgressLabelVisibility();
	}

	@Override
	public boolean applyInstallerState(FlInstaller installer) {
		// The result is only the destination panel's validity, which validate2 treats as the free
		// disk space check.
		return destination.validateDestination(installer);
	}

}
