/*
 * Builds and runs the installer page for server service settings: the listening port, the Windows
 * service start type and account, a default local administrator, Windows-group role mapping, and
 * the shared working directory and primary host used when the server runs on several computers.
 * buildContent lays out the controls by platform and mode, and loadSettings fills them from the
 * install registry. Action and text-change events write each edit back to the registry and switch
 * dependent controls on or off. validate2 checks everything when the user leaves the page.
 * Temporary paths created by the service test are deleted when the page hides and again by a
 * shutdown hook.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallConstants;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlCheckBox;
import com.zentaria.install.controls.widgets.FlComboBox;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlPasswordField;
import com.zentaria.install.controls.widgets.FlTextField;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.classes.ProcessRunner;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.FlStringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.swing.text.JTextComponent;

public class FlInstServiceConfigurationPanel extends FlInstallerPanel {
   /**
    * Component name of the service checkbox; the same string is passed to the superclass
    * constructor and returned by getPanelId.
    */
   public static final String serviceComponentName = "service";
   /**
    * Secondary-mode flag the controls were last built for; buildContent compares it with the
    * installer's current mode to decide whether the layout must be rebuilt.
    */
   private boolean drawnSecondary = false;
   /**
    * Name of the versioned subfolder placed under a chosen shared directory. The static
    * initializer sets it once: it drops as many leading characters of the compressed version name
    * as "ZENTARIA" is long, which is eight, and puts "v" before the rest and "server" after it.
    */
   private static final String prefsSubdirName;
   /**
    * Paths handed to InstallUtil.testService in validate2; onHide and the shutdown hook pass them
    * to InstallUtil.deletePaths after the prefs-dir set.
    */
   private final Deque<Path> serviceTestPathsToDelete;
   /**
    * Shared-directory paths handed to InstallUtil.testService; they are deleted before the
    * service-test paths both in onHide and in the shutdown hook.
    */
   private final Deque<Path> prefsDirPathsToDelete;
   /**
    * Null until validate2 first finds paths to delete; from then on the same hook is kept, so it
    * is registered with the runtime at most once per panel.
    */
   private Thread cleanUpShutdownHook;

   /**
    * Both deques are created here, before any test can run, because validate2, onHide and the
    * shutdown hook all read them.
    */
   public FlInstServiceConfigurationPanel(FlInstallerMainPanel owner) {
      super("service", owner);
      this.serviceTestPathsToDelete = new ArrayDeque<>();
      this.prefsDirPathsToDelete = new ArrayDeque<>();
   }

   @Override
   public void onActivate() {
   }

   /**
    * Fills role data when installing a server. Rebuilds the controls only on first use or when the
    * secondary mode has changed since the last build. Reloads the values from the registry on
    * every call, so edits stored earlier reappear when the user comes back to the page. Always
    * returns true.
    */
   @Override
   public boolean buildContent(boolean init) {
      FlInstaller installer = this.getInstaller();
      if (installer.isInstallServer()) {
         this.getRegistry().fillRoles();
      }

      // removeAll must come before buildPanel because the primary and secondary layouts differ;
      // listeners are then attached again to the fresh controls.
      if (init || this.drawnSecondary != installer.isSecondary()) {
         this.removeAll();
         this.buildPanel();
         this.addListeners();
      }

      this.loadSettings();
      return true;
   }

   /**
    * Lays out the page row by row, with r as the next free grid row. A primary install gets the
    * port field, the administrator controls and the multi-computer checkbox; a secondary install
    * gets the primary-port field and no admin panel. Windows adds the service checkbox and
    * settings panel and, on a primary install that is not a DB server, the Windows authentication
    * mapping. Control names are the keys later passed to getTextField, getCheckBox and the other
    * getters, so renaming a control means renaming every lookup.
    */
   public void buildPanel() {
      int r = 0;
      FlInstaller installer = this.getInstaller();
      boolean secondary = installer.isSecondary();
      // A DB-server install uses the Model Manager wording and gets neither the multi-computer
      // section nor the Windows authentication section.
      boolean isServer = installer.isInstallDbServer();
      if (!secondary) {
         FlGridBagPanel portPanel = new FlGridBagPanel("portpanel");
         portPanel.setFill(GridBagConstraints.HORIZONTAL);
         portPanel.setWeightX(0.0F);
         portPanel.setTitledBorder("Basic_settings");
         String portLabel = isServer ?
                 "Default_Model_Manager_Server_port:" :
                 "Default_ZENTARIA_Server_port:";
         portPanel.addComponent(new FlLabel("serviceportlabel", portLabel), 0, 0);
         portPanel.setWeightX(50.0F);
         portPanel.addComponent(new FlTextField("serviceport", 4), 0, 1);
         this.addComponent(portPanel, r++, 0, 1, 2, 1);
      }

      if (SystemUtil.isWindows()) {
         String serviceCheckBoxLabel;
         if (!secondary) {
            serviceCheckBoxLabel = isServer ?
                    "Install_Model_Manager_Server_as_a_Windows_service" :
                    "Install_ZENTARIA_Server_as_a_Windows_service";
            this.addComponent(new FlCheckBox("service", serviceCheckBoxLabel), r, 0, 1);
         } else {
            serviceCheckBoxLabel = "Install_secondary_ZENTARIA_Server_as_a_Windows_service";
            this.addComponent(new FlCheckBox("service", serviceCheckBoxLabel), r, 0, 1);
         }

         // On Windows the admin checkbox sits beside the service checkbox in the same row, and the
         // service and admin panels share the row below.
         if (!secondary) {
            this.addComponent(new FlCheckBox("createadmin", "Create_default_local_administrative_user"), r, 1, 1);
         }

         ++r;
         FlGridBagPanel servicePanel = new FlGridBagPanel("servicepanel");
         servicePanel.setFill(GridBagConstraints.HORIZONTAL);
         servicePanel.setWeightX(0.0F);
         servicePanel.setTitledBorder("Windows_service_settings");
         servicePanel.addComponent(new FlLabel("servicestartlabel", "Startup:"), 1, 0);
         servicePanel.setWeightX(20.0F);
         // Display keys and short names are paired by position. The short name is what validate2
         // stores under options.service.start and what loadSettings selects again.
         servicePanel.addComponent(new FlComboBox("servicestart", new String[]{"Disabled", "Manual", "Automatic", "Delayed_Auto"}, new String[]{"disabled", "demand", "auto", "delayed-auto"}), 1, 1);
         servicePanel.setWeightX(0.0F);

         servicePanel.addComponent(new FlLabel("serviceaccountlabel", "Service_account:"), 2, 0);
         servicePanel.setWeightX(20.0F);
         // The short name "custom" makes setServiceControlsEnabled show the username and password
         // rows. The other three short names are the only values setServiceAccount treats as
         // built-in accounts.
         servicePanel.addComponent(new FlComboBox("serviceaccountcombo", new String[]{"#LocalService", "#LocalSystem", "#NetworkService", "Custom"}, new String[]{"LocalService", "LocalSystem", "NetworkService", "custom"}), 2, 1);
         servicePanel.setWeightX(0.0F);

         servicePanel.addComponent(new FlLabel("serviceaccountusernamelabel", "Username:"), 3, 0);
         servicePanel.setWeightX(20.0F);
         FlTextField tf = new FlTextField("serviceaccountusername", 8);
         // Leaving the username field normalizes the typed account name through
         // normalizeServiceAccount, which can rewrite a local-computer prefix to the .\ form.
         tf.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
               FlInstServiceConfigurationPanel.this.normalizeServiceAccount();
            }

            @Override
            public void focusGained(FocusEvent e) {
            }
         });
         servicePanel.addComponent(tf, 3, 1);
         servicePanel.setWeightX(0.0F);

         servicePanel.addComponent(new FlLabel("servicepasswordlabel", "Password:"), 4, 0);
         servicePanel.setWeightX(20.0F);
         servicePanel.addComponent(new FlPasswordField("servicepassword", 8), 4, 1);
         servicePanel.setWeightX(0.0F);

         servicePanel.addFiller(false, true);
         this.addComponent(servicePanel, r, 0, 1);
         if (!secondary) {
            this.addComponent(this.createAdminPanel(), r++, 1, 1);
         }

         ++r;
      } else {
         // Without Windows there is no service section, so on a primary install the admin checkbox
         // and panel sit alone in column 0 of their own rows.
         if (!secondary) {
            this.addComponent(new FlCheckBox("createadmin", "Create_default_local_administrative_user"), r, 0, 1);
         }

         ++r;
         if (!secondary) {
            this.addComponent(this.createAdminPanel(), r++, 0, 1);
         }

         ++r;
      }

      // The multi-computer section is built for both primary and secondary installs. Only a
      // primary install gets the checkbox that turns it on, and only a secondary install gets the
      // primary port field.
      if (!isServer) {
         int r2 = 0;
         if (!secondary) {
            this.addComponent(new FlCheckBox("allowsecondary", "Support_running_ZENTARIA_Server_on_multiple_computers"), r++, 0, 1);
         }

         FlGridBagPanel secondaryGroup = new FlGridBagPanel("secondarypanel");
         secondaryGroup.setFill(GridBagConstraints.HORIZONTAL);
         if (!secondary) {
            secondaryGroup.setTitledBorder("Settings_for_multiple_computers");
         } else {
            secondaryGroup.setTitledBorder("Secondary_ZENTARIA_Server_settings");
         }

         FlGridBagPanel secondaryPanel = new FlGridBagPanel("secondarysettingspanel");
         secondaryPanel.setFill(GridBagConstraints.HORIZONTAL);
         secondaryPanel.setWeightX(0.0F);
         secondaryPanel.addComponent(new FlLabel("prefsdirlabel", "Shared_working_directory:"), r2, 0);
         secondaryPanel.setWeightX(1.0F);
         secondaryPanel.addComponent(new FlTextField("prefsdir", 8), r2, 1);
         secondaryPanel.setWeightX(0.0F);
         secondaryPanel.addComponent(new FlButton("browseprefsdir", "Browse..."), r2++, 2);

         secondaryPanel.setWeightX(0.0F);
         secondaryPanel.addComponent(new FlLabel("primaryhostlabel", "Primary_server_hostname:"), r2, 0);
         secondaryPanel.setWeightX(1.0F);
         secondaryPanel.addComponent(new FlTextField("primaryhost", 8), r2++, 1, 1, 2);
         secondaryPanel.setWeightX(0.0F);
         if (secondary) {
            secondaryPanel.setWeightX(0.0F);
            secondaryPanel.addComponent(new FlLabel("primaryportlabel", "Primary_server_port"), r2, 0);
            secondaryPanel.setWeightX(1.0F);
            secondaryPanel.addComponent(new FlTextField("primaryport", 8), r2++, 1, 1, 2);
            secondaryPanel.setWeightX(0.0F);
         }

         secondaryGroup.addComponent(secondaryPanel, 0, 0, 1);
         if (!secondary) {
            this.addComponent(secondaryGroup, r++, 0, 1, 2, 1);
         } else {
            this.addComponent(secondaryGroup, r++, 0, 1);
         }
      }

      // Each role field has a Check_names button that actionPerformed routes to setMappedRoleText.
      if (SystemUtil.isWindows() && !secondary && !isServer) {
         this.addComponent(new FlCheckBox("usewaffle", "Use_Windows_authentication"), r++, 0, 1);
         FlGridBagPanel authPanel = new FlGridBagPanel("authpanel");
         authPanel.setFill(GridBagConstraints.HORIZONTAL);
         authPanel.setTitledBorder("Windows_authentication_mapping");
         FlGridBagPanel authGroup = new FlGridBagPanel("rolespanel");
         authGroup.setFill(GridBagConstraints.HORIZONTAL);
         authGroup.setWeightX(0.0F);
         authGroup.addComponent(new FlLabel("adminrolelabel", "Administrators:"), 0, 1);
         authGroup.setWeightX(1.0F);
         authGroup.addComponent(new FlTextField("adminrole", 8), 0, 2);
         authGroup.setWeightX(0.0F);
         authGroup.addComponent(new FlButton("checkadminrole", "Check_names"), 0, 3);
         authGroup.addComponent(new FlLabel("poweruserrolelabel", "Power_users:"), 1, 1);
         authGroup.setWeightX(1.0F);
         authGroup.addComponent(new FlTextField("poweruserrole", 8), 1, 2);
         authGroup.setWeightX(0.0F);
         authGroup.addComponent(new FlButton("checkpoweruserrole", "Check_names"), 1, 3);
         authGroup.addComponent(new FlLabel("userrolelabel", "Users:"), 2, 1);
         authGroup.setWeightX(1.0F);
         authGroup.addComponent(new FlTextField("userrole", 8), 2, 2);
         authGroup.setWeightX(0.0F);
         authGroup.addComponent(new FlButton("checkuserrole", "Check_names"), 2, 3);
         authGroup.addComponent(new FlLabel("guestrolelabel", "Guests:"), 3, 1);
         authGroup.setWeightX(1.0F);
         authGroup.addComponent(new FlTextField("guestrole", 8), 3, 2);
         authGroup.setWeightX(0.0F);
         authGroup.addComponent(new FlButton("checkguestrole", "Check_names"), 3, 3);
         authPanel.addComponent(authGroup, 0, 0, 1);
         this.addComponent(authPanel, r++, 0, 1, 2, 1);
      }

      // A huge vertical weight makes the empty pad row take all spare height, so the rows above
      // stay packed at the top of the page.
      this.setWeightY(1.0E10F);
      this.addComponent(new FlLabel("verticalpad", ""), r++, 0);
      this.resetWeights();
      this.registerControls();
      // Admin controls start enabled here; loadSettings then sets them from the stored createadmin
      // flag.
      this.setAdminControlsEnabled(true);
      // Set last, recording which mode this layout matches for the next check in buildContent.
      this.drawnSecondary = secondary;
   }

   /**
    * Builds the username, temporary password and confirmation fields that validate2 reads;
    * buildPanel calls it only for a primary install.
    */
   private FlGridBagPanel createAdminPanel() {
      FlGridBagPanel panel = new FlGridBagPanel("createadminpanel");
      panel.setFill(GridBagConstraints.HORIZONTAL);
      panel.setWeightX(0.0F);
      panel.setTitledBorder("Default_local_administrative_user");
      panel.addComponent(new FlLabel("adminlabel", "Username:"), 1, 0);
      panel.setWeightX(20.0F);
      panel.addComponent(new FlTextField("admin", 8), 1, 1);
      panel.setWeightX(0.0F);
      panel.addComponent(new FlLabel("adminpasswordlabel", "Temporary_password:"), 2, 0);
      panel.setWeightX(20.0F);
      panel.addComponent(new FlPasswordField("adminpassword", 8), 2, 1);
      panel.setWeightX(0.0F);
      panel.addComponent(new FlLabel("adminpasswordconfirmlabel", "Confirm_password:"), 3, 0);
      panel.setWeightX(20.0F);
      panel.addComponent(new FlPasswordField("adminpasswordconfirm", 8), 3, 1);
      panel.setWeightX(0.0F);
      panel.addFiller(false, true);
      return panel;
   }

   /**
    * Each control is checked for null because the set that exists depends on platform, primary or
    * secondary mode, and server type. Checkboxes, buttons and the account combo report through
    * actionPerformed. The eight text and password fields get value-change listeners, and
    * onTextComponent handles exactly these field names.
    */
   private void addListeners() {
      if (this.getCheckBox("createadmin") != null) {
         this.getCheckBox("createadmin").addActionListener(this);
      }

      if (this.getTextField("admin") != null) {
         this.getTextField("admin").addValueChangeListener(this);
      }

      if (this.getPasswordField("adminpassword") != null) {
         this.getPasswordField("adminpassword").addValueChangeListener(this);
      }

      if (this.getPasswordField("adminpasswordconfirm") != null) {
         this.getPasswordField("adminpasswordconfirm").addValueChangeListener(this);
      }

      if (this.getCheckBox("allowsecondary") != null) {
         this.getCheckBox("allowsecondary").addActionListener(this);
      }

      if (this.getButton("browseprefsdir") != null) {
         this.getButton("browseprefsdir").addActionListener(this);
      }

      if (this.getTextField("prefsdir") != null) {
         this.getTextField("prefsdir").addValueChangeListener(this);
      }

      if (SystemUtil.isWindows()) {
         if (this.getCheckBox("service") != null) {
            this.getCheckBox("service").addActionListener(this);
         }

         if (this.getComboBox("serviceaccountcombo") != null) {
            this.getComboBox("serviceaccountcombo").addActionListener(this);
         }

         if (this.getTextField("serviceaccountusername") != null) {
            this.getTextField("serviceaccountusername").addValueChangeListener(this);
         }

         if (this.getPasswordField("servicepassword") != null) {
            this.getPasswordField("servicepassword").addValueChangeListener(this);
         }

         // The authentication listeners are skipped on a secondary install, where buildPanel never
         // creates those controls.
         if (!this.getInstaller().isSecondary()) {
            if (this.getCheckBox("usewaffle") != null) {
               this.getCheckBox("usewaffle").addActionListener(this);
            }

            if (this.getButton("checkadminrole") != null) {
               this.getButton("checkadminrole").addActionListener(this);
            }

            if (this.getButton("checkpoweruserrole") != null) {
               this.getButton("checkpoweruserrole").addActionListener(this);
            }

            if (this.getButton("checkuserrole") != null) {
               this.getButton("checkuserrole").addActionListener(this);
            }

            if (this.getButton("checkguestrole") != null) {
               this.getButton("checkguestrole").addActionListener(this);
            }
         }
      }

      if (this.getTextField("primaryhost") != null) {
         this.getTextField("primaryhost").addValueChangeListener(this);
      }

      if (this.getTextField("primaryport") != null) {
         this.getTextField("primaryport").addValueChangeListener(this);
      }

   }

   /**
    * Copies registry values into whichever controls exist and derives the enabled states from
    * them. The account combo is filled before setServiceControlsEnabled so that the visibility of
    * the custom fields matches the chosen account. setSecondaryControlsEnabled runs last, and it
    * re-selects the service account from the registry once more.
    */
   private void loadSettings() {
      FlInstaller installer = this.getInstaller();
      FlInstallRegistry registry = this.getRegistry();
      boolean createAdmin = registry.getBoolean("options.service.createadmin");
      if (this.getCheckBox("createadmin") != null) {
         this.getCheckBox("createadmin").setSelected(createAdmin);
      }

      if (this.getTextField("admin") != null) {
         this.getTextField("admin").setText(registry.getString("options.service.admin"));
      }

      if (this.getPasswordField("adminpassword") != null) {
         this.getPasswordField("adminpassword").setText(registry.getString("options.service.admin.password"));
      }

      if (this.getPasswordField("adminpasswordconfirm") != null) {
         this.getPasswordField("adminpasswordconfirm").setText(registry.getString("options.service.admin.passwordconfirm"));
      }

      this.setAdminControlsEnabled(createAdmin);
      if (this.getTextField("serviceport") != null) {
         this.getTextField("serviceport").setText(registry.getString("options.service.port"));
      }

      if (SystemUtil.isWindows()) {
         // The service box shows as checked only when the installer can install a service and the
         // stored option is on.
         boolean service = installer.canInstallService() && registry.getBoolean("options.service");
         if (this.getCheckBox("service") != null) {
            this.getCheckBox("service").setSelected(service);
         }

         if (this.getComboBox("servicestart") != null) {
            this.getComboBox("servicestart").selectShortname(registry.getString("options.service.start"));
         }

         if (this.getComboBox("serviceaccountcombo") != null) {
            // With multi-computer support stored as on, the network account is shown instead of
            // the local one; the registry keeps the two accounts under separate keys.
            this.setServiceAccount(registry.getBoolean("options.service.allowsecondary") ? registry.getString("options.service.networkaccount") : registry.getString("options.service.account"));
         }

         if (this.getPasswordField("servicepassword") != null) {
            this.getPasswordField("servicepassword").setText(registry.getString("options.service.password"));
         }

         this.setServiceControlsEnabled(service);
         boolean waffle = registry.getBoolean("options.service.usewaffle");
         if (this.getCheckBox("usewaffle") != null) {
            this.getCheckBox("usewaffle").setSelected(waffle);
         }

         if (this.getTextField("adminrole") != null) {
            this.getTextField("adminrole").setText(registry.getString("options.service.adminrole"));
         }

         if (this.getTextField("poweruserrole") != null) {
            this.getTextField("poweruserrole").setText(registry.getString("options.service.poweruserrole"));
         }

         if (this.getTextField("userrole") != null) {
            this.getTextField("userrole").setText(registry.getString("options.service.userrole"));
         }

         if (this.getTextField("guestrole") != null) {
            this.getTextField("guestrole").setText(registry.getString("options.service.guestrole"));
         }

         this.setAuthControlsEnabled(waffle);
      }

      // Multi-computer controls are enabled when support was turned on, or when
      // options.service.primary is false, meaning this install is not the primary one.
      boolean secondary = registry.getBoolean("options.service.allowsecondary") || !registry.getBoolean("options.service.primary");
      if (this.getCheckBox("allowsecondary") != null) {
         this.getCheckBox("allowsecondary").setSelected(secondary);
      }

      if (this.getTextField("prefsdir") != null) {
         // The shared-directory info is re-read only when the stored path differs from what the
         // field held. Returning to the page with the same path therefore does not reload it; host
         // and port are set from the registry just below in any case.
         boolean hadChanged = !this.getTextField("prefsdir").getText().equals(registry.getString("options.service.prefsdir"));
         this.getTextField("prefsdir").setText(registry.getString("options.service.prefsdir"));
         if (hadChanged) {
            this.applySharedDirInfo();
         }
      }

      if (this.getTextField("primaryhost") != null) {
         this.getTextField("primaryhost").setText(registry.getString("options.service.primaryhost"));
      }

      if (this.getTextField("primaryport") != null) {
         this.getTextField("primaryport").setText(registry.getString("options.service.primaryport"));
      }

      this.setSecondaryControlsEnabled(secondary);
   }

   @Override
   public String getPanelId() {
      return "service";
   }

   @Override
   public String[] getButtonNames() {
      return new String[]{"product_information", "back", "next", "cancel"};
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // Dispatches on the name of the source component; any name not matched here goes to the
      // superclass handler.
      String cname = ((Component)e.getSource()).getName();
      FlInstallRegistry registry = this.getRegistry();
      if (cname.equals("service")) {
         boolean enable = this.getCheckBox("service").isSelected();
         registry.setBoolean("options.service", enable);
         this.setServiceControlsEnabled(enable);
      } else if (cname.equals("createadmin")) {
         registry.setBoolean("options.service.createadmin", this.getCheckBox("createadmin").isSelected());
         this.setAdminControlsEnabled(this.getCheckBox("createadmin").isSelected());
      } else if (cname.equals("usewaffle")) {
         if (SystemUtil.isWindows()) {
            registry.setBoolean("options.service.usewaffle", this.getCheckBox("usewaffle").isSelected());
            this.setAuthControlsEnabled(this.getCheckBox("usewaffle").isSelected());
         }
      } else if (cname.equals("checkadminrole")) {
         if (SystemUtil.isWindows()) {
            // Each Check_names button passes the trimmed texts of the other three role fields
            // along with the field being checked.
            this.setMappedRoleText(this.getTextField("adminrole"), "Select_administrator", this.getTextField("poweruserrole").getTrimmedText(), this.getTextField("userrole").getTrimmedText(), this.getTextField("guestrole").getTrimmedText());
         }
      } else if (cname.equals("checkpoweruserrole")) {
         if (SystemUtil.isWindows()) {
            this.setMappedRoleText(this.getTextField("poweruserrole"), "Select_power_user", this.getTextField("adminrole").getTrimmedText(), this.getTextField("userrole").getTrimmedText(), this.getTextField("guestrole").getTrimmedText());
         }
      } else if (cname.equals("checkuserrole")) {
         if (SystemUtil.isWindows()) {
            this.setMappedRoleText(this.getTextField("userrole"), "Select_user", this.getTextField("adminrole").getTrimmedText(), this.getTextField("poweruserrole").getTrimmedText(), this.getTextField("guestrole").getTrimmedText());
         }
      } else if (cname.equals("checkguestrole")) {
         if (SystemUtil.isWindows()) {
            this.setMappedRoleText(this.getTextField("guestrole"), "Select_guest", this.getTextField("adminrole").getTrimmedText(), this.getTextField("poweruserrole").getTrimmedText(), this.getTextField("userrole").getTrimmedText());
         }
      } else if (cname.equals("allowsecondary")) {
         registry.setBoolean("options.service.allowsecondary", this.getCheckBox("allowsecondary").isSelected());
         // Changing the secondary state re-selects the service account from the network or local
         // key, which can change whether the custom fields show, so the service controls are
         // refreshed right after.
         this.setSecondaryControlsEnabled(this.getCheckBox("allowsecondary").isSelected() || !registry.getBoolean("options.service.primary"));
         if (this.getCheckBox("service") != null) {
            this.setServiceControlsEnabled(this.getCheckBox("service").isSelected());
         }
      } else if (cname.equals("browseprefsdir")) {
         // The field text is stored and the shared-directory info applied even when the chooser
         // was cancelled; in that case the field still holds its previous text.
         this.browsePrefsDir();
         registry.setString("options.service.prefsdir", this.getTextField("prefsdir").getTrimmedText());
         this.applySharedDirInfo();
      } else if (cname.equals("serviceaccountcombo")) {
         if (this.getCheckBox("service") != null) {
            this.setServiceControlsEnabled(this.getCheckBox("service").isSelected());
         }

         // The account goes to options.service.networkaccount while multi-computer support is
         // checked, and otherwise to options.service.account. onTextComponent and validate2 use
         // the same split.
         String account = this.getServiceAccount();
         if (this.getCheckBox("allowsecondary") != null && this.getCheckBox("allowsecondary").isSelected()) {
            registry.setString("options.service.networkaccount", account);
         } else {
            registry.setString("options.service.account", account);
         }
      } else {
         super.actionPerformed(e);
      }

   }

   /**
    * Writes the edited field's value to its registry key: trimmed for names, host and port, and
    * unchanged for passwords. Editing the shared path also pulls host, port and account from that
    * directory. At the end the service controls are re-applied on every edit. This re-evaluates
    * the visibility of the custom account fields and clears the service password whenever a
    * built-in account is selected and the controls are enabled.
    */
   @Override
   public void onTextComponent(JTextComponent c) {
      FlInstaller installer = this.getInstaller();
      FlInstallRegistry registry = this.getRegistry();
      String component = c.getName();
      if (component.equals("prefsdir")) {
         registry.setString("options.service.prefsdir", this.getTextField("prefsdir").getTrimmedText());
         this.applySharedDirInfo();
      }

      if (component.equals("serviceaccountusername")) {
         String account = this.getServiceAccount();
         if (this.getCheckBox("allowsecondary") != null && this.getCheckBox("allowsecondary").isSelected()) {
            registry.setString("options.service.networkaccount", account);
         } else {
            registry.setString("options.service.account", account);
         }
      } else if (component.equals("servicepassword")) {
         // String.valueOf on the char array gives the password text itself, not the array's
         // identity string.
         registry.setString("options.service.password", String.valueOf(this.getPasswordField("servicepassword").getPassword()));
      }

      if (component.equals("admin")) {
         registry.setString("options.service.admin", this.getTextField("admin").getTrimmedText());
      }

      if (component.equals("adminpassword")) {
         registry.setString("options.service.admin.password", String.valueOf(this.getPasswordField("adminpassword").getPassword()));
      }

      if (component.equals("adminpasswordconfirm")) {
         registry.setString("options.service.admin.passwordconfirm", String.valueOf(this.getPasswordField("adminpasswordconfirm").getPassword()));
      }

      if (component.equals("primaryhost")) {
         registry.setString("options.service.primaryhost", this.getTextField("primaryhost").getText().trim());
      }

      if (component.equals("primaryport")) {
         registry.setString("options.service.primaryport", this.getTextField("primaryport").getText().trim());
      }

      this.onActivate();
      if (this.getCheckBox("service") != null) {
         this.setServiceControlsEnabled(installer.canInstallService() && this.getCheckBox("service").isSelected());
      }

   }

   /**
    * Replaces the field text with what InstallUtil.checkRoleNames returns for the field's trimmed
    * text and the other roles' texts, with the main window as the dialog owner.
    */
   private void setMappedRoleText(FlTextField textField, String buttonLabel, String... otherRoles) {
      String role = textField.getTrimmedText();
      textField.setText(InstallUtil.checkRoleNames(this.mainPanel.getMainWindow(), role, otherRoles));
   }

   /**
    * Greys out or enables the service settings. Once the account combo exists, the username and
    * password fields are used without null checks, because buildPanel creates all three in the
    * same Windows section.
    */
   private void setServiceControlsEnabled(boolean enable) {
      if (this.getComboBox("servicestart") != null) {
         this.getComboBox("servicestart").setEnabled(enable);
      }

      if (this.getGridBagPanel("servicepanel") != null) {
         this.getGridBagPanel("servicepanel").setEnabled(enable);
      }

      if (this.getLabel("serviceaccountlabel") != null) {
         this.getLabel("serviceaccountlabel").setForeground(enable ? Color.BLACK : Color.GRAY);
      }

      if (this.getLabel("serviceaccountusernamelabel") != null) {
         this.getLabel("serviceaccountusernamelabel").setForeground(enable ? Color.BLACK : Color.GRAY);
      }

      if (this.getLabel("servicestartlabel") != null) {
         this.getLabel("servicestartlabel").setForeground(enable ? Color.BLACK : Color.GRAY);
      }

      if (this.getLabel("servicepasswordlabel") != null) {
         this.getLabel("servicepasswordlabel").setForeground(enable ? Color.BLACK : Color.GRAY);
      }

      if (this.getComboBox("serviceaccountcombo") != null) {
         this.getComboBox("serviceaccountcombo").setEnabled(enable);
         this.getTextField("serviceaccountusername").setEditable(enable);
         this.getPasswordField("servicepassword").setEditable(enable);
         // Only the "custom" account shows the username and password rows; choosing LocalSystem,
         // for example, hides both.
         boolean showCustom = this.getComboBox("serviceaccountcombo").getSelectedShortname().equals("custom");
         this.getLabel("serviceaccountusernamelabel").setVisible(showCustom);
         this.getTextField("serviceaccountusername").setVisible(showCustom);
         this.getLabel("servicepasswordlabel").setVisible(showCustom);
         this.getPasswordField("servicepassword").setVisible(showCustom);
         // When the controls are enabled with a built-in account, the service password is cleared
         // in both the field and the registry, so a password typed for a custom account is not
         // kept.
         if (enable && !showCustom) {
            this.getRegistry().setString("options.service.password", "");
            this.getPasswordField("servicepassword").setText("");
         }
      }

   }

   /**
    * Makes the admin fields editable or read-only, enables or disables their panel, and colours
    * their labels black or gray.
    */
   private void setAdminControlsEnabled(boolean enable) {
      if (this.getGridBagPanel("createadminpanel") != null) {
         this.getGridBagPanel("createadminpanel").setEnabled(enable);
      }

      if (this.getTextField("admin") != null) {
         this.getTextField("admin").setEditable(enable);
      }

      if (this.getPasswordField("adminpassword") != null) {
         this.getPasswordField("adminpassword").setEditable(enable);
      }

      if (this.getPasswordField("adminpasswordconfirm") != null) {
         this.getPasswordField("adminpasswordconfirm").setEditable(enable);
      }

      if (enable) {
         if (this.getLabel("adminlabel") != null) {
            this.getLabel("adminlabel").setForeground(Color.BLACK);
         }

         if (this.getLabel("adminpasswordlabel") != null) {
            this.getLabel("adminpasswordlabel").setForeground(Color.BLACK);
         }

         if (this.getLabel("adminpasswordconfirmlabel") != null) {
            this.getLabel("adminpasswordconfirmlabel").setForeground(Color.BLACK);
         }
      } else {
         if (this.getLabel("adminlabel") != null) {
            this.getLabel("adminlabel").setForeground(Color.GRAY);
         }

         if (this.getLabel("adminpasswordlabel") != null) {
            this.getLabel("adminpasswordlabel").setForeground(Color.GRAY);
         }

         if (this.getLabel("adminpasswordconfirmlabel") != null) {
            this.getLabel("adminpasswordconfirmlabel").setForeground(Color.GRAY);
         }
      }

   }

   /**
    * Also reloads the shown service account through updateServiceAccount. With enable true it
    * picks the network account, so this flag also decides which stored account is displayed.
    */
   private void setSecondaryControlsEnabled(boolean enable) {
      this.updateServiceAccount(enable);
      if (this.getGridBagPanel("secondarypanel") != null) {
         this.getGridBagPanel("secondarypanel").setEnabled(enable);
      }

      if (this.getTextField("prefsdir") != null) {
         this.getTextField("prefsdir").setEditable(enable);
      }

      if (this.getTextField("primaryhost") != null) {
         this.getTextField("primaryhost").setEditable(enable);
      }

      if (this.getButton("browseprefsdir") != null) {
         this.getButton("browseprefsdir").setEnabled(enable);
      }

      if (enable) {
         if (this.getLabel("prefsdirlabel") != null) {
            this.getLabel("prefsdirlabel").setForeground(Color.BLACK);
         }

         if (this.getLabel("primaryhostlabel") != null) {
            this.getLabel("primaryhostlabel").setForeground(Color.BLACK);
         }

         if (this.getLabel("primaryportlabel") != null) {
            this.getLabel("primaryportlabel").setForeground(Color.BLACK);
         }
      } else {
         if (this.getLabel("prefsdirlabel") != null) {
            this.getLabel("prefsdirlabel").setForeground(Color.GRAY);
         }

         if (this.getLabel("primaryhostlabel") != null) {
            this.getLabel("primaryhostlabel").setForeground(Color.GRAY);
         }

         if (this.getLabel("primaryportlabel") != null) {
            this.getLabel("primaryportlabel").setForeground(Color.GRAY);
         }
      }

   }

   /**
    * Does nothing without the account combo, which buildPanel creates only on Windows.
    */
   private void updateServiceAccount(boolean secondary) {
      if (this.getComboBox("serviceaccountcombo") != null) {
         this.setServiceAccount(secondary ? this.getRegistry().getString("options.service.networkaccount") : this.getRegistry().getString("options.service.account"));
      }

   }

   /**
    * Switches the four role fields, their Check_names buttons and their labels together, following
    * the Windows-authentication checkbox.
    */
   private void setAuthControlsEnabled(boolean enable) {
      if (this.getGridBagPanel("authpanel") != null) {
         this.getGridBagPanel("authpanel").setEnabled(enable);
      }

      if (this.getTextField("adminrole") != null) {
         this.getTextField("adminrole").setEditable(enable);
      }

      if (this.getTextField("poweruserrole") != null) {
         this.getTextField("poweruserrole").setEditable(enable);
      }

      if (this.getTextField("userrole") != null) {
         this.getTextField("userrole").setEditable(enable);
      }

      if (this.getTextField("guestrole") != null) {
         this.getTextField("guestrole").setEditable(enable);
      }

      if (this.getButton("checkadminrole") != null) {
         this.getButton("checkadminrole").setEnabled(enable);
      }

      if (this.getButton("checkpoweruserrole") != null) {
         this.getButton("checkpoweruserrole").setEnabled(enable);
      }

      if (this.getButton("checkuserrole") != null) {
         this.getButton("checkuserrole").setEnabled(enable);
      }

      if (this.getButton("checkguestrole") != null) {
         this.getButton("checkguestrole").setEnabled(enable);
      }

      if (enable) {
         if (this.getLabel("adminrolelabel") != null) {
            this.getLabel("adminrolelabel").setForeground(Color.BLACK);
         }

         if (this.getLabel("poweruserrolelabel") != null) {
            this.getLabel("poweruserrolelabel").setForeground(Color.BLACK);
         }

         if (this.getLabel("userrolelabel") != null) {
            this.getLabel("userrolelabel").setForeground(Color.BLACK);
         }

         if (this.getLabel("guestrolelabel") != null) {
            this.getLabel("guestrolelabel").setForeground(Color.BLACK);
         }
      } else {
         if (this.getLabel("adminrolelabel") != null) {
            this.getLabel("adminrolelabel").setForeground(Color.GRAY);
         }

         if (this.getLabel("poweruserrolelabel") != null) {
            this.getLabel("poweruserrolelabel").setForeground(Color.GRAY);
         }

         if (this.getLabel("userrolelabel") != null) {
            this.getLabel("userrolelabel").setForeground(Color.GRAY);
         }

         if (this.getLabel("guestrolelabel") != null) {
            this.getLabel("guestrolelabel").setForeground(Color.GRAY);
         }
      }

   }

   /**
    * Returns null when the combo is absent, the combo's short name for a built-in account, or the
    * trimmed custom username, which may be empty. validate2 rejects an empty account only when the
    * service is to be installed.
    */
   private String getServiceAccount() {
      if (this.getComboBox("serviceaccountcombo") == null) {
         return null;
      } else {
         String account = this.getComboBox("serviceaccountcombo").getSelectedShortname();
         if (account.equals("custom")) {
            account = this.getTextField("serviceaccountusername").getText().trim();
         }

         return account;
      }
   }

   /**
    * Any value other than the three built-in short names, including null or an empty string, goes
    * into the username field and selects custom. For example, ".\bob" selects custom with that
    * text, while "LocalSystem" just selects that entry.
    */
   private void setServiceAccount(String account) {
      if (this.getComboBox("serviceaccountcombo") != null) {
         if (!"LocalService".equals(account) && !"LocalSystem".equals(account) && !"NetworkService".equals(account)) {
            this.getTextField("serviceaccountusername").setText(account);
            this.getComboBox("serviceaccountcombo").selectShortname("custom");
         } else {
            this.getComboBox("serviceaccountcombo").selectShortname(account);
         }
      }

   }

   /**
    * Checks the page in this order: port, Windows service settings, default admin, role mapping,
    * shared directory, a trial service run, and finally whether any administrator exists. Most
    * values are written to the registry as they are read, before the later checks, so a failed
    * check still leaves the earlier entries stored. Hard errors show a message and return false.
    * Softer problems ask Yes/No with No preselected and log the skipped warning when the user
    * continues.
    */
   @Override
   public boolean validate2() {
      FlInstallRegistry registry = this.getRegistry();
      FlInstaller installer = this.getInstaller();
      String servicePort;
      if (this.getTextField("serviceport") != null) {
         servicePort = this.getTextField("serviceport").getText().trim();
      } else {
         servicePort = null;
      }

      // The entered port is stored before it is parsed, so an invalid value is still there on the
      // next visit. parsePort returns -1 for a value that cannot be used as a port.
      if (servicePort != null) {
         registry.setString("options.service.port", servicePort);
         int port = InstallUtil.parsePort(servicePort);
         if (port == -1) {
            MessageDlg.showMessage(installer.getMainFrame(), "Invalid_ZENTARIA_Server_port");
            return false;
         }

         if (!this.checkServicePort(port)) {
            return false;
         }
      }

      if (SystemUtil.isWindows()) {
         String serviceStart = null;
         if (this.getComboBox("servicestart") != null) {
            serviceStart = this.getComboBox("servicestart").getSelectedShortname().trim();
         }

         String serviceAccount = this.getServiceAccount();
         String servicePassword = null;
         if (this.getPasswordField("servicepassword") != null) {
            servicePassword = new String(this.getPasswordField("servicepassword").getPassword());
         }

         // options.service is recomputed here from the installer and the checkbox. An empty
         // account is an error only when the service will be installed.
         registry.setBoolean("options.service", installer.canInstallService() && this.getCheckBox("service") != null && this.getCheckBox("service").isSelected());
         if (registry.getBoolean("options.service") && serviceAccount != null && serviceAccount.isEmpty()) {
            MessageDlg.showMessage(installer.getMainFrame(), "Service_account_must_not_be_empty");
            return false;
         }

         if (serviceStart != null) {
            registry.setString("options.service.start", serviceStart);
         }

         if (this.getCheckBox("allowsecondary") != null && this.getCheckBox("allowsecondary").isSelected()) {
            registry.setString("options.service.networkaccount", serviceAccount);
         } else {
            registry.setString("options.service.account", serviceAccount);
         }

         if (servicePassword != null) {
            registry.setString("options.service.password", servicePassword);
         }
      }

      boolean adminDefined = false;
      boolean adminNeeded = false;
      // adminNeeded becomes true whenever the admin checkbox exists, even when it is unchecked;
      // adminDefined becomes true only when the box is checked and the fields pass.
      if (this.getCheckBox("createadmin") != null) {
         adminNeeded = true;
         String admin = this.getTextField("admin") != null ? this.getTextField("admin").getText().trim() : null;
         String adminPassword = this.getPasswordField("adminpassword") != null ? new String(this.getPasswordField("adminpassword").getPassword()) : null;
         String adminPasswordConfirm = this.getPasswordField("adminpasswordconfirm") != null ? new String(this.getPasswordField("adminpasswordconfirm").getPassword()) : null;
         if (this.getCheckBox("createadmin").isSelected()) {
            if (admin != null && admin.isEmpty()) {
               MessageDlg.showMessage(installer.getMainFrame(), "Local_administrative_username_must_not_be_empty");
               return false;
            }

            // The match check runs before the empty check, so two empty password fields pass this
            // check and fail on the next one.
            if (adminPassword != null && !adminPassword.equals(adminPasswordConfirm)) {
               MessageDlg.showMessage(installer.getMainFrame(), "Passwords_do_not_match");
               return false;
            }

            if (adminPassword != null && adminPassword.length() == 0) {
               MessageDlg.showMessage(installer.getMainFrame(), "Local_administrative_password_must_not_be_empty");
               return false;
            }

            adminDefined = true;
         }

         if (adminPassword != null) {
            registry.setString("options.service.admin.password", adminPassword);
         }

         if (admin != null) {
            registry.setString("options.service.admin", admin);
         }

         if (this.getCheckBox("createadmin") != null) {
            registry.setBoolean("options.service.createadmin", this.getCheckBox("createadmin").isSelected());
         }
      }

      // Roles are validated in a fixed order, and each later role passes the earlier ones as
      // already taken. A group entered for both administrators and users is therefore reported on
      // the users field.
      if (registry.getBoolean("options.service.usewaffle") && this.getTextField("adminrole") != null) {
         adminNeeded = true;
         if (!this.validateRoles("adminrole",
               "Administrator_group_not_found_X#",
               "options.service.adminrole")) {
            return false;
         }

         if (!this.validateRoles("poweruserrole",
               "Power_user_group_not_found_X#",
               "options.service.poweruserrole",
               this.getTextField("adminrole").getTrimmedText())) {
            return false;
         }

         if (!this.validateRoles("userrole",
               "User_group_not_found_X#",
               "options.service.userrole",
               this.getTextField("adminrole").getTrimmedText(),
               this.getTextField("poweruserrole").getTrimmedText())) {
            return false;
         }

         if (!this.validateRoles("guestrole",
               "Guest_group_not_found_X#",
               "options.service.guestrole",
               this.getTextField("adminrole").getTrimmedText(),
               this.getTextField("poweruserrole").getTrimmedText(),
               this.getTextField("userrole").getTrimmedText())) {
            return false;
         }

         // Role mapping counts as defining an administrator only when the admin role string stored
         // by validateRoles is non-empty.
         if (!registry.getString("options.service.adminrole").isEmpty()) {
            adminDefined = true;
         }
      }

      // Only a true value is written here; unchecking the box was already stored by
      // actionPerformed.
      boolean secondary = this.getCheckBox("allowsecondary") != null && this.getCheckBox("allowsecondary").isSelected();
      if (secondary) {
         registry.setBoolean("options.service.allowsecondary", secondary);
      }

      if (this.getTextField("primaryhost") != null) {
         registry.setString("options.service.primaryhost", this.getTextField("primaryhost").getText().trim());
      }

      if (this.getTextField("prefsdir") != null) {
         String prefsDir = this.getTextField("prefsdir").getText().trim();
         boolean secondaryInstall = installer.isSecondary();
         // A shared directory is required whenever multi-computer support is checked or this is a
         // secondary install. The checks run in order: not empty, outside the installation
         // directory, primary host set, accessible.
         if (secondary || secondaryInstall) {
            if (prefsDir.isEmpty()) {
               // The message joins the translated field label and the translated error on two
               // lines.
               String primaryinfo = (new StringBuilder()).append("#")
                       .append(LocaleManager.translate("Shared_working_directory:"))
                       .append("\n")
                       .append(LocaleManager.translate("The_path_must_not_be_empty"))
                       .toString();
               MessageDlg.showMessage(installer.getMainFrame(),
                       primaryinfo);
               return false;
            }

            File siteLevelDir = new File(prefsDir);
            if (InstallUtil.isInsideDirectory(siteLevelDir, installer.installDir())) {
               MessageDlg.showMessage(installer.getMainFrame(),
                       "The_shared_working_directory_must_not_be_inside_the_installation_directory");
               return false;
            }

            if (registry.getString("options.service.primaryhost").isEmpty()) {
               MessageDlg.showMessage(installer.getMainFrame(),
                       "The_primary_server_hostname_must_not_be_empty");
               return false;
            }

            // An inaccessible directory stops a primary install outright. A secondary install may
            // continue after a Yes answer, and that choice is logged.
            if (!InstallUtil.isDirectoryAccessible(siteLevelDir, secondaryInstall)) {
               String notAccessibleMsg = "The_shared_working_directory_is_not_accessible";
               if (!secondaryInstall) {
                  MessageDlg.showMessage(installer.getMainFrame(), notAccessibleMsg);
                  return false;
               }

               QuestDlg.Answer choice = QuestDlg.ask(this.mainPanel.getMainWindow(),
                       QuestDlg.QuestType.YESNO,
                       new String[]{notAccessibleMsg, "Continue_anyway"},
                       "no");
               if(choice != QuestDlg.Answer.YES) {
                  return false;
               }

               FlInstallUtil.logInfo("Skipped warning from working directory test: " + FlLocale.getString(notAccessibleMsg));
            }
         }

         // The path is stored only after all required checks pass, or when none apply.
         registry.setString("options.service.prefsdir", prefsDir);
      }

      // The trial service run happens only on Windows with the service box checked.
      if (SystemUtil.isWindows() && this.getCheckBox("service") != null &&
              this.getCheckBox("service").isSelected()) {
         // The shared path is tested only when multi-computer support is checked, not merely
         // because this is a secondary install.
         Path prefsDirPath = secondary && this.getTextField("prefsdir") != null ?
                 Paths.get(this.getTextField("prefsdir").getText().trim()) : null;
         // A new install tests against path.installation; every other mode uses
         // path.old.installation.
         String installDir = registry.getString(this.getInstallerMode() == FlInstaller.Mode.NEW ?
                 "path.installation" : "path.old.installation");
         String serviceAccount = this.getServiceAccount();
         String servicePassword = null;
         if (this.getPasswordField("servicepassword") != null) {
            servicePassword = new String(this.getPasswordField("servicepassword").getPassword());
         }

         Path cdRootDir = installer.getCdRootDir().toPath();
         String errorMessage = "";
         RuntimeException rex = null;

         try {
            // Both deques are passed in, and the finally block below checks them for paths to
            // delete.
            InstallUtil.testService(this.serviceTestPathsToDelete,
                    this.prefsDirPathsToDelete, "ZENTARIAServerTestService",
                    Paths.get(installDir), cdRootDir, prefsDirPath, serviceAccount,
                    servicePassword, installer.isModifyMode());
         } catch (InstallUtil.ZentariaTestServiceResult.ServiceLogonFailed ex) {
            errorMessage = "The_given_service_account_does_not_seem_able_to_start_services_due_to_a_logon_failure_Please_verify_that_it_has_the_right_to_log_on_as_a_service";
            rex = ex;
         } catch (InstallUtil.ZentariaTestServiceResult.PrefsDirNotAccessible ex) {
            // The access wording follows the flags: canRead true gives "write"; canRead false with
            // canWrite true gives "read"; both false give "read_and_write".
            errorMessage = "The_given_service_account_does_not_seem_to_have_" + (ex.canRead() ?
                    "write" : (ex.canWrite() ? "read" : "read_and_write")) + "_access_to_the_given_shared" +
                    "_working_directory @Please_verify_that_the_permissions_of_the_directory_are_" +
                    "correct_and_that_the_service_account_has_access_to_this_path";
            rex = ex;
         } catch (InstallUtil.ZentariaTestServiceResult.InstallDirNotAccessible ex) {
            errorMessage = "The_installation_directory_is_not_accessible_Please_verify_that_t" +
                    "he_directory_is_correct_and_that_the_service_account_has_access_to_this_path";
            rex = ex;
         } catch (InstallUtil.ZentariaTestServiceResult.InvalidServiceAccount ex) {
            // An invalid account or a wrong password is the only test result the user cannot
            // override.
            MessageDlg.showMessage(installer.getMainFrame(),
                    "The_given_service_account_is_invalid_or_does_not_exist_or_the_password_is_wrong");
            return false;
         } catch (RuntimeException ex) {
            // The specific result types above are RuntimeException subclasses, as the assignments
            // to rex show, so they must stay before this general catch.
            errorMessage = "Failed_to_verify_the_service_account";
            rex = ex;
         } finally {
            // Temporary test files are removed on JVM exit
            if (!this.serviceTestPathsToDelete.isEmpty() || !this.prefsDirPathsToDelete.isEmpty()) {
               // The hook is created once; later validations reuse it, since it reads the same
               // deque fields.
               if (this.cleanUpShutdownHook == null) {
                  this.cleanUpShutdownHook = new Thread("Remove temporary service test files") {
                     @Override
                     public void run() {
                        try {
                           // Prefs-dir paths are deleted first, and the try/finally makes sure the
                           // service-test paths are still deleted if that step throws.
                           InstallUtil.deletePaths(FlInstServiceConfigurationPanel.this.prefsDirPathsToDelete,
                                   true);
                        } finally {
                           InstallUtil.deletePaths(FlInstServiceConfigurationPanel.this.serviceTestPathsToDelete,
                                   true);
                        }

                     }
                  };
                  Runtime.getRuntime().addShutdownHook(this.cleanUpShutdownHook);
               }

            }
         }

         // An empty errorMessage means the test passed.
         if (!"".equals(errorMessage)) {
            // The error key is XML-escaped and wrapped in an HTML body 350 pixels wide, so a long
            // message wraps in the dialog.
            String questionMsg = "@#<html><body style=\"width: 350px\">@" +
                    FlStringUtil.xmlEscape(errorMessage, false) + "@#</body></html>";
            QuestDlg.Answer choice = QuestDlg.ask(this.mainPanel.getMainWindow(),
                    QuestDlg.QuestType.YESNO,
                    new String[]{questionMsg, "Continue_anyway"}, "no");
            if(choice != QuestDlg.Answer.YES) {
               return false;
            }

            // The log line carries the translated message and, when an exception was caught,
            // InstallUtil's description of it.
            String skipInfo = FlLocale.getString(errorMessage);
            if (rex != null) {
               skipInfo = skipInfo + System.lineSeparator() +
                       InstallUtil.describeException(rex);
            }

            FlInstallUtil.logInfo("Skipped warning from service test: " + skipInfo);
         }
      }

      if (adminNeeded && !adminDefined) {
         // Unlike validateRoles, this prompt goes on only after an explicit "yes"; any other
         // result returns false.
         String choice = QuestDlg.askCustom(this.mainPanel.getMainWindow(),
                 new String[]{"No_administrative_user_has_been_defined",
                         "Continue_anyway"}, new String[]{"yes", "no"},
                 new String[]{"Yes", "No"}, "no");
         if(!"yes".equals(choice)) {
            return false;
         }

         FlInstallUtil.logInfo("Skipped adding administrative user.");
      }

      return true;
   }

   /**
    * Returns null when the file cannot be opened; if reading fails partway, the partly filled
    * Properties is returned. IO errors are swallowed, and the stream is closed whenever it was
    * opened.
    */
   private static Properties loadProperties(File configFile) {
      FileInputStream stream = null;
      Properties props = null;

      try {
         stream = new FileInputStream(configFile);
         props = new Properties();
         props.load(stream);
      } catch (IOException ex) {
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException ex) {
            }
         }

      }

      return props;
   }

   /**
    * Returns true when the port may be used or the user accepts a conflict. On Windows it first
    * looks for an installed primary server service configured on the same port; finding one
    * prompts and returns without the bind test. Otherwise it tries to bind the port.
    */
   private boolean checkServicePort(int p) {
      if (InstallUtil.skipPortCheck()) {
         return true;
      } else {
         if (SystemUtil.isWindows()) {
            String primaryServiceName = null;

            // Loops over every entry of InstallConstants.serviceNames except the last one,
            // skipping nulls.
            for(int i = 0; i < InstallConstants.serviceNames.length - 1; ++i) {
               String serviceName = InstallConstants.serviceNames[i];
               if (serviceName != null) {
                  String exe = FlInstallUtil.getSystemRoot() + "\\System32\\sc.exe";
                  try {
                     // Runs sc.exe qc for the service and splits its output into lines. 10 is
                     // passed as the run limit, and a TimeoutException is only logged.
                     String[] result = ProcessRunner.run(exe, 10, "qc", serviceName).getOutput().split("\n");
                     String primaryExe = null;
                     String[] lines = result;
                     int lineCount = result.length;

                     for (int j = 0; j < lineCount; ++j) {
                        String line = lines[j].trim();
                        if (line.startsWith("BINARY_PATH_NAME")) {
                           // The text after the first colon is the executable path. For example,
                           // "BINARY_PATH_NAME   : C:\Apps\Z\bin\win64\svc.exe" yields
                           // C:\Apps\Z\bin\win64\svc.exe.
                           int idx = line.indexOf(':');
                           if (idx != -1) {
                              primaryExe = line.substring(idx + 1).trim();
                              break;
                           }
                        }
                     }

                     if (primaryExe != null) {
                        File zentariaDir = new File(primaryExe);

                        // Go up from the service executable to the installation root
                        for(int i2 = 0; i2 < 3; ++i2) {
                           if (zentariaDir != null) {
                              zentariaDir = zentariaDir.getParentFile();
                           }
                        }

                        // Three getParentFile calls take C:\Apps\Z\bin\win64\svc.exe to C:\Apps\Z;
                        // a path with too few parts becomes null and is skipped here.
                        if (zentariaDir != null) {
                           File configFile = new File(zentariaDir, "uninstall/isl/configuration.txt");
                           Properties configProps = loadProperties(configFile);
                           // Only an installation whose configuration sets options.service.primary
                           // to "on" counts. Its service ini is read from bin/win64, falling back
                           // to bin/win32.
                           if (configProps != null && "on".equals(configProps.getProperty("options.service.primary"))) {
                              configFile = new File(zentariaDir, "bin/win64/comsolservice.ini");
                              Properties serviceProps = loadProperties(configFile);
                              if (serviceProps == null) {
                                 configFile = new File(zentariaDir, "bin/win32/comsolservice.ini");
                                 serviceProps = loadProperties(configFile);
                              }

                              if (serviceProps != null) {
                                 // A missing or non-numeric port value is ignored; an exact match
                                 // records the service name and ends the search.
                                 String value = serviceProps.getProperty("-Dcs.defaultserviceport", "");

                                 try {
                                    int primaryServicePort = Integer.parseInt(value);
                                    if (primaryServicePort == p) {
                                       primaryServiceName = serviceName;
                                       break;
                                    }
                                 } catch (NumberFormatException ex) {
                                 }
                              }
                           }
                        }
                     }
                  } catch (TimeoutException ex) {
                     FlInstallUtil.logInfo("Error querying service " +
                             serviceName + " : " + ex.getMessage());
                  }
               }
            }

            // If the user continues past this warning, the bind test is skipped and true is
            // returned.
            if (primaryServiceName != null) {
               String errorMsg = "The_ZENTARIA_Server_port_entered_is_used_by_the_Windows_servic" +
                       "e_X#" + primaryServiceName;
               String suggestion = "Consider_changing_the_port_number_from_X_to_avoid_conflicts#" +
                       Integer.toString(p);
               QuestDlg.Answer choice = QuestDlg.ask(this.mainPanel.getMainWindow(),
                       QuestDlg.QuestType.YESNO,
                       new String[]{errorMsg, suggestion, "Continue_anyway"}, "no");
               if(choice != QuestDlg.Answer.YES){
                  return false;
               } else {
                  FlInstallUtil.logInfo("Skipped warning from service port test: " +
                          FlLocale.getString(errorMsg) + System.lineSeparator() +
                          FlLocale.getString(suggestion));
                  return true;
               }
            }
         }

         try {
            // Binds a server socket to the port on the loopback address, which
            // InetAddress.getByName(null) returns; a failure to bind is taken to mean another
            // process holds the port. The socket is closed whether or not binding succeeds.
            ServerSocket socket = new ServerSocket();

            try {
               socket.setReuseAddress(!SystemUtil.isMacOSX);
               socket.bind(new InetSocketAddress(InetAddress.getByName((String)null), p));
            } finally {
               socket.close();
            }

            return true;
         } catch (IOException ex) {
            String errorMsg = "The_ZENTARIA_Server_port_entered_is_currently_in_use_by_another_" +
                    "process";
            String suggestion = "Consider_changing_the_port_number_from_X_to_avoid_conflicts#" +
                    Integer.toString(p);
            QuestDlg.Answer choice = QuestDlg.ask(this.mainPanel.getMainWindow(),
                    QuestDlg.QuestType.YESNO,
                    new String[]{errorMsg, suggestion, "Continue_anyway"}, "no");
            if(choice != QuestDlg.Answer.YES) {
               return false;
            } else {
               FlInstallUtil.logInfo("Skipped warning from process port test: " +
                       FlLocale.getString(errorMsg) + System.lineSeparator() +
                       FlLocale.getString(suggestion));
               return true;
            }
         }
      }
   }

   /**
    * Appends the versioned subfolder unless the chosen folder already has that name; on a
    * secondary install it is appended only when such a subfolder already exists there. The result
    * is made canonical when possible and otherwise left absolute. For example, choosing D:\shared
    * on a primary install gives D:\shared followed by the subfolder name.
    */
   private void browsePrefsDir() {
      File dir = InstallUtil.chooseDirectory(this, "Shared_working_directory:",
              "", true, false);
      if (dir != null) {
         if (!dir.getName().equals(prefsSubdirName) &&
                 (!this.getInstaller().isSecondary() ||
                         new File(dir, prefsSubdirName).exists())) {
            dir = new File(dir, prefsSubdirName);
         }

         String absPath = dir.getAbsolutePath();

         try {
            absPath = dir.getCanonicalPath();
         } catch (IOException ex) {
         }

         this.getTextField("prefsdir").setText(absPath);
      }

   }

   /**
    * Reads the information stored in the shared directory and copies each non-null piece into the
    * matching field and registry key. A service account found there is shown in the combo and
    * written to both the local and the network account keys.
    */
   private void applySharedDirInfo() {
      FlInstallRegistry registry = this.getRegistry();
      if (this.getTextField("prefsdir") != null) {
         InstallUtil.SharedDirInfo sharedDirInfo =
                 InstallUtil.readSharedDirInfo(this.getTextField("prefsdir").getText());
         if (sharedDirInfo.primaryHost != null && this.getTextField("primaryhost") != null) {
            this.getTextField("primaryhost").setText(sharedDirInfo.primaryHost);
            registry.setString("options.service.primaryhost", sharedDirInfo.primaryHost);
         }

         if (sharedDirInfo.primaryPort != null && this.getTextField("primaryport") != null) {
            this.getTextField("primaryport").setText(String.valueOf(sharedDirInfo.primaryPort));
            registry.setString("options.service.primaryport",
                    String.valueOf(sharedDirInfo.primaryPort));
         }

         if (sharedDirInfo.serviceAccount != null) {
            this.setServiceAccount(sharedDirInfo.serviceAccount);
            registry.setString("options.service.account", sharedDirInfo.serviceAccount);
            registry.setString("options.service.networkaccount", sharedDirInfo.serviceAccount);
         }

      }
   }

   /**
    * Splits the field's text with InstallUtil.parseRoles into accepted names, names already used
    * by the other roles, and names not found. Each name not found or already mapped asks whether
    * to continue: an explicit "no" returns false, and anything else logs and goes on. A name not
    * found that the user accepts is added unless it is also mapped elsewhere. The error key gets
    * the name appended, and only the accepted names are stored under registryID.
    */
   private boolean validateRoles(String textFieldID, String errorMessage,
                                 String registryID, String... otherRolePrefs) {
      FlInstallRegistry registry = this.getRegistry();
      String rolesText = this.getTextField(textFieldID).getText().trim();
      InstallUtil.RoleAssignments assignments =
              new InstallUtil.RoleAssignments();
      InstallUtil.RoleAssignments assignedElsewhere =
              new InstallUtil.RoleAssignments();
      InstallUtil.RoleAssignments notFoundRoles =
              new InstallUtil.RoleAssignments();
      InstallUtil.parseRoles(rolesText, otherRolePrefs, assignments,
              assignedElsewhere, notFoundRoles);

      for (String role : notFoundRoles.roles) {
         String message = errorMessage + role;
         String choice = QuestDlg.askCustom(this.mainPanel.getMainWindow(),
                 new String[]{message, "Continue_anyway"},
                 new String[]{"yes", "no"}, new String[]{"Yes", "No"}, "no");
         if("no".equals(choice)) {
            return false;
         }

         String questionMsg = FlLocale.getString(message);
         FlInstallUtil.logInfo("Skipped warning from role validation: " + questionMsg);
         if (!assignedElsewhere.contains(role)) {
            assignments.add(role);
         }
      }

      for (String role : assignedElsewhere.roles) {
         String message = "X_already_mapped#" + role;
         String choice = QuestDlg.askCustom(this.mainPanel.getMainWindow(),
                 new String[]{message, "Continue_anyway"},
                 new String[]{"yes", "no"}, new String[]{"Yes", "No"}, "no");
         if("no".equals(choice)) {
            return false;
         }

         String questionMsg = FlLocale.getString(message);
         FlInstallUtil.logInfo("Skipped warning from role validation: " + questionMsg);
      }

      registry.setString(registryID, assignments.toRoleString());
      return true;
   }

   /**
    * Replaces the account with the name InstallUtil.resolveAccountName returns, leaving it as
    * typed when the text is empty or the result is null. With computer name PC1, typing PC1\bob or
    * .\bob strips the prefix to bob; if the resolved name equals PC1\bob, the account becomes
    * .\bob.
    */
   private void normalizeServiceAccount() {
      String username = this.getServiceAccount();
      if (!username.isEmpty()) {
         String resolvedUsername = InstallUtil.resolveAccountName(username);
         if (resolvedUsername != null) {
            if (InstallUtil.hasComputerName()) {
               // Pattern.quote keeps the computer name, the dot and the backslash literal in the
               // regex, so only a leading computer-name or dot prefix followed by a backslash is
               // removed.
               String computername = InstallUtil.getComputerName();
               // Accounts on the local computer are written as .\name
               String usernameNoDomain =
                       username.replaceFirst("^(" + Pattern.quote(computername) +
                               "|" + Pattern.quote(".") + ")" + Pattern.quote("\\"), "");
               if (resolvedUsername.equals(computername + "\\" + usernameNoDomain)) {
                  resolvedUsername = ".\\" + usernameNoDomain;
               }
            }

            this.setServiceAccount(resolvedUsername);
         }
      }

   }

   /**
    * The page is offered only when the superclass allows it, the mode is not uninstall, a DB
    * server or a server license is being installed, server settings may be changed, and the
    * installer is not silent.
    */
   @Override
   public boolean isEnabled() {
      FlInstaller.Mode mode = this.getInstallerMode();
      FlInstaller installer = this.getInstaller();
      boolean license = installer.isInstallDbServer() || installer.getLicenseInstallType().isServer();
      return super.isEnabled() && mode != FlInstaller.Mode.UNINSTALL &&
              license && installer.allowChangeServerSettings() &&
              !installer.isSilent();
   }

   /**
    * Deletes paths left by the service test when the page is left, prefs-dir paths first; the
    * shutdown hook registered in validate2 still runs at exit.
    */
   @Override
   public void onHide() {
      super.onHide();
      if (!this.serviceTestPathsToDelete.isEmpty() || !this.prefsDirPathsToDelete.isEmpty()) {
         try {
            InstallUtil.deletePaths(this.prefsDirPathsToDelete, false);
         } finally {
            InstallUtil.deletePaths(this.serviceTestPathsToDelete, false);
         }

      }
   }

   static {
      // Derives the versioned name of the shared working-directory subfolder. The first six
      // characters of the compressed version name are dropped whatever they are, so that name must
      // be at least six characters long. For example, a compressed name "ZENTARIA62" would give
      // "v62server".
      prefsSubdirName = "v" + FlVersion.currentVersion().compressedName().substring("ZENTARIA".length()) + "server";
   }
}
