package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallConstants;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlVersion;

import java.io.File;
import java.util.Locale;

import javax.swing.text.JTextComponent;

/**
 * Common base class for panels that let the user choose the installation folder.
 */
public abstract class FlInstFeaturePanelCommon extends FlInstallerPanel {

    public FlInstFeaturePanelCommon(String id, FlInstallerMainPanel mainPanel) {
        super(id, mainPanel);
    }

    /**
     * Return the path of the installation to show in the Path text field (the flroot text field).
     *
     * @return The path of the installation to show in the Path text field.
     */
    private String getInstallPath() {
        FlInstallRegistry reg = getRegistry();
        // For a new installation we use the ('path.installation')-key, otherwise the
        // ('path.old.installation')-key to get the path of the installation to modify.
        boolean isNew = (getInstallerMode() == FlInstaller.Mode.NEW);
        String path = (isNew) ? reg.getString("path.installation") : reg.getString("path.old.installation");

        if (path.length() == 0) {
            // No path in the registry; use the default installation folder.
            path = getInstaller().getDefaultInstallDir();
        }
        return path;
    }

    /**
     * Let the user pick a directory name for the installation. Depending on the installation mode, chooses among
     * directories on a new location or among directories with an existing installation.
     */
    protected void browseForDirectory() {
        boolean isNew = getInstallerMode() == FlInstaller.Mode.NEW;
        File file = FlInstallUtil.chooseInstallFolder(this, getInstallPath(), isNew);
        // A null result means nothing was chosen, and the text field and installer state are left
        // untouched.
        if (file != null) {
            String basePath = file.getAbsolutePath();
            FlInstaller installer = getInstaller();
            // For a new installation, a selection that is not an existing directory is used
            // exactly as chosen.
            if (isNew) {
                // This is a new installation. Make sure that the application folder
                // is appended to the path unless it is already at the end.
                if (file.isDirectory()) {

                    String installBaseName = InstallConstants.latestVersionFolder; 
                    String baseFolderName = installer.getCurrentBaseFolderName();
                    String buildName = FlVersion.currentFullNumericalVersion();

                    String slash;
                    // The separator only shapes the suffix strings, and it has to match what
                    // getAbsolutePath produces on this platform, or the suffix checks never match.
                    if (SystemUtil.isLinux) {
                        slash = "/";
                        // On Linux lower case folder names are used.
                        installBaseName = installBaseName.toLowerCase(Locale.ENGLISH);
                        baseFolderName = baseFolderName.toLowerCase(Locale.ENGLISH);
                    } else if (SystemUtil.isWindows) {
                        slash = "\\";
                    } else {
                        slash = "/";
                    }
                    
                    // Default is the folder that the user-selection must end with.
                    boolean isRuntime = installer.isInstallRuntime();
                    // Example on Linux with installBaseName "Top", baseFolderName "App" and build
                    // "1.2": Runtime gives "app/1.2" and "top/app/1.2", otherwise "app" and
                    // "top/app".
                    String defaultAppFolder = (isRuntime) ? (baseFolderName + slash + buildName) : baseFolderName;
                    String defaultAppFolderFull = installBaseName + slash + defaultAppFolder;

                    // Comparison is case insensitive.
                    if (pathEndsWith(basePath, defaultAppFolderFull)) {
                        // The user-selection already ends with the default folder.
                        // Keep the current value of basePath so that we don't add/change anything.

                    } else {
                        // Exception #1: the user-selection is the base folder.
                        String defaultBaseName = baseFolderName;
                        String defaultBaseNameFull = installBaseName + slash + defaultBaseName;

                        // With the example names, a Runtime selection "/opt/top/app" becomes
                        // "/opt/top/app/1.2".
                        if (isRuntime && pathEndsWith(basePath, defaultBaseNameFull)) {
                            // This is the Runtime case and the user-selected folder is the base folder,
                            // so the build name is appended.
                            basePath = new File(file, buildName).getAbsolutePath();

                        } else if (!pathEndsWith(basePath, installBaseName)) {
                            // The user-selection gets no special treatment, so the full
                            // default application folder is appended.
                            basePath = new File(file, defaultAppFolderFull).getAbsolutePath();

                        } else {
                            
                            // Exception #2: 
                            // The user-selected path ends with installBaseName, so only the
                            // default application folder is appended.
                            basePath = new File(file, defaultAppFolder).getAbsolutePath();
                        }
                    }
                }

            } else {
                // Make sure that the chosen directory contains an existing installation
                // and set the old installation directory to the chosen folder.
                try {
                    // Verification runs before the old directory is stored. On failure the error
                    // is shown and nothing is stored, but the text field below still receives the
                    // chosen path.
                    FlInstallUtil.verifyInstallFolder(installer, basePath);
                    installer.setOldInstallDir(basePath, false, true);
                    // Rebuild the page content.
                    buildContent(false);
                } catch (FlInstException e) {
                    MessageDlg.showException(installer.getMainFrame(), e);
                }
            }

            // Every branch ends here, so the field always shows basePath. In new mode this method
            // does not pass the path to the installer itself.
            getTextField("flroot").setText(basePath);
            applyInstallerState(installer);
        }
    }
    
    /**
     * Returns true if the specified path ends with the string given by suffix.
     * The comparison is case-insensitive.
     * 
     * @param path Path to compare
     * @param suffix Suffix to compare
     * 
     * @return true if path string ends with suffix. 
     */
    private boolean pathEndsWith(String path, String suffix) {
        // Locale.ENGLISH keeps lower-casing independent of the default locale, such as the Turkish
        // dotless i.
        path = path.toLowerCase(Locale.ENGLISH);
        suffix = suffix.toLowerCase(Locale.ENGLISH);
        return path.endsWith(suffix);
    }

    /**
     * Read the installation path from the registry and initialize it from the default installation folder if not
     * set. If the installer mode is 'new', the installer directory is set to the same path.
     */
    protected void initInstallPath() {
        // Only an empty registry value is filled in. An existing value is left as is, and the
        // installer directory is then not touched.
        FlInstaller installer = getInstaller();
        FlInstallRegistry reg = getRegistry();
        String path = reg.getString("path.installation");
        String installPath = installer.getDefaultInstallDir();
        boolean isNew = getInstallerMode() == FlInstaller.Mode.NEW;
        // If path is initially empty, we set both the installer and the
        // registry to an available path based on installPath.
        if (path.isEmpty()) {
            path = FlInstallUtil.findAvailablePath(installPath);
            reg.setString("path.installation", path);
            // Only new mode sets the installer directory; other modes only record the path in the
            // registry.
            if (isNew) {
                installer.setInstallDir(path);
            }
        }
    }

    /**
     * Apply the installation path after updating the flroot text field.
     *
     * @param path
     *
     * @throws FlInstException if the installation path is not valid.
     */
    protected void applyInstallPath(String path) throws FlInstException {
        // Validation runs first, so an invalid path throws before any installer state changes. New
        // mode checks a destination, other modes require an existing installation.
        if (getInstallerMode() == FlInstaller.Mode.NEW) {
            FlInstallUtil.validateDestination(path);
            getInstaller().setInstallDir(path);

        } else {
            FlInstallUtil.verifyInstallFolder(getInstaller(), path);
            getInstaller().setOldInstallDir(path, false, true);
        }

    }

    /**
     * Opens (blocking) a dialog asking the user to confirm an operation. Return true if the user answers YES.
     *
     * @param text1
     *
     * @return True if the user answers YES.
     */
    protected boolean askConfirmation(String text1) {
        String[] msgText = {
            text1,
            "Click_Yes_to_continue_anyway.",
            "Click_No_to_change_settings.",
        };
        QuestDlg.Answer answer = QuestDlg.ask(mainPanel.getMainWindow(), QuestDlg.QuestType.YESNO, msgText, "no");
        // Any answer other than YES returns false.
        if (answer == QuestDlg.Answer.YES) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        FlInstaller.Mode mode = getInstallerMode();
        // The panel is skipped for uninstall and silent runs, even if the base class enables it.
        if (super.isEnabled() && mode != FlInstaller.Mode.UNINSTALL && !getInstaller().isSilent()) {
            return true;
        }
        return false;
    }

    @Override
    public void onTextComponent(JTextComponent comp) {
        // Only edits in the flroot field trigger revalidation.
        if (comp == getTextField("flroot")) {
            applyInstallerState(getInstaller());
        }
    }

    /**
     * Updates the panel from the installer state. Returns true if the page contents validate.
     *
     * @param installer
     *
     * @return True if the page contents validate.
     */
    public abstract boolean applyInstallerState(FlInstaller installer);

}
