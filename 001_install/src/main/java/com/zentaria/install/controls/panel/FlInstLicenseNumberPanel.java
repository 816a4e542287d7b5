/*
 * Shows the license numbers available from the installer's license data in a list, lets the user
 * check a number's details, and stores the chosen one in the registry keys license.licno and
 * license.lictype. buildContent rebuilds the widgets when oldOpts is true, then loadLicenseRows
 * refills the list and restores the earlier selection, or else the one stored in the registry.
 * Each list key has the form "licNo/typeKey", and the later methods split it at the first slash.
 * Check and Next are enabled only while a row is selected. validate2 writes the choice back, sets
 * the install type on regular media, and leaves the final verdict to the license panel.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallType;
import com.zentaria.install.LicenseManager;
import com.zentaria.install.controls.components.FlInfoDlg;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlListBox;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.license.LicenseType;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FlInstLicenseNumberPanel extends FlInstallerPanel implements ListSelectionListener {
   public static final String panelName = "licensenumber";
   /**
    * One selectable list entry, pairing a license number with the kind of installation it is
    * offered for; the same number can yield two rows, one with server set and one without.
    */
   private static class LicenseRow {
      public String licNo;
      public boolean server;
      public boolean modelManager = false;

      /**
       * server wins over modelManager, and a row with neither flag maps to ZENTARIA.
       */
      LicenseType licenseType() {
         return this.server ? LicenseType.COMSOLSERVER : (this.modelManager ? LicenseType.MODELMANAGERSERVER : LicenseType.ZENTARIA);
      }

      /**
       * Becomes the part after the slash in the list key; validate2 compares it with "server" to
       * choose the install type.
       */
      String typeKey() {
         return this.server ? "server" : (this.modelManager ? "modelmanagerserver" : "mph");
      }
   }

   // A list of <LicenseRow>
   private final ArrayList<LicenseRow> rows = new ArrayList<>();

   public FlInstLicenseNumberPanel(FlInstallerMainPanel mainPanel) {
      super("licensenumber", mainPanel);
   }

   @Override
   public boolean buildContent(boolean oldOpts) {
      // When oldOpts is true the panel is torn down and rebuilt, and listeners are registered
      // again on the new widgets; otherwise the existing list is kept and only its rows are
      // reloaded.
      if (oldOpts) {
         this.removeAll();
         this.validate();
         this.buildControls();
         this.registerControls();
         this.registerListeners();
      }

      this.loadLicenseRows();
      return true;
   }

   /**
    * Other methods look widgets up by the names "licno" and "check" given here; the list sits in a
    * 300x150 scroll pane.
    */
   public void buildControls() {
      this.addVerticalStrut(20, 1, 0);
      FlLabel label = new FlLabel("Select_license_number_to_use:");
      this.addComponent(label, 2, 1, 1, 4);
      this.addHorizontalStrut(3, 1);
      this.addVerticalStrut(0, 1);
      FlListBox listBox = new FlListBox("licno");
      JScrollPane scrollPane = new JScrollPane(listBox);
      scrollPane.setPreferredSize(new Dimension(300, 150));
      this.addComponent(scrollPane, 5, 1);
      this.setFill(GridBagConstraints.NONE);
      this.addVerticalStrut(6, 0);
      FlButton checkButton = new FlButton("check", "Check_License");
      this.addComponent(checkButton, 7, 1, 1, 2);
      this.addFiller();
      this.resetWeights();
   }

   private void registerListeners() {
      FlButton checkButton = this.getButton("check");
      checkButton.addActionListener(this);
      FlListBox listBox = this.getListBox("licno");
      listBox.addListSelectionListener(this);
   }

   private void loadLicenseRows() {
      FlInstallRegistry registry = this.getRegistry();
      // The previous values are read before being cleared so they can still restore the selection
      // below; the keys stay empty unless a row ends up selected.
      String oldLicNo = registry.getString("license.licno");
      String oldLicType = registry.getString("license.lictype");
      registry.setString("license.licno", "");
      registry.setString("license.lictype", "");
      LicenseManager.LicenseProvider licenseData = this.getInstaller().getLicenseData();
      this.rows.clear();
      String[] licNumbers = licenseData.getLicenseNumbers();

      // Disabled numbers are skipped. On regular media the install type decided from the license
      // value picks the rows: MULTIPHYSICS gives a non-server row, SERVER gives a server row, and
      // UNKNOWN gives both. On other media each enabled number yields one model-manager row.
      for (int i = 0; i < licNumbers.length; ++i) {
         String licNo = licNumbers[i];
         if (licenseData.isEnabled(licNo)) {
            String licValue = licenseData.getLicenseValue(licNo);
            if (this.getInstaller().getDvdInfo().isRegular()) {
               InstallType type = this.getInstaller().decideInstallType(licValue);
               LicenseRow row;
               if (type == InstallType.MULTIPHYSICS || type == InstallType.UNKNOWN) {
                  row = new LicenseRow();
                  row.licNo = licNo;
                  row.server = false;
                  this.rows.add(row);
               }

               if (type == InstallType.SERVER || type == InstallType.UNKNOWN) {
                  row = new LicenseRow();
                  row.licNo = licNo;
                  row.server = true;
                  this.rows.add(row);
               }
            } else {
               LicenseRow row = new LicenseRow();
               row.licNo = licNo;
               row.server = false;
               row.modelManager = true;
               this.rows.add(row);
            }
         }
      }

      FlStringList labels = new FlStringList();
      FlStringList keys = new FlStringList();

      // Example: licNo "1234" with server true gets the label "#1234 (" plus the COMSOLSERVER
      // description plus ")" and the key "1234/server".
      for (LicenseRow row : this.rows) {
         String description = row.licenseType().getEnglishDescription();
         labels.add("#" + row.licNo + " (" + description + ")");
         keys.add(row.licNo + "/" + row.typeKey());
      }

      FlListBox listBox = this.getListBox("licno");
      // The current selection is taken before setItems replaces the items, so a choice made on an
      // earlier visit survives a reload; the registry's old "licno/lictype" pair is used only when
      // nothing was selected.
      String selected = listBox.getSelectedShortName();
      listBox.setItems(labels.toArray(), keys.toArray());
      if (selected != null) {
         listBox.selectByShortName(selected);
      } else {
         listBox.selectByShortName(oldLicNo + "/" + oldLicType);
      }

      // The registry is filled only if one of the selection attempts matched an item.
      selected = listBox.getSelectedShortName();
      if (selected != null) {
         int slashIndex = selected.indexOf("/");
         registry.setString("license.licno", selected.substring(0, slashIndex));
         registry.setString("license.lictype", selected.substring(slashIndex + 1));
      }

      this.markControlsUnchanged();
      // Brings Check and Next in line with whatever selection was restored.
      this.updateButtons();
   }

   @Override
   public String getPanelId() {
      return "licensenumber";
   }

   @Override
   public String[] getButtonNames() {
      return new String[]{"product_information", "back", "next", "cancel"};
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      Component source = (Component) event.getSource();
      // Only the Check button is handled here; a failure while describing the license is shown in
      // a dialog instead of being thrown on.
      if (source.getName().equals("check")) {
         try {
            this.showLicenseInfo();
         } catch (FlInstException exception) {
            MessageDlg.showException(this.mainPanel.getMainWindow(), exception);
         }
      }

   }

   @Override
   public void valueChanged(ListSelectionEvent event) {
      this.updateButtons();
   }

   private void updateButtons() {
      FlListBox listBox = this.getListBox("licno");
      String selected = listBox.getSelectedShortName();
      boolean hasSelection = selected != null;
      this.getButton("check").setEnabled(hasSelection);
      // Next belongs to the main panel, so this is how the panel blocks moving on without a
      // choice.
      this.mainPanel.getButton("next").setEnabled(hasSelection);
   }

   private void showLicenseInfo() throws FlInstException {
      FlListBox listBox = this.getListBox("licno");
      String selected = listBox.getSelectedShortName();
      if (selected == null) {
         return;
      }

      // Only the number before the slash is used, so the server and non-server rows of one number
      // show the same information.
      String licNo = selected.substring(0, selected.indexOf("/"));
      FlInstaller installer = this.getInstaller();
      LicenseManager.LicenseProvider licenseData = installer.getLicenseData();
      String info = FlInstLicensePanel.describeLicense(licenseData, licNo, installer.isInstallDbServer());
      new FlInfoDlg(this.mainPanel.getMainWindow(), "licinfodlg", "License_Information", info, false);
   }

   /**
    * Returns false with nothing selected. Otherwise stores number and type, maps "server" to
    * SERVER and any other type to MULTIPHYSICS on regular media, and returns the result of the
    * license panel's validateLicense; the logged values are read back from the registry after that
    * call, not taken from the local variables.
    */
   @Override
   public boolean validate2() {
      FlInstaller installer = this.getInstaller();
      FlListBox listBox = this.getListBox("licno");
      String selected = listBox.getSelectedShortName();
      if (selected == null) {
         return false;
      } else {
         int slashIndex = selected.indexOf("/");
         String licNo = selected.substring(0, slashIndex);
         this.getRegistry().setString("license.licno", licNo);
         String licType = selected.substring(slashIndex + 1);
         this.getRegistry().setString("license.lictype", licType);
         if (installer.getDvdInfo().isRegular()) {
            if ("server".equals(licType)) {
               installer.setLicenseInstallType(InstallType.SERVER);
            } else {
               installer.setLicenseInstallType(InstallType.MULTIPHYSICS);
            }
         }

         boolean valid = this.mainPanel.getLicensePanel().validateLicense(true, null);
         if (valid) {
            FlInstallRegistry registry = this.getRegistry();
            String licNoChecked = registry.getString("license.licno");
            String licTypeChecked = registry.getString("license.lictype");
            FlInstallUtil.logInfo("Using license number " + licNoChecked + " of type " + licTypeChecked);
         }

         return valid;
      }
   }

   @Override
   public boolean isEnabled() {
      // The panel is skipped for uninstall, change-features and silent runs.
      FlInstaller.Mode mode = this.getInstallerMode();
      return super.isEnabled() && mode != FlInstaller.Mode.UNINSTALL && mode != FlInstaller.Mode.CHANGEFEATURES && !this.getInstaller().isSilent();
   }
}
