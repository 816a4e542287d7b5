/*
 * Wizard page where the user picks how an update is obtained: direct download, download through a
 * proxy with host, port and credentials, or a local update file. The layout and listeners are
 * created once, and loadSettings copies the registry values into the controls on every initialize.
 * Clicking a method radio button writes the proxy and manual flags to the shared registry at once
 * and greys out the unused fields. validate2 checks the chosen method's input, asks the user
 * whether to continue past each proxy problem, stores the proxy settings, and installs a manual
 * update file when its path differs from the stored one.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.UpdateInstaller;
import com.zentaria.install.controls.ExtensionFileFilter;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlImageIcon;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlPanel;
import com.zentaria.install.controls.widgets.FlPasswordField;
import com.zentaria.install.controls.widgets.FlRadioButton;
import com.zentaria.install.controls.widgets.FlTextField;
import com.zentaria.util.exceptions.FlException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.BorderFactory;

public class FlUpdateOptionsPanel extends FlInstallerPanel {
  public static final String PANEL_ID = "updateoptions";
  private Image image;

  public FlUpdateOptionsPanel(final FlInstallerMainPanel mainPanel) {
    super("updateoptions", mainPanel);
    this.setPropagatesEnabled(true);
    // Every time this page is constructed, the post-install update check is switched off in the
    // registry.
    this.getRegistry().setBoolean("options.checkupdatepostinstall", false);
  }

  @Override
  public boolean buildContent(final boolean firstRun) {
    // Only a first run creates the components and attaches listeners, so listeners are never added
    // twice to the same controls. loadSettings runs every time so the controls mirror the
    // registry.
    if (firstRun) {
      this.buildLayout();
      this.registerListeners();
    }
    this.loadSettings();
    return true;
  }

  public void buildLayout() {
    final String installPath = UpdateInstaller.getUpdatePath();
    // The update counts as a server update when a "server" entry exists under the update path, and
    // that choice selects the banner image.
    final boolean serverUpdate = new File(installPath, "server").exists();
    this.image = new FlImageIcon(serverUpdate ? "modnav_server" : "modnav_femlab", "png").getImage();
    final FlPanel imagePanel = new FlPanel() {
      protected void paintComponent(final Graphics g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (FlUpdateOptionsPanel.this.image != null) {
          // Centers the image with a 1 px offset: for a 400 px wide panel and a 300 px image, x =
          // (400 - 300) / 2 + 1 = 51.
          final int x = (this.getWidth() - FlUpdateOptionsPanel.this.image.getWidth(this)) / 2 + 1;
          final int y = (this.getHeight() - FlUpdateOptionsPanel.this.image.getHeight(this)) / 2 + 1;
          g.drawImage(FlUpdateOptionsPanel.this.image, x, y, this);
        }
      }
    };
    imagePanel.setBackground(Color.WHITE);
    imagePanel.setPreferredSize(new Dimension(400, 230));
    imagePanel.setBorder(BorderFactory.createEtchedBorder());
    this.setFill(GridBagConstraints.BOTH);
    // The huge vertical weight gives nearly all spare height to the image panel. resetWeights then
    // keeps later components from inheritting that weight.
    this.setWeightY(1000000.0f);
    this.addComponent(imagePanel, 0, 0);
    this.resetWeights();
    final FlGridBagPanel connectionPanel = new FlGridBagPanel("connectionPanel");
    connectionPanel.setFill(GridBagConstraints.HORIZONTAL);
    connectionPanel.setWeightX(1000000.0f);
    connectionPanel.setTitledBorder("Update_method");
    // Rows inside the connection panel: 0 direct, 1 proxy choice, 2 proxy fields, 3 manual choice,
    // 4 manual file fields.
    connectionPanel.addComponent(new FlRadioButton("directdownload", "Direct_download"), 0, 0);
    connectionPanel.addComponent(new FlRadioButton("proxydownload", "Download_via_proxy_server"), 1, 0);
    final FlGridBagPanel proxyPanel = new FlGridBagPanel("proxysettings");
    proxyPanel.setFill(GridBagConstraints.HORIZONTAL);
    proxyPanel.addComponent(new FlLabel("hostnamelabel", "Host_name:"), 0, 0);
    // Spare width is shared 40:10:20:20 among the host, port, user and password fields, and labels
    // get none. For example, 90 spare pixels give 40, 10, 20 and 20.
    proxyPanel.setWeightX(40.0f);
    proxyPanel.addComponent(new FlTextField("proxyhost", 12), 0, 1);
    proxyPanel.setWeightX(0.0f);
    proxyPanel.addComponent(new FlLabel("portnumberlabel", "Port_number:"), 0, 2);
    proxyPanel.setWeightX(10.0f);
    proxyPanel.addComponent(new FlTextField("proxyport", 4), 0, 3);
    proxyPanel.setWeightX(0.0f);
    proxyPanel.addComponent(new FlLabel("usernamelabel", "Username:"), 0, 4);
    proxyPanel.setWeightX(20.0f);
    proxyPanel.addComponent(new FlTextField("proxyuser", 8), 0, 5);
    proxyPanel.setWeightX(0.0f);
    proxyPanel.addComponent(new FlLabel("passwordlabel", "Password:"), 0, 6);
    proxyPanel.setWeightX(20.0f);
    proxyPanel.addComponent(new FlPasswordField("proxypassword", 8), 0, 7);
    proxyPanel.setWeightX(0.0f);
    connectionPanel.addComponent(proxyPanel, 2, 0);
    connectionPanel.addComponent(new FlRadioButton("manualdownload", "Manual_download"), 3, 0);
    final FlGridBagPanel manualPanel = new FlGridBagPanel("manualsettings");
    manualPanel.setFill(GridBagConstraints.HORIZONTAL);
    manualPanel.addComponent(new FlLabel("browselabel", "Update_file:"), 0, 0);
    manualPanel.setWeightX(40.0f);
    manualPanel.addComponent(new FlTextField("updatefilefield", 8), 0, 1);
    manualPanel.resetWeights();
    manualPanel.addComponent(new FlButton("browseupdatebutton", "Browse..."), 0, 2);
    connectionPanel.addComponent(manualPanel, 4, 0);
    this.addComponent(connectionPanel, 1, 0);
    this.addFiller(false, true);
    // Runs after every control has been added and before registerListeners looks the controls up
    // by name.
    this.registerControls();
  }

  private void registerListeners() {
    this.getRadioButton("directdownload").addActionListener(this);
    this.getRadioButton("proxydownload").addActionListener(this);
    this.getRadioButton("manualdownload").addActionListener(this);
    this.getButton("browseupdatebutton").addActionListener(this);
  }

  private void loadSettings() {
    final FlInstallRegistry registry = this.getRegistry();
    // Direct is selected only when neither flag is set. If both flags are set, both radio buttons
    // start selected, until a click in actionPerformed restores a single choice.
    final boolean direct = !registry.getBoolean("options.proxy") && !registry.getBoolean("options.manualupdate");
    this.getRadioButton("directdownload").setSelected(direct);
    this.getRadioButton("proxydownload").setSelected(registry.getBoolean("options.proxy"));
    this.getRadioButton("manualdownload").setSelected(registry.getBoolean("options.manualupdate"));
    this.getTextField("proxyhost").setText(registry.getString("options.proxy.host"));
    this.getTextField("proxyport").setText(registry.getString("options.proxy.port"));
    this.getTextField("proxyuser").setText(registry.getString("options.proxy.user"));
    this.getPasswordField("proxypassword").setText(registry.getString("options.proxy.password"));
    this.getTextField("updatefilefield").setText(registry.getString("options.manualupdate.file"));
    // These calls also write the same flags back to the registry, besides greying out the unused
    // fields.
    this.setProxyEnabled(registry.getBoolean("options.proxy"));
    this.setManualEnabled(registry.getBoolean("options.manualupdate"));
    this.mainPanel.updateBannerIcon();
  }

  @Override
  public String getPanelId() {
    return "updateoptions";
  }

  @Override
  public String[] getButtonNames() {
    return new String[]{"product_information", "next", "cancel"};
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // Exclusivity among the three method buttons is enforced here by hand: the clicked one is
    // selected and the others cleared.
    final String[] buttons = {"directdownload", "proxydownload", "manualdownload"};
    // The source component's name serves as the command, not the event's action command.
    final String command = ((Component)e.getSource()).getName();

    if (Arrays.asList(buttons).contains(command)) {
      for (final String name : buttons) {
        if (name.equals(command)) {
          this.getRadioButton(name).setSelected(true);
        } else {
          this.getRadioButton(name).setSelected(false);
        }
      }

      if (command.equals("directdownload")) {
        this.setProxyEnabled(false);
        this.setManualEnabled(false);
      } else if (command.equals("proxydownload")) {
        this.setProxyEnabled(true);
        this.setManualEnabled(false);
      } else if (command.equals("manualdownload")) {
        this.setProxyEnabled(false);
        this.setManualEnabled(true);
      }
    } else if (command.equals("browseupdatebutton")) {
      this.browseUpdateFile();
    } else {
      // Any other source falls through to the base class handler, which does nothing.
      super.actionPerformed(e);
    }
  }

  private void setProxyEnabled(final boolean enable) {
    // The flag is stored at once, so the chosen method is kept in the registry even if validation
    // never passes.
    this.getRegistry().setBoolean("options.proxy", enable);
    final Color color = enable ? Color.BLACK : Color.GRAY;
    // Inactive text fields become non-editable rather than disabled, and their labels turn gray.
    this.getGridBagPanel("proxysettings").setEnabled(enable);
    this.getLabel("hostnamelabel").setForeground(color);
    this.getTextField("proxyhost").setEditable(enable);
    this.getLabel("portnumberlabel").setForeground(color);
    this.getTextField("proxyport").setEditable(enable);
    this.getLabel("usernamelabel").setForeground(color);
    this.getTextField("proxyuser").setEditable(enable);
    this.getLabel("passwordlabel").setForeground(color);
    this.getPasswordField("proxypassword").setEditable(enable);
  }

  private void setManualEnabled(final boolean enable) {
    this.getRegistry().setBoolean("options.manualupdate", enable);
    final Color color = enable ? Color.BLACK : Color.GRAY;
    this.getLabel("browselabel").setForeground(color);
    this.getTextField("updatefilefield").setEditable(enable);
    this.getButton("browseupdatebutton").setEnabled(enable);
    this.getGridBagPanel("manualsettings").setEnabled(enable);
  }

  @Override
  public boolean validate2() {
    final FlInstallRegistry registry = this.getRegistry();

    // When the connection panel is hidden, validation passes and nothing is saved.
    if (this.getControl("connectionPanel").isVisible()) {
      if (this.getRadioButton("proxydownload").isSelected()) {
        final String port = this.getTextField("proxyport").getText().trim();
        final String host = this.getTextField("proxyhost").getText().trim();
        final String user = this.getTextField("proxyuser").getText().trim();
        final char[] passwordChars = this.getPasswordField("proxypassword").getPassword();
        final String password = new String(passwordChars);

        // Every proxy problem asks "Continue anyway" with "no" as the default. Answering no keeps
        // the user on the page, and yes goes on and saves the values as entered.
        if (host.isEmpty() && "no".equals(QuestDlg.askCustom(this.mainPanel.getMainWindow(), new String[]{"You_haven't_specified_a_proxy_server_host", "Continue_anyway"}, new String[]{"yes", "no"}, new String[]{"Yes", "No"}, "no"))) {
          return false;
        }
        if (!port.isEmpty()) {
          try {
            // For "70000" the range question is shown, "abc" throws and reaches the integer
            // question, and an empty port gets the missing-port question.
            final int p = Integer.parseInt(port);
            if ((p < 1 || p > 65535) && "no".equals(QuestDlg.askCustom(this.mainPanel.getMainWindow(), new String[]{"Proxy_server_port_number_must_be_between_1_and_65535", "Continue_anyway"}, new String[]{"yes", "no"}, new String[]{"Yes", "No"}, "no"))) {
              return false;
            }
          }
          catch (Exception e) {
            if ("no".equals(QuestDlg.askCustom(this.mainPanel.getMainWindow(), new String[]{"Proxy_server_port_number_must_be_an_integer", "Continue_anyway"}, new String[]{"yes", "no"}, new String[]{"Yes", "No"}, "no"))) {
              return false;
            }
          }
        }
        else if ("no".equals(QuestDlg.askCustom(this.mainPanel.getMainWindow(), new String[]{"You_haven't_specified_port_for_the_proxy_server", "Continue_anyway"}, new String[]{"yes", "no"}, new String[]{"Yes", "No"}, "no"))) {
          return false;
        }
        // Proxy values are written only after every question has been passed. The password is
        // stored as a plain String built from the field's characters.
        registry.setBoolean("options.proxy", true);
        registry.setString("options.proxy.port", port);
        registry.setString("options.proxy.host", host);
        registry.setString("options.proxy.user", user);
        registry.setString("options.proxy.password", password);
      }
      if (this.getRadioButton("manualdownload").isSelected()) {
        final String file = this.getTextField("updatefilefield").getText().trim();
        if (file.isEmpty()) {
          MessageDlg.showMessage(this.mainPanel.getMainWindow(), "Select_update_file");
          return false;
        }
        final File f = new File(file);
        // canRead is false both for a missing file and for one that cannot be read.
        if (!f.canRead()) {
          MessageDlg.showMessage(this.mainPanel.getMainWindow(), "#" + LocaleManager.translate("Update_file_does_not_exist_or_is_not_readable") + ".\n" + LocaleManager.translate("Make_sure_the_administrator_user_has_read_access_to_the_file"));
          return false;
        }
        // The update is installed only when the absolute path differs from the stored manual
        // update file, so resubmitting the same path skips the install.
        if (!registry.getString("options.manualupdate.file").equals(f.getAbsolutePath())) {
          try {
            UpdateInstaller.installManualUpdate(f);
          }
          catch (FlException ex) {
            // An installation failure shows its message and keeps the user on this page.
            MessageDlg.showMessage(this.mainPanel.getMainWindow(), ex.getMessage());
            return false;
          }
        }
      }
    }
    return true;
  }

  @Override
  public boolean isEnabled() {
    final FlInstaller.Mode mode = this.getInstallerMode();
    // The page reports itself disabled in UNINSTALL mode, whatever the inherited enabled state.
    return super.isEnabled() && mode != FlInstaller.Mode.UNINSTALL;
  }

  private void browseUpdateFile() {
    // The chooser offers only ".dat" data files and starts from the path currently in the text
    // field.
    final ExtensionFileFilter[] filters = new ExtensionFileFilter[]{new ExtensionFileFilter(new String[]{"dat"}, "Data_file")};
    File selectedFile = InstallUtil.chooseFile(this.mainPanel.getMainWindow(), "Browse_update_file", filters, filters[0], 0, this.getTextField("updatefilefield").getTrimmedText());

    // A cancelled dialog (null) or a file that does not exist leaves the text field unchanged.
    if (selectedFile != null && selectedFile.exists()) {
      this.getTextField("updatefilefield").setText(selectedFile.getAbsolutePath());
    }
  }
}
