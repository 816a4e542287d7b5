/*
 * An installer page that collects the MATLAB and Pro/ENGINEER root folders and six LiveLink
 * feature check boxes, and keeps them in the installer registry. buildContent creates the widgets
 * on a rebuild and then loads registry values into them. validate2 checks the folders, asks the
 * user before accepting one that fails the check, and writes paths and feature flags back. The
 * MATLAB path lives under "path.matlab" in NEW mode and "path.old.matlab" in every other mode, so
 * loading, saving and the selector callback all use the same mode test. buildComponents must run
 * before loadSettings, onActivate or validate2, because they all dereference proePanel and
 * matlabPanel.
 */
package com.zentaria.install.controls.panel.runtime;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LicenseInstallChecks;
import com.zentaria.install.controls.components.MatlabRootSelector;
import com.zentaria.install.controls.components.ProeRootSelector;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.panel.FlInstallerMainPanel;
import com.zentaria.install.controls.panel.FlInstallerPanel;
import com.zentaria.install.controls.widgets.FlCheckBox;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.util.license.LicenseType;

import java.awt.GridBagConstraints;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.BorderFactory;

/*****************************************************
Description:  Panel for ProE and Matlab page
******************************************************/
public class FlInstLiveLinkPanelRuntime extends FlInstallerPanel  {
  // Attributes
  private ProeRootSelector proePanel;
  private MatlabRootSelector matlabPanel;
  public static final String PANEL_ID = "livelink";

  /**
   * The page is identified by PANEL_ID, which getPanelId also returns.
   */
  public FlInstLiveLinkPanelRuntime(FlInstallerMainPanel mainpanel) {
    super(PANEL_ID, mainpanel);
  }

  @Override
  public void onActivate() {
    FlInstallRegistry reg = getRegistry();

    // Both selectors are notified before the flags are saved.
    proePanel.notifyPathListener();
    matlabPanel.notifyPathListener();
    saveFeatureFlags(reg);
  }

  /**
   * Each string is both the name of a check box built in buildComponents and the registry key of
   * its boolean, so it must match the FlCheckBox name exactly, "ll_soildw" included.
   */
  private void saveFeatureFlags(FlInstallRegistry reg) {
    saveFeature(reg, "ll_auto");
    saveFeature(reg, "ll_inv");
    saveFeature(reg, "ll_creo");
    saveFeature(reg, "ll_solide");
    saveFeature(reg, "ll_soildw");
    saveFeature(reg, "ll_revit");
  }

  @Override
  public boolean buildContent(boolean rebuild) {
    // Without a rebuild the existing widgets are kept and only their values are reloaded from the
    // registry.
    if (rebuild) {
      removeAll();
      buildComponents();
    }

    loadSettings();
    return true;
  }

  /** Builds the panel components. */
  public void buildComponents() {
    FlInstallRegistry reg = getRegistry();

    setFill(GridBagConstraints.HORIZONTAL);
    // Any path the Pro/ENGINEER selector reports goes straight to "path.proe", whatever the
    // installer mode.
    proePanel = new ProeRootSelector(path -> reg.setString("path.proe", path), true);

    // Picks the registry key by installer mode, the same split that loadMatlabPath and
    // saveMatlabPath use.
    Consumer<String> onDir = path -> {
      if (getInstallerMode() == FlInstaller.Mode.NEW) {
        reg.setString("path.matlab", path);
      } else {
        reg.setString("path.old.matlab", path);
      }
    };
    matlabPanel = new MatlabRootSelector(reg.getString("path.matlab.default"), onDir, true, "feature_ml");

    FlCheckBox autocad = new FlCheckBox("ll_auto", "feature_llac");
    configureFeatureBox(autocad, LicenseType.LLAUTOCAD);

    FlCheckBox inventor = new FlCheckBox("ll_inv", "feature_llinv");
    configureFeatureBox(inventor, LicenseType.LLINVENTOR);

    FlCheckBox proE = new FlCheckBox("ll_creo", "feature_llcreop");
    configureFeatureBox(proE, LicenseType.LLCREOPARAMETRIC);

    FlCheckBox solidEdge = new FlCheckBox("ll_solide", "feature_llse");
    configureFeatureBox(solidEdge, LicenseType.LLSOLIDEDGE);

    FlCheckBox solidworks = new FlCheckBox("ll_soildw", "feature_llsw");
    configureFeatureBox(solidworks, LicenseType.LLSOLIDWORKS);

    FlCheckBox revit = new FlCheckBox("ll_revit", "feature_llrevit");
    configureFeatureBox(revit, LicenseType.LLREVIT);

    // Build the layout
    int index = 0;
    // index counts grid rows, and it only grows when a row is added. For example, with neither the
    // MATLAB nor the Pro/ENGINEER license available, the AutoCAD box lands in row 0.
    if(LicenseInstallChecks.isLicenseAvailable(LicenseType.LLMATLAB))
		addComponent(matlabPanel.getPanel(), index++, 0, 1, 2);
    if(LicenseInstallChecks.isLicenseAvailable(LicenseType.LLPROENGINEER))
		addComponent(proePanel.getPanel(), index++, 0, 1, 2);

    // The feature boxes are always added. configureFeatureBox hides the unlicensed ones, but they
    // still take a row index.
    addComponent(autocad, index++, 0, 1, 2);
    addComponent(inventor, index++, 0, 1, 2);
    addComponent(proE, index++, 0, 1, 2);
    addComponent(solidEdge, index++, 0, 1, 2);
    addComponent(solidworks, index++, 0, 1, 2);
    addComponent(revit, index++, 0, 1, 2);

    // The huge vertical weight on an empty label takes up all spare height, so the rows above stay
    // packed at the top. resetWeights keeps later additions from inheriting that weight.
    setWeightY(1.0e10f);
    addComponent(new FlLabel("verticalpad", ""), index++, 0);
    resetWeights();
    registerControls();
  }

  private void configureFeatureBox(FlCheckBox featureCheckBox, LicenseType primaryLicenseType) {
    // The 12-pixel left inset indents the boxes relative to the folder selectors.
    featureCheckBox.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 0));
    // The initial state is read from the registry boolean named after the box, the same key
    // saveFeature writes.
    featureCheckBox.setSelected(getRegistry().getBoolean( featureCheckBox.getName() ));
    featureCheckBox.setVisible(LicenseInstallChecks.isLicenseAvailable(primaryLicenseType));
  }

  /** Load the widget values from the registry. */
  private void loadSettings() {
    boolean isNew =(getInstallerMode() == FlInstaller.Mode.NEW);

    // Get the registry
    FlInstallRegistry reg = getRegistry();

    loadMatlabPath(isNew, reg);

    // Load paths
	String pro_e = reg.getString("path.proe");
    // The Pro/ENGINEER selector is always shown, filled with the stored path.
    proePanel.setPathAndVisible(true, pro_e);
  }

  /**
   * Looks up the check box by the same string that serves as the registry key.
   */
  private void saveFeature(FlInstallRegistry reg, String feature) { reg.setBoolean(feature, getCheckBox(feature).isSelected()); }

  private void loadMatlabPath(boolean isNew, FlInstallRegistry reg) {
    String matlab = isNew ? reg.getString("path.matlab") : reg.getString("path.old.matlab");

    // Only in NEW mode is an empty stored path replaced by "path.matlab.default". A null path, or
    // any path in other modes, is passed on unchanged.
    if(isNew && matlab != null) {
		if(matlab.length() == 0) {
			// No path at all
			matlab = reg.getString("path.matlab.default");
		}

	}
    matlabPanel.setPathAndVisible(isMatlabEnabled(), matlab);
  }

  /**
   * This always returns true, so the guards in saveMatlabPath and validate2 that test it never
   * skip.
   */
  private boolean isMatlabEnabled() {
      return true;
  }

  /** The panel is enabled if livelink registration is checked or in ChangeFeature mode. */
  @Override
  public boolean isEnabled() {
    // The page is shown only if the base class allows it and either the installer is in
    // CHANGEFEATURES mode, or "registerll" is set and a Pro/ENGINEER or MATLAB license is present.
    if(!super.isEnabled()) {
		return false;
	}

	if(getInstallerMode() == FlInstaller.Mode.CHANGEFEATURES) {
		return true;
	}

	if(getRegistry().getBoolean("registerll")) {
		if(LicenseInstallChecks.isProEOrMatlabLicensed()) {
			return true;
        }
    }
    return false;
  }

  /** Returns the Panel id. */
  @Override
  public String getPanelId() {
    return PANEL_ID;
  }

  /** In ChangeFeatures mode there is no Back button. */
  @Override
  public String[] getButtonNames() {
	// Both variants keep the information, install and cancel buttons; only the back button depends
	// on the mode.
	if(getInstallerMode() == FlInstaller.Mode.CHANGEFEATURES) {
	  // No Back button
      return new String[] { "zentaria_runtime_information", "install", "cancel" };
    } else {
      return new String[] {"zentaria_runtime_information", "back", "install", "cancel" };
    }
  }

  /*************************************************************************
  ** Save the MATLAB path to the registry.
  ** @return File, MATLAB path, or null if none is given.
  *************************************************************************/
  private File saveMatlabPath() {
    if(!isMatlabEnabled()) return null;

	FlInstallRegistry reg = getRegistry();
    File matlabPath = null;
    // Get the path stored in the MATLAB panel
    String tmpMatlab = matlabPanel.getPath();

    // Save MATLAB path
	String path;
    // Empty selector text is stored as "" and yields null, so validate2 skips the folder check.
    // Any other text is stored as an absolute path, with a relative entry resolved against the
    // working directory.
    if(tmpMatlab.equals("")) {
      path = "";
    } else {
      matlabPath = new File(tmpMatlab);
      path = matlabPath.getAbsolutePath();
    }


    boolean isNew =(getInstallerMode() == FlInstaller.Mode.NEW);

    if(isNew) {
      reg.setString("path.matlab", path);
    } else {
      reg.setString("path.old.matlab", path);
    }
    return matlabPath;
  }

  /** Check if the UI contains the right parameters.
  *  @return true if it is ok.
  */
  @Override
  public boolean validate2() {
    FlInstallRegistry reg = getRegistry();
    File f;

    // In CHANGEFEATURES and UPDATE mode the installation directory is reset to the old
    // installation before the runtime install set is updated. This comes first, because
    // setInstallDir reloads the LiveLink paths of that installation over the ones entered here.
    if(getInstallerMode() == FlInstaller.Mode.CHANGEFEATURES || getInstallerMode() == FlInstaller.Mode.UPDATE) {
      // The old installation directory is copied into "path.installation" before setInstallDir is
      // called with it.
      reg.setString("path.installation", reg.getString("path.old.installation"));
      getInstaller().setInstallDir(reg.getString("path.installation"));
      // The runtime install set group is selected recursively for the old installation.
      getInstaller().getInstallSetGroup(InstallSetType.COMSOLRUNTIME).setSelectedRecursive(getInstaller(), true);
    }

    // The MATLAB path is written to the registry before it is verified, so it is already stored
    // when the user is asked.
    if(isMatlabEnabled() && matlabPanel.isChecked()) {
      f = saveMatlabPath();
      // If the MATLAB location is deemed not to be valid, check to see if the user still wants to proceed.
      if(f != null && !InstallUtil.getInstance().verifyMatlabLocation(f.getAbsolutePath())) {
        // An answer of "no", which is also the dialog default, keeps the user on this page.
        if( "no".equals( QuestDlg.askCustom(mainPanel.getMainWindow(), new String[]{"MATLAB_installation_folder_is_invalid", "Continue_anyway"}, new String[]{"yes", "no"}, new String[]{"Yes", "No"}, "no") ) ) {
          return false;
        }
      }
    }

    // Get the UI values
    String tmpPro_e = proePanel.getPath();
    // An empty Pro/ENGINEER path, or a check skipped through isProeCheckSkipped, bypasses
    // verification, but the path is still stored.
    if(proePanel.isChecked()) {
      if(!InstallUtil.isProeCheckSkipped()) {
        if( !tmpPro_e.isEmpty() && !InstallUtil.getInstance().verifyProeLocation(tmpPro_e)
          && "no".equals( QuestDlg.askCustom( mainPanel.getMainWindow(), new String[]{"Invalid_Pro/ENGINEER_folder", "Continue_anyway"}, new String[]{"yes", "no"}, new String[]{"Yes", "No"}, "no") ) ) {
            return false;
        }
      }
      reg.setString("path.proe", tmpPro_e);
    }

    // Feature flags are saved last, and only once both folder checks have passed.
    saveFeatureFlags(reg);

    return true;
  }

  @Override
  public void onLoad() {
    FlInstallRegistry reg = getRegistry();
    // In CHANGEFEATURES mode with "autorun" set to "run", the page skips itself by advancing at
    // once.
    if((getInstallerMode()==FlInstaller.Mode.CHANGEFEATURES) && "run".equals(reg.getString("autorun")) ) {
		advanceToNext();
    } else {
      super.onLoad();
    }
  }
}
