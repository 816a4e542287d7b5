package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.InstallType;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.RuntimeInstallerSettings;
import com.zentaria.install.controls.Palette;
import com.zentaria.install.controls.panel.activation.FlInstActivationPanel;
import com.zentaria.install.controls.panel.activation.FlInstDeactivationPanel;
import com.zentaria.install.controls.panel.activation.FlInstRepairTSPanel;
import com.zentaria.install.controls.panel.runtime.FlInstFeaturePanelRuntime;
import com.zentaria.install.controls.panel.runtime.FlInstFinishPanelRuntime;
import com.zentaria.install.controls.panel.runtime.FlInstInstallPanelRuntime;
import com.zentaria.install.controls.panel.runtime.FlInstLicensePanelRuntime;
import com.zentaria.install.controls.panel.runtime.FlInstLiveLinkPanelRuntime;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlImageIcon;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlPanel;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlHashMap;
import com.zentaria.util.classes.FlVersion;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.KeyEventPostProcessor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

/**
 * The "main" installer panel. Holds some persistent components like the progress and buttonpanel, and the current sub-panel as a whole.
 */
public class FlInstallerMainPanel extends FlPanel implements FlInstaller.ModeChangeListener, ActionListener {

	/**
	 * The installer context class.
	 */
	public final FlInstaller installer;

	/**
	 * The mainframe of this panel.
	 */
	private final JFrame mainWindow;

	public static final int BUTTON_GAP = 6;

	/**
	 * If this is an uninstaller.
	 */
	private final boolean unInstall;

	/**
	 * If this is an update.
	 */
	private final boolean update;
	/**
	 * The banner label to show the installer banner image.
	 */
	private FlLabel bannerLabel;
	/**
	 * The progress panel.
	 */
	private FlGridBagPanel progressPanel;

	/**
	 * The installer panel parent of the installer panels.
	 */
	private FlPanel installerPanelParent;

	/**
	 * The card layout.
	 */
	private CardLayout installerPanelCardLayout;

	/** The bottom button panel. */
	private FlGridBagPanel buttonPanel;

	/**
	 * The map from button name to the button with that name.
	 */
	private FlHashMap<String, FlButton> buttonMap;

	/**
	 * The progress label map.
	 */
	private FlHashMap<String, FlLabel> progressLabelMap;

	/**
	 * The name of the name of the panel to show the first in the current setup.
	 */
	private String firstPanelName = null;

	/**
	 * The map from installer panel name to the panel with that name.
	 */
	private FlHashMap<String, FlInstallerPanel> installerPanelMap;

	/**
	 * The name of the currently show panel.
	 */
	private String currentInstallerPanelName = null;

	/**
	 * Main installer panel.
	 * @param theInstaller Installation Context, holds installer UI components.
	 * @param theMainWindow Main window for installer.
	 * @param uninstall If true, installer is uninstall.
	 * @param theUpdate If true, installer is update.
	 */
	public FlInstallerMainPanel(final FlInstaller theInstaller, final JFrame theMainWindow,
								final boolean uninstall, final boolean theUpdate) {
		installer = theInstaller;
		mainWindow = theMainWindow;
		unInstall = uninstall;
		update = theUpdate;
		// The listener is registered before rebuildPanels, which itself changes the installer mode
		// for uninstall and update.
		installer.addModeChangeListener(this);
		rebuildPanels();
		// The post-processor is registered on the global focus manager, so it sees key events from
		// every window. KeyShortcutProcessor filters ESC by window for this reason.
		DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager()
			.addKeyEventPostProcessor(new KeyShortcutProcessor());

		// Runtime and database server installs disable their own panel set and skip
		// disableIrrelevantButtons, which names panels such as "security" that the database server
		// list never adds.
		if (installer.isInstallRuntime()) {
			applyRuntimeChangeFeaturesState();
			return;
		} else if (installer.isInstallDbServer()) {
			applyDbServerButtonState();
			return;
		}
		disableIrrelevantButtons();
	}

	/**
	 * Disabled panels are skipped by getNextPanelName and getPreviousPanelName, and their progress
	 * labels are hidden. Every name here must have been added for the current mode, or
	 * getInstallerPanel returns null.
	 */
	private void disableIrrelevantButtons() {
		if (unInstall) {
			getInstallerPanel("uninstall").setEnabled(false);
		} else if (update) {
			getInstallerPanel("updateoptions").setEnabled(false);
		} else {
			getInstallerPanel("lang").setEnabled(false);
			getInstallerPanel("licensenumber").setEnabled(false);
			getInstallerPanel("licman").setEnabled(false);
			getInstallerPanel("service").setEnabled(false);
			getInstallerPanel("security").setEnabled(false);
		}
	}

	private void applyRuntimeChangeFeaturesState() {
		if (installer.getInstallerMode() == FlInstaller.Mode.CHANGEFEATURES) {
			getInstallerPanel("runtimelicense").setEnabled(false);
			getInstallerPanel("feature_runtime").setEnabled(false);
			updateProgressLabelVisibility();
		}
	}

	/**
	 * Unlike the normal install, "service" stays enabled here, and there is no "security" panel to
	 * disable.
	 */
	private void applyDbServerButtonState() {
		if (unInstall) {
			getInstallerPanel("uninstall").setEnabled(false);
		} else if (update) {
			getInstallerPanel("updateoptions").setEnabled(false);
		} else {
			// Installation options.
			getInstallerPanel("lang").setEnabled(false);
			getInstallerPanel("licensenumber").setEnabled(false);
			getInstallerPanel("licman").setEnabled(false);
		}
	}

	/**
	 * Mainframe for this panel.
	 * @return Mainframe for this panel.
	 */
	public JFrame getMainWindow() { return mainWindow; }

	/**
	 * If this is a uninstall.
	 * @return If this is a uninstall.
	 */
	public boolean isUnInstall() { return unInstall; }

	/**
	 * Set up the installer panel.
	 */
	public void rebuildPanels() {
		// The panel is hidden while all children are removed and rebuilt, and shown again only
		// after the first page is chosen.
		setVisible(false);
		// The name is cleared before removeAll so that getCurrentInstallerPanel returns null while
		// the old panels are gone.
		currentInstallerPanelName = null;
		removeAll();
		createInstallerPanelArea();
		if (installer.isInstallRuntime()) {
			if (unInstall) {
				showPanel("uninstall");
				installer.setInstallerMode(FlInstaller.Mode.UNINSTALL);
			} else if (installer.isModifyMode() || update) {
				showPanel("livelink");
			} else {
				showPanel("runtimelicense");
			}

		} else {
			if (unInstall) {
				showPanel("uninstall");
				installer.setInstallerMode(FlInstaller.Mode.UNINSTALL);
			} else if (update) {
				showPanel("updateoptions");
				installer.setInstallerMode(FlInstaller.Mode.UPDATE);
			} else if (isLanguageSelectionNeeded()) {
				showPanel("lang");
			} else {
				showPanel("intro");
			}

		}
		// Progress labels are recomputed after the first page is shown, because the branches above
		// may have changed the installer mode.
		onModeChanged();
		setVisible(true);
	}

	private boolean isLanguageSelectionNeeded() {
		boolean languageSelectionRequired = false;
		if (installer.getInstallationLocale() == null) {
			languageSelectionRequired = true;
		}
		return languageSelectionRequired;
	}


	private void createInstallerPanelArea() {
		FlPanel centerPanel = new FlPanel();
		centerPanel.setLayout(new BorderLayout());
		centerPanel.add(createProgressPanel(), BorderLayout.NORTH);
		centerPanel.add(createInstallerPanelParent(), BorderLayout.CENTER);

		setLayout(new BorderLayout());
		FlPanel rootPanel = new FlPanel();
		rootPanel.setLayout(new BorderLayout());

		rootPanel.add(createBannerPanel(), BorderLayout.NORTH);
		rootPanel.add(centerPanel, BorderLayout.CENTER);
		rootPanel.add(createButtonPanel(), BorderLayout.SOUTH);
		rootPanel.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 25));
		add(rootPanel);
		// The "modify" panel is only added in this same case, for the non-runtime lists, so the
		// runtime check avoids looking up a missing panel.
		if (installer.isModifyMode() && !unInstall && !update) {
			if (!installer.isInstallRuntime()) {
				getInstallerPanel("modify").setEnabled(false);
			}
			updateProgressLabelVisibility();
		}
		updateBannerIcon();
	}

	private JComponent createBannerPanel() {
		FlGridBagPanel bannerPanel = new FlGridBagPanel();
		bannerPanel.useNoInsets();
		bannerPanel.setOpaque(true);
		FlImageIcon icon = new FlImageIcon("installbanner.png");
		bannerLabel = new FlLabel(icon, SwingConstants.LEFT);
		bannerLabel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 10));
		bannerPanel.addComponent(bannerLabel, 0, 0);
		return bannerPanel;
	}

	public void updateBannerIcon() {
		if (installer.isInstallRuntime()) {
			bannerLabel.setIcon(new FlImageIcon("installbanner_runtime.png"));
		} else if (installer.isInstallDbServer()) {
			bannerLabel.setIcon(new FlImageIcon("installbanner_dbserver.png"));
		} else {
			// For any other install type the default branch leaves the previous banner icon in
			// place.
			switch (getInstallTypeForBanner()) {
				case UNKNOWN:
					bannerLabel.setIcon(new FlImageIcon("installbanner.png"));
					break;
				case MULTIPHYSICS:
					bannerLabel.setIcon(new FlImageIcon("installbanner_mph.png"));
					break;
				case SERVER:
					bannerLabel.setIcon(new FlImageIcon("installbanner_server.png"));
					break;
				default:
					break;
			}
		}
		installer.updateWindowTitle();
	}

	private InstallType getInstallTypeForBanner() {
		// If the license does not determine the install type, the type of an existing installation
		// is used instead.
		InstallType installTypeForBanner = installer.getLicenseInstallType();
		if (installTypeForBanner == InstallType.UNKNOWN) {
			installTypeForBanner = installer.getExistingInstallType();
		}
		return installTypeForBanner;
	}

	private FlGridBagPanel createProgressPanel() {
		progressPanel = new FlGridBagPanel();
		progressPanel.useNoInsets();
		progressLabelMap = new FlHashMap<>();
		// These two arrays run in parallel and must keep the same length and order. A label's name
		// must equal some panel's getPanelId for updateProgressLabelVisibility to ever show it.
		String[] progressNames = {"uninstall", "updateoptions", "relnotes", "license", "licensenumber",
								  "features", "modify", "options", "licman", "service", "security",
								  "livelink", "install", "finish"  };
		String[] progressMessageKeys = {"Uninstall", "Options", "Release_Notes", "License", "License_number",
										"Products", "Source", "Options", "License_Manager",
										"Server", "Security", "LiveLink", "Install", "Finish"};
		FlLabel[] progressLabels = new FlLabel[progressNames.length];
		for (int i = 0; i < progressNames.length; i++) {
			progressLabels[i] = new FlLabel(progressNames[i], progressMessageKeys[i], true);
			progressLabelMap.put(progressNames[i], progressLabels[i]);
			progressPanel.addComponent(progressLabels[i], 0, i);
			// This border is provisional. updateProgressLabels replaces it every time a panel is
			// shown.
			progressLabels[i].setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		}

		progressPanel.addFiller();
		return progressPanel;
	}

	/**
	 * Create the installer panel parent.
	 * @return the installer panel parent.
	 */
	private FlPanel createInstallerPanelParent() {
		installerPanelParent = new FlPanel();
		installerPanelCardLayout = new CardLayout();
		installerPanelMap = new FlHashMap<>();
		installerPanelParent.setLayout(installerPanelCardLayout);
		if (installer.isInstallRuntime()) {
			addRuntimeInstallerPanels();
		} else if (installer.isInstallDbServer()) {
			addDbServerInstallerPanels();
		} else {
			addNormalInstallerPanels();
		}
		return installerPanelParent;
	}

	private void addNormalInstallerPanels() {
		if (unInstall) {
			addInstallerPanel(new FlInstUninstallPanel(this));
		} else if (update) {
			addInstallerPanel(new FlUpdateOptionsPanel(this));
			addInstallerPanel(new FlInstRelNotesPanel(this));
			addInstallerPanel(new FlInstLicensePanel(this));
			addInstallerPanel(new FlInstInstallPanel(this));
		} else {
			addInstallerPanel(new FlInstLanguagePanel(this));
			addInstallerPanel(new FlInstIntroPanel(this));
			addInstallerPanel(new FlInstLicensePanel(this));
			addTrustedStoragePanels();
			addInstallerPanel(new FlInstUninstallPanel(this));
			addInstallerPanel(new FlInstLicenseNumberPanel(this));
			addInstallerPanel(new FlInstFeaturePanel(this));
			if (installer.isModifyMode()) {
				addInstallerPanel(new FlInstallModifyPanel(this));
			}
			addInstallerPanel(new FlInstOptionsPanel(this));
			addInstallerPanel(new FlInstLicenseManagerPanel(this));
			addInstallerPanel(new FlInstServiceConfigurationPanel(this));
			addInstallerPanel(new FlInstSecurityPanel(this));
			addInstallerPanel(new FlInstLiveLinkPanel(this));
			addInstallerPanel(new FlInstInstallPanel(this));
		}
		// Every mode ends with the finish panel, so it is always the last entry in the navigation
		// order.
		addInstallerPanel(new FlInstFinishPanel(this));
	}

	private void addRuntimeInstallerPanels() {
		if (unInstall) {
			// Same uninstall panel as for the other install types
			addInstallerPanel(new FlInstUninstallPanel(this));
		} else if (update) {
			addInstallerPanel(new FlInstLiveLinkPanelRuntime(this));
			addInstallerPanel(new FlInstInstallPanelRuntime(this));
		} else {
			addInstallerPanel(new FlInstLicensePanelRuntime(this));
			addInstallerPanel(new FlInstFeaturePanelRuntime(this));
			addInstallerPanel(new FlInstLiveLinkPanelRuntime(this));
			addInstallerPanel(new FlInstInstallPanelRuntime(this));
		}
		addInstallerPanel(new FlInstFinishPanelRuntime(this));
	}


	private void addDbServerInstallerPanels() {
		if (unInstall) {
			addInstallerPanel(new FlInstUninstallPanel(this));
		} else if (update) {
			addInstallerPanel(new FlUpdateOptionsPanel(this));
			addInstallerPanel(new FlInstRelNotesPanel(this));
			addInstallerPanel(new FlInstLicensePanel(this));
			addInstallerPanel(new FlInstInstallPanel(this));
		} else {
			addInstallerPanel(new FlInstLanguagePanel(this));
			addInstallerPanel(new FlInstIntroPanel(this));
			addInstallerPanel(new FlInstLicensePanel(this));
			addTrustedStoragePanels();
			addInstallerPanel(new FlInstUninstallPanel(this));
			addInstallerPanel(new FlInstLicenseNumberPanel(this));
			addInstallerPanel(new FlInstFeaturePanel(this));
			if (installer.isModifyMode()) {
				addInstallerPanel(new FlInstallModifyPanel(this));
			}
			addInstallerPanel(new FlInstOptionsPanel(this));
			addInstallerPanel(new FlInstLicenseManagerPanel(this));
			addInstallerPanel(new FlInstServiceConfigurationPanel(this));
			addInstallerPanel(new FlInstInstallPanel(this));
		}
		addInstallerPanel(new FlInstFinishPanel(this));
	}

	/**
	 * Adds the trusted-storage pages after the license page, all disabled: the uninstall page's
	 * deactivate choice and the license page enable them.
	 */
	private void addTrustedStoragePanels() {
		for (FlInstallerPanel panel : new FlInstallerPanel[] {new FlInstDeactivationPanel(this),
				new FlInstActivationPanel(this), new FlInstRepairTSPanel(this)}) {
			panel.setEnabled(false);
			addInstallerPanel(panel);
		}
	}

	/**
	 * Create the button bar.
	 * @return the stored button bar.
	 */
	private FlGridBagPanel createButtonPanel() {
		buttonPanel = new FlGridBagPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		buttonMap = new FlHashMap<>();

		// The arrays below are addressed by index. Indices 3 to 6 are back, next, install and
		// uninstall, and 7 to 9 are cancel, close and run. Reordering these names breaks the
		// sizing and the placement below.
		String[] buttonNames = new String[]{"product_information", "zentaria_runtime_information",
				"reinstall", "back", "next", "install", "uninstall", "cancel", "close", "run"};
		String[] buttonNameTexts = new String[]{"Product_Information", "ZENTARIA_Runtime_information",
				"Reinstall_update", "#< " + LocaleManager.translate("Back"),
				"#" + LocaleManager.translate("Next") + " >", "Install", "Uninstall",
				"Cancel", "Close", "Run" };

		FlButton[] buttons = new FlButton[buttonNames.length];
		int[] widths = new int[buttonNames.length];

		// Create all buttons first to calculate optimal common sizes.
		for (int i = 0; i < buttonNames.length; i++) {
			buttons[i] = new FlButton(buttonNames[i], buttonNameTexts[i]);
			widths[i] = buttons[i].getPreferredSize().width;
			buttonMap.put(buttonNames[i], buttons[i]);
			buttons[i].addActionListener(this);
		}
		// Make Back-Next-action button of same size.
		Dimension d = new Dimension(buttons[0].getPreferredSize());
		d.width = maxWidth(widths[3], widths[4], widths[5], widths[6]);
		buttons[3].setPreferredSize(d);
		buttons[4].setPreferredSize(d);
		buttons[5].setPreferredSize(d);
		buttons[6].setPreferredSize(d);
		// Same for cancel-close-run button row.
		d = new Dimension(buttons[0].getPreferredSize());
		d.width = maxWidth(widths[7], widths[8], widths[9]);
		buttons[7].setPreferredSize(d);
		buttons[8].setPreferredSize(d);
		buttons[9].setPreferredSize(d);

		buttonPanel.setAnchor(GridBagConstraints.WEST);
		buttonPanel.setFill(GridBagConstraints.NONE);

		buttonPanel.addComponent(new JSeparator(SwingConstants.HORIZONTAL), 0, 0, 1, 100);
		// Help buttons
		buttonPanel.addComponent(buttons[0], 10, 0);
		buttonPanel.addComponent(buttons[1], 10, 1);
		buttonPanel.addComponent(buttons[2], 10, 2);

		buttonPanel.addHorizontalSpacer(10, 3);
		// Back-Next-Install-Uninstall buttons
		buttonPanel.setAnchor(GridBagConstraints.WEST);
		buttonPanel.addComponent(buttons[3], 10, 10);
		buttonPanel.addComponent(buttons[4], 10, 12);
		buttonPanel.addComponent(buttons[5], 10, 14);
		// Install and uninstall share one cell. Each panel's getButtonNames decides which of them
		// is visible.
		buttonPanel.addComponent(buttons[6], 10, 14);

		buttonPanel.addHorizontalStrut(30, 10, 18);
		// Cancel Run Close buttons. Cancel Close Run on MacOSX.
		buttonPanel.addComponent(buttons[7], 10, 20);
		// Only the order of close and run differs between platforms.
		if (SystemUtil.isMacOSX) {
			buttonPanel.addComponent(buttons[8], 10, 22);
			buttonPanel.addComponent(buttons[9], 10, 24);
		} else {
			buttonPanel.addComponent(buttons[9], 10, 22);
			buttonPanel.addComponent(buttons[8], 10, 24);
		}
		return buttonPanel;
	}

	private int maxWidth(final int... widths) {
		// getAsInt throws on an empty array. Every caller passes at least one width.
		return IntStream.of(widths).max().getAsInt();
	}

	/**
	 * Get button by name.
	 * @param name Name of the button.
	 * @return Button with that name.
	 */
	public FlButton getButton(final String name) { return buttonMap.get(name); }

	/**
	 * Get progress label by name.
	 * @param name Name of the progress label.
	 * @return Label with that name.
	 */
	public FlLabel getProgressLabel(final String name) { return progressLabelMap.get(name); }

	/**
	 * Adds an installer panel.
	 * @param panel Panel to add to installer.
	 */
	public void addInstallerPanel(final FlInstallerPanel panel) {
		// The same name is used as the map key and the CardLayout card name, so showPanel can use
		// one string for both.
		installerPanelMap.put(panel.getName(), panel);
		installerPanelParent.add(panel, panel.getName());
	}

	/**
	 * Gets the current installer panel.
	 * @return The current installer panel.
	 */
	public FlInstallerPanel getCurrentInstallerPanel() { return getInstallerPanel(currentInstallerPanelName); }

	/**
	 * Get an installer panel by name.
	 * @param name Name of the panel.
	 * @return Panel with that name.
	 */
	public FlInstallerPanel getInstallerPanel(final String name) { return installerPanelMap.get(name); }

	/**
	 * Gets the license panel.
	 * @return The panel named "license".
	 */
	public FlInstLicensePanel getLicensePanel() { return (FlInstLicensePanel) getInstallerPanel("license"); }

	/**
	 * Implement ActionListener.
	 * @param evt The ActionEvent describing the button click.
	 */
	@Override
	public void actionPerformed(final ActionEvent evt) {
		// Dispatch is by the component name given to each FlButton in createButtonPanel, not by
		// its text.
		String clickedButtonName = ((Component) evt.getSource()).getName();
		FlInstallUtil.logInfo("Clicked main panel button '" + clickedButtonName + "'.");
		if (clickedButtonName.equals("product_information")) {
			try {
				FlInstallUtil.openInBrowser(new URL("https://www.vendor.example/products"));
			} catch (MalformedURLException ex) {
				FlInstallUtil.logInfo(ex.getMessage());
			}
		} else if (clickedButtonName.equals("zentaria_runtime_information")) {
			try {
				FlInstallUtil.openInBrowser(
						new URL("https://www.vendor.example/runtime-information/" + FlVersion.currentVersion().shortNameWithExt()));
			} catch (MalformedURLException ex) {
				FlInstallUtil.logInfo(ex.getMessage());
			}
		} else if (clickedButtonName.equals("reinstall")) {
			getCurrentInstallerPanel().onLeave();
		} else if (clickedButtonName.equals("back")) {
			// The current panel gets onActivate and onHide before the previous page is shown.
			getCurrentInstallerPanel().onActivate();
			getCurrentInstallerPanel().onHide();
			showPanel(getPreviousPanelName());
		} else if (clickedButtonName.equals("next")) {
			goToNextPanel();
		} else if (clickedButtonName.equals("install")) {
			// Install and uninstall advance exactly like next. Any install or uninstall work is
			// left to the panel that is shown next.
			goToNextPanel();
		} else if (clickedButtonName.equals("uninstall")) {
			goToNextPanel();
		} else if (clickedButtonName.equals("cancel")) {
			onCancel();
		} else if (clickedButtonName.equals("close")) {
			onClose();
		} else if (clickedButtonName.equals("run") && getCurrentInstallerPanel().allowBack()) {
			exitInstaller();
		}
	}

	public void onCancel() {
		if (getCurrentInstallerPanel().confirmCancel()) {
			handleExit();
		}
	}

	public void onClose() {
		if (getCurrentInstallerPanel().allowBack()) {
			handleExit();
		}
	}

	private void handleExit() {
		// A runtime installer that finished without errors or fatals leaves through
		// exitInstaller(4). Every other case goes through finishInstall.
		if (RuntimeInstallerSettings.isRuntimeInstaller() && !FlInstallUtil.hasErrorsOrFatals()) {
			FlInstallUtil.exitInstaller(4);
		} else {
			exitInstaller();
		}
	}

	/**
	 * Exits the installer.
	 */
	public void exitInstaller() { FlInstallUtil.finishInstall();  }

	/**
	 * Reset the installer panel for a new attempt at installation.
	 */
	public void resetForReinstall() {
		rebuildPanels();

		// "security" is only added in the normal install list, so it is skipped for the database
		// server.
		getInstallerPanel("licensenumber").setEnabled(false);
		if (!installer.isInstallDbServer()) {
			getInstallerPanel("licman").setEnabled(false);
			getInstallerPanel("security").setEnabled(false);
		}
		getInstallerPanel("service").setEnabled(false);
		updateProgressLabelVisibility();
		installer.getMainFrame().updateFrame();
	}

	/**
	 * Implement ModeChange.
	 */
	@Override
	public void onModeChanged() { updateProgressLabelVisibility(); }

	/**
	 * Update the visibility of panel name labels in the progress bar.
	 */
	public void updateProgressLabelVisibility() {
		Set<String> seenPanels = new HashSet<>();
		// For the normal and database server install lists this skips index 0, the language panel,
		// so it never contributes a progress label.
		int i = (unInstall || update || installer.isInstallRuntime()) ? 0 : 1;
		for (; i < installerPanelMap.size(); i++) {
			// getValueAt(i) depends on FlHashMap keeping insertion order, as does all index-based
			// navigation here.
			FlInstallerPanel panel = installerPanelMap.getValueAt(i);
			if (panel != null && panel.getPanelId() != null && panel.isEnabled()) {
				seenPanels.add(panel.getPanelId());
			}
		}

		for (i = 0; i < progressLabelMap.size(); i++) {
			FlLabel label = progressLabelMap.getValueAt(i);
			if (label != null) {
				label.setVisible(seenPanels.contains(label.getName()));
			}
		}
	}

	/**
	 * Activate the current panel and show the previous one.
	 */
	public void revertPanelState() {
		getCurrentInstallerPanel().activate();
		showPanel(getPreviousPanelName());
	}

	/**
	 * Go to next panel.
	 */
	public void goToNextPanel() {
		// An invalid current panel keeps the user on the same page.
		if (getCurrentInstallerPanel().isInputValid()) {
			showPanel(getNextPanelName());
		}
	}

	/**
	 * Make the progress visible.
	 * @param makeVisible If the progress panel should be visible.
	 */
	public void setProgressVisible(final boolean makeVisible) {
		progressPanel.setVisible(makeVisible);
	}

	/**
	 * Update the progress labels.
	 * @param enableLabelName If a give label is enabled.
	 */
	private void updateProgressLabels(final String enableLabelName) {
		for (int i = 0; i < progressLabelMap.size(); i++) {
			FlLabel label = progressLabelMap.getValueAt(i);
			// firstPanelName is computed once and never reset, even by rebuildPanels. The first
			// label gets a left inset of 10 instead of 8.
			initFirstPanelName();
			Border border = firstPanelName.equals(label.getName())
							? BorderFactory.createEmptyBorder(4, 10, 1, 8)
							: BorderFactory.createEmptyBorder(4, 8, 1, 8);

			label.setFont(label.getFont().deriveFont(SystemUtil.isWindows() ? 14.0f : 13.0f));
			label.setBackground(getBackground());
			label.setForeground(Palette.darkBlue);
			if (label.getName().equals(enableLabelName)) {
				label.setOpaque(true);
				MatteBorder border1 = BorderFactory.createMatteBorder(0, 0, 3, 0, Palette.mediumBlue);
				// The selected label gets a 3-pixel underline. The others get a 3-pixel empty
				// border so every label keeps the same height. enableLabelName may be null, and
				// then nothing is underlined.
				label.setBorder(new CompoundBorder(border, border1));
			} else {
				label.setOpaque(false);
				label.setBorder(new CompoundBorder(border, BorderFactory.createEmptyBorder(0, 0, 3, 0)));
			}
		}
	}

	private void initFirstPanelName() {
		if (firstPanelName == null) {
			if (installer.getInstallerMode() == FlInstaller.Mode.CHANGEFEATURES && installer.isInstallRuntime()) {
				firstPanelName = "livelink";
			} else if (update) {
				firstPanelName = "updateoptions";
			} else if (installer.isUninstall()) {
				firstPanelName = "uninstall";
			} else {
				firstPanelName = "license";
			}
		}
	}

	/**
	 * Find the name of the panel to show after the currently shown panel.
	 * @return Name of the next panel.
	 */
	public String getNextPanelName() {
		// An unknown current name leaves the index at 0, so the search starts at index 1. Disabled
		// panels are skipped, for example going from index 2 with 3 disabled gives 4.
		int currentPanelIndex = 0;
		int numInstallPanels = installerPanelMap.size();
		for (int i = 0; i < numInstallPanels; i++) {
			if (installerPanelMap.getKeyAt(i).equals(currentInstallerPanelName)) {
				currentPanelIndex = i;
				break;
			}
		}

		int nextPanelIndex = currentPanelIndex + 1;
		while (nextPanelIndex < numInstallPanels && !installerPanelMap.getValueAt(nextPanelIndex).isEnabled()) {
			nextPanelIndex++;
		}
		return installerPanelMap.getKeyAt(Math.min(nextPanelIndex, installerPanelMap.size()));
	}

	/**
	 * Find the name of the panel to show before the currently shown panel.
	 * @return Name of the previous panel.
	 */
	public String getPreviousPanelName() {
		int currentPanelIndex = 0;
		// The search starts at 1, so a current panel at index 0 or an unknown name yields -1,
		// which is clamped to 0. Index 0 is returned even when that panel is disabled.
		for (int i = 1; i < installerPanelMap.size(); i++) {
			if (installerPanelMap.getKeyAt(i).equals(currentInstallerPanelName)) {
				currentPanelIndex = i;
				break;
			}
		}

		int previousPanelIndex = currentPanelIndex - 1;
		while (previousPanelIndex > 0 && !installerPanelMap.getValueAt(previousPanelIndex).isEnabled()) {
			previousPanelIndex--;
		}
		return installerPanelMap.getKeyAt(Math.max(0, previousPanelIndex));
	}

	/**
	 * Show a panel by name.
	 * @param name Name of the panel to show.
	 */
	public void showPanel(final String name) {
		FlInstallUtil.logInfo("About to show installer panel '" + name + "'.");
		// Next is re-enabled before the new panel initializes, so its initialize can disable it
		// again.
		getButton("next").setEnabled(true);
		FlInstallerPanel showInstallerPanel = getInstallerPanel(name);
		// If the name is unknown or initialize returns false, the current card and
		// currentInstallerPanelName stay unchanged.
		if (showInstallerPanel != null && showInstallerPanel.initialize()) {
			installerPanelCardLayout.show(installerPanelParent, name);
			String progressPanelName = showInstallerPanel.getPanelId();
			setProgressVisible(progressPanelName != null);
			updateProgressLabels(progressPanelName);
			setVisibleButtons(showInstallerPanel.getButtonNames());
			// The current name is set only after the labels and buttons are updated, and before
			// focus and markVisible.
			currentInstallerPanelName = name;
			FlButton button = getButton(showInstallerPanel.getNextButtonAction());
			// A null button clears the default button of the root pane, so Enter then triggers
			// nothing.
			getMainWindow().getRootPane().setDefaultButton(button);
			if (button != null) {
				button.requestFocusInWindow();
			}
			showInstallerPanel.markVisible();
		}
	}

	/**
	 * Shows the current panel again, so its initialize runs anew: a run that has become silent
	 * since the panel was shown moves on from there by itself.
	 */
	public void refreshPages() {
		if (currentInstallerPanelName != null) {
			showPanel(currentInstallerPanelName);
		}
	}

	/**
	 * Set visibility of buttons by name.
	 * @param visibleButtonNames Names of the buttons to make visible.
	 */
	public void setVisibleButtons(final String[] visibleButtonNames) {
		// The map serves as a set. Any button not named is hidden, and duplicate names have no
		// effect.
		HashMap<String, Object> visibleButtonMap = new HashMap<>();
		for (int i = 0; i < visibleButtonNames.length; i++) {
			visibleButtonMap.put(visibleButtonNames[i], null);
		}
		for (int i = 0; i < buttonMap.size(); i++) {
			String buttonName = buttonMap.getKeyAt(i);
			getButton(buttonName).setVisible(visibleButtonMap.containsKey(buttonName));
		}
	}

	/**
	 * Apply the button display for current panel.
	 * @param panel Panel to apply button display to.
	 */
	public void applyPanelButtons(final FlInstallerPanel panel) {
		setVisibleButtons(panel.getButtonNames());
	}

	/**
	 * Run the update setup.
	 * @throws java.io.IOException If updating the installer state fails.
	 */
	public void runUpdateSetup() throws IOException {
		FlInstallRegistry registry = installer.registry();
		// The registry flag makes the update setup run once. A later call goes straight to the
		// finish panel.
		if (!registry.getBoolean("path.updatecurrent")) {
			getButton("install").setEnabled(false);
			getButton("back").setEnabled(false);

			registry.setBoolean("path.updatecurrent", true);
			// The update path is stored as the old installation path before the install sets are
			// reset.
			registry.setString("path.old.installation", registry.getString("path.update"));

			addInstallerPanel(new FlInstRelNotesPanel(this));

			String secondLicensePanelName = "licsecond";
			addInstallerPanel(new FlInstLicensePanel(secondLicensePanelName, this));

			registry.setBoolean("feature.repair", false);


			installer.setInstallerMode(FlInstaller.Mode.UPDATE);

			installer.resetInstallSets(true);
			installer.setFlCdRootDir(new File(SystemUtil.getTempDir()));
			installer.setDownloadFromNet(false);

			installer.computeIsMultiDisc(installer.getCdRootDir());

			// The current vendor string is preserved under the old key, so it is still available
			// after a new license is read.
			registry.setString("license.old.vendorstr", registry.getString("license.vendorstr"));

			File updateArchiveFile = new File(installer.getCdRootDir(), "archives");
			// A failure here is thrown unchecked, not as the declared IOException.
			if (!updateArchiveFile.isDirectory() && !updateArchiveFile.mkdirs()) {
				throw new RuntimeException("Could not create archives dir: " + updateArchiveFile.toString());
			}

			// The panels added above are explicitly enabled and refreshed before "relnotes" is
			// shown.
			getInstallerPanel("relnotes").setEnabled(true);
			getInstallerPanel("relnotes").refreshPanel();
			getInstallerPanel(secondLicensePanelName).setEnabled(true);
			getInstallerPanel(secondLicensePanelName).refreshPanel();
			showPanel("relnotes");

		} else {
			showPanel("finish");
		}
	}

	public void updateServiceButton() {
		// The service panel is only reachable, and its label only visible, for server and database
		// server installs.
		boolean serviceEnabled = installer.isInstallServer() || installer.isInstallDbServer();
		getInstallerPanel("service").setEnabled(serviceEnabled);
		updateProgressLabelVisibility();
	}

	/**
	 * Forwards key events to the current panel, goes back on ESC and shows the log on F12.
	 */
	private class KeyShortcutProcessor implements KeyEventPostProcessor {

		private KeyShortcutProcessor() {
		}

		@Override
		public boolean postProcessKeyEvent(final KeyEvent e) {
			if (e == null) {
				return false;
			}
			// The current panel sees each unconsumed key first. If it consumes the event, ESC and
			// F12 are not handled here.
			if (!e.isConsumed()) {
				FlInstallerPanel currentPanel = getCurrentInstallerPanel();
				if (currentPanel != null) {
					currentPanel.onKeyEvent(e);
				}
			}
			if (!e.isConsumed() && (KeyEvent.KEY_PRESSED == e.getID())
					&& (KeyEvent.VK_ESCAPE == e.getKeyCode())
					&& SwingUtilities.getWindowAncestor(e.getComponent()) == SwingUtilities.getWindowAncestor(FlInstallerMainPanel.this)) {
				FlButton backButton = FlInstallerMainPanel.this.getButton("back");
				if (backButton != null && backButton.isEnabled() && backButton.isVisible()) {
					// doClick routes through actionPerformed, so ESC behaves exactly like pressing
					// back, including its enabled and visible checks.
					backButton.doClick(0);
				}
			}
			if (!e.isConsumed()
					&& (KeyEvent.KEY_PRESSED == e.getID())
					&& (KeyEvent.VK_F12 == e.getKeyCode())) {
				FlInstallUtil.showLogFrame(installer.registry(), getMainWindow());
			}
			// Returning false lets any other post-processors still see the event.
			return false;
		}
	}

}
