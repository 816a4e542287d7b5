package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallType;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.actions.DotNetInstallAction;
import com.zentaria.install.controls.InstallWarnings;
import com.zentaria.install.controls.Palette;
import com.zentaria.install.controls.components.ComponentSpec;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * The first panel presenting the main choices:
 * New installation, Add/Remove products, Change license, Uninstall.
 * 
 */
public class FlInstIntroPanel extends FlInstallerPanel
{
	public static final String INTRO_ID = "intro";
	
	//---------------------------------
	
	private static final int BUTTON_SIZE = 70;
	
	// ------------------------------------------------------------------

	// To prevent running two instances of modal dialog box on the screen.
	private boolean isBusy = false; 

	// ------------------------------------------------------------------
	
	/**
	 * Constructor.
	 * 
	 * @param mainPanel  Wizard main panel.
	 */
	public FlInstIntroPanel(FlInstallerMainPanel mainPanel)
	{
		super(INTRO_ID, mainPanel);
		setPropagatesEnabled(true);
	}
	

	/**
	 * Builds the panel layout if requested.
	 */
	@Override
	public boolean buildContent(boolean toBuild)
	{
		// The layout is built only when requested; the call reports success either way.
		if (toBuild)
			buildLayout();
		return true;
	}
	
	
	/**
	 * Build the panel layout. 
	 */
	public void buildLayout()
	{
		setFill(GridBagConstraints.HORIZONTAL);
		List<ComponentSpec> componenets = createMenuItems(); 
		
		// Adjust the grid 
		setFill(GridBagConstraints.NONE);
		
		int offset = 120;
		addHorizontalStrut(offset, 1, 0);
		addVerticalStrut(60, 10, 0);  // vertical offset
		addHorizontalStrut(10, 30);   // horizontal offset

		// The font is derived from the first visible label and then shared by every row, so all
		// titles use the same size.
		Font textFont = null;  // Will derived from a label, but once.
		int currIndex = 0;
		
		// Add independent rows
		for (ComponentSpec spec : componenets)
		{
			// Hidden items do not advance currIndex, so visible rows pack together from the top.
			if (!spec.isVisible())
				continue;
			FlButton button = new FlButton(spec.getIcon());
			button.setName(spec.getName());
			button.setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));
			button.setOpaque(false);
			button.setContentAreaFilled(false);
			button.setBorderPainted(false);
			// Focus stays painted although the border and content area are not, so keyboard focus
			// remains visible.
			button.setFocusPainted(true);
			
			FlLabel label = new FlLabel(spec.getLabelId(), spec.getTitle());
			if (textFont == null)
			{
				Font font = label.getFont();
				textFont = LookAndFeelUtils.deriveCompatibleFont(font, Font.PLAIN, font.getSize()*1.5f, Font.BOLD, 16);
			}
			label.setFont(textFont);
			label.setForeground(new Color(66,86,104));
			label.setOpaque(true);
			// The label is opaque so the hover colour can be painted behind its text.
			label.setBackground(this.getBackground());
			
			// We have an outline (border) that indicates mouse hover.
			final Border emptyBorder;
			final int xhover_border = 1;
			// Each row takes grid row 20 + 20 * index, so rows land at 20, 40, 60 and 80. The
			// strut at rowY + 12 (32, 52, ...) spaces them apart.
			int rowY = 20 + 20 * currIndex;
			
			final FlGridBagPanel borderPanel = new FlGridBagPanel(spec.getContainerId());
			// The empty border has the same width as the hover line border, so the content does
			// not shift when the outline appears.
			emptyBorder = BorderFactory.createEmptyBorder(xhover_border, xhover_border, xhover_border, xhover_border);
			borderPanel.setBorder(emptyBorder);
			
			MouseAdapter ml = new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					label.setBackground(Palette.paleBlue);
					borderPanel.setBackground(Palette.paleBlue);
					borderPanel.setBorder(
						BorderFactory.createLineBorder(Palette.greyBlue, xhover_border, true));
				}
				
				@Override
				public void mouseExited(MouseEvent e) {
					label.setBackground(Color.WHITE);
					borderPanel.setBackground(Color.WHITE);
					borderPanel.setBorder(emptyBorder);
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					// actionPerformed dispatches on the source component's name prefix. A click on
					// the label or border panel selects a mode only if that component's id starts
					// with the item name.
					// The button itself reports clicks through its action listener.
					if (e.getSource() != button)
						actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "")); 
				}
			};
			
			
			// A new installation is not offered in modify mode.
			final boolean newItem = spec.getName().equals("new");
			// A disabled "new" item gets no listeners, so it shows no hover effect and ignores
			// clicks and keys.
			if (newItem && getInstaller().isModifyMode())
			{
				button.setEnabled(false);
			}
			else
			{
				label.addMouseListener(ml);
				button.addMouseListener(ml);
				borderPanel.addMouseListener(ml);
				
				// Add action listener so the button works from keyboard (TAB SPACE).
				button.addActionListener( this );
			}
			
			borderPanel.add(button);
			borderPanel.add(label);
			addVerticalStrut(rowY + 12, 20);
			addComponent(borderPanel, rowY, 20);
			currIndex++;
		}
		
		// Filler to the bottom
		for (; currIndex < componenets.size(); currIndex++)
		{
			int rowY = 20 + 20 * currIndex;
			addVerticalStrut(BUTTON_SIZE, rowY, 20);
			addVerticalStrut(rowY + 12, 20);
		}

		// Final spacers.
		addVerticalStrut(55, 100, 0);
		addHorizontalSpacer(20, 60);    
		addVerticalSpacer(110, 20);
		
		registerControls();
	}
	
	
	/** Create specifications for menu items.
	 * @return Button specification list.
	 */
	private List<ComponentSpec> createMenuItems()
	{
		List<ComponentSpec> itemList = new ArrayList<>();
		String app="ZENTARIA 6.1";
		if ( getInstaller().isInstallDbServer() )
			app = "ZENTARIA Model Manager Server 6.1";
		
		// List order is row order from top to bottom. The names must match the prefixes tested in
		// actionPerformed.
		itemList.add(new ComponentSpec("new",       "New_X_Installation#" + app, "inst_new.png"));
		itemList.add(new ComponentSpec("update",    "Add_Remove_Products_and_Reinstall",    "inst_update.png"));
		itemList.add(new ComponentSpec("license",   "Change_License",              "inst_updatelic.png"));
		itemList.add(new ComponentSpec("uninstall", "Uninstall_X#"+app+"",               "inst_remove.png"));
		return itemList;
	}

	
	@Override
	public String getPanelId() 
	{
		return null;
	}


	@Override
	public String getNextButtonAction()
	{
		return null;   
	}

	
	@Override
	public String[] getButtonNames()
	{		
		return new String[] {
				"product_information", "back", "cancel"
		};
	}


	/**
	 * Receive and handle GUI actions. 
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		// Names not matching a menu item, such as wizard buttons, are passed to the superclass.
		String name = ((Component)ev.getSource()).getName();
		if (name.startsWith("new"))
		{
			selectMode(FlInstaller.Mode.NEW);
		}
		else if (name.startsWith("update"))
		{
			selectMode(FlInstaller.Mode.CHANGEFEATURES);
		}
		else if (name.startsWith("license"))
		{
			selectMode(FlInstaller.Mode.CHANGELIC);
		}
		else if (name.startsWith("uninstall"))
		{
			selectMode(FlInstaller.Mode.UNINSTALL);
		}
		else
		{
			super.actionPerformed(ev);
		}
	}
	
	
	/**
	 * Apply parameters before validation.
	 */
	@Override
	public boolean validate2()
	{
		return true;
	}

	

	/**
	 * Some key events on this panel, in particular
	 * F1, which lets the user choose an existing installation folder.
	 * 
	 * @param ev  A key event.
	 */
	@Override
	public void onKeyEvent(KeyEvent ev)
	{	
		// Avoid running two modal dialog instances.
		if (isBusy)
			return;
		
		// Only KEY_PRESSED is handled, so one F1 stroke opens one chooser, not a second one on
		// release.
		if (ev != null && ev.getKeyCode() == KeyEvent.VK_F1
				&& ev.getID() == KeyEvent.KEY_PRESSED)
		{
			// Prevent two dialog boxes at the screen.
			isBusy = true;
			try {
				
				FlInstallRegistry registry = getRegistry();
				String oldPath = registry.getString("path.old.installation");
				// An empty stored path falls back to the default location.
				if (oldPath.length() == 0)
				{
					oldPath = registry.getString("path.old.installation.default");
				}
				File choosen = FlInstallUtil.chooseInstallFolder(this, oldPath, false);
				// A null result means the chooser was cancelled, and nothing changes.
				if (choosen != null)
				{
					String curPath = choosen.getAbsolutePath();

					try {
						// The folder is verified before it is stored. On failure, the old
						// installation directory is left unchanged and the error is shown.
						FlInstallUtil.verifyInstallFolder(getInstaller(), curPath);
						getInstaller().setOldInstallDir(curPath, false, false);
						getInstaller().setInstallerMode(FlInstaller.Mode.NONE);
					}
					catch (FlInstException e)
					{
						MessageDlg.showException(getInstaller().getMainFrame(), e);
					}
				}
			}
			finally{
				// Runs even if the chooser or verification throws an unchecked exception, so F1 is
				// never blocked permanently.
				isBusy = false;
			}	
		}
		// Reached for every key unless a dialog is already open, including F1 after its dialog has
		// closed.
		super.onKeyEvent(ev);
	}
	
	
	/** 
	 * Fill the registry with the right data about
	 * product type and docs for a new installation.
	 */
	private void prepareNewInstall()
	{
		// Warn the user about a pending reboot.
		if ( !DotNetInstallAction.isNetFxInstalled() &&
			  FlInstallUtil.hasPendingReboot() )
			InstallWarnings.showRebootWarning(mainPanel);

		FlInstallRegistry registry = getRegistry();
		FlInstaller  installer = getInstaller();
		// Product media clears any earlier type detection, because this panel can lead to update
		// or uninstall. Database server media clears the installation path instead.
		if (installer.getDvdInfo().isRegular())
		{
			// the update, uninstall may start from this panel so cannot assume anything here
			installer.setExistingInstallType(InstallType.UNKNOWN);
			installer.setLicenseInstallType(InstallType.UNKNOWN);
			installer.setAmbiguousLicenseType(false);
		}
		else if (installer.getDvdInfo().isDbServer())
		{
			registry.setString("path.installation", "");
		}
		registry.setDocType(FlInstallRegistry.DocType.SELECTED);
		registry.setAppType(FlInstallRegistry.AppType.SELECTED);
		mainPanel.updateBannerIcon();
	}
	
	
	/**
	 * Perform some processing if an installation is selected.
	 *  
	 * @return  True if installation can proceed, 
	 * 			false otherwise.
	 */
	private boolean prepareExistingInstall()
	{
		FlInstallRegistry registry = getRegistry();
		String oldPath = registry.getString("path.old.installation");
		if (oldPath.length() == 0) 
		{
			oldPath = registry.getString("path.old.installation.default");
		}
		FlInstaller installer  = getInstaller();

		// Set to true once the user has picked a folder, so from then on verification errors are
		// always shown.
		boolean wasModifyMode = installer.isModifyMode(); // Whether a failed verification is reported.
		
		// True only for CHANGEFEATURES.
		final boolean didChoose = getInstallerMode() == FlInstaller.Mode.CHANGEFEATURES;
		// In modify or upgrade mode, the stored path is tried first without asking.
		if (!installer.isModifyMode() && !InstallUtil.isUpgradeMode())
		{
			// Procced if a folder is chosen or return back. 
			File oldFile = FlInstallUtil.chooseInstallFolder(this, oldPath, false);
			if (oldFile == null)
				return false;
			
			oldPath = oldFile.getAbsolutePath();
			wasModifyMode = true;
		}
		
		// while loop so we can retry with a different path
		while (true)
		{
			try {
				
				// --- 1) Installation folder validation ----------------------------------------

				File oldFile = new File(oldPath);
				// If verification fails and the folder holds exactly one subdirectory, that
				// subdirectory is tried once. For example, picking a parent folder with a single
				// child retries with the child.
				try {
					FlInstallUtil.verifyInstallFolder(installer, oldPath);
					installer.setOldInstallDir(oldPath, didChoose, true);
				}
				catch (FlInstException e)
				{
					String oldLZentariaPath = oldPath;

					// If the folder has exactly one subdirectory,
					// retry with that subdirectory.
					File files[] = oldFile.listFiles();
					// listFiles returns null when the path is not a readable directory. The retry
					// is then skipped.
					if (files != null) 
					{
						String lastDirPath = null;
						for (File f : files)
						{
							if (f.isDirectory()) 
							{
								if (lastDirPath == null)
								{
									lastDirPath = f.getAbsolutePath();
								}
								else  // 2nd directory => give up
								{
									lastDirPath = null;
									break;
								}
							}
						}
						if (lastDirPath != null)
							oldLZentariaPath = lastDirPath;
					}
			
					// An unchanged path means no single subdirectory was found.
					if (oldLZentariaPath.equals(oldPath))
						throw e;  // no luck, re-throw
					
					// If here then we have to retry with newly derived path.
					oldPath = oldLZentariaPath;
					// A failure here propagates to the outer catch, which offers a new chooser.
					FlInstallUtil.verifyInstallFolder(installer, oldPath);
					installer.setOldInstallDir(oldPath, didChoose, true);
				}

				// --- 2) Prepare to detect license type and product type ----------------------------
				
				String oldLicName = registry.getString("license.old.vendorstr");
				FlInstallUtil.storeLicenseTypes(registry, oldLicName);
				
				// --- 2.1) Detect license type ------------------------------------------------------
		
				// License and product type.
				if (installer.getDvdInfo().isRegular())
				{
					if ( didChoose )
					{
						InstallType licType = installer.decideInstallType(oldLicName);
						installer.setAmbiguousLicenseType(licType == InstallType.UNKNOWN);
						installer.setLicenseInstallType(licType);
				
						String message;
						// didChoose already implies CHANGEFEATURES, so this effectively checks
						// only that modify mode is off.
						if (getInstallerMode() == FlInstaller.Mode.CHANGEFEATURES && !installer.isModifyMode())
						{
							message = (licType == InstallType.SERVER)
												? "ZENTARIA_Server_is_running"
												: "ZENTARIA_Multiphysics_is_running";
							
							// check for running process in the actual installation directory. 
							if (InstallWarnings.confirmRunningProcess(mainPanel, oldFile, message))
								return false;
						}
						if (getInstallerMode() != FlInstaller.Mode.UNINSTALL
							&& getInstallerMode() != FlInstaller.Mode.UPDATE)
						{
							mainPanel.updateServiceButton();
						}
					}
					else
					{
						// check for running process in the actual installation directory
						if ( (getInstallerMode() == FlInstaller.Mode.CHANGELIC) && !installer.isModifyMode())
						{
							String message = (installer.getExistingInstallType() == InstallType.SERVER)
									? "ZENTARIA_Server_is_running"
									: "ZENTARIA_Multiphysics_is_running";
							if (InstallWarnings.confirmRunningProcess(mainPanel, oldFile, message))
								return false;
						}
						installer.setLicenseInstallType(InstallType.UNKNOWN);
					}
				}
				else if (InstallWarnings.confirmRunningProcess(mainPanel, oldFile, "Model_Manager_Server_is_running"))
				{
					return false;
				}
				
				// --- 3) everything is ready, update the gui ----------------------------------------

				mainPanel.getLicensePanel().reloadLicFile();    // re-loads info on license/serial numbers panel

				mainPanel.updateBannerIcon();
				
				return true;
			}
			catch (FlInstException e)
			{
				// In upgrade mode, the first failure on the stored path is silent and goes
				// straight to the chooser. In modify mode, the error is shown and the method gives
				// up.
				if (wasModifyMode) 
				{
					MessageDlg.showException(installer.getMainFrame(), e);
					
					if (installer.isModifyMode()) 
						return false;
				}
				
				wasModifyMode = true;
				
				// let the user choose another folder and retry
				File chosenDir = FlInstallUtil.chooseInstallFolder(this, oldPath, false);
				if (chosenDir == null)
					return false;
				
				oldPath = chosenDir.getAbsolutePath();
			}
		}
	}

	
	
	/**
	 * Set installer mode according to the selection
	 * and initiate proper actions.
	 * 
	 * @param type  Selected mode: NEW, CHANGEFEATURES, CHANGELIC, UNINSTALL.
	 */
	private void selectMode(FlInstaller.Mode type) 
	{
		// The mode must be set first, because both prepare methods read getInstallerMode(). It
		// stays set even if preparation is cancelled.
		mainPanel.installer.setInstallerMode(type);
		
		boolean affirmative = true;
		if (type == FlInstaller.Mode.NEW) /* New Installation */
		{
			prepareNewInstall();
		}
		else // change products, change license, uninstall
		{
			affirmative = prepareExistingInstall();
		}
			
		// The wizard advances only when preparation succeeded.
		if (affirmative)
			mainPanel.goToNextPanel();
	}

}
