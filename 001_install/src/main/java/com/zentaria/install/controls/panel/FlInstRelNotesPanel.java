/*
 * Shows the release notes of an available update during an update run. buildContent reads the
 * installed version from the update path and checks the vendor license, exiting the installer on
 * failure, then starts a background thread that looks up the update URL and loads the notes into
 * an editor pane. Next is enabled from propertyChange when the pane reports a new page, and
 * getNextButtonAction returns "cancel". When the installed version has no update, the version
 * recorded in uninstall/fl_old.ver is tried and a reinstall button is added.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.UpdateInstaller;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.util.installer.UserInteraction;
import com.zentaria.util.methods.CollectionUtil;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class FlInstRelNotesPanel extends FlInstallerPanel implements PropertyChangeListener {
   public static final String panelName = "relnotes";
   private String instDir = null;
   private FlInstallUtil.VersionInfo verInfo = null;
   private JEditorPane releaseNotesPane = null;
   /**
    * Set by propertyChange once a page has loaded; no shown code resets it.
    */
   private boolean relNotesLoaded = false;

   public FlInstRelNotesPanel(FlInstallerMainPanel mainPanel) {
      super("relnotes", mainPanel);
      this.setPropagatesEnabled(true);
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      Object source = evt.getSource();
      if (source instanceof JEditorPane) {
         JEditorPane editorPane = (JEditorPane) source;
         // Only a "page" change on the pane named releaseNotesPane counts, which setPage in
         // loadReleaseNotes produces.
         if ("releaseNotesPane".equals(editorPane.getName()) && "page".equals(evt.getPropertyName())) {
            this.relNotesLoaded = true;
            FlButton installButton = this.mainPanel.getButton("next");
            installButton.setEnabled(true);
         }
      }

   }

   @Override
   public boolean validate2() {
      return true;
   }

   @Override
   public boolean buildContent(boolean oldOpts) {
      FlInstallRegistry registry = this.getRegistry();
      if (registry.getBoolean("path.updatecurrent")) {
         FlButton flButton = this.mainPanel.getButton("install");
         flButton.setEnabled(true);
      }

      FlButton nextButton = this.mainPanel.getButton("next");
      nextButton.setEnabled(this.relNotesLoaded);
      if (oldOpts) {
         this.createNotesPane();
      }

      this.instDir = UpdateInstaller.getUpdatePath();

      try {
         this.verInfo = FlInstallUtil.readInstallVersion(new File(this.instDir));
      } catch (FlInstException exception) {
         MessageDlg.showMessage(this.mainPanel.getMainWindow(), "Failed_to_read_current_version");
         this.mainPanel.exitInstaller();
      }

      // License types from the old vendor string are stored before the vendor license is checked.
      FlInstallUtil.storeLicenseTypes(registry, registry.getString("license.old.vendorstr"));
      try {
         UpdateInstaller.checkVendorLicense(this.instDir);
      } catch (FlInstException exception) {
         MessageDlg.showMessage(this.mainPanel.getMainWindow(), exception.getMessage());
         this.mainPanel.exitInstaller();
      }

      // Back and Next stay disabled while the notes load. invokeLater then a new thread moves the
      // network fetch off the current event. Back comes back after success only when
      // options.checkupdatepostinstall is false; on any exception the user is told and Back is
      // clicked programmatically to leave the panel.
      this.mainPanel.getButton("back").setEnabled(false);
      this.mainPanel.getButton("next").setEnabled(false);
      SwingUtilities.invokeLater(() -> {
         new Thread() {
            @Override
            public void run() {
               try {
                  FlInstRelNotesPanel.this.loadReleaseNotes();
                  if (!registry.getBoolean("options.checkupdatepostinstall")) {
                     FlInstRelNotesPanel.this.mainPanel.getButton("back").setEnabled(true);
                  }
               } catch (Exception ex) {
                  QuestDlg.askCustom(FlInstRelNotesPanel.this.mainPanel.getMainWindow(), new String[]{"Connection_to_server_failed"}, new String[]{"ok"}, new String[]{"OK"}, "ok");
                  FlInstRelNotesPanel.this.mainPanel.getButton("back").setEnabled(true);
                  FlInstRelNotesPanel.this.mainPanel.getButton("back").doClick();
               }

            }
         }.start();
      });
      return true;
   }

   @Override
   public void onHide() {
      // Resets the pane to empty plain text so stale notes are not shown when the panel is shown
      // again.
      this.releaseNotesPane.setContentType("text");
      this.releaseNotesPane.setText("");
   }

   public void createNotesPane() {
      this.releaseNotesPane = new JEditorPane();
      this.releaseNotesPane.setName("releaseNotesPane");
      this.releaseNotesPane.setEditable(false);
      this.releaseNotesPane.addPropertyChangeListener(this);
      this.releaseNotesPane.addHyperlinkListener(new HyperlinkListener() {
         @Override
         public void hyperlinkUpdate(HyperlinkEvent event) {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
               FlInstallUtil.openInBrowser(event.getURL());
            }

         }
      });
      // Constants 20 and 30 are VERTICAL_SCROLLBAR_AS_NEEDED and HORIZONTAL_SCROLLBAR_AS_NEEDED;
      // the preferred width of 1 leaves the width to the layout while fixing the height at 300.
      JScrollPane scrollPane = new JScrollPane(this.releaseNotesPane, 20, 30);
      scrollPane.setPreferredSize(new Dimension(1, 300));
      this.addComponent(scrollPane, 2, 0, 1);
   }

   @Override
   public String[] getButtonNames() {
      return new String[]{"product_information", "back", "next", "cancel"};
   }

   @Override
   public String getNextButtonAction() {
      return "cancel";
   }

   @Override
   public String getPanelId() {
      return "relnotes";
   }

   /**
    * Three sources: a manual update uses relnotes.html from the install sets folder if it exists;
    * otherwise the update URL for the installed version is fetched, then the previous version is
    * tried; with no URL the pane shows the up-to-date message.
    */
   private void loadReleaseNotes() throws FlInstException, IOException, UserInteraction.AbortException {
      URL url = null;
      this.releaseNotesPane.setContentType("text");
      this.releaseNotesPane.setText("Loading release notes...");
      if (this.getRegistry().getBoolean("options.manualupdate")) {
         File notesFile = new File(this.getRegistry().getString("options.manualupdate.installsets"), "relnotes.html");
         if (notesFile.exists()) {
            url = notesFile.toURI().toURL();
         }
      } else {
         String instArch = UpdateInstaller.getInstalledArch();
         // The error handler used during the fetch labels its exit action "Cancel".
         FlInstInstallPanelCommon.InstallErrorHandler errHandler = new FlInstInstallPanelCommon.InstallErrorHandler(this.mainPanel) {
            @Override
            public String getExitLabel() {
               return "Cancel";
            }
         };
         String updateUrl = UpdateInstaller.fetchUpdateUrl(this.verInfo, instArch, FlInstallUtil.getVendorString(this.getRegistry()), errHandler);
         if (!updateUrl.isEmpty()) {
            url = new URL(updateUrl);
            UpdateInstaller.setCurrentVersion(this.verInfo);
         } else {
            File installDir = new File(this.instDir);
            File infoFile = new File(new File(installDir, "uninstall"), "fl_old.ver");
            FlInstallUtil.VersionInfo prevVerInfo = FlInstallUtil.VersionInfo.readFromFile(infoFile);
            // The previous version is used only if its file gives a name and it has an update URL;
            // verInfo is replaced and "reinstall" is appended after the normal buttons. url stays
            // null here, so the up-to-date text is still shown.
            if (prevVerInfo.getName() != null && !UpdateInstaller.fetchUpdateUrl(prevVerInfo, instArch, FlInstallUtil.getVendorString(this.getRegistry()), errHandler).isEmpty()) {
               this.verInfo = prevVerInfo;
               UpdateInstaller.setCurrentVersion(this.verInfo);
               String[] buttons = this.getButtonNames();
               buttons = CollectionUtil.insert(buttons, new String[]{"reinstall"}, buttons.length);
               this.mainPanel.setVisibleButtons(buttons);
            }
         }
      }

      if (url == null) {
         this.releaseNotesPane.setContentType("text");
         this.releaseNotesPane.setText("Your ZENTARIA installation is up to date");
      } else {
         this.releaseNotesPane.setContentType("text/html");
         this.releaseNotesPane.setPage(url);
      }

   }

   @Override
   public void onLeave() {
      this.mainPanel.goToNextPanel();
   }
}
