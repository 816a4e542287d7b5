/*
 * Base class for license panels that builds the license agreement block, a read-only text area
 * above accept and do-not-accept radio buttons, and reads the agreement text from the installer's
 * media root. The text is loaded only when the run is not an update or the update is manual. If
 * the file cannot be read or is empty, the user is told, the installer is exited with code 4 and a
 * RuntimeException is thrown, so a caller never gets an empty agreement back.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlRadioButtonPanel;
import com.zentaria.install.controls.widgets.FlTextArea;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlLocale;

import java.io.BufferedReader;
import java.io.File;

import javax.swing.JScrollPane;

abstract public class FlInstLicensePanelCommon extends FlInstallerPanel {
   public FlInstLicensePanelCommon(String name, FlInstallerMainPanel mainPanel) {
      super(name, mainPanel);
   }

   /**
    * comlicPath2 is passed as readLicenseText's first parameter and comlicPath as its second, so
    * comlicPath is the path tried first and comlicPath2 is the fallback.
    */
   protected FlGridBagPanel buildLicensePanel(String comlicPath, String comlicPath2) {
      FlGridBagPanel panel = new FlGridBagPanel("licagreepanel");
      panel.setPropagatesEnabled(true);
      FlTextArea textArea = new FlTextArea("lictext", 8, 1);
      textArea.setEditable(false);
      FlInstallRegistry registry = this.getRegistry();
      // In a non-manual update no file is read and the text area stays empty, so a missing
      // agreement file does not stop such an update.
      if (this.getInstallerMode() != FlInstaller.Mode.UPDATE || registry.getBoolean("options.manualupdate")) {
         String licenseText = this.readLicenseText(comlicPath2, comlicPath);
         textArea.setText(licenseText);
      }

      // Swing constants 22 and 30 are VERTICAL_SCROLLBAR_ALWAYS and
      // HORIZONTAL_SCROLLBAR_AS_NEEDED.
      JScrollPane scrollPane = new JScrollPane(textArea, 22, 30);
      scrollPane.setName("licscroll");
      // Keeps the grid bag layout from shrinking the text below its preferred size.
      scrollPane.setMinimumSize(scrollPane.getPreferredSize());
      // The huge weights make the scroll pane take nearly all spare space; they are reset so later
      // components get default weights.
      panel.setWeights(1.0E9F, 1.0E9F);
      panel.addComponent(scrollPane, 0, 0, 1, 100, 1);
      panel.resetWeights();
      String[] buttonNames = new String[]{"accept", "notaccept"};
      // The accept label is translated here and wrapped in a 500 px HTML div so long text wraps,
      // while the second label is passed on untranslated as a key.
      String item1 = String.format("#<html><div style=\"width:%dpx;\">%s</div></html>", new Object[]{500, FlLocale.getString("I_accept_the_terms_of_the_license_agreement")});
      String[] buttonLabels = new String[]{item1, "I_do_not_accept_the_terms_of_the_license_agreement"};
      FlRadioButtonPanel radioPanel = new FlRadioButtonPanel("licradiopanel", buttonLabels, buttonNames);
      radioPanel.setPropagatesEnabled(true);
      panel.addComponent(radioPanel, 1, 0);
      panel.addHorizontalSpacer(1, 1);
      return panel;
   }

   /**
    * licData1 is tried first under the media root; licData2 is used only when licData1 is not a
    * file.
    */
   protected String readLicenseText(String licData2, String licData1) {
      File licFile = new File(this.getInstaller().getCdRootDir(), licData1);
      if (!FlFileUtil.isFile(licFile)) {
         licFile = new File(this.getInstaller().getCdRootDir(), licData2);
      }

      BufferedReader reader = null;

      StringBuffer licTextBuffer;
      try {
         reader = FlFileUtil.openReader(licFile);
         licTextBuffer = new StringBuffer(20000);
         String textLine = reader.readLine();

         while (textLine != null) {
            // Each line is indented by two spaces and ends with a newline, so a one-line file
            // "Terms" gives "  Terms\n".
            licTextBuffer.append("  ").append(textLine).append('\n');
            textLine = reader.readLine();
         }

         String licText = licTextBuffer.toString();
         // An empty file falls through to the failure path just like a read error.
         if (licText.length() > 0) {
            return licText;
         }
      }
      catch (Exception e) {
         FlInstallUtil.logError("Could not load license agreement");
         FlInstallUtil.logException(e);
      }
      finally {
         try {
            if (reader != null) {
               reader.close();
            }
         } catch (Throwable closeException) {
           // Failures on close are ignored
         }
      }

      // Reached after an exception or an empty file: the user sees the message, the installer
      // exits with code 4, and the throw keeps the method from returning without text.
      licTextBuffer = new StringBuffer();
      licTextBuffer.append("Could_not_load_license_agreement");
      String[] options = new String[]{"ok"};
      String[] optionsText = new String[]{"OK"};
      String defaultOption = "ok";
      QuestDlg.askCustom(this.mainPanel.getMainWindow(), licTextBuffer.toString().split("\n"), options, optionsText, defaultOption);
      FlInstallUtil.logError("License agreement is empty");
      FlInstallUtil.exitInstaller(4);
      throw new RuntimeException("Could not load license agreement");
   }
}
