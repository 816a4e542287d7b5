/*
 * Installs software updates in two ways: from an update archive the user supplies, or by asking an
 * update server which files exist and downloading them into the install-set root directory. The
 * manual path extracts the archive into a random temporary directory, checks its version and size
 * files, stores the choice in the installer registry and makes the extracted directory the
 * install-set root. The online path fetches a list of alternating url and size lines, writes a
 * size file, downloads the files that are not install sets first and then the .isa archives of
 * installed base sets. Progress goes from 0 to 0.1 in the first phase and from 0.1 to 1 in the
 * second. A failed download shows a message and exits the installer, and a missing license for a
 * product already in use stops the update with an FlInstException.
 */
package com.zentaria.install;

import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlProgressBar;
import com.zentaria.install.installsetdata.FlInstallSetData;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.installer.UserInteraction.AbortException;
import com.zentaria.util.license.LicenseChecker;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.CollectionUtil;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

public class UpdateInstaller {

    /**
     * Extraction directory of the last accepted manual update, or null before the first one; the
     * next accepted update deletes it.
     */
    private static File lastTempDir;
    /**
     * Only the two static accessors below read or write this; nothing else in this class uses it.
     */
    private static FlInstallUtil.VersionInfo currentVersion;


    /**
     * Each check that fails throws an FlException carrying a message key; the finally block then
     * deletes the extraction, because tempDir is nulled only once the update has been accepted.
     */
    public static void installManualUpdate(File updateFile) throws FlException {
        File tempDir = null;
        try {
            try {
                tempDir = new File(SystemUtil.getRndTmpDirPath());
            } catch (IOException e1) {
                throw new FlException("Could_not_obtain_a_session_specific_temporary_directory");
            }

            try {
                // Any exception while unpacking is reported the same way, as an extraction
                // failure.
                TarUtil.extract(updateFile, tempDir.getAbsolutePath(), null, null);
            } catch (Exception e1) {
                throw new FlException("Could_not_extract_update_file");
            }

            // Check version
            File versionFile = new File(tempDir, "cs.ver");
            if (!versionFile.canRead()) {
                throw new FlException("Version_file_does_not_exist_or_is_not_readable");
            }
            String updateApplicationVersion = "";
            int updatePatchVersion = 0;
            try {
                String fullVersion = FlVersion.currentFullNumericalVersion();
                String currentApplicationVersion =
                        fullVersion.substring(0, fullVersion.lastIndexOf("."));

                String buildStr = "";
                int currentPatchVersion = 0;
                try {
                    buildStr = fullVersion.substring(fullVersion.lastIndexOf(".") + 1, fullVersion.length());
                    currentPatchVersion = Integer.parseInt(buildStr);
                } catch (NumberFormatException e1) {
                    throw new FlException("Failed_evaluating_version_compatibility");
                }

                // read release and build from cs.ver of the update
                String[] versionsFile = FlFileUtil.readLines(versionFile);
                // Later release= or build= lines override earlier ones, and a build value that
                // does not parse is ignored, leaving the patch at 0.
                for (String line : versionsFile) {
                    if (line.startsWith("release=")) {
                        updateApplicationVersion = line.replace("release=", "");
                    } else if (line.startsWith("build=")) {
                        try {
                            String patchStr = line.replace("build=", "");
                            updatePatchVersion = Integer.parseInt(patchStr);
                        } catch (NumberFormatException e1) {
                            // Do nothing
                        }
                    }
                }
                // A build of 0 counts as missing, so an update declaring build=0 is rejected.
                if (updateApplicationVersion.length() == 0 || updatePatchVersion == 0) {
                    throw new FlException("Failed_evaluating_version_compatibility");
                }
                // The release must match exactly, and the build may equal or exceed the current
                // one: with 4.2.1 at patch 17, build 16 is rejected, while 17 or 18 is accepted.
                if (!currentApplicationVersion.equals(updateApplicationVersion) ||
                    updatePatchVersion < currentPatchVersion) {
                    throw new FlException("The_update_file_is_incompatible_with_the_installed_version_of_ZENTARIA");
                }
                boolean isDataServerInstall = FlInstaller.installer.isInstallDbServer();
                boolean hasSizeFile = new File(tempDir, "size").exists();
                boolean hasDbSizeFile = new File(tempDir, "size_db").exists();
                // A data server install needs a size_db file in the update, and any other install
                // needs a size file.
                if ((isDataServerInstall && !hasDbSizeFile) || (!isDataServerInstall && !hasSizeFile)) {
                    throw new FlException("The_update_file_is_incompatible_with_the_installed_version_of_ZENTARIA");
                }
            } catch (IOException e) {
                throw new FlException("Failed_reading_file_X#" + versionFile.getAbsolutePath());
            }

            // Store the update configuration in the registry
            FlInstallRegistry registry = FlInstaller.installer.registry();
            registry.setBoolean("options.manualupdate", true);
            registry.setString("options.manualupdate.file", updateFile.getAbsolutePath());
            registry.setString("options.manualupdate.installsets", tempDir.getAbsolutePath());
            registry.setString("options.manualupdate.patchver",
                               updateApplicationVersion + "." + updatePatchVersion);

            // Use the extracted update as the root directory of the install sets
            FlInstaller.installer.setFlCdRootDir(tempDir);

            // Delete the temporary directory of a previously loaded update
            if (lastTempDir != null) {
                SystemUtil.deleteDirectory(lastTempDir);
            }
            lastTempDir = tempDir;
            // Handing the directory over to lastTempDir keeps the finally block from deleting it.
            tempDir = null;
        } finally {
            // Delete the temporary directory if the update was not accepted
            if (tempDir != null) {
                SystemUtil.deleteDirectory(tempDir);
            }
        }
    }


    /**
     * Queries the check URL with no license and with extraData as vendor string, reads the
     * one-line answer from a temporary file, and returns the first entry of the download result
     * only if the answer is "yes"; otherwise it returns an empty string.
     */
    public static String fetchUpdateUrl(FlInstallUtil.VersionInfo version, String arch, String extraData,
            InstallInteraction iinfo)
                    throws IOException, FlInstException, AbortException {

        File updatesFile = new File(SystemUtil.getTempFilePath(".txt"));
        String url = buildCheckUrl(version, arch, null, extraData);
        url = downloadToFile(url, null, updatesFile, iinfo, false);
        String[] updates = FlFileUtil.readLines(updatesFile);
        updatesFile.delete();
        // For the answer "manual", the user is shown where to download the update, with a fixed
        // page used when the result is empty, and the installer exits.
        if (updates.length == 1 && updates[0].equals("manual")) {
            String site = url.isEmpty() ? "https://www.fieldsim.example/support/updates" : url;
            String msg =
               "A Fieldsim update is available\n\n" +
               "Please download the update from \n\n" + site;
            MessageDlg.showMessage(FlInstaller.installer.getMainPanel().getMainWindow(), msg);
            FlInstaller.installer.getMainPanel().exitInstaller();
        }
        return (updates.length == 1 && updates[0].equals("yes")) ? url : "";
    }


    public static FlInstallUtil.VersionInfo parseVersion(String version) {

        FlInstallUtil.VersionInfo versionInfo = null;
        int[] dots = FlStringUtil.find(version, '.');
        if (dots.length == 3 && dots[2] != version.length() - 1) {
            String name = "ZENTARIA " + version.substring(0, dots[1]);
            int major = Integer.parseInt(version.substring(dots[1] + 1, dots[2]));
            int build = Integer.parseInt(version.substring(dots[2] + 1));
            versionInfo = new FlInstallUtil.VersionInfo(name, major, build);
        }
        return versionInfo;
    }


    /**
     * One downloadable file; licensed entries are sent with license headers and are the only ones
     * that are.
     */
    private static class UpdateEntry {
        String url;
        String fileName;
        long size;
        boolean licensed;

        UpdateEntry(String url, String fileName, long size, boolean licensed) {
            this.url = url;
            this.fileName = fileName;
            this.size = size;
            this.licensed = licensed;
        }

        @Override
        public String toString() {
            return fileName + " " + size;
        }
    }


    /**
     * Getter and setter for the static currentVersion, which this class never reads itself.
     */
    public static FlInstallUtil.VersionInfo getCurrentVersion() {
        return currentVersion;
    }


    public static void setCurrentVersion(FlInstallUtil.VersionInfo currentVersion) {
        UpdateInstaller.currentVersion = currentVersion;
    }


    /**
     * Asks the update server which software updates are available.
     *
     * Returns a list of url1, size1, url2, size2, ...
     */
    private static String[] fetchUpdateList(FlInstallUtil.VersionInfo version,
            String license, String vendorString, String arch, InstallInteraction iinfo)
                    throws FlInstException, AbortException, IOException {
        File updatesFile = new File(SystemUtil.getTempFilePath(".txt"));
        String url = buildCheckUrl(version, arch, license, vendorString);
        downloadToFile(url, null, updatesFile, iinfo, true);
        String[] updates = FlFileUtil.readLines(updatesFile);
        updatesFile.delete();
        return updates;
    }


    /**
     * Finds the version of the update from the pathname of the first url in
     * the list of updates.
     */
    public static FlInstallUtil.VersionInfo findUpdateVersion(FlInstallUtil.VersionInfo version,
            String license, String vendorString, String arch, InstallInteraction iinfo)
                    throws FlInstException, AbortException, IOException {

        String[] updates = fetchUpdateList(version, license, vendorString, arch, iinfo);
        return versionFromUrls(updates);
    }


    private static FlInstallUtil.VersionInfo versionFromUrls(String[] updates) throws FlInstException {

        FlInstallUtil.VersionInfo versionInfo = null;
        String version = null;
        try {
            if (updates.length > 0) {
                int[] i = FlStringUtil.find(updates[0], '/');
                if (i.length > 1) {
                    version = updates[0].substring(i[i.length - 2] + 1, i[i.length - 1]);
                    versionInfo = parseVersion(version);
                }
            }
        } catch (NumberFormatException e) {
            FlInstallUtil.logError("Unknown version: " + version);
        }
        if (versionInfo == null) {
            throw new FlInstException("Could not determine version number of update");
        }
        return versionInfo;
    }


    /**
     * Downloads a list of update files.
     */
    public static void downloadUpdates(File zentariaCdRootDir, FlInstallUtil.VersionInfo version,
            String license, String vendorString, String extraVendorString,
            InstallInteraction iinfo, FlLabel msgLabel, FlProgressBar progressBar,
            String installDir) throws IOException, FlInstException, AbortException {

          // With a runtime folder present, the vendor string is merged before any query, so every
          // check URL and license header uses the merged value.
          boolean hasRuntime = hasRuntimeFolder(installDir);
          if (hasRuntime) {
              vendorString = combineHexStrings(vendorString, extraVendorString);
          }
        String installedArch = getInstalledArch();
        // The installed architecture is queried first, so its list supplies the first line that
        // versionFromUrls reads; it is an empty string when no architecture flag is set.
        String[] updates = fetchUpdateList(version, license, vendorString, installedArch, iinfo);

        if (hasRuntime) {
            // The previous installation has a runtime folder, so the updates for the
            // other architectures are listed as well.
            for (String ca : InstallUtil.architectures) {
                if (!ca.equals(installedArch)) {
                    String[] moreUpdates =
                            fetchUpdateList(version, license, vendorString, ca, iinfo);
                    updates = CollectionUtil.concat(updates, moreUpdates);
                }
            }
        }
        ArrayList<UpdateEntry> dbs = new ArrayList<>();
        ArrayList<UpdateEntry> other = new ArrayList<>();
        // File names are deduplicated across architectures, so the first listing of a name wins
        // and later ones are skipped.
        HashSet<String> fileNames = new HashSet<>();
        Map<String,FlInstallUtil.SizeEntry> sizeInfo = new TreeMap<>();

        // collect info about all the listed updates
        for (int i = 0; i < updates.length; i += 2) {
            String url = updates[i];
            int ix = url.lastIndexOf("/");
            // Only urls with a slash and a file name of at least two characters after it are used.
            if (ix > -1 && ix < url.length() - 2) {
                String fileName = url.substring(ix + 1);
                if (!fileNames.contains(fileName)) {
                    fileNames.add(fileName);
                    // A size that does not parse stays 1, so the file still counts toward the
                    // total.
                    long size = 1;
                    try {
                        size = Long.parseLong(updates[i + 1]);
                    } catch (NumberFormatException e) {
                        // Do nothing
                    }
                    UpdateEntry updateEntry = new UpdateEntry(url, fileName, size, false);
                    // Entries ending in .isa are install-set archives and are filtered below;
                    // every other file is always downloaded.
                    if (fileName.endsWith(".isa")) {
                        dbs.add(updateEntry);
                    } else {
                        other.add(updateEntry);
                    }
                    if (fileName.endsWith(".isa") && i < updates.length - 1) {
                        // Size entries are keyed by set name without the extension, and TreeMap
                        // keeps them sorted for writeSizeFile.
                        sizeInfo.put(fileName.replace(".isa", ""),
                                     new FlInstallUtil.SizeEntry(1, size, 0, ""));
                    }
                }
            }
        }
        FlInstallUtil.VersionInfo updateVerson = versionFromUrls(updates);
        FlInstallUtil.writeSizeFile(zentariaCdRootDir, sizeInfo);

        // download the size file and the other files that are not install sets
        String versionUrl = FlInstallUtil.getNetInstallUrl(updateVerson.getVersionString());
        FlInstaller installer = FlInstaller.installer;
        // The size file for the update version is added as a licensed download stored under the
        // name size_full.
        other.add(new UpdateEntry(versionUrl + installer.getSizeFileName(), "size_full", 1, true));

        if (msgLabel != null) {
            msgLabel.setText(LocaleManager.translate("Downloading_update..."));
        }
        int i = 0;
        for (UpdateEntry entry : other) {
            // Progress is computed before each download and shown after it, so four other files
            // report 0, 0.025, 0.05 and 0.075.
            double progress = 0.1 * i / other.size();
            Map<String,String> headers = buildHeaders(entry, license, vendorString);
            downloadFile(zentariaCdRootDir, entry.url, headers, entry.fileName, progress, iinfo, msgLabel, progressBar);
            i++;
        }
        // This runs before getInstallSets is read, because it resets the archive path and
        // refreshes the root group.
        configureUpdateRegistry(updateVerson, installDir);

        // determine the file details of updates for the installed application versions
        ArrayList<UpdateEntry> entries = new ArrayList<>();
        double totalSize = 0;
        FlInstallSet sets[] = installer.getInstallSets();
        for (UpdateEntry updateEntry : dbs) {
            // Removes the four-character ".isa" suffix to get the set name.
            String fn = updateEntry.fileName.substring(0, updateEntry.fileName.length() - 4);
            for (FlInstallSet is : sets) {
                if (is.getName().equals(fn)) {
                    // Only sets with a nonzero archive size that are installed as base are
                    // updated; the break ends the search at the first set whose name matches, even
                    // when that set is skipped.
                    if (is.getArchiveSize() != 0 && is.isInstalledBase()) {
                        // Compiler runtime sets are fetched from the net install location with
                        // license headers instead of from the listed url.
                        if (hasRuntime && is.getRuntimeType() == FlInstallSetData.RuntimeType.RT_COMPILER) {
                            String url = versionUrl + updateEntry.fileName;
                            UpdateEntry updateEntryRuntime =
                                    new UpdateEntry(url, updateEntry.fileName, updateEntry.size, true);
                            entries.add(updateEntryRuntime);
                            totalSize += updateEntryRuntime.size;
                        } else {
                            entries.add(updateEntry);
                            totalSize += updateEntry.size;
                        }
                    }
                    break;
                }
            }
        }
        // download updates of installed application versions
        double sizeSoFar = 0.0;
        for (UpdateEntry entry : entries) {
            // Progress is the share of bytes already fetched; with sizes 100 and 200 the two files
            // start at 0.1 and 0.4.
            double progress = 0.1 + 0.9 * sizeSoFar / totalSize;
            Map<String,String> headers = buildHeaders(entry, license, vendorString);
            downloadFile(zentariaCdRootDir, entry.url, headers, entry.fileName, progress, iinfo, msgLabel, progressBar);
            sizeSoFar += entry.size;
        }
    }


    /**
     * The property cs.modelupdateurl makes it possible to redirect the update check
     * to another server.
     *
     * @return The server from which updates are fetched.
     */
    public static String getModelUpdateUrl() {
        // The default server is used unless the cs.modelupdateurl system property is set.
        return System.getProperty("cs.modelupdateurl", "https://secure.fieldsim.example/");
    }


    /**
     * Builds the check query from architecture, version string and product; the license and vendor
     * parameters are added only when non-null.
     */
    private static String buildCheckUrl(FlInstallUtil.VersionInfo version, String arch,
            String license, String vendorString) {
        String patchVersion = version.getVersionString();
        String base = getModelUpdateUrl();
        String product = getUpdateProduct();
        String test = System.getProperty("cs.updatetest");
        String suffix = "";
        // Any value of cs.updatetest adds auto=1, while buildHeaders adds its development header
        // only for the exact value "true".
        if (test != null) {
            suffix = "&auto=1";
        }
        String url = base + "/update/software/check/" + "?" + "&ca=" + arch + "&sa=" + "&v=" +
                patchVersion + "&p=" + product + suffix;
        if (license != null) {
            url += "&l=" + license;
        }
        if (vendorString != null) {
            url += "&vs=" + vendorString;
        }
        return url;
    }


    private static Map<String,String> buildHeaders(UpdateEntry entry, String license, String vendorString) {
        // Stays null for unlicensed entries, which are downloaded without extra headers.
        Map<String,String> headers = null;
        if (entry.licensed) {
            headers = new HashMap<>();
            headers.put("X-License", license);
            headers.put("X-Vendor-String", vendorString);

            String test = System.getProperty("cs.updatetest");
            if ("true".equals(test)) {
                headers.put("X-Development", FlVersion.currentVersion().branch());
            }
        }
        return headers;
    }


    // Combines two hex strings digit by digit with a bitwise or, keeping the first two characters of str1
    private static String combineHexStrings(String str1, String str2) {
        // If either string has at most two characters, str1 is returned unchanged.
        if (str1.length() <= 2 || str2.length() <= 2) {
            return str1;
        }

        StringBuilder sb = new StringBuilder();
        // The prefix is taken from str1 before upper-casing; for example "v1A3" with "xx5" gives
        // "v1", then A|5 = F and 3|0 = 3, so "v1F3".
        sb.append(str1.substring(0, 2));

        str1 = str1.toUpperCase(Locale.ENGLISH);
        str2 = str2.toUpperCase(Locale.ENGLISH);
        int max = Math.max(str1.length(), str2.length());
        for (int i = 2; i < max; ++i) {
            // The shorter string is padded with '0', and any character that is not a hex digit
            // makes hexValue throw.
            char c1 = (i < str1.length()) ? str1.charAt(i) : '0';
            char c2 = (i < str2.length()) ? str2.charAt(i) : '0';

            int n = hexValue(c1) | hexValue(c2);
            sb.append(hexChar(n));
        }

        return sb.toString();
    }


    /**
     * Accepts only upper-case digits; combineHexStrings upper-cases both inputs first.
     */
    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        throw new RuntimeException("Invalid hex digit: " + c);
    }


    private static char hexChar(int n) {
        // The OR of two values from 0 to 15 stays in that range, so the throw is not reached from
        // combineHexStrings.
        if (n >= 0 && n <= 9) {
            return (char) (n + '0');
        }
        if (n >= 10 && n <= 15) {
            return (char) (n - 10 + 'A');
        }
        throw new RuntimeException("Invalid hex value: " + n);
    }


    private static boolean hasRuntimeFolder(String installDir) {
        String sep = "/";
        // The leading separator is cut off, so this checks data/runtime relative to installDir.
        File runtimeDir = new File(installDir, "/data/runtime".substring(sep.length()));
        return runtimeDir.exists();
    }


    /**
     * Writes the file into zentariaCdRootDir under fileName. The label and bar are updated through
     * the Swing event queue, and the bar only after the download completes.
     */
    private static void downloadFile(final File zentariaCdRootDir, String url,
            Map<String,String> headers, final String fileName, final double progress, InstallInteraction iinfo,
            final FlLabel msgLabel, final FlProgressBar progressBar)
                    throws FlInstException, AbortException {
        File tmpFile = new File(zentariaCdRootDir, fileName);
        if (msgLabel != null) {
            // The label change is queued on the Swing event thread before the download starts.
            SwingUtilities.invokeLater(() -> {
                msgLabel.setText(LocaleManager.translate("Downloading_file_X#" + fileName));
            });
        }
        FlInstallUtil.logInfo(">>>>> downloading update " + fileName);
        downloadToFile(url, headers, tmpFile, iinfo, true);
        FlInstallUtil.logInfo("<<<<< downloading update " + fileName);
        if (progressBar != null) {
            SwingUtilities.invokeLater(() -> {
                progressBar.setPercent(progress);
            });
        }
    }


    public static String downloadToFile(String url, Map<String,String> headers, File tmpFile, InstallInteraction iinfo,
            boolean throwException)
                    throws FlInstException, AbortException {
        // A result of exactly one entry means success, and that entry is returned.
        FlStringList result = FlInstallUtil.downloadFile(url, headers, "", tmpFile, null, iinfo, throwException);

        if (result.size() != 1) {
            String error = "";
            // Up to the first two result entries are logged.
            if (result.size() > 1) {
                error = result.get(0) + ", " + result.get(1);
            }
            FlInstallUtil.logError("An error occurred while downloading updates: " + error);

            String message = "An_error_occurred_while_downloading_updates";
            // A first entry containing "license" selects the contact-sales hint; any other error
            // selects the support hint.
            if (result.get(0).contains("license")) {
                // License related error
                message += "\n\n Please_contact_your_ZENTARIA_sales_representative";
            } else {
                // Any other error
                message += "\n\nPlease_contact_ZENTARIA_support_for_assistance";
            }
            MessageDlg.showMessage(FlInstaller.installer.getMainPanel().getMainWindow(), message);
            // The installer is told to exit right after the user closes the dialog.
            FlInstaller.installer.getMainPanel().exitInstaller();
        }
        return result.get(0);
    }


    /**
     * Points the installer at the existing installation, writes the update version into the
     * registry, turns off shortcuts, file association and the directx option, then clears the root
     * group's selection and refreshes it.
     */
    public static void configureUpdateRegistry(FlInstallUtil.VersionInfo version, String installDir)
            throws FlInstException {
        FlInstallRegistry registry = FlInstaller.installer.registry();
        FlInstaller.installer.resetArchivePath();
        FlInstaller.installer.setOldInstallDir(installDir, true, true);
        registry.setString("version.name", version.getName());
        registry.setInt("version.major", version.getMajor());
        registry.setInt("version.build", version.getBuild());

        // No shortcuts required
        registry.setBoolean("options.shortcut.desktop", false);
        registry.setBoolean("options.shortcut.startmenu", false);
        registry.setBoolean("options.shortcut.symlinks", false);
        registry.setBoolean("options.fileassoc.fl", false);
        registry.setBoolean("options.directx", false);

        FlInstaller.installer.getRootGroup().setSelected(FlInstaller.installer, false);
        FlInstaller.installer.getRootGroup().refresh(FlInstaller.installer);
    }


    /**
     * Returns the architecture that is set in the installer registry.
     *
     * @return The installed architecture, or an empty string.
     */
    public static String getInstalledArch() {
        FlInstallRegistry registry = FlInstaller.installer.registry();
        // Returns the first architecture, in InstallUtil.architectures order, whose arch flag is
        // true.
        for (String ca : InstallUtil.architectures) {
            if (registry.getBoolean("arch." + ca)) {
                return ca;
            }
        }
        return "";
    }


    private static String getUpdateProduct() {
        // Data server installs check for the server product; all others check for the main
        // product.
        if (FlInstaller.installer.isInstallDbServer()) {
            return "modelmanagerserver";
        } else {
            return "zentaria";
        }
    }


    /**
     * Returns the path of the previous installation that is the target of
     * the update.
     *
     * @return The path of the last installation.
     */
    public static String getUpdatePath() {
        FlInstallRegistry registry = FlInstaller.installer.registry();
        String path;
        // The explicit update path is used only when path.updatecurrent is set, and an empty
        // result falls back to the default old installation path.
        if (registry.getBoolean("path.updatecurrent")) {
            path = registry.getString("path.update");
        } else {
            path = registry.getString("path.old.installation");
        }
        if (path.length() == 0) {
            path = registry.getString("path.old.installation.default");
        }
        return path;
    }


    public static void checkVendorLicense(String licenseFileName) throws FlInstException {

        // Reads the vendor string from the license file, using "" if absent, and compares it with
        // the vendor string stored in the registry.
        Properties licenseProperties = LicenseChecker.readLicenseInfo(licenseFileName);
        FlInstallRegistry registry = FlInstaller.installer.registry();
        String currentVendor = licenseProperties.getProperty("Vendorstring", "");
        String nextVendor = FlInstallUtil.getVendorString(registry);
        FlInstallUtil.logInfo("Installed vendor string: " + currentVendor);
        FlInstallUtil.logInfo("License vendor string: " + nextVendor);
        verifyLicensedProducts(currentVendor, nextVendor);
    }


    private static void verifyLicensedProducts(String vendorStr1, String vendorStr2)
            throws FlInstException {

        FlStringList notAvailable = new FlStringList();
        // The first two characters are not version positions; each later position carries four
        // group flags (1, 2, 4, 8), so a six-character string means 16 checks.
        int nVersions = vendorStr1.length() - 2;
        for (int ver = 0; ver < nVersions; ver++) {
            for (int group = 0; group < 4; group++) {
                // A product counts as unavailable when its flag is set in the first string but not
                // in the second.
                if (FlInstallUtil.hasVendorFlag(vendorStr1, ver, 1 << group) &&
                    !FlInstallUtil.hasVendorFlag(vendorStr2, ver, 1 << group)) {
                    String productDesc = "";
                    String prod = LicenseChecker.getProductKey(ver, group);
                    if (prod != null && !prod.isEmpty()) {
                        LicenseType licType = LicenseType.getLicenseType(prod);
                        if (licType != null) {
                            productDesc = licType.getEnglishDescription();
                        }
                    }
                    // A product with no key or license type is still listed, with an empty
                    // description, so it still blocks the update.
                    notAvailable.add(productDesc);
                }
            }
        }
        if (!notAvailable.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("#");
            sb.append(LocaleManager.translate("The_following_products_are_installed_but_have_no_valid_license")).append('\n');
            sb.append('\n');
            for (String prod : notAvailable) {
                sb.append("    ").append(prod).append('\n');
            }
            sb.append('\n');
            sb.append(LocaleManager.translate("You_need_to_uninstall_these_products_or_obtain_a_new_license_for_them_before_updating_ZENTARIA"))
              .append('\n');
            sb.append('\n');
            sb.append(LocaleManager.translate("To_uninstall_the_products")).append('\n');
            String t1 = LocaleManager.translate("Start_the_setup_program_from_the_installation");
            sb.append("1. ").append(t1).append('\n');
            String t2 = LocaleManager.translate("Add_Remove_Products_and_Reinstall");
            t2 = LocaleManager.translate("Select_X#" + t2);
            sb.append("2. ").append(t2).append('\n');
            String t3 = LocaleManager.translate("Next");
            String t4 = LocaleManager.translate("Install");
            t3 = LocaleManager.translate("Click_X_Y_and_Z#" + t3 + '#' + t3 + '#' + t4);
            sb.append("3. ").append(t3);
            // The whole multi-line explanation travels as the exception message.
            throw new FlInstException(sb.toString());
        }
    }

}
