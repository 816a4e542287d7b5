/*
 * Collects settings for the LiveLink add-ons: an all-users Excel checkbox, a MATLAB root folder
 * and a Pro/ENGINEER folder, each shown only when the matching install set applies. buildContent
 * rebuilds the widgets when oldOpts is set, when the server flag changed or when the MATLAB
 * selector title would change, and then refreshState loads values from the registry. The MATLAB
 * path goes to path.matlab in new installs and to path.old.matlab otherwise. validate2 writes the
 * values back and asks before accepting a folder that fails verification.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.components.MatlabRootSelector;
import com.zentaria.install.controls.components.ProeRootSelector;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.widgets.FlCheckBox;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlPanel;
import com.zentaria.systemutils.SystemUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.function.Consumer;

public class FlInstLiveLinkPanel extends FlInstallerPanel {
   public static final String panelName = "livelink";
   /**
    * lastIsServer and mlRootTitle record what the current widgets were built for, so buildContent
    * can tell when they must be rebuilt.
    */
   private boolean lastIsServer = false;
   private String mlRootTitle = "";
   private ProeRootSelector proePanel;
   private MatlabRootSelector matlabPanel;

   public FlInstLiveLinkPanel(FlInstallerMainPanel mainPanel) {
      super("livelink", mainPanel);
   }

   @Override
   public void onActivate() {
      // The listeners given to these selectors in buildControls are the lambdas that write
      // path.proe and the MATLAB path keys.
      this.proePanel.notifyPathListener();
      this.matlabPanel.notifyPathListener();
   }

   @Override
   public boolean buildContent(boolean oldOpts) {
      boolean isServer = this.getInstaller().isInstallServer();
      String oldMlRootTitle = this.mlRootTitle;
      this.mlRootTitle = this.selectedFeature();
      // Example: going from MATLAB alone to MATLAB plus Simulink changes the title from
      // "feature_ml" to "ll_matlab_and_ll_simulink", which forces a new selector; lastIsServer is
      // updated only on a rebuild.
      if (oldOpts || isServer != this.lastIsServer || !oldMlRootTitle.equals(this.mlRootTitle)) {
         this.removeAll();
         this.buildControls();
         this.registerListeners();
         this.lastIsServer = isServer;
      }

      this.refreshState();
      return true;
   }

   /**
    * Both selected gives the combined key, Simulink alone gives "feature_llsimulink", and anything
    * else, including neither, gives "feature_ml".
    */
   private String selectedFeature() {
      boolean matlabSelected = this.getInstaller().getInstallSetGroup(InstallSetType.MATLAB_ROOT).isSelected();
      boolean simulinkSelected = this.getInstaller().getInstallSetGroup(InstallSetType.LLSIMULINK_ROOT).isSelected();
      if (matlabSelected && simulinkSelected) {
         return "ll_matlab_and_ll_simulink";
      } else {
         return simulinkSelected ? "feature_llsimulink" : "feature_ml";
      }
   }

   public void buildControls() {
      FlInstallRegistry registry = this.getRegistry();
      FlGridBagPanel excelPanel = this.createExcelPanel();
      this.setFill(GridBagConstraints.HORIZONTAL);
      boolean check = false;
      this.proePanel = new ProeRootSelector(path -> registry.setString("path.proe", path), check);
      // Same split as in loadMatlabPath and syncMatlabPath: NEW mode writes path.matlab, every
      // other mode writes path.old.matlab.
      Consumer<String> pathSetter = path -> {
         if (this.getInstallerMode() == FlInstaller.Mode.NEW) {
            registry.setString("path.matlab", path);
         } else {
            registry.setString("path.old.matlab", path);
         }
      };
      this.matlabPanel = new MatlabRootSelector(registry.getString("path.matlab.default"), pathSetter, check, this.mlRootTitle);
      int itemNumber = 0;
      this.addComponent(excelPanel, itemNumber++, 0);
      this.addComponent(this.matlabPanel.getPanel(), itemNumber++, 0, 1, 2);
      this.addComponent(this.proePanel.getPanel(), itemNumber++, 0, 1, 2);
      // The large vertical weight on the empty label soaks up extra height and keeps the selectors
      // at the top.
      this.setWeightY(1.0E10F);
      this.addComponent(new FlLabel("verticalpad", ""), itemNumber++, 0);
      this.resetWeights();
      this.registerControls();
   }

   private FlGridBagPanel createExcelPanel() {
      FlGridBagPanel flPanel = new FlGridBagPanel("excelpanel");
      FlCheckBox llExcelCheckBox = new FlCheckBox("excel", "Install_LiveLink_for_Excel_for_all_users");
      flPanel.addComponent(llExcelCheckBox, 0, 2);
      llExcelCheckBox.setToolTipText(LocaleManager.translate("Make_LiveLink_for_Excel_available_to_any_user_that_logs_on_to_the_machine."));
      return flPanel;
   }

   private void registerListeners() {
      this.getCheckBox("excel").addActionListener(this);
   }

   private void refreshState() {
      boolean isNewMode = this.getInstallerMode() == FlInstaller.Mode.NEW;
      FlInstallRegistry registry = this.getRegistry();
      // The checkbox is reloaded from the registry on every refresh, so the registry value wins
      // over the widget's earlier state.
      this.getCheckBox("excel").setSelected(registry.getBoolean("options.llexcel.allusers"));
      this.loadMatlabPath(isNewMode, registry);
      boolean proeVisible;
      // Runtime installs show the Pro/ENGINEER selector on Windows whatever the install sets say;
      // other installs show it only when LLPROE_ROOT is selected.
      if (this.getInstaller().isInstallRuntime()) {
         proeVisible = SystemUtil.isWindows;
      } else {
         proeVisible = this.getInstaller().getInstallSetGroup(InstallSetType.LLPROE_ROOT).isSelected();
      }

      String proePath = registry.getString("path.proe");
      this.proePanel.setPathAndVisible(proeVisible, proePath);
      boolean isServer = this.getInstaller().isInstallServer();
      FlPanel excelPanel = (FlPanel) this.getControl("excelpanel");
      // The Excel option is shown only when LLEXCEL_ROOT is selected on Windows in a non-server
      // install.
      excelPanel.setVisible(this.getInstaller().getInstallSetGroup(InstallSetType.LLEXCEL_ROOT).isSelected() && SystemUtil.isWindows && !isServer);
   }

   private void loadMatlabPath(boolean isNewMode, FlInstallRegistry registry) {
      String matlabPath = isNewMode ? registry.getString("path.matlab") : registry.getString("path.old.matlab");
      // In NEW mode an empty path falls back to the default, while a null path is kept; other
      // modes never use the default.
      if (isNewMode && matlabPath != null && matlabPath.length() == 0) {
         matlabPath = registry.getString("path.matlab.default");
      }

      this.matlabPanel.setPathAndVisible(this.isMatlabNeeded(), matlabPath);
   }

   private boolean isMatlabNeeded() {
      return this.getInstaller().getInstallSetGroup(InstallSetType.MATLAB_ROOT).isSelected() || this.getInstaller().getInstallSetGroup(InstallSetType.LLSIMULINK_ROOT).isSelected();
   }

   @Override
   public String getPanelId() {
      return "livelink";
   }

   @Override
   public String[] getButtonNames() {
      return new String[]{"product_information", "back", "next", "cancel"};
   }

   /**
    * A box counts as checked only when it and the Excel panel are both visible, so a hidden Excel
    * option is stored as false.
    */
   private boolean isChecked(String id) {
      return this.getCheckBox(id).isVisible() && this.getControl("excelpanel").isVisible() && this.getCheckBox(id).isSelected();
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      String name = ((Component) event.getSource()).getName();
      FlInstallRegistry registry = this.getRegistry();
      if (name.equals("excel")) {
         registry.setBoolean("options.llexcel.allusers", this.isChecked("excel"));
      } else {
         super.actionPerformed(event);
      }

   }

   /**
    * Returns null when MATLAB is not needed and also when the field is empty; an empty path is
    * stored as "" instead of being made absolute, because new File("").getAbsolutePath() would
    * give the working directory.
    */
   private File syncMatlabPath() {
      if (this.isMatlabNeeded()) {
         FlInstallRegistry registry = this.getRegistry();
         String path = this.matlabPanel.getPath();
         File matlabFile = null;
         String absolutePath;
         if (path.equals("")) {
            absolutePath = "";
         } else {
            matlabFile = new File(path);
            absolutePath = matlabFile.getAbsolutePath();
         }

         boolean isNewMode = this.getInstallerMode() == FlInstaller.Mode.NEW;
         if (isNewMode) {
            registry.setString("path.matlab", absolutePath);
         } else {
            registry.setString("path.old.matlab", absolutePath);
         }

         return matlabFile;
      } else {
         return null;
      }
   }

   @Override
   public boolean validate2() {
      FlInstallRegistry registry = this.getRegistry();
      registry.setBoolean("options.llexcel.allusers", this.isChecked("excel"));
      if (this.isMatlabNeeded()) {
         File matlabFile = this.syncMatlabPath();
         // Only a non-empty path is verified; answering "no", the default, keeps the user on this
         // panel.
         if (matlabFile != null && !InstallUtil.getInstance().verifyMatlabLocation(matlabFile.getAbsolutePath())) {
            String yesNo = QuestDlg.askCustom(this.mainPanel.getMainWindow(), new String[]{"MATLAB_installation_folder_is_invalid", "Continue_anyway"}, new String[]{"yes", "no"}, new String[]{"Yes", "No"}, "no");
            if ("no".equals(yesNo)) {
               return false;
            }
         }
      }

      if (this.getInstaller().getInstallSetGroup(InstallSetType.LLPROE_ROOT).isSelected()) {
         String proePath = this.proePanel.getPath();
         // Verification is skipped for an empty path or when the global skip flag is set;
         // path.proe is written only while LLPROE_ROOT is selected and after the user accepts.
         if (!InstallUtil.isProeCheckSkipped() && !proePath.isEmpty() && !InstallUtil.getInstance().verifyProeLocation(proePath)) {
            String yesNo = QuestDlg.askCustom(this.mainPanel.getMainWindow(), new String[]{"Invalid_Pro/ENGINEER_folder", "Continue_anyway"}, new String[]{"yes", "no"}, new String[]{"Yes", "No"}, "no");
            if ("no".equals(yesNo)) {
               return false;
            }
         }

         registry.setString("path.proe", proePath);
      }

      return true;
   }

   @Override
   public boolean isEnabled() {
      // && binds tighter than ||, so the Windows and server conditions apply only to the Excel
      // term.
      boolean hasLiveLink = this.isMatlabNeeded() || this.getInstaller().getInstallSetGroup(InstallSetType.LLPROE_ROOT).isSelected() || this.getInstaller().getInstallSetGroup(InstallSetType.LLEXCEL_ROOT).isSelected() && SystemUtil.isWindows && !this.getInstaller().isInstallServer();
      FlInstaller.Mode mode = this.getInstallerMode();
      return super.isEnabled() && mode != FlInstaller.Mode.UNINSTALL && !this.getInstaller().isSilent() && hasLiveLink;
   }
}
