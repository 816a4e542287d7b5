/*
 * Runs an unattended install, update or uninstall from answer-file settings stored in the
 * installer registry under "silent." keys. loadAnswerFile loads those keys. runSilentInstall then
 * calls prepareInstall, which sets the mode, picks and checks the directory, reads the license,
 * settles the license type, selects features and copies options. It then dispatches to installNew,
 * updateInstall or uninstall. Each of these either hands off to the GUI when silent.showgui is "1"
 * or runs the install sets directly. The registry is the shared state: steps read "silent." keys
 * and write "options.", "license.", "feature." or "path." keys that later steps and the install
 * sets read.
 */
package com.zentaria.install;

import com.zentaria.install.actions.InstallActions;
import com.zentaria.install.actions.UninstallActions;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.installer.UserInteraction;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlLocale;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Locale;

/**
 * Wraps one installer and its registry; every method reads and writes that same registry instance,
 * so the order in which the steps run decides which values each step sees.
 */
public class SilentInstaller {

    /**
     * Installer whose mode, directories, license type and install-set selection are set by the
     * preparation steps and then used by the install actions.
     */
    private final FlInstaller installer;

    /**
     * Taken once from the installer in the constructor. It holds both the answer-file "silent."
     * keys and the keys the install steps consume.
     */
    private final FlInstallRegistry registry;

    /**
     * The post-install update check is turned off here, before any answer-file option is applied,
     * so it holds in every mode; applyOptions writes only options.checkupdate and never this key.
     */
    public SilentInstaller(FlInstaller installer) {
        this.installer = installer;
        registry = installer.registry();

        // Do not check for updates after the automated installation.
        registry.setBoolean("options.checkupdatepostinstall", false);
    }

    /**
     * True only when silent.showgui is exactly "1"; a missing key or any other value, such as
     * "true", means a console-only run. It is read anew on each call.
     */
    private boolean isShowGuiEnabled() {
        if (registry.containsKey("silent.showgui") && registry.getString("silent.showgui").equals("1")) {
            return true;
        }
        return false;
    }

    /** Run the automated installation task.
     *
     * Install types: NEW, UPDATE, UNINSTALL
     */
    public void runSilentInstall() {
        FlInstallUtil.logInfo("Starting silent installation.");
        // One try covers both preparation and the mode-specific run, so any Throwable from either,
        // including runtime errors, ends in the single fatal path of the catch below.
        try {
            prepareInstall();

            // Checked only after prepareInstall has set the mode, directory and feature selection;
            // an unattended run has no one to change discs, so this fails through the catch below.
            if (installer.willRequireDiscSwap()) {
                throw new FlInstException("Cannot_perform_automated_installation_when_more_than_one_disc_is_needed");
            }

            printMessage("");

            // The mode is the one setInstallerMode derived from silent.installmode; UNINSTALL and
            // UPDATE have their own branches and every other mode falls through to installNew.
            if (installer.getInstallerMode() == FlInstaller.Mode.UNINSTALL) {
                printMessage(FlLocale.getString("Uninstalling_from_X#" + installer.installDir().getAbsolutePath() + ":"));
                printMessage("");
                uninstall();
            } else {
                if (installer.getInstallerMode() == FlInstaller.Mode.UPDATE) {
                    printMessage(FlLocale.getString("Updating_X#" + installer.installDir().getAbsolutePath() + ":"));
                    printMessage("");
                    updateInstall();
                } else {
                    printMessage(FlLocale.getString("Installing_to_X#" + installer.installDir().getAbsolutePath() + ":"));
                    printMessage("");
                    installNew();
                }
            }
        } catch (Throwable ex) {
            // The raw message is logged first, then the wrapped exception is printed with
            // System.out directly rather than printMessage, so silent.quiet does not hide it. A
            // dialog appears only if showgui was requested and the GUI is not disabled globally;
            // the installer then exits with code 4.
            FlInstallUtil.logInfo(ex.getMessage());
            FlInstException e = FlInstException.wrap(ex);
            System.out.println(e);
            if (isShowGuiEnabled() && !InstallUtil.isGuiDisabled()) {
                FlInstallUtil.showFatalError(e);
            }
            FlInstallUtil.exitInstaller(4);
        }

        // The summary and finishInstall run only for console runs; with showgui set, the launched
        // GUI is left to drive the rest, and finishInstall is not called from here.
        if (isShowGuiEnabled() == false) {
            printMessage("");
            if (installer.getInstallerMode() == FlInstaller.Mode.UNINSTALL) {
                printMessage(FlLocale.getString("Uninstallation_complete"));
                printMessage("-----------------------");
            } else {
                if (installer.getInstallerMode() == FlInstaller.Mode.UPDATE) {
                    printMessage(FlLocale.getString("Update_complete"));
                    printMessage("-----------------------");
                } else {
                    printMessage(FlLocale.getString("Installation_complete"));
                    printMessage("---------------------");
                }
            }
            printMessage("");

            // The counts come from FlInstallUtil's collected messages, which include the warnings
            // validateServiceSettings logs and the fatal entries repairInstall logs for failed
            // sets.
            printMessage(FlInstallUtil.getWarningMessages().size() + " WARNINGS");
            printMessage(FlInstallUtil.getErrorMessages().size() + " ERRORS");
            printMessage(FlInstallUtil.getFatalMessages().size() + " FATAL ERRORS");

            printMessage("");
            if (installer.getInstallerMode() == FlInstaller.Mode.UNINSTALL) {
                printMessage(FlLocale.getString("The_uninstallation_log_can_be_found_at_X#" + FlInstallUtil.getLogString()));
            } else {
                if (installer.getInstallerMode() == FlInstaller.Mode.UPDATE) {
                    printMessage(FlLocale.getString("The_update_log_can_be_found_at_X#" + FlInstallUtil.getLogString()));
                } else {
                    printMessage(FlLocale.getString("The_installation_log_can_be_found_at_X#" + FlInstallUtil.getLogString()));
                }
            }
            printMessage("");

            FlInstallUtil.finishInstall();
        }
    }

    /**
     * The order is required: the mode must exist before the directory checks, and the directory
     * before acceptLicense, which in update mode checks the vendor license there. acceptLicense
     * sets the ambiguity flag that checkLicenseType resolves, and selectFeatures must precede
     * applyOptions, which reads the MPH_ROOT selection. The first invalid setting throws and stops
     * the sequence.
     */
    public void prepareInstall() throws FlInstException {
        setInstallerMode();
        setInstallDirectory();
        acceptLicense();
        checkLicenseType();
        selectFeatures();
        applyOptions();
    }

    /**
     * Does nothing unless the media is regular. In update mode, the type detected from the
     * existing folder becomes both the existing and the license type. Otherwise an ambiguous type
     * is settled from lictype, and an unambiguous one is checked against it. Unlike
     * setInstallDirectory, which lowercases lictype, the comparisons here are exact.
     */
    private void checkLicenseType() throws FlInstException {
        if (installer.getDvdInfo().isRegular() == false) {
            return;
        }

        if (installer.getInstallerMode() == FlInstaller.Mode.UPDATE) {
            InstallType existingInstall = InstallType.detect(installer.installDir());
            installer.setExistingInstallType(existingInstall);
            installer.setLicenseInstallType(existingInstall);
            installer.setAmbiguousLicenseType(false);
        } else {
            if (installer.isAmbiguousLicenseType()) {
                // Only the exact value "server" picks SERVER; "mph", a missing key or any other
                // value picks MULTIPHYSICS, and the type is then no longer ambiguous.
                boolean isServer = false;

                // Disambiguate the license type depending on whether lictype is server or not.
                if (registry.containsKey("silent.lictype") && registry.getString("silent.lictype").equals("server")) {
                    isServer = true;
                }

                installer.setLicenseInstallType(isServer ? InstallType.SERVER : InstallType.MULTIPHYSICS);
                installer.setAmbiguousLicenseType(false);
            } else {

                // Validate lictype.
                String lictype = "";
                // A missing or empty lictype skips validation entirely, so the license type stays
                // as acceptLicense decided it.
                if (registry.containsKey("silent.lictype")) {
                    lictype = registry.getString("silent.lictype");
                }
                if (lictype.isEmpty() == false) {
                    boolean mismatch;
                    // Example: a server install with lictype "mph" gives mismatch true and throws;
                    // a non-server install accepts only "mph".
                    if (installer.isInstallServer()) {
                        mismatch = !"server".equals(lictype);
                    } else {
                        mismatch = !"mph".equals(lictype);
                    }

                    if (mismatch) {
                        throw new FlInstException("lictype_is_invalid_for_the_selected_license_number_Specify_licno_to_select_the_license_number_to_use");
                    }
                }
            }
        }
    }

    /**
     * Bring up the GUI installer.
     */
    private void launchGui(boolean isUninstall, boolean isRepair) {
        // Run-on-load is turned off before the GUI is built. The uninstall or install panel is
        // shown and next is enabled before the frame becomes visible.
        installer.setShouldRunOnLoad(false);
        installer.initGuiInstaller(isUninstall, isRepair);
        installer.getMainPanel().showPanel(isUninstall ? "uninstall" : "install");
        installer.getMainPanel().getButton("next").setEnabled(true);
        installer.getMainFrame().setVisible(true);

        // The silent flag is set only after the frame is visible; the pages and the current
        // panel's buttons are then refreshed so they reflect the registry values prepared earlier.
        installer.setSilent(true);
        installer.getMainPanel().refreshPages();
        installer.getMainPanel().applyPanelButtons(installer.getMainPanel().getCurrentInstallerPanel());

        // Focus is put on the next button, so the user can move on from the prepared settings with
        // the keyboard.
        installer.getMainPanel().getButton("next").requestFocusInWindow();
    }

    /**
     * Reads options.manualupdate.file, which applyOptions copied from silent.update.filepath
     * earlier in prepareInstall. An unreadable file throws before anything is installed; an
     * FlException from the patch install is rewrapped as FlInstException.
     */
    private void applyManualUpdate() throws FlInstException {
        File updateFile = new File(registry.getString("options.manualupdate.file"));
        if (!updateFile.canRead()) {
            throw new FlInstException("Manual_update_file_does_not_exist_or_is_not_readable_X# " + updateFile.getAbsolutePath());
        }

        try {
            UpdateInstaller.installManualUpdate(updateFile);
        } catch (FlException ex) {
            throw new FlInstException(ex);
        }

        // The version is parsed only after the patch is installed. Any exception from parsing
        // becomes "Unknown_version" with the raw text appended, a null result throws separately,
        // and a parsed version is written into the update registry for the install directory.
        String ver = registry.getString("options.manualupdate.patchver");
        FlInstallUtil.VersionInfo versionInfo;
        try {
            versionInfo = UpdateInstaller.parseVersion(ver);
        } catch (Exception e) {
            throw new FlInstException("Unknown_version" + ver);
        }
        if (versionInfo != null) {
            UpdateInstaller.configureUpdateRegistry(versionInfo, installer.installDir().getAbsolutePath());
        } else {
            throw new FlInstException("Cannot_determine_version_number_of_update");
        }
    }

    /**
     * Run all install sets according to the given precedence.
     */
    private void runInstallSets() throws FlInstException {
        // collectInstallSets splits all sets into these two lists, and one RetryOnceErrorHandler
        // is shared by every download and install call below.
        ArrayList<FlInstallSet> installSets = new ArrayList<>();
        ArrayList<FlInstallSet> uninstallSets = new ArrayList<>();

        collectInstallSets(installSets, uninstallSets);

        RetryOnceErrorHandler retryHandler = new RetryOnceErrorHandler();

        try {
            // Downloads happen only for network installs, and all of them run before any uninstall
            // or install. Computer sleep is blocked during the loop, and the finally re-allows it
            // even when a download fails.
            if (installer.isDownloadFromNet()) {

                String lastId = null;
                try {
                    SystemUtil.allowComputerSleep(false);

                    for (FlInstallSet installSet : installSets) {
                        String id = installSet.getId();
                        // A heading is printed only when the id differs from the previous set's.
                        // Example: ids A, A, B print "Downloading A..." once and then "Downloading
                        // B...".
                        if (!id.equals(lastId)) {
                            printMessage(FlLocale.getString("Downloading_X# " + id + "..."));
                        }
                        lastId = id;
                        installSet.download(installer, null, retryHandler);
                    }
                } finally {
                    SystemUtil.allowComputerSleep(true);
                }
            }

            // Sets that need removal are uninstalled before anything is installed, each with a
            // null progress listener.
            String lastId = null;
            for (FlInstallSet installSet : uninstallSets) {
                String id = installSet.getId();
                if (!id.equals(lastId)) {
                    printMessage(FlLocale.getString("Uninstalling_X# " + id + "..."));
                }
                lastId = id;
                installSet.uninstall(installer, (ProgressListener) null);
            }

            // The sets about to be installed are also passed to uninstall first, quietly and in
            // the same order, before any install starts.
            for (FlInstallSet installSet : installSets) {
                installSet.uninstall(installer, (ProgressListener) null);
            }

            lastId = null;
            boolean needLocaleUpdate = false;
            for (FlInstallSet installSet : installSets) {
                String id = installSet.getId();
                if (!id.equals(lastId)) {
                    printMessage(FlLocale.getString("Installing_X# " + id + "..."));
                }
                lastId = id;

                // Asked before the set's install call. Any compiler-type set that still needs
                // installing causes the documentation locale to be set once all installs have
                // finished.
                if (installSet.containsCompilerType() && installSet.needsInstall(installer)) {
                    needLocaleUpdate = true;
                }
                installSet.install(installer, null, retryHandler);
            }

            if (needLocaleUpdate) {
                registry.setString("feature.doclocale", "en_US");
            }
        } catch (UserInteraction.AbortException ex) {
            throw new FlInstException(ex);
        }
    }

    /**
     * A new install either hands over to the GUI or runs preInstall, every install set, and then
     * postInstall.
     */
    public void installNew() throws FlInstException {
        if (isShowGuiEnabled()) {
            launchGui(false, false);
        } else {
            InstallActions.preInstall(installer, false);
            runInstallSets();

            // For NEW mode the MATLAB path is path.matlab, which selectFeatures may have set from
            // silent.matlabdir; any other mode reaching here uses path.old.matlab.
            String matlabpath = installer.getInstallerMode() == FlInstaller.Mode.NEW ?
                                     registry.getString("path.matlab") :
                                     registry.getString("path.old.matlab");
            InstallActions.postInstall(installer, matlabpath, null);
        }
    }

    /**
     * The manual update is applied first in both branches, so even the GUI repair flow starts from
     * the patched installer state.
     */
    public void updateInstall() throws FlInstException {
        applyManualUpdate();

        if (isShowGuiEnabled()) {
            launchGui(false, true);
        } else {
            // The update reloaded the sets, so the runtime group is selected again, as the
            // runtime feature panel does.
            if (installer.isInstallRuntime()) {
                // Only a runtime install reselects its whole runtime group; others keep the
                // selection made by selectFeatures before repairInstall runs.
                installer.getInstallSetGroup(InstallSetType.COMSOLRUNTIME).setSelectedRecursive(installer, true);
            }
            repairInstall();
        }
    }

    /**
     * selectFeatures has already deselected the whole root or runtime group in uninstall mode, so
     * runInstallSets here mainly acts on sets that report needsUninstall.
     */
    public void uninstall() throws FlInstException {
        if (isShowGuiEnabled()) {
            launchGui(true, false);
        } else {
            UninstallActions.preUninstall(installer);
            runInstallSets();
            UninstallActions.postUninstall(installer, true);
        }
    }

    /**
     * The checks run in order. A readable file, a ".lic" or ".dat" suffix in any case, or any
     * slash or backslash means a license file. An '@' after the first character means a server.
     * Anything else, including a leading '@', is a passcode.
     */
    private static LicenseManager.LicenseProvider parseLicenseSource(String licfile) {
        if (FlFileUtil.isReadableFile(new File(licfile)) ||
                licfile.toLowerCase(Locale.ENGLISH).endsWith(".lic") ||
                licfile.toLowerCase(Locale.ENGLISH).endsWith(".dat") ||
                (licfile.indexOf('/') != -1) || (licfile.indexOf('\\') != -1)) {
            return new LicenseManager.LicenseFileSource(licfile);
        } else if (licfile.indexOf("@") > 0) {
            // Example: "a@h1 b@h2 c@h3" gives numbers {a, b, c} and hosts {h1, h2, h3}. With two
            // or four tokens, or a token lacking a later '@', the whole string is split at its
            // first '@' instead.
            String[] split = licfile.split(" ");

            if (split.length == 3 && split[0].indexOf("@") > 0 && split[1].indexOf("@") > 0 && split[2].indexOf("@") > 0) {
                String[] licenseNumbers = new String[]{split[0].substring(0, split[0].indexOf("@")),
                    split[1].substring(0, split[1].indexOf("@")), split[2].substring(0, split[2].indexOf("@"))};
                String[] hostIds = new String[]{split[0].substring(split[0].indexOf("@") + 1), split[1].substring(split[1].indexOf("@") + 1),
                    split[2].substring(split[2].indexOf("@") + 1)};

                return new LicenseManager.ServerListLicense(licenseNumbers, hostIds);
            }

            // Example: "x@h1 y@h2" becomes ServerLicense("x", "h1 y@h2"), because only the first
            // '@' is used.
            return new LicenseManager.ServerLicense(licfile.substring(0, licfile.indexOf("@")), licfile.substring(licfile.indexOf("@") + 1, licfile.length()));
        } else {
            return new LicenseManager.PasscodeLicense(licfile);
        }
    }

    /**
     * The matches are exact and case-sensitive: "install", "uninstall" and "update". Another value
     * leaves the installer's current mode unchanged; only a missing key forces NEW.
     */
    private void setInstallerMode() {
        if (registry.containsKey("silent.installmode")) {
            if (registry.getString("silent.installmode").equals("install")) {
               installer.setInstallerMode(FlInstaller.Mode.NEW);
            }
            if (registry.getString("silent.installmode").equals("uninstall")) {
                installer.setInstallerMode(FlInstaller.Mode.UNINSTALL);
            }
            if (registry.getString("silent.installmode").equals("update")) {
                installer.setInstallerMode(FlInstaller.Mode.UPDATE);
            }
        } else {
            installer.setInstallerMode(FlInstaller.Mode.NEW);
        }
    }

    /**
     * An explicit silent.installdir wins. Otherwise the default directory is used, which first
     * needs a known license type on regular media. An existing non-empty directory is then
     * verified as an old install; a missing or empty one is validated as a new destination.
     */
    private void setInstallDirectory() throws FlInstException {
        FlInstallUtil.logInfo("Setting installation directory.");

        String instPath;

        // An empty silent.installdir counts as absent and falls through to the default directory
        // logic below.
        if (registry.containsKey("silent.installdir") && (registry.getString("silent.installdir").length() > 0)) {
            instPath = registry.getString("silent.installdir");
        } else {

            // Without an explicit directory, try to choose the install type based on the license
            if (installer.getDvdInfo().isRegular()) {
                // The license type is derived here only when still unknown. lictype "mph" or
                // "server", matched after lowercasing, decides it directly. Otherwise the license
                // in silent.license is parsed and its value for silent.licno decides it.
                if (installer.getLicenseInstallType() == InstallType.UNKNOWN) {
                    boolean isLicTypeNameSet = registry.containsKey("silent.lictype");

                    // Disambiguate the license type depending on whether lictype is server or not.
                    if (isLicTypeNameSet && registry.getString("silent.lictype").toLowerCase(Locale.ENGLISH).equals("mph")) {
                        installer.setLicenseInstallType(InstallType.MULTIPHYSICS);
                        installer.setAmbiguousLicenseType(false);
                    } else if (isLicTypeNameSet && registry.getString("silent.lictype").toLowerCase(Locale.ENGLISH).equals("server")) {
                        installer.setLicenseInstallType(InstallType.SERVER);
                        installer.setAmbiguousLicenseType(false);
                    } else if (registry.containsKey("silent.license") && (registry.getString("silent.license").length() > 0)) {
                          LicenseManager.LicenseProvider licData =
                                  parseLicenseSource(registry.getString("silent.license"));
                          // The returned file path is not used here; acceptLicense parses and
                          // obtains the license again and stores that path.
                          licData.obtainLicense();

                          String licenseNumber = "";

                        if (registry.containsKey("silent.licno")) {
                            licenseNumber = registry.getString("silent.licno");
                        }

                          String licenseValue = licData.getLicenseValue(licenseNumber);
                          InstallType licType = installer.decideInstallType(licenseValue);

                          installer.setAmbiguousLicenseType(licType == InstallType.UNKNOWN);
                          installer.setLicenseInstallType(licType);
                    }

                    // An unknown type, whether from a missing lictype and license or an
                    // undecidable license value, throws here, so getDefaultInstallDir is never
                    // reached without a known type on regular media.
                    if (installer.getLicenseInstallType() == InstallType.UNKNOWN) {
                        throw new FlInstException("Unknown_installation_directory");
                    }
                }
            }
            instPath = installer.getDefaultInstallDir();
        }

        boolean isUninstall = installer.getInstallerMode() == FlInstaller.Mode.UNINSTALL;
        // Update and uninstall may reuse an empty existing directory; for a new install this flag
        // is false when verifying.
        boolean allowReuseEmptyDirectory = isUninstall || (installer.getInstallerMode() == FlInstaller.Mode.UPDATE);

        File dir = new File(instPath);

        // A directory that exists and has content is verified strictly and recorded as the old
        // install dir. That is where the existing install type checked below is expected to come
        // from.
        if (dir.exists() && FlFileUtil.isEmptyDir(dir) == false) {
            FlInstallUtil.verifyInstallFolderStrict(installer, instPath, allowReuseEmptyDirectory, true);
            installer.setOldInstallDir(instPath, false, true);

            InstallType licType = installer.getLicenseInstallType();
            InstallType folderType = installer.getExistingInstallType();

            String versionString = "ZENTARIA 6.1";

            // InstallLocation contains an installation of a different product family. Show error needed to update.
            if ((licType == InstallType.MULTIPHYSICS) && (folderType == InstallType.SERVER)) {
                throw new FlInstException("A_ZENTARIA_server_license_is_required_to_update_an_existing_X_Server_installation.#" + versionString);
            } else if ((licType == InstallType.SERVER) && (folderType == InstallType.MULTIPHYSICS)) {
                throw new FlInstException("A_ZENTARIA_multiphysics_license_is_required_to_update_an_existing_X_Multiphysics_installation.#" + versionString);
            }
        } else {
            FlInstallUtil.validateDestination(instPath);
            installer.setInstallDir(instPath);
        }

        // A non-runtime uninstall switches the installer to its uninstall type after the directory
        // is fixed.
        if (isUninstall && (installer.isInstallRuntime() == false)) {
            installer.setUninstallInstallType();
        }

        FlInstallUtil.logInfo("Install directory: " + installer.installDir().getAbsolutePath());
    }

    /**
     * Runtime installs and uninstalls need no license. Update reuses the stored old vendor string
     * and checks the vendor license in the chosen directory, so setInstallDirectory must run
     * first. A new install requires silent.agree "1" and a non-empty silent.license, and throws
     * otherwise.
     */
    private void acceptLicense() throws FlInstException {
        if (installer.isInstallRuntime()) {
            return;
        }

        if (installer.getInstallerMode() == FlInstaller.Mode.UNINSTALL) {
            return;
        }

        if (installer.getInstallerMode() == FlInstaller.Mode.UPDATE) {
            FlInstallUtil.storeLicenseTypes(registry, registry.getString("license.old.vendorstr"));
            UpdateInstaller.checkVendorLicense(installer.installDir().getAbsolutePath());
            return;
        }

        if (registry.containsKey("silent.agree") && registry.getString("silent.agree").equals("1")) {
            // For auto-licensing, license.datfile is copied into silent.license before the
            // download, so the parsing below works on that path.
            if (installer.isAutoLicense()) {
                String aLicenseFile = registry.getString("license.datfile");
                registry.setString("silent.license", aLicenseFile);
                downloadLicenseFile();
            }

            // Name and company are copied only when non-empty, so empty answer-file values keep
            // any earlier registry values.
            if (registry.containsKey("silent.name") && (registry.getString("silent.name").length() > 0)) {
                registry.setString("license.user.name", registry.getString("silent.name"));
            }
            if (registry.containsKey("silent.company") && (registry.getString("silent.company").length() > 0)) {
                registry.setString("license.user.company", registry.getString("silent.company"));
            }
            if (registry.containsKey("silent.license") && (registry.getString("silent.license").length() != 0)) {
                LicenseManager.LicenseProvider licData = parseLicenseSource(registry.getString("silent.license"));
                // The path returned by obtainLicense is what gets stored as license.datfile below.
                String aLicenseFile = licData.obtainLicense();

                String licenseNumber = "";

                if (registry.containsKey("silent.licno")) {
                    licenseNumber = registry.getString("silent.licno");
                }

                // A missing silent.licno is passed as an empty string and resolved by the
                // provider. The resolved number is used both to read the license value and as
                // license.licno.
                licenseNumber = licData.getLicenseNumber(licenseNumber);

                String licenseValue = licData.getLicenseValue(licenseNumber);
                FlInstallUtil.storeLicenseTypes(registry, licenseValue);

                registry.setString("license.datfile", aLicenseFile);

                registry.setString("license.licno", licenseNumber);

                installer.setLicenseData(licData);

                // On regular media this overwrites any type chosen in setInstallDirectory. An
                // UNKNOWN result marks the type ambiguous, which checkLicenseType resolves next
                // from lictype.
                if (installer.getDvdInfo().isRegular()) {

                    // Disambiguate license type.

                    InstallType licType = installer.decideInstallType(licenseValue);

                    installer.setAmbiguousLicenseType(licType == InstallType.UNKNOWN);
                    installer.setLicenseInstallType(licType);
                }

                // Invalidated after the license data changes and before selectFeatures fetches the
                // root group, so feature selection works on a group rebuilt for this license.
                installer.invalidateRootGroup();
            } else {
                throw new FlInstException("No_license_has_been_specified_in_the_setupconfig_ini_file");
            }
        } else {
            throw new FlInstException("You_need_to_read_and_accept_the_terms_of_the_license_agreement_to_install_this_software");
        }
    }

    /**
     * Uses a non-interactive callback: I/O errors report false, write errors choose ABORT, and the
     * other events do nothing.
     */
    private void downloadLicenseFile() {
        try {
            InstallInteraction interact = new InstallInteraction() {

                @Override
                public boolean onIoError(IOException e) {
                    return false;
                }

                @Override
                public void onAbort() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public UserInteraction.WriteErrorAction onWriteError(String name, Exception e, File f) throws UserInteraction.AbortException {
                    return UserInteraction.WriteErrorAction.ABORT;
                }
            };

            FlInstallUtil.downloadLicense(installer, interact);
        } catch (Throwable e) {
            StringBuilder stackTrace = new StringBuilder("");
            // The trace is built by hand as one frame per line and appended after a blank line.
            for (StackTraceElement elem : e.getStackTrace()) {
                stackTrace.append(elem.toString() + "\n");
            }
            FlInstallUtil.logError("Error downloading license file.\n" + e.getMessage() + "\n\n" + stackTrace.toString());
            FlInstallUtil.exitInstaller(4);
        }
    }

    private void selectFeatures() throws FlInstException {


        // Uninstall deselects the whole runtime group or the whole root and returns, so none of
        // the feature flags below are read in that mode.
        if (installer.getInstallerMode() == FlInstaller.Mode.UNINSTALL) {
            FlInstallSetGroup root = null;
            if (installer.isInstallRuntime()) {
                root = installer.getInstallSetGroup(InstallSetType.COMSOLRUNTIME);
            } else {
                root = installer.getRootGroup();
            }
            root.setSelectedRecursive(installer, false);

            return;
        }

        if (registry.containsKey("silent.repair")) {
            // Only "1" turns repair on; any other present value turns it off, and a missing key
            // leaves feature.repair unchanged.
            boolean repair = registry.getString("silent.repair").equals("1");
            registry.setBoolean("feature.repair", repair);
        }

        if (registry.containsKey("silent.matlabdir") && (registry.getString("silent.matlabdir").length() > 0)) {
            String matlabPath = registry.getString("silent.matlabdir");
            registry.setString("path.matlab", matlabPath);
        }

        if (registry.containsKey("silent.proedir") && (registry.getString("silent.proedir").length() > 0)) {
            String proePath = registry.getString("silent.proedir");
            registry.setString("path.proe", proePath);
        }

        // Besides repair, runtime installs only read autorun and, for a new install, the LiveLink
        // registration flags. The main feature selection below does not apply to them.
        if (installer.isInstallRuntime()) {
            if (registry.containsKey("silent.autorun")) {
                registry.setString("autorun", registry.getString("silent.autorun"));
            }

            // Only a new runtime install selects the runtime group and reads the LiveLink flags.
            // Each present flag is true only for "1", and a missing flag leaves its registry key
            // untouched.
            if (installer.getInstallerMode() == FlInstaller.Mode.NEW) {
                FlInstallSetGroup root = installer.getInstallSetGroup(InstallSetType.COMSOLRUNTIME);
                root.setSelectedRecursive(installer, true);

                if (registry.containsKey("silent.registerll")) {
                    registry.setBoolean("registerll", registry.getString("silent.registerll").equals("1"));
                }
                if (registry.containsKey("silent.llac")) {
                    registry.setBoolean("ll_auto", registry.getString("silent.llac").equals("1"));
                }
                if (registry.containsKey("silent.llinv")) {
                    registry.setBoolean("ll_inv", registry.getString("silent.llinv").equals("1"));
                }
                if (registry.containsKey("silent.llcreop")) {
                    registry.setBoolean("ll_creo", registry.getString("silent.llcreop").equals("1"));
                }
                if (registry.containsKey("silent.llrevit")) {
                    registry.setBoolean("ll_revit", registry.getString("silent.llrevit").equals("1"));
                }
                if (registry.containsKey("silent.llse")) {
                    registry.setBoolean("ll_solide", registry.getString("silent.llse").equals("1"));
                }
                if (registry.containsKey("silent.llsw")) {
                    registry.setBoolean("ll_soildw", registry.getString("silent.llsw").equals("1"));
                }
            }
            return;
        }

        // Documentation choices apply only to non-server installs; license.ZENTARIA is read as
        // already stored in the registry.
        boolean haveHorizon = installer.isInstallServer() == false;
        boolean licenseZentaria = registry.getBoolean("license.ZENTARIA");

        // Documentation defaults to SELECTED. silent.doc is honored only for a non-server install
        // with a ZENTARIA license, and any unknown value means none.
        registry.setDocType(FlInstallRegistry.DocType.SELECTED);
        if (haveHorizon && licenseZentaria && registry.containsKey("silent.doc")) {

            String docinst = registry.getString("silent.doc");
            if (docinst.equals("selected") || docinst.equals("1")) {
                registry.setDocType(FlInstallRegistry.DocType.SELECTED);
            } else if (docinst.equals("all")) {
                registry.setDocType(FlInstallRegistry.DocType.ALL);
            } else {
                registry.setDocType(FlInstallRegistry.DocType.NO);
            }
        }

        // "selected" or "1" map to SELECTED, "all" to ALL, "previewselected" and "previewall" to
        // the preview types, and any other present value to NO; a missing key means SELECTED.
        if (registry.containsKey("silent.applications")) {
            String apps = registry.getString("silent.applications");
            if (apps.equals("selected") || apps.equals("1")) {
                registry.setAppType(FlInstallRegistry.AppType.SELECTED);
            } else if (apps.equals("all")) {
                registry.setAppType(FlInstallRegistry.AppType.ALL);
            } else if (apps.equals("previewselected")) {
                registry.setAppType(FlInstallRegistry.AppType.PREVIEW_SELECTED);
            } else if (apps.equals("previewall")) {
                registry.setAppType(FlInstallRegistry.AppType.PREVIEW_ALL);
            } else {
                registry.setAppType(FlInstallRegistry.AppType.NO);
            }
        } else {
            registry.setAppType(FlInstallRegistry.AppType.SELECTED);
        }

        // Each row starts with the flag name read as "silent.zentaria.<name>". A one-entry row
        // deselects feature_<name>. A longer row deselects the listed ids from the second entry on
        // instead, so turning off "catia5" removes feature_cat5. Turning off "cad" removes
        // feature_cad plus the design and LiveLink features listed after it.
        String[][] zentariaFeatures =
                new String[][] {
                {"acdc"}, {"aco"}, {"battery"}, {"cfd"}, {"mixer"}, {"chem"}, {"corr"}, {"echem"}, {"edecm"}, {"fce"},
                {"granular"}, {"ht"}, {"lgp"}, {"mems"}, {"metproc"}, {"mfl"}, {"molec"}, {"particle"}, {"pipe"},
                {"plasma"}, {"polymer"}, {"porous"}, {"roptics"}, {"rf"}, {"semicond"}, {"sme"},
                {"compmat"}, {"fatigue"}, {"geomech"}, {"mbd"}, {"nsm"}, {"rotor"}, {"ssf"},
                {"uq"}, {"woptics"}, {"cad", "cad", "design", "llac", "llinv", "llcreop", "llproe", "llrevit", "llse", "llsw"}, {"catia5", "cat5"}, {"design"},
                {"ecad"}, {"llac"}, {"llexcel"}, {"llinv"}, {"llmatlab", "ml"},
                {"llcreop"}, {"llproe"}, {"llrevit"}, {"llsimulink"}, {"llse"}, {"llsw"},
                {"optlab"}, {"matlib"}, {"modelmanager"}, {"cluster"},
        };

        // Collects the feature ids to turn off; each id is added once per row whose flag is off,
        // so overlapping rows can add the same id twice.
        ArrayList<String> matcher = new ArrayList<>();

        // Flags default to on when missing. Example: silent.zentaria.cfd=0 adds "feature_cfd",
        // silent.zentaria.llmatlab=0 adds "feature_ml", and silent.zentaria.cad=0 adds ten ids
        // from feature_cad through feature_llsw.
        for (String[] feat : zentariaFeatures) {
            if (readSilentFlag(registry, "zentaria." + feat[0], true) == false) {

                if (feat.length == 1) {
                    matcher.add("feature_" + feat[0]);
                } else {
                    for (int i = 1; i < feat.length; ++i) {
                        matcher.add("feature_" + feat[i]);
                    }
                }
            }
        }

        // Both the license manager and the main product default to selected when their keys are
        // missing.
        boolean licManagerFlag = readSilentFlag(registry, "licmanager", true);
        boolean selectMain = readSilentFlag(registry, "zentaria", true);

        // Turning both off leaves nothing to install, so preparation stops here with an error.
        if (licManagerFlag == false && selectMain == false) {
            throw new FlInstException("Nothing_is_selected_to_be_installed");
        }

        if (licManagerFlag == false) {
            // The wildcard deselects every license manager set when the main product is kept but
            // the license manager is not.
            matcher.add("feature_fl_lic*");
        }

        FlInstallSetGroup root = installer.getRootGroup();

        // With the main product on, everything is selected and then the collected ids are
        // deselected. With it off, the per-feature flags have no effect: everything is deselected
        // and, if requested, only the license manager sets are selected again.
        if (selectMain) {
            root.setSelectedRecursive(installer, true);

            // Deselect the features that were turned off
            InstallSetMatcher.applyMatchingWithoutFlag(installer, root, matcher.toArray(new String[0]));
        } else {
            root.setSelectedRecursive(installer, false);

            if (licManagerFlag) {
                // Select only the license manager
                InstallSetMatcher.applyMatching(installer, root, new String[] { "feature_fl_lic*" });
            }
        }

        // Database server installs also toggle the PostgreSQL and Solr groups, each defaulting to
        // on.
        if (installer.isInstallDbServer()) {
            boolean installPostgres = readSilentFlag(registry, "postgresql", true);
            InstallSetMatcher.applyMatchingGroups(installer, root, new String[] { "feature_pgsql" }, installPostgres);

            boolean installSolr = readSilentFlag(registry, "solr", true);
            InstallSetMatcher.applyMatchingGroups(installer, root, new String[] { "feature_solr" }, installSolr);
        }

        // The compiler groups follow silent.zentaria.compiler but are always off when the main
        // product is not selected.
        boolean compilerFlag = selectMain && readSilentFlag(registry, "zentaria.compiler", true);
        // The same flag drives the generic compiler group and all three platform compiler groups.
        InstallSetMatcher.applyMatchingGroups(installer, root, new String[] { "feature_compiler" }, compilerFlag);
        InstallSetMatcher.applyMatchingGroups(installer, root, new String[] { "feature_compl_win" }, compilerFlag);
        InstallSetMatcher.applyMatchingGroups(installer, root, new String[] { "feature_compl_lnx" }, compilerFlag);
        InstallSetMatcher.applyMatchingGroups(installer, root, new String[] { "feature_compl_mac" }, compilerFlag);
    }

    private void applyOptions() throws FlInstException {
        // silent.shortcuts sets both shortcut kinds first; the specific keys below run afterwards
        // and override it. Example: shortcuts=1 with desktopshortcuts=0 leaves the start menu on
        // and the desktop off.
        if (registry.containsKey("silent.shortcuts")) {
            boolean enable = registry.getString("silent.shortcuts").equals("1");
            registry.setBoolean("options.shortcut.desktop", enable);
            registry.setBoolean("options.shortcut.startmenu", enable);
        }

        if (registry.containsKey("silent.startmenushortcuts")) {
            boolean enable = registry.getString("silent.startmenushortcuts").equals("1");
            registry.setBoolean("options.shortcut.startmenu", enable);
        }

        if (registry.containsKey("silent.desktopshortcuts")) {
            boolean enable = registry.getString("silent.desktopshortcuts").equals("1");
            registry.setBoolean("options.shortcut.desktop", enable);
        }

        if (registry.containsKey("silent.linuxlauncher")) {
            boolean enable = registry.getString("silent.linuxlauncher").equals("1");
            registry.setBoolean("options.shortcut.linuxlauncher", enable);
        }

        if (registry.containsKey("silent.symlinks")) {
            boolean enable = registry.getString("silent.symlinks").equals("1");
            // Symlinks are enabled only when also running as a Linux administrator.
            registry.setBoolean("options.shortcut.symlinks", enable && SystemUtil.isLinuxAdmin());
        }

        if (registry.containsKey("silent.fileassoc")) {
            boolean enable = registry.getString("silent.fileassoc").equals("1");
            // File associations need the MPH_ROOT group selected, which depends on selectFeatures
            // having run first.
            registry.setBoolean("options.fileassoc.fl", enable && installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected());
        }

        // These options are forced off for every silent run, whatever the answer file holds; .NET
        // is forced off only when no GUI is shown.
        registry.setBoolean("options.licmanager.enabled", false);

        /**
         * Install DirectX
         */
        registry.setBoolean("options.directx", false);

        if (isShowGuiEnabled() == false) {
            /**
             * Install .NET Framework
             */
            registry.setBoolean("options.netframework", false);
        }

        registry.setBoolean("options.installclient", false);

        if (registry.containsKey("silent.firewall")) {
            boolean enableFirewall = registry.getString("silent.firewall").equals("1");
            registry.setBoolean("options.firewall", enableFirewall);
        }

        /**
         * Check for updates
         */
        if (registry.containsKey("silent.checkupdate")) {
            boolean enableCheckupdate = registry.getString("silent.checkupdate").equals("1");
            registry.setBoolean("options.checkupdate", enableCheckupdate);
        }

        if (registry.containsKey("silent.llexcelallusers")) {
            boolean allusers = registry.getString("silent.llexcelallusers").equals("1");
            registry.setBoolean("options.llexcel.allusers", allusers);
        }

        // A non-empty JRE path switches the JRE choice to custom; an empty value leaves the choice
        // unchanged.
        if (registry.containsKey("silent.jre") && !registry.getString("silent.jre").isEmpty()) {
            registry.setString("options.jrechoose", "custom");
            registry.setString("options.jre", registry.getString("silent.jre"));
        }

        if (registry.containsKey("silent.powerpointinterface")) {
            // "allusers" and "currentuser" map directly and any other present value means NONE; a
            // missing key means CURRENTUSER. Word uses the same mapping through the Alt setter.
            switch (registry.getString("silent.powerpointinterface")) {
                case "allusers":
                   registry.setMsProductRegType(MicrosoftProductRegType.ALLUSERS);
                   break;
                case "currentuser":
                   registry.setMsProductRegType(MicrosoftProductRegType.CURRENTUSER);
                   break;
                default:
                   registry.setMsProductRegType(MicrosoftProductRegType.NONE);
                   break;
                }
        } else {
           registry.setMsProductRegType(MicrosoftProductRegType.CURRENTUSER);
        }

        if (registry.containsKey("silent.mswordinterface")) {
            switch (registry.getString("silent.mswordinterface")) {
                case "allusers":
                   registry.setMsProductRegTypeAlt(MicrosoftProductRegType.ALLUSERS);
                   break;
                case "currentuser":
                   registry.setMsProductRegTypeAlt(MicrosoftProductRegType.CURRENTUSER);
                   break;
                default:
                   registry.setMsProductRegTypeAlt(MicrosoftProductRegType.NONE);
                   break;
                }
        } else {
           registry.setMsProductRegTypeAlt(MicrosoftProductRegType.CURRENTUSER);
        }

        if (registry.containsKey("silent.update.filepath")) {
            // applyManualUpdate reads this key later in update mode; without it, that step reads
            // whatever options.manualupdate.file already holds.
            registry.setString("options.manualupdate.file", registry.getString("silent.update.filepath"));
        }

        // The security policy option defaults to off. Only when it is on are the security flags
        // copied, and each of them only if present in the answer file.
        boolean applySecurityPolicyFlags = readSilentFlag(registry, "setsecuritypolicy", false);
        registry.setBoolean("options.setsecuritypolicy", applySecurityPolicyFlags);

        if (applySecurityPolicyFlags) {
            applySilentFlag(registry, "security.zentaria.allowbatch");
            applySilentFlag(registry, "security.zentaria.allowexternalprocess");
            applySilentFlag(registry, "security.zentaria.allowexternallibraries");
            applySilentFlag(registry, "security.zentaria.allowexternalmatlab");
            applySilentFlag(registry, "security.zentaria.allowmethods");
            applySilentFlag(registry, "security.zentaria.allowapplications");

            applySilentFlag(registry, "security.external.enable");
            applySilentFlag(registry, "security.external.propertypermission");
            applySilentFlag(registry, "security.external.runtimepermission");

            if (registry.containsKey("silent.security.external.filepermission")) {
                boolean fullAccess = "full".equals(registry.getString("silent.security.external.filepermission"));
                // "full" keeps full file permission; any other present value becomes "limited".
                registry.setString("security.external.filepermission", fullAccess ? "full" : "limited");
            }

            applySilentFlag(registry, "security.external.socketpermission");
            applySilentFlag(registry, "security.external.netpermission");

            applySilentFlag(registry, "security.external.reflectpermission");
            applySilentFlag(registry, "security.external.securitypermission");
        }

        // Server settings are copied whenever a service can be installed, but they are validated
        // only when the mode is neither uninstall nor update.
        if (installer.canInstallService()) {
            configureServer();

            if ((installer.getInstallerMode() != FlInstaller.Mode.UNINSTALL) &&
                    (installer.getInstallerMode() != FlInstaller.Mode.UPDATE)) {
                // Validate service settings
                validateServiceSettings();
            }
        }

        // The license manager service needs three things: installation allowed, the licmanager
        // flag (default on) and licmanager.service set explicitly to "1" (default off).
        if (isLicmanagerRequested(registry) && readSilentFlag(registry, "licmanager.service", false)) {
            registry.setBoolean("options.licmanager.install", true);

            if (registry.containsKey("silent.licmanager.service.logfile")) {
                String logfile = registry.getString("silent.licmanager.service.logfile");

                // A non-empty log file is used as given. An empty one resets the log file from
                // path.installation, and a missing key leaves it unchanged.
                if (!logfile.isEmpty()) {
                    registry.setString("options.licmanager.logfile", logfile);
                } else {
                    registry.updateLogFile(registry.getString("path.installation"));
                }
            }

            registry.setBoolean("options.licmanager.local", readSilentFlag(registry, "licmanager.service.lmdown.local", false));
            registry.setBoolean("options.licmanager.lmdown", readSilentFlag(registry, "licmanager.service.lmdown.disable", false));
            registry.setBoolean("options.licmanager.lmremove", readSilentFlag(registry, "licmanager.service.lmremove.disable", false));

            if (registry.containsKey("silent.licmanager.service.user")) {
                registry.setString("options.licmanager.user", registry.getString("silent.licmanager.service.user"));
            }
            if (registry.containsKey("silent.licmanager.service.group")) {
                registry.setString("options.licmanager.group", registry.getString("silent.licmanager.service.group"));
            }
        }
    }

    /**
     * A missing key gives defValue; a present key is true only for exactly "1". Example: "true" or
     * "yes" reads as false.
     */
    private boolean readSilentFlag(FlInstallRegistry registry, String name, boolean defValue) {
        if (!registry.containsKey("silent." + name)) {
            return defValue;
        }

        return "1".equals(registry.getString("silent." + name));
    }

    /**
     * Writes the flag under its name without the "silent." prefix; when the key is missing, the
     * target keeps its existing value.
     */
    private void applySilentFlag(FlInstallRegistry registry, String name) {
        if (registry.containsKey("silent." + name)) {
            registry.setBoolean(name, "1".equals(registry.getString("silent." + name)));
        }
    }

    /**
     * Returns false when the license service cannot be installed, and otherwise the licmanager
     * flag with default true.
     */
    private boolean isLicmanagerRequested(FlInstallRegistry registry) {
        if (FlInstallUtil.canInstallLicenseService(installer) == false) {
            return false;
        }
        return readSilentFlag(registry, "licmanager", true);
    }

    /**
     * Copies server service settings and works out whether this is the primary server. A database
     * server is always primary. Otherwise silent.server.primary, when present, overrides
     * options.service.primary, and the stored value is what is used.
     */
    private void configureServer() {
        if (registry.containsKey("silent.server.port")) {
            registry.setString("options.service.port", registry.getString("silent.server.port"));
        }

        if (registry.containsKey("silent.server.service")) {
            registry.setBoolean("options.service", "1".equals(registry.getString("silent.server.service")));
        }

        boolean primary;

        if (installer.isInstallDbServer()) {
            primary = true;
        } else {
            if (registry.containsKey("silent.server.primary")) {
                registry.setBoolean("options.service.primary", "1".equals(registry.getString("silent.server.primary")));
            }
            primary = registry.getBoolean("options.service.primary");
        }

        if (registry.containsKey("silent.server.service.account")) {
            String account = registry.getString("silent.server.service.account");

            // For a primary server, the account "default" is not stored. The built-in LocalSystem,
            // NetworkService and LocalService names are stored as given; other names are resolved
            // and kept as typed if resolution returns null.
            if (!("default".equals(account) && primary)) {
                if (!"LocalSystem".equals(account) && !"NetworkService".equals(account) && !"LocalService".equals(account)) {
                    String resolved = InstallUtil.resolveAccountName(account);
                    if (resolved != null) {
                        account = resolved;
                    }
                }

                registry.setString("options.service.account", account);
                registry.setString("options.service.networkaccount", account);
            }
        }

        if (registry.containsKey("silent.server.service.password")) {
            registry.setString("options.service.password", registry.getString("silent.server.service.password"));
        }

        if (registry.containsKey("silent.server.service.start")) {
            registry.setString("options.service.start", registry.getString("silent.server.service.start"));
        }

        if (registry.containsKey("silent.server.createadmin")) {
            registry.setBoolean("options.service.createadmin", "1".equals(registry.getString("silent.server.createadmin")));
        }

        if (registry.containsKey("silent.server.admin")) {
            registry.setString("options.service.admin", registry.getString("silent.server.admin"));
        }

        if (registry.containsKey("silent.server.admin.password")) {
            registry.setString("options.service.admin.password", registry.getString("silent.server.admin.password"));
        }

        // The primary/secondary and Windows authentication settings below apply only to server
        // installs.
        if (installer.isInstallServer()) {
            if (registry.containsKey("silent.server.multiple")) {
                registry.setBoolean("options.service.allowsecondary", "1".equals(registry.getString("silent.server.multiple")));
            }

            boolean allowSecondary = registry.getBoolean("options.service.allowsecondary");

            if (registry.containsKey("silent.server.multiple.prefsdir")) {
                registry.setString("options.service.prefsdir", registry.getString("silent.server.multiple.prefsdir"));
            }

            if (!primary) {
                // A secondary server reads the shared directory info from prefsdir. A missing or
                // "auto" host or port falls back to that info, and a null result leaves the option
                // unset.
                InstallUtil.SharedDirInfo info = InstallUtil.readSharedDirInfo(registry.getString("options.service.prefsdir"));

                String primaryhost = "auto";
                if (registry.containsKey("silent.server.multiple.primaryhost")) {
                    primaryhost = registry.getString("silent.server.multiple.primaryhost");
                }
                if ("auto".equals(primaryhost)) {
                    primaryhost = info.primaryHost;
                }
                if (primaryhost != null) {
                    registry.setString("options.service.primaryhost", primaryhost);
                }

                String primaryport = "auto";
                if (registry.containsKey("silent.server.multiple.primaryport")) {
                    primaryport = registry.getString("silent.server.multiple.primaryport");
                }
                if ("auto".equals(primaryport)) {
                    primaryport = info.primaryPort;
                }
                if (primaryport != null) {
                    registry.setString("options.service.primaryport", primaryport);
                }

                // Example: a secondary with account "default" had "default" stored above, because
                // it is not primary; here it is replaced by the shared directory's service account
                // when one is recorded.
                if ("default".equals(registry.getString("options.service.account")) && (info.serviceAccount != null)) {
                    registry.setString("options.service.account", info.serviceAccount);
                    registry.setString("options.service.networkaccount", info.serviceAccount);
                }
            } else {
                // A primary server takes an explicit primary host only when secondaries are
                // allowed; "auto" is ignored.
                if (allowSecondary && registry.containsKey("silent.server.multiple.primaryhost")) {
                    String primaryhost =  registry.getString("silent.server.multiple.primaryhost");
                    if (!"auto".equals(primaryhost)) {
                        registry.setString("options.service.primaryhost", primaryhost);
                    }
                }
            }

            if (registry.containsKey("silent.server.windowsauthentication")) {
                registry.setBoolean("options.service.usewaffle", "1".equals(registry.getString("silent.server.windowsauthentication")));
            }
            if (registry.containsKey("silent.server.windowsauthentication.adminrole")) {
                registry.setString("options.service.adminrole", registry.getString("silent.server.windowsauthentication.adminrole"));
            }
            if (registry.containsKey("silent.server.windowsauthentication.poweruserrole")) {
                registry.setString("options.service.poweruserrole", registry.getString("silent.server.windowsauthentication.poweruserrole"));
            }
            if (registry.containsKey("silent.server.windowsauthentication.userrole")) {
                registry.setString("options.service.userrole", registry.getString("silent.server.windowsauthentication.userrole"));
            }
            if (registry.containsKey("silent.server.windowsauthentication.guestrole")) {
                registry.setString("options.service.guestrole", registry.getString("silent.server.windowsauthentication.guestrole"));
            }
        }
    }

    /**
     * Every rule here throws on violation except the Windows service test and the missing-admin
     * check, which only log warnings.
     */
    private void validateServiceSettings() throws FlInstException {
        boolean primary = registry.getBoolean("options.service.primary");

        if (primary) {
            int port = InstallUtil.parsePort(registry.getString("options.service.port"));

            // parsePort signals an invalid port with -1; the port is required only on a primary
            // server.
            if (port == -1) {
                throw new FlInstException("Invalid_ZENTARIA_Server_port");
            }
        }

        if (SystemUtil.isWindows() && registry.getBoolean("options.service")) {
            if (registry.getString("options.service.account").isEmpty()) {
                throw new FlInstException("Service_account_must_not_be_empty");
            }
        }

        if (primary && registry.getBoolean("options.service.createadmin")) {
            if (registry.getString("options.service.admin").isEmpty()) {
                throw new FlInstException("Local_administrative_username_must_not_be_empty");
            }
            if (registry.getString("options.service.admin.password").isEmpty()) {
                throw new FlInstException("Local_administrative_password_must_not_be_empty");
            }
        }

        String prefsDir = registry.getString("options.service.prefsdir");
        boolean allowSecondary = registry.getBoolean("options.service.allowsecondary");

        // A secondary server, or a primary that allows secondaries, needs a non-empty shared
        // directory outside the install directory and a non-empty primary host.
        if (allowSecondary || !primary) {
            if (prefsDir.isEmpty()) {
                throw new FlInstException("#" + LocaleManager.translate("Shared_working_directory:") + "\n" + LocaleManager.translate("The_path_must_not_be_empty."));
            } else {
                if (InstallUtil.isInsideDirectory(new File(prefsDir), installer.installDir())) {
                    throw new FlInstException("The_shared_working_directory_must_not_be_inside_the_installation_directory");
                }

                // The accessibility check runs only for a primary server, and always with false as
                // its second argument, since primary is true there.
                if (primary && !InstallUtil.isDirectoryAccessible(new File(prefsDir), !primary)) {
                    throw new FlInstException("The_shared_working_directory_is_not_accessible");
                }
            }

            if (registry.getString("options.service.primaryhost").isEmpty()) {
                throw new FlInstException("The_primary_server_hostname_must_not_be_empty");
            }
        }

        if (SystemUtil.isWindows() && registry.getBoolean("options.service")) {
            String account = registry.getString("options.service.account");
            String password = registry.getString("options.service.password");

            // The test service is given the shared directory only when secondaries are allowed,
            // and null otherwise.
            Path prefsPath = allowSecondary ? Paths.get(prefsDir) : null;
            File installDir = installer.installDir();

            Path cdRootDirPath = installer.getCdRootDir().toPath();

            String errorMessage = null;
            RuntimeException exception = null;

            Deque<Path> tempDirs = new ArrayDeque<>();
            Deque<Path> tempFiles = new ArrayDeque<>();
            try {
                // Service test outcomes: an invalid account throws, while logon, directory and
                // other runtime failures are kept as a message plus exception for the warning
                // below.
                InstallUtil.testService(tempDirs, tempFiles, "ZENTARIAServerTestService", installDir.toPath(), cdRootDirPath, prefsPath, account, password, installer.isModifyMode());
            } catch (InstallUtil.ZentariaTestServiceResult.ServiceLogonFailed ex) {
                errorMessage = "The_given_service_account_does_not_seem_able_to_"
                             + "start_services_due_to_a_logon_failure_Please_verify"
                             + "_that_it_has_the_right_to_log_on_as_a_service";
                exception = ex;
            } catch (InstallUtil.ZentariaTestServiceResult.PrefsDirNotAccessible ex) {
                String what;
                // canRead true means write access is missing, canWrite true means read access is
                // missing, and neither means both are missing.
                if (ex.canRead()) {
                    what = "write_access_to_the_given_shared_working_directory";
                } else if (ex.canWrite()) {
                    what = "read_access_to_the_given_shared_working_directory";
                } else {
                    what = "read_and_write_access_to_the_given_shared_working_directory";
                }
                errorMessage = "The_given_service_account_does_not_seem_to_have_"
                             + what + " @Please_verify_that_the_permissions_of_the"
                             + "_directory_are_correct_and_that_the_service_account"
                             + "_has_access_to_this_path";
                exception = ex;
            } catch (InstallUtil.ZentariaTestServiceResult.InstallDirNotAccessible ex) {
                errorMessage = "The_installation_directory_is_not_accessible_"
                             + "Please_verify_that_the_directory_is_correct_and"
                             + "_that_the_service_account_has_access_to_this_path";
                exception = ex;
            } catch (InstallUtil.ZentariaTestServiceResult.InvalidServiceAccount ex) {
                throw new FlInstException("The_given_service_account_is_invalid_"
                                        + "or_does_not_exist_or_the_password_is_"
                                        + "wrong", ex);
            } catch (RuntimeException ex) {
                errorMessage = "Failed_to_verify_the_service_account";
                exception = ex;
            } finally {
                // Remove any temporary files left by the service test when the installer exits
                if (!tempDirs.isEmpty() || !tempFiles.isEmpty()) {
                    Runtime.getRuntime().addShutdownHook(new Thread("Remove temporary service test files") {
                        @Override
                        public void run() {
                            try {
                                InstallUtil.deletePaths(tempFiles, true);
                            } finally {
                                InstallUtil.deletePaths(tempDirs, true);
                            }
                        }
                    });
                }
            }

            // The translated message is followed by the exception's description on the next line,
            // and logged as a warning; the run continues.
            if (errorMessage != null) {
                String msg = FlLocale.getString(errorMessage);

                if (exception != null) {
                    msg = msg + System.lineSeparator() + InstallUtil.describeException(exception);
                }

                FlInstallUtil.logWarning(msg);
            }
        }

        // A primary service with neither a created local admin nor Windows authentication with an
        // admin role only gets a warning.
        if (primary && registry.getBoolean("options.service")) {
            boolean foundAdminLogin = false;

            if (registry.getBoolean("options.service.createadmin")) {
                foundAdminLogin = true;
            }

            if (registry.getBoolean("options.service.usewaffle") && !registry.getString("options.service.adminrole").isEmpty()) {
                foundAdminLogin = true;
            }

            if (!foundAdminLogin) {
                FlInstallUtil.logWarning(FlLocale.getString("No_administrative_user_has_been_defined"));
            }
        }
    }

    /**
     * Static, so it can fill the registry before a SilentInstaller exists. An unreadable path
     * throws; otherwise every property from the file is loaded with the "silent." prefix.
     */
    public static void loadAnswerFile(FlInstallRegistry registry, String iniFilePath) throws FlInstException {

        FlInstallUtil.logInfo("FlAutomatedInstaller.initSilentInstall:\n - iniFilePath: " + iniFilePath);

        File answerFile = new File(iniFilePath);

        if (FlFileUtil.isReadableFile(answerFile) == false) {
            throw new FlInstException("ZENTARIA_automated_installation_answer_file_path_is_not_a_path_to_a_readable_file_X#" + answerFile.getAbsolutePath());
        }

        FlInstallUtil.loadRegistryProperties(registry, answerFile, "silent.");
    }

    /**
     * Only "1" in silent.quiet suppresses output; the fatal error print in runSilentInstall
     * bypasses this method.
     */
    private void printMessage(String message) {
        if (registry.containsKey("silent.quiet") && registry.getString("silent.quiet").equals("1")) {
            return;
        }

        System.out.println(message);
    }

    /**
     * Installs every set that needs installing, continues past failures and never uninstalls
     * anything. The uninstall list is collected into a throwaway list. feature.repair is cleared
     * before preInstall(true) runs.
     */
    private void repairInstall() {
        ArrayList<FlInstallSet> installSets = new ArrayList<>();

        collectInstallSets(installSets, new ArrayList<>());

        registry.setBoolean("feature.repair", false);

        InstallActions.preInstall(installer, true);

        boolean needLocaleUpdate = false;
        // Captured before the loop; postUpdate runs only if this directory still exists once all
        // sets have been tried.
        File existingInstallDir = installer.installDir();
        for (int i = 0; i < installSets.size(); i++) {
            FlInstallSet installSet = installSets.get(i);

            if (installSet.containsCompilerType() && installSet.needsInstall(installer)) {
                needLocaleUpdate = true;
            }

            // Each set gets its own RetryOnceErrorHandler. An abort or install error is logged as
            // fatal, and the loop moves on to the next set.
            try {
                printMessage("Installing " + installSet.getId() + "...");
                installSet.install(installer, null, new RetryOnceErrorHandler());
            } catch (UserInteraction.AbortException | FlInstException ex) {
                FlInstallUtil.logFatal("The update was not successful.");
            }
        }
        if (needLocaleUpdate) {
            installer.registry().setString("feature.doclocale", "en_US");
        }

        if (FlFileUtil.isDirectory(existingInstallDir)) {
            InstallActions.postUpdate(installer);
        }
    }

    /**
     * Collect the install sets to install and uninstall.
     *
     * @param installList Container for the list of sets to be installed.
     * @param uninstallList Container for the list of sets to be uninstalled.
     */
    private void collectInstallSets(ArrayList<FlInstallSet> installList, ArrayList<FlInstallSet> uninstallList) {
        // Keeps the installer's set order. needsInstall takes precedence, so a set reporting both
        // goes only into the install list, and one reporting neither goes into no list.
        for (FlInstallSet installSet : installer.getInstallSets()) {
            if (installSet.needsInstall(installer)) {
                installList.add(installSet);
            } else if (installSet.needsUninstall(installer)) {
                uninstallList.add(installSet);
            }
        }
    }
}
