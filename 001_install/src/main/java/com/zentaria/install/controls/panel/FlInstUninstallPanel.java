/*
 * Runs the uninstall page. It shows which kinds of item are being removed, offers license
 * deactivation first, and drives the removal on a separate thread. Each showing resets the labels
 * and the progress bar and detects the install type again. validate2 then does one of three
 * things: it sends the user to the deactivation page, it stops when the install directory is
 * missing or the product is running, or it starts the worker. The worker runs the pre-uninstall
 * actions, removes each install set that needs it and runs the post-uninstall actions, posting
 * every widget change to the event thread through invokeLater. cancelEnabled ties confirmCancel to
 * the button lock, so Cancel is refused while removal runs.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallSet;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallType;
import com.zentaria.install.LicenseManager;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.actions.UninstallActions;
import com.zentaria.install.controls.InstallWarnings;
import com.zentaria.install.controls.panel.activation.FlInstDeactivationPanel;
import com.zentaria.install.controls.widgets.FlCheckBox;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlProgressBar;
import com.zentaria.nativejni.util.FlLicense;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.installer.ProgressListener;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class FlInstUninstallPanel 
  extends FlInstallerPanel 
{
  /**
   * getPanelId returns this same key.
   */
  public static final String panelKey = "uninstall";
  
    // state flags
  
  private boolean cancelEnabled = true;
  
  // controls
  
  private FlLabel filesLabel;
  private FlLabel shortcutsLabel;
  private FlLabel registryLabel;
  
  private FlLabel progressLabel;
  private FlProgressBar progressBar;
  /**
   * Prefix put before each progress message, built once in buildUi as the translated Detail: text
   * with a space on each side.
   */
  private String detailString;
  
  // public constructor
  
  public FlInstUninstallPanel(FlInstallerMainPanel aMainPanel) {
    super(panelKey,aMainPanel);
  }
  
  // FlInstallerPanel overrides
  
  @Override
  public boolean buildContent (boolean firstTime) 
  {
    // resetState needs the labels and progress bar that buildUi creates, so buildUi must run first
    // on the first showing.
    if (firstTime) buildUi();
    resetState();
    prepareUninstall();
    return true;
  }
  
  // builds UI elements for this panel

  public void buildUi()
  {
    setFill(GridBagConstraints.NONE);
    addComponent(Box.createVerticalStrut(300),0,0,100,1);

    addVerticalStrut(20,0,10);

    addHorizontalStrut(30,1,1);
    addHorizontalStrut(34,1,100);
  
    setFill(GridBagConstraints.BOTH);
    detectInstallType();
    String desc = getInstaller().getDescName();

    addComponent(new FlLabel("This_will_remove_all_features_installed_by_X.#" + desc), 10, 10, 1, 20);
    addComponent(new FlLabel("Files_and_folders_created_after_installation_will_not_be_removed."), 12, 10, 1, 20);
    
    addVerticalSpacer(14,10);
    FlGridBagPanel uninstallPanel = new FlGridBagPanel();
    filesLabel = new FlLabel("Files_and_folders");
    shortcutsLabel = new FlLabel("Shortcuts");
    registryLabel = new FlLabel("Windows_registry_keys");
    // The three labels start disabled. The worker enables each one and makes it bold while its
    // stage runs, then makes it plain.
    filesLabel.setEnabled(false);
    shortcutsLabel.setEnabled(false);
    registryLabel.setEnabled(false);
    uninstallPanel.addHorizontalStrut(11,0,0);
    uninstallPanel.addComponent(filesLabel,10,10);
    // Only Windows places the shortcut and registry labels. Elsewhere the labels still exist and
    // the worker still updates them, but they are never shown.
    if (SystemUtil.isWindows()) {
      uninstallPanel.addVerticalStrut(11,10);
      uninstallPanel.addComponent(shortcutsLabel,12,10);
      uninstallPanel.addVerticalStrut(13,10);
      uninstallPanel.addComponent(registryLabel,14,10);
    }
    uninstallPanel.addFiller();
    addComponent(uninstallPanel,16,10, 1, 20);
      
    addVerticalSpacer(18,10);
    addVerticalStrut(20,20,10);

    detailString = " " + LocaleManager.translate("Detail:") + " ";
    progressLabel = new FlLabel("# ");
    // Progress values are fractions in this 0.0 to 1.0 range. The worker passes 0.10, then values
    // up to 0.9, then 1.0.
    progressBar = new FlProgressBar(0.0,1.0);
    progressBar.setValue(0);

    setFill(GridBagConstraints.HORIZONTAL);
    setWeightX(1E06F);
    addComponent(progressLabel, 30, 10, 1, 20);
    addComponent(progressBar,32,10, 1, 20);
    
    addButtons();

    addVerticalStrut(20,40,10);

    registerControls();
  }
  
  private void resetState()
  {
    // Each showing starts from an empty progress display with Cancel allowed.
    cancelEnabled = true;
    progressLabel.setText(" ");
    progressBar.setPercent(0);
    // Puts all three labels back to disabled and plain, undoing what an earlier run left.
    for (FlLabel label : new FlLabel[] {filesLabel, shortcutsLabel, registryLabel})
    {
      label.setEnabled(false);
      label.makePlain();
    }
  }

  /**
   * The "deactivate" check box, for returning the activation before the uninstall. It shows only
   * where the deactivation page exists and trusted storage holds an activation key.
   */
  @Override
  protected void addButtons()
  {
    // This override adds only the deactivate box and does not call the base addButtons.
    FlCheckBox deactivate = new FlCheckBox("deactivate", "Deactivate_the_license_before_uninstalling");
    deactivate.addActionListener(this);
    // Both conditions must hold: the deactivation page must exist, and at least one activation key
    // must be found.
    deactivate.setVisible(mainPanel.getInstallerPanel(FlInstDeactivationPanel.panelName) != null
      && hasTrustedStorageKeys());
    addVerticalStrut(10, 34, 10);
    addComponent(deactivate, 36, 10, 1, 20);
  }

  /**
   * True when trusted storage holds at least one activation key, either enabled or disabled. The
   * license library is loaded before the two lookups run.
   */
  private boolean hasTrustedStorageKeys()
  {
    try
    {
      LicenseManager.loadLibrary();
      return LicenseManager.getTSActivationKeys(FlLicense.TSActKeyState.ENABLED, getInstaller()).length > 0
        || LicenseManager.getTSActivationKeys(FlLicense.TSActKeyState.DISABLED, getInstaller()).length > 0;
    }
    catch (FlInstException ex)
    {
      // Trusted storage cannot be read, so there is nothing to deactivate.
      return false;
    }
  }
  
  // handles UI events
  
  @Override
  public void actionPerformed (ActionEvent e)
  {
    String n = ((JComponent) e.getSource()).getName();
    
    if (n.equals("deactivate"))
    {
      onDeactivateToggled();
    }
    else
    {
      super.actionPerformed(e);
    }
  }
      
  // called when the deactivate checkbox was toggled

  private void onDeactivateToggled()
  {
    applyDeactivate(getCheckBox("deactivate").isSelected());
  }

  /**
   * Enabling or disabling the deactivation page is the whole effect of the box. The box is set to
   * match, so a call from onHide also clears it. If there is no deactivation page, nothing
   * changes, not even the box.
   */
  private void applyDeactivate (boolean b)
  {
    // While the deactivation page is enabled, validate2 shows it before the uninstall runs.
    FlInstallerPanel deactivationPage = mainPanel.getInstallerPanel(FlInstDeactivationPanel.panelName);
    if (deactivationPage != null)
    {
      deactivationPage.setEnabled(b);
      getCheckBox("deactivate").setSelected(b);
      mainPanel.updateProgressLabelVisibility();
    }
  }

  // FlInstallerPanel overrides
  
  @Override
  public void onHide() {
    // Leaving the page drops any deactivation choice, so it must be chosen again on return.
    applyDeactivate(false);
  }

  @Override
  public String getPanelId() { 
    return panelKey; 
  }
  
  @Override
  public String getNextButtonAction() {
    return "uninstall";
  }
  
  @Override
  public String[] getButtonNames() 
  {    
    // Outside a runtime install and outside uninstall mode, this gives product_information, back,
    // uninstall and cancel. In uninstall mode back is left out.
    FlStringList list = new FlStringList();
    if (!getInstaller().isInstallRuntime()) list.add("product_information");
    if (!mainPanel.isUnInstall()) list.add("back");
    list.add(new String[] {"uninstall","cancel"});
    return list.toArray();
  }

  /**
   * Runtime and database-server installs keep their current types. Any other install has its type
   * read from the install directory and stored as both the existing type and the license type.
   */
  private void detectInstallType()
  {
    // types for existing installation and license installation are the same here
      FlInstaller installer = getInstaller();
      if (installer.isInstallRuntime()) {
        return;
      }
      if (installer.isInstallDbServer()) {
        return;
      }
      InstallType type = InstallType.detect(installer.installDir());
      installer.setExistingInstallType(type);
      installer.setLicenseInstallType(type);
  }
  
  private void prepareUninstall()
  {
    // The type is detected before the banner icon is refreshed.
    detectInstallType();
    mainPanel.updateBannerIcon();
  }

  // FlInstallerPanel overrides
  
  @Override
  public boolean validate2()
  {
    // A chosen deactivation comes first. Its page starts the uninstall once it is done.
    FlInstallerPanel deactivationPage = mainPanel.getInstallerPanel(FlInstDeactivationPanel.panelName);
    // The uninstall does not start here while the deactivation page is enabled.
    if (deactivationPage != null && deactivationPage.isEnabled())
    {
      mainPanel.showPanel(FlInstDeactivationPanel.panelName);
      return false;
    }

    FlInstallUtil.storeLicenseTypes(getRegistry(),"");
    
    // get references to install data

    FlInstaller installer = getInstaller();
    FlInstallSet[] installSets = installer.getInstallSets();
    File installDir = installer.installDir();

    // the directory doesn't exist; just return

    if (!installDir.exists())
    {
      // Logs the problem and queues the switch to the next panel on the event thread, without
      // removing anything.
      FlInstallUtil.logFatal("Installation directory not found.");

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setButtonsEnabled(true);
          mainPanel.showPanel(mainPanel.getNextPanelName());
        }
      });

      return false;
    }

    // check if ZENTARIA is running during the uninstallation

    prepareUninstall();
    // Picks the running-product message key. A database-server install comes first, then a
    // directory detected as SERVER, and anything else gets the Multiphysics key.
    String suiteName = installer.isInstallDbServer() ?
      "Model_Manager_Server_is_running" :
      InstallType.detect(installDir) == InstallType.SERVER ?
        "ZENTARIA_Server_is_running" :
        "ZENTARIA_Multiphysics_is_running";

    // A true result stops here, before any file is touched.
    if (InstallWarnings.confirmRunningProcess(mainPanel,installDir,suiteName))
    {
      return false;
    }

    // Buttons and Cancel are locked before the worker starts. Only the final invokeLater in the
    // worker unlocks them.
    setButtonsEnabled(false);

    // note that this runs in a worker thread!
    
    Thread runner = new Thread() {

      @Override
      public void run()
      {
        // create a progress listener that shows the messages
        ProgressListener progressListener = new ProgressListener() {
          @Override
          public void setMessage(String aMessage) {
            setProgressText(aMessage);
          }
          @Override
          public void setMessage(String localName, String architecture, String message) {
            // The three-argument form shows only the message text.
            setProgressText(message);            
          }
          @Override
          public String getMessage() {
            return "";
          }
        };
        
        // pre-uninstall
        
        setProgressText("About_to_uninstall...");
        // Pre-uninstall actions count as the first tenth of the bar.
        UninstallActions.preUninstall(installer);
        setProgressValue(0.10);
        setLabelState(filesLabel, true, true);

        // remove all installation sets
        
        long archiveSizeSofar = 0;
        // The total counts only the archive sizes of sets that need uninstalling, so progress is
        // weighted by archive size.
        double archiveSizeTotal = 0;
        for (FlInstallSet installSet : installSets) 
        {
          if (installSet.needsUninstall(installer))
            archiveSizeTotal += installSet.getArchiveSize();
        }
        double progressPercent;
        for (FlInstallSet installSet : installSets) 
        {
          if (installSet.needsUninstall(installer)) {
            installSet.uninstall(installer,progressListener);
            archiveSizeSofar += installSet.getArchiveSize();
            // Progress runs from 0.1 to 0.9 in proportion to archive size removed. For sets of 30
            // and 70 the steps are 0.1 + 0.8*30/100 = 0.34 and then 0.9. When no set needs
            // uninstalling, this line never runs.
            progressPercent = 0.1d + ((0.8d*archiveSizeSofar) / archiveSizeTotal);
            setProgressValue(progressPercent);
          }
        }
        // Files are done, so their label turns plain, and the shortcuts label becomes the active
        // one.
        setLabelState(filesLabel, true, false);
        setLabelState(shortcutsLabel, true, true);
        
        // post-uninstall
        
        UninstallActions.postUninstall(installer,mainPanel.isUnInstall());
        // Post-uninstall actions are counted under shortcuts; once they finish, the registry label
        // becomes active.
        setLabelState(shortcutsLabel, true, false);
        setLabelState(registryLabel, true, true);
        
        setProgressValue(1.0);
        setLabelState(registryLabel, true, false);

        // switch panels on EDT
        
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            setButtonsEnabled(true);
            mainPanel.showPanel(mainPanel.getNextPanelName());
          }
        });
      }
    }; // runner
    
    // The thread starts from a queued event, after this validate2 call has returned.
    SwingUtilities.invokeLater(() -> runner.start());

    // Returns false because the worker shows the next panel itself when it finishes.
    return false;
  }

  //
  //  Overrides from parent class.
  //

  @Override
  public boolean confirmCancel()
  {
    // While the worker runs, Cancel is refused without asking the base class.
    return cancelEnabled ? super.confirmCancel() : false;
  }

  @Override
  public boolean isEnabled()
  {
    // The page is enabled only in UNINSTALL mode, and only when the base class also allows it.
    FlInstaller.Mode mode = getInstallerMode();
    if (!super.isEnabled() || mode != FlInstaller.Mode.UNINSTALL)
    {
      return false;
    }
    return true;
  }
  
  // UI control helpers
  
  // enables/disables UI buttons
  
  private void setButtonsEnabled(final boolean enabled)
  {
    // cancelEnabled follows the buttons, so confirmCancel refuses exactly while the buttons are
    // locked.
    cancelEnabled = enabled;
    mainPanel.getButton("back").setEnabled(enabled);
    mainPanel.getButton("uninstall").setEnabled(enabled);
    mainPanel.getButton("cancel").setEnabled(enabled);
  }
  
  // called from uninstall thread to update progress
  
  private void setProgressText (final String text)
  {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The message is translated on the event thread and shown after detailString.
        progressLabel.setText(detailString + LocaleManager.translate(text));
      }
    });
  }
  
  // called from uninstall thread to update progress
  
  private void setProgressValue(final double value)
  {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        progressBar.setPercent(value);
      }
    });
  }
  
  // sets the FlLabel state in a manner safe for AWT
  
  private void setLabelState (final FlLabel label, final boolean enabled, final boolean isBold)
  {
    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        label.setEnabled(enabled);
        if (isBold) {
          label.makeBold();
        } else {
          label.makePlain();
        }
      }
    } );
  }
  
  @Override
  public void advanceToNext() {
    // Moving forward runs the same checks and the same worker start as validate2, and its result
    // is dropped.
    validate2();
  }

} // class FlInstUninstallPanel
