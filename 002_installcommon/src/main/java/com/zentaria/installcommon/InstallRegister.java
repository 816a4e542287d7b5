/*
 * Registers and unregisters LiveLink add-ins for CAD programs and Office interfaces on Windows.
 * Depending on the target, it copies manifest files, edits rules and plugin text files, writes
 * registry values, or runs RegAsm. Version-dependent names are computed once per instance and
 * shared by each register/unregister pair, so removal finds exactly what registration wrote.
 * During a runtime install, most register and unregister methods first check whether ZENTARIA
 * Multiphysics, ZENTARIA Server or a newer runtime already owns the registration, and return early
 * if so. Most unregister methods end with registerLiveLink, which registers the same LiveLink
 * again from another installation found in the registry, so removing one installation does not
 * leave the CAD program without the add-in.
 */
package com.zentaria.installcommon;

import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallerPluginBridge;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.actions.WinRegistryTask;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.installer.CommandExecutor;
import com.zentaria.util.methods.FlFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallRegister implements InstallerPluginBridge
{
    /**
     * Short version name with its dots removed, for example "61" for a short name of "6.1". It is
     * embedded in the per-version add-in manifest file names, so different versions can coexist in
     * shared add-in folders.
     */
    private final String versionDigits;
    /**
     * Used verbatim in the "name LiveLink for ZENTARIA (...)" line of protk.dat and creotk.dat
     * entries. Registration and removal both locate their own entry by this exact text.
     */
    private final String versionName;
    /**
     * Uninstall subkey of the client installation; "_is1" is appended to it. registerLiveLink
     * reads its InstallLocation value when no runtime root is found.
     */
    private static final String CLIENT_UNINSTALL_GUID = "{33dda786-5ac6-4216-8050-9eb93a5e2cbf}";

    /**
     * The CodeBase value under this key is read to decide whether a server installation already
     * registered the SolidWorks add-in. Its first eight characters are dropped before the rest is
     * used as a path.
     */
    private static final String SOLIDWORKS_SERVER_CLSID_KEY = "SOFTWARE\\Classes\\CLSID\\{91D86652-4559-46B4-8535-CEE7DE6CD219}\\InprocServer32\\6.0.0.0";
    /**
     * CodeBase value read for the main SolidWorks add-in registration. If the file it points to
     * exists, runtime installs leave the registration alone.
     */
    private static final String SOLIDWORKS_CLSID_KEY = "SOFTWARE\\Classes\\CLSID\\{FE1642F1-2F2E-48BC-9444-1D9B04636AC7}\\InprocServer32\\6.0.0.0";
    /**
     * CodeBase value of the Solid Edge add-in. Registration inspects the folders around it, and
     * unregistration compares it with this installation's DLL.
     */
    private static final String SOLIDEDGE_CLSID_KEY = "SOFTWARE\\Classes\\CLSID\\{643FD9AE-8D23-4B07-B64A-EEA7F0E69CCF}\\InprocServer32\\6.0.0.0";

    /**
     * Build number of the running installer. It is compared against latestRuntimeBuild() so an
     * older runtime does not replace a registration made by a newer one.
     */
    private final int installedBuild;

    /**
     * When this returns true, the register and unregister methods switch to the mode that defers
     * to other installations before touching shared add-in files.
     */
    static boolean isInstallRuntime() {
        return FlInstaller.installer.isInstallRuntime();
    }

    /**
     * The int overload writes a DWORD and the String overload writes a string value. The Office
     * add-in writers use both, LoadBehavior being the only DWORD.
     */
    static void writeRegValue(String rootKey, String keyPath, String valueName, int value, File installDir, boolean is64bit) {
        WinRegistryTask.setRegistryDword(rootKey, keyPath, valueName, value, installDir, is64bit);
    }

    static void writeRegValue(String rootKey, String keyPath, String valueName, String value, File installDir, boolean is64bit) {
        WinRegistryTask.setRegistryString(rootKey, keyPath, valueName, value, installDir, is64bit);
    }

    /**
     * Removes a whole key. The Office unregister methods use it once FriendlyName shows the key
     * belongs to the matching version.
     */
    static void deleteRegKey(String rootKey, String keyPath, boolean is64bit) {
        WinRegistryTask.deleteRegistryKey(rootKey, keyPath, is64bit);
    }

    static void deleteRegValue(String rootKey, String keyPath, String valueName, boolean is64bit) {
        SystemUtil.delRegValue(rootKey, keyPath, valueName, is64bit);
    }

    /**
     * Callers in this class treat a null result as "key or value not present". Some of them build
     * paths from the result without checking it first.
     */
    public static String getRegKey(final String root, final String key, final String valueName, final boolean is64Bit) {
        return SystemUtil.getRegKey(root, key, valueName, is64Bit);
    }

    /**
     * Callers treat null as "key absent". The is...Installed checks report true for any non-null
     * array, even an empty one.
     */
    public static String[] listRegSubKeys(final String rootKey, final String subKey, final boolean is64Bit) {
        return SystemUtil.listRegSubKeys(rootKey, subKey, is64Bit);
    }

    /**
     * Registers the bridge executable from the install folder by running it with /RegServer.
     * Unlike unregistration, it does not check first that the executable exists.
     */
    public void registerCapeOpenBridge(final File installDir) {
        if (!SystemUtil.isWindows()) {
            return;
        }
        // Only the win64 build of the bridge is used, whatever the install's architecture.
        final File execFile = new File(installDir, "bin\\win64\\csthermobridge.exe");
        FlInstallUtil.logInfo("FlInstallActions.registerCapeOpenBridge");
        final String[] args = { "/RegServer" };
        CommandExecutor.execute(execFile.getAbsolutePath(), args, true, FlInstallUtil.getLog(), "error");
    }

    public void unregisterCapeOpenBridge(final File installDir) {
        if (!SystemUtil.isWindows()) {
            return;
        }
        final File execFile = new File(installDir, "bin\\win64\\csthermobridge.exe");
        // A missing executable means there is nothing to unregister, so removing a partial install
        // does not try to run a command that is not there.
        if (!execFile.exists()) {
            return;
        }
        FlInstallUtil.logInfo("FlUninstallActions.unregisterCapeOpenBridge");
        final String[] args = { "/UnregServer" };
        CommandExecutor.execute(execFile.getAbsolutePath(), args, true, FlInstallUtil.getLog(), "error");
    }

    /**
     * registerInventorInterface builds the same folder inline and appends "win64\" to it.
     */
    private static final String INVENTOR_EXT_PATH = "\\ext\\LiveLink\\Inventor\\";
    /**
     * Per-version manifest file name, for example "cslivelinkinv61.addin" when versionDigits is
     * "61". It is placed in the Inventor add-in folder shared by all versions.
     */
    private final String inventorAddinName;
    /**
     * Manifest name of the OW add-in. Its presence in the shared folder is what the runtime checks
     * use to detect a full or server installation.
     */
    private final String inventorOwAddinName;
    private static final String INVENTOR_DLL_NAME = "cslivelinkinv.dll";
    private static final String INVENTOR_OW_DLL_NAME = "cslivelinkinvow.dll";

    private static final String REVIT_EXT_PATH = "\\ext\\LiveLink\\Revit\\";
    /**
     * Per-version Revit manifest name, copied into each Revit release's Addins folder and deleted
     * from there on unregistration.
     */
    private final String revitAddinName;
    private static final String REVIT_DLL_NAME = "ZENTARIA.LiveLink.Revit.dll";

    // initialization block
    {
        // The initializer runs for every constructor, so every version-derived name is set before
        // any register or unregister method can use it.
        FlVersion version = FlVersion.currentVersion();
        versionDigits = version.shortNameWithExt().replace(".", "");
        versionName = version.shortNameWithExt();
        installedBuild = version.build();

        // Both Inventor manifest names share the same digits suffix, so a version only ever
        // overwrites or deletes its own pair.
        inventorAddinName = "cslivelinkinv" + versionDigits + ".addin";
        inventorOwAddinName = "cslivelinkinvow" + versionDigits + ".addin";

        revitAddinName = "ZENTARIA.LiveLink.Revit" + versionDigits + ".addin";
    }

    /**
     * Only checks that the Inventor key can be listed in the 64-bit view; no particular Inventor
     * release is required.
     */
    public boolean isInventorInstalled() {
        String[] subkeys = listRegSubKeys("HKLM", "SOFTWARE\\Autodesk\\Inventor", true);
        Boolean found = false;
        if (subkeys != null) found = true;
        FlInstallUtil.logInfo("Autodesk Inventor found for Livelink registration: "+found);
        return found;
    }

    /**
     * A plain install passes true, so the OW manifest is installed as well when its source exists.
     */
    public void registerInventorInterface(final File installDir) {
        registerInventorInterface(installDir,true);
    }
    
    /**
     * With isInstall false, only the main manifest is installed. registerLiveLink passes false
     * when it re-registers from another installation.
     */
    public void registerInventorInterface(final File installDir, Boolean isInstall) {
        try {
            if (!SystemUtil.isWindows()) {
                return;
            }
            FlInstallUtil.logInfo("FlInstallActions.registerInventorInterface");
            // A runtime install never installs the OW add-in, even when the caller asked for a
            // full install.
            if (isInstallRuntime()) {
                isInstall = false;
            }
            final String arch = "win64\\";
            final String extRoot = "\\ext\\LiveLink\\Inventor\\" + arch;

            // Folder under ALLUSERSPROFILE shared by all Inventor releases. The manifests placed
            // there carry the version digits in their names.
            final File autodeskVersionIndependentRootFolder = new File(SystemUtil.getEnvironmentVariable("ALLUSERSPROFILE")+"\\Autodesk\\Inventor Addins\\");
            final File mfcAddinMF = new File(autodeskVersionIndependentRootFolder, this.inventorAddinName);

            final File owAddinFile = new File(autodeskVersionIndependentRootFolder, this.inventorOwAddinName);
            // Ownership check, done only for runtime installs. Each return below leaves the files
            // of the other installation untouched.
            if (isInstallRuntime()) {
                // An OW manifest in the shared folder means a full or server installation did the
                // registration. The registry roots tell which one, and whether its DLL still
                // exists.
                if (owAddinFile.exists()) {
                    // The OW Addin exists. Let's check the registry.
                    String path = "SOFTWARE\\Zentaria\\ZENTARIA"+zentariaRegVersion(false);
                    String key = getRegKey("HKLM", path, "COMSOLROOT", true);
                    if (key != null) {
                        final File dll = new File(key + "\\ext\\LiveLink\\Inventor\\win64\\cslivelinkinvow.dll");
                        if (dll.exists()) {
                            // It was registered by ZENTARIA Multiphysics
                            FlInstallUtil.logInfo("Livelink for Inventor already registered by ZENTARIA Multiphysics: " + key);
                            return;
                        } else {
                            // Falls back to the Server key when the Multiphysics root has no OW
                            // DLL. This fallback is only reached when the Multiphysics root value
                            // exists.
                            path = "SOFTWARE\\Zentaria\\COMSOL"+zentariaRegVersion(false)+"Server";
                            key = getRegKey("HKLM", path, "COMSOLROOT", true);
                            // If the Server root value is missing, key is null and the path starts
                            // with "null". That file does not exist, so registration goes on.
                            final File dll2 = new File(key + "\\ext\\LiveLink\\Inventor\\win64\\cslivelinkinvow.dll");
                            if (dll2.exists()) {
                                // It was registered by ZENTARIA Server
                                FlInstallUtil.logInfo("Livelink for Inventor already registered by ZENTARIA Server: " + key);
                                return;
                            }
                        }
                    }
                } else if (mfcAddinMF.exists()) {
                    // If a newer ZENTARIA Runtime is installed we don't want to overwrite with an older
                    final int runtimeBuild = latestRuntimeBuild();
                    // latestRuntimeBuild counts this runtime's own key too, so equality means no
                    // newer runtime. For example, an installed build of 250 with registry builds
                    // 250 and 312 gives 312 > 250, and the check below runs.
                    if (runtimeBuild > installedBuild) {
                        // It was registered by a newer ZENTARIA Runtime
                        final File dll = new File(findRuntimeRoot()+"\\ext\\LiveLink\\Inventor\\win64\\cslivelinkinv.dll");
                        if (dll.exists()) {
                            FlInstallUtil.logInfo("Livelink for Inventor already registered by newer ZENTARIA Runtime: " + dll);
                            return;
                        }
                    }
                }
            }

            FlInstallUtil.logInfo("autodeskVersionIndependentRootFolder = "+autodeskVersionIndependentRootFolder.getPath());
            // The shared add-in folder may not exist before the first add-in is installed, and
            // writing the manifest into it needs the folder.
            if (!autodeskVersionIndependentRootFolder.exists()) {
                autodeskVersionIndependentRootFolder.mkdirs();
            }

            // Source manifests and DLLs ship under installDir\ext\LiveLink\Inventor\win64.
            final File mfcAddinMF_Source = new File(installDir, extRoot + inventorAddinName);
            final File owAddinFile_Source = new File(installDir, extRoot + inventorOwAddinName);

            final File mfcDLL_mk = new File(installDir, extRoot + INVENTOR_DLL_NAME);
            final File owDLL = new File(installDir, extRoot + INVENTOR_OW_DLL_NAME);

            // One AddInLoadRules.xml per supported Inventor release folder. allowAddinLoadRules
            // logs and skips any that do not exist, so absent releases cost nothing.
            final File allowPolicyForinv = new File(SystemUtil.getEnvironmentVariable("ProgramFiles")+"\\Autodesk\\Inventor 2018\\Preferences\\AddInLoadRules.xml");
            final File allowPolicyForinv2 = new File(SystemUtil.getEnvironmentVariable("ProgramFiles")+"\\Autodesk\\Inventor 2019\\Preferences\\AddInLoadRules.xml");
            final File allowPolicyForinv3 = new File(SystemUtil.getEnvironmentVariable("ProgramFiles")+"\\Autodesk\\Inventor 2020\\Preferences\\AddInLoadRules.xml");
            final File allowPolicyForinv4 = new File(SystemUtil.getEnvironmentVariable("ProgramFiles")+"\\Autodesk\\Inventor 2021\\Preferences\\AddInLoadRules.xml");
            final File allowPolicyForinv5 = new File(SystemUtil.getEnvironmentVariable("ProgramFiles")+"\\Autodesk\\Inventor 2022\\Preferences\\AddInLoadRules.xml");
            
            // Without the main manifest nothing is registered, and the OW add-in is not attempted
            // either. The problem is logged both as info and as error.
            if (!mfcAddinMF_Source.exists()) {
                FlInstallUtil.logInfo("Cannot find:" + mfcAddinMF_Source.getPath());
                FlInstallUtil.logError("Cannot find:" + mfcAddinMF_Source.getPath());
                return;
            }

            // If copying the main manifest fails, the rules files and the OW add-in are left
            // unchanged.
            if (!installAutodeskManifest(mfcAddinMF_Source, mfcAddinMF, mfcDLL_mk)) {
                return;
            }
            // The source manifest is passed because allowAddinLoadRules reads the ClientId from
            // it. Its copy in the shared folder has the same ClientId.
            allowAddinLoadRules(mfcAddinMF_Source, allowPolicyForinv);
            allowAddinLoadRules(mfcAddinMF_Source, allowPolicyForinv2);
            allowAddinLoadRules(mfcAddinMF_Source, allowPolicyForinv3);
            allowAddinLoadRules(mfcAddinMF_Source, allowPolicyForinv4);
            allowAddinLoadRules(mfcAddinMF_Source, allowPolicyForinv5);

            // The OW manifest is installed only when its source exists and isInstall is still true
            // after the runtime override.
            if (owAddinFile_Source.exists() && isInstall) {
                installAutodeskManifest(owAddinFile_Source, owAddinFile, owDLL);
                allowAddinLoadRules(owAddinFile_Source, allowPolicyForinv);
                allowAddinLoadRules(owAddinFile_Source, allowPolicyForinv2);
                allowAddinLoadRules(owAddinFile_Source, allowPolicyForinv3);
                allowAddinLoadRules(owAddinFile_Source, allowPolicyForinv4);
                allowAddinLoadRules(owAddinFile_Source, allowPolicyForinv5);
            }
        } catch (Exception e) {
            // Every failure is logged and swallowed, so a problem with this add-in does not abort
            // the surrounding install step.
            FlInstallUtil.logException(e);
        }
    }

    /**
     * Installs the Autodesk manifest file
     * 
     * @param installedAddinFile the Autodesk manifest file that comes with the installer
     * @param installDir the Autodesk manifest file that will be installed such as cslivelinkinv&lt;version&gt;.addin
     * @param dllFile the dll file such as cslivelinkinv.dll
     * @return true for success, false for failure
     */
    private boolean installAutodeskManifest(File installedAddinFile, File installDir, File dllFile) {
        // A missing source returns false without logging. registerInventorInterface then stops,
        // while the Revit path logs the failure and continues.
        if (installedAddinFile.exists()) {
            try {
                // The manifest is rewritten line by line. An Assembly element is only found when
                // its opening and closing tags are on the same line.
                final String[] lines = FlFileUtil.readLines(installedAddinFile);
                for (int i = 0; i < lines.length; ++i) {
                    // Backslashes are doubled because replaceAll treats a backslash in the
                    // replacement as an escape. C:\Z\x.dll is passed as C:\\Z\\x.dll and lands in
                    // the file as C:\Z\x.dll.
                    lines[i] = lines[i].replaceAll("<Assembly>.*</Assembly>", "<Assembly>" + dllFile.getAbsolutePath().replace("\\", "\\\\") + "</Assembly>");
                }
                // Overwrites any earlier copy of the target manifest, so re-registering refreshes
                // the DLL path.
                FlFileUtil.writeLines(installDir, lines);
                return true;
            } catch (IOException | FlException e) {
                FlInstallUtil.logInfo("installAutodeskManifest failed");
                FlInstallUtil.logException(e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Adds an "Allow" policy to the rules file that allows Inventor/Revit to load the installed addin
     * 
     * @param addinToBeInstalledSource the installed addin manifest, should exist
     * @param allowPolicyRules the rules file typically in Autodesk\Inventor &lt;year&gt;\Preferences\AddInLoadRules.xml
     * 
     * @return true for success, false for error
     */
    private boolean allowAddinLoadRules(File addinToBeInstalledSource, File allowPolicyRules) {
        // Both files must exist. A missing rules file just means that Inventor release is not
        // installed, and this case is logged at the end.
        if (addinToBeInstalledSource.exists() && allowPolicyRules.exists()) {
            String ClientId = "";
            try {
                // The BOM picks the charset for both reading and writing, so the rewritten rules
                // file keeps its original encoding. A file without a BOM is handled as UTF-8.
                final FlFileUtil.BOM bom = FlFileUtil.detectBOM(allowPolicyRules);
                String cs = bom.getCharsetName();
                if (cs == "NONE") {
                    cs = "UTF-8";
                }
                FlInstallUtil.logInfo("Adding " + addinToBeInstalledSource.getAbsolutePath() + " to " + allowPolicyRules.getAbsolutePath()
                        + "( " + bom.getCharsetName()+")");
                // The ClientId is taken from the first line of the source manifest containing
                // <ClientId>, with both tags removed and the result trimmed. "
                // <ClientId>{X}</ClientId>" gives "{X}".
                final String[] lines = FlFileUtil.readLines(addinToBeInstalledSource);
                for (int i = 0; i < lines.length; ++i) {
                    if (lines[i].contains("<ClientId>")) {
                        ClientId = lines[i].replace("<ClientId>", "").replace("</ClientId>", "").trim();
                        break;
                    }
                }
                // A manifest without a ClientId leaves the rules file untouched but still returns
                // true.
                if (ClientId.length() > 0) {
                    Boolean found = false;
                    // readAllLines throws an IOException when the bytes do not fit the charset,
                    // which ends in the catch below and returns false.
                    List<String> arrLines = Files.readAllLines(Paths.get(allowPolicyRules.getAbsolutePath()), Charset.forName(cs));
                    for (int i = 0; i < arrLines.size(); i++) {
                        // Any line containing the id, with whatever policy, counts as present, so
                        // the add-in is never added twice.
                        if (arrLines.get(i).contains(ClientId)) {
                            found = true;
                            FlInstallUtil.logInfo("The addin already exists in " + allowPolicyRules.getAbsolutePath());
                            break;
                        }
                    }
                    if (!found) {
                        for (int i = 0; i < arrLines.size(); i++) {
                            // Inserts an Allow element before the closing root tag of every line
                            // that contains it. The embedded newlines become extra lines when the
                            // list is written.
                            arrLines.set(i, arrLines.get(i).replace("</AddInLoadRules>", "\n<Id Policy=\"Allow\">" + ClientId + "</Id>\n\n</AddInLoadRules>"));
                        }
                        FlInstallUtil.logInfo("Appending the addin in " + allowPolicyRules.getAbsolutePath()); 
                        // Rewrites the whole rules file in the detected charset.
                        Files.write(Paths.get(allowPolicyRules.getAbsolutePath()), arrLines, Charset.forName(cs));
                    }
                }
                // Returns true both when the entry was added and when it was already present.
                return true;
            } catch (IOException e) {
                FlInstallUtil.logInfo("allowAddinLoadRules failed for ClientId = " + ClientId);
                FlInstallUtil.logException(e);
                return false;
            }
        }
        // Logs which of the two files was missing, since either one can cause the skip.
        FlInstallUtil.logInfo("Cannot add allow policy in rules file. " + addinToBeInstalledSource.getAbsolutePath() + " exists = " + addinToBeInstalledSource.exists() + " "
                + allowPolicyRules.getAbsolutePath() + " exists = " + allowPolicyRules.exists());
        return false;
    }
    
    /**
     * Inverse of allowAddinLoadRules. It reads the ClientId the same way, here from the manifest
     * copy in the shared add-in folder, and removes the matching Allow entry.
     */
    private boolean removeAddinFromAddinLoadRules(File addinToBeInstalledSource, File allowPolicyRules) {
        if (addinToBeInstalledSource.exists() && allowPolicyRules.exists()) {
            String ClientId = "";
            try {
                final FlFileUtil.BOM bom = FlFileUtil.detectBOM(allowPolicyRules);
                String cs = bom.getCharsetName();
                if (cs == "NONE") {
                    cs = "UTF-8";
                }
                FlInstallUtil.logInfo("Removing " + addinToBeInstalledSource.getAbsolutePath() + " from " + allowPolicyRules.getAbsolutePath()
                        + "( " + bom.getCharsetName()+")");
                final String[] lines = FlFileUtil.readLines(addinToBeInstalledSource);
                for (int i = 0; i < lines.length; ++i) {
                    if (lines[i].contains("<ClientId>")) {
                        ClientId = lines[i].replace("<ClientId>", "").replace("</ClientId>", "").trim();
                        break;
                    }
                }
                if (ClientId.length() > 0) {
                    Boolean found = false;
                    List<String> arrLines = Files.readAllLines(Paths.get(allowPolicyRules.getAbsolutePath()), Charset.forName(cs));
                    for (int i = 0; i < arrLines.size(); i++) {
                        if (arrLines.get(i).contains(ClientId)) {
                            found = true;
                            FlInstallUtil.logInfo("The addin exists in " + allowPolicyRules.getAbsolutePath());
                            break;
                        }
                    }
                    if (found) {
                        for (int i = 0; i < arrLines.size(); i++) {
                            // A line that is exactly the Allow element is removed and the loop
                            // stops. The immediate break keeps the index from skipping an element
                            // after the removal.
                            if (arrLines.get(i).trim().equals("<Id Policy=\"Allow\">" + ClientId + "</Id>")) {
                                FlInstallUtil.logInfo("Removing line: " + arrLines.get(i)); 
                                arrLines.remove(i);
                                break;
                            } else {
                                // Each line visited before the match is trimmed, and the Allow
                                // element is stripped from it if it shares the line with other
                                // text. Those lines therefore lose their indentation on rewrite.
                                arrLines.set(i, arrLines.get(i).trim().replace("<Id Policy=\"Allow\">" + ClientId + "</Id>", ""));
                            }
                        }
                        FlInstallUtil.logInfo("Removing the addin in " + allowPolicyRules.getAbsolutePath()); 
                        Files.write(Paths.get(allowPolicyRules.getAbsolutePath()), arrLines, Charset.forName(cs));
                    }
                }
                // Returns true also when the ClientId was not found in the rules file.
                return true;
            } catch (IOException e) {
                FlInstallUtil.logInfo("removeAddinFromAddinLoadRules failed for ClientId = " + ClientId);
                FlInstallUtil.logException(e);
                return false;
            }
        }
        FlInstallUtil.logInfo("Missing file. Cannot remove allow policy." + addinToBeInstalledSource.getAbsolutePath() + " exists = " + addinToBeInstalledSource.exists() + " "
                + allowPolicyRules.getAbsolutePath() + " exists = " + allowPolicyRules.exists());
        return false;
    }

    /**
     * Re-registers the named LiveLink from another installation. It prefers the newest other
     * runtime of this version, otherwise the client installation. The unregister methods call it
     * after removing their own registration.
     */
    private void registerLiveLink(final String name, final File location) {
        FlInstallUtil.logInfo("Checking for runtime installations depending on Multiphysics LiveLinks");
        // Returns "" when there are no Zentaria subkeys and null when none matches, so both cases
        // lead to the client lookup.
        String result = findRuntimeRoot();
        if (result == null || result.length() == 0) {
            FlInstallUtil.logInfo("Checking for client installations depending on Multiphysics LiveLinks");
            FlInstallUtil.logInfo("Checking for LiveLink for "+name);
            if (location != null) {
                FlInstallUtil.logInfo("PTCpath set to "+location.getAbsolutePath());
            }
            // Client installation folder, read from its uninstall entry in the 64-bit view. When
            // this is absent too, nothing is re-registered.
            result = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + CLIENT_UNINSTALL_GUID + "_is1", "InstallLocation", true);
            if (result != null) {
                FlInstallUtil.logInfo("Result of x64 Client lookup:"+result);
            }
            if (result == null) {
                FlInstallUtil.logInfo("Client lookup failed - returning");
                return;
            }
        }
        // For example root\ext\LiveLink\Inventor. If the other installation does not include this
        // LiveLink, nothing is registered.
        final String folderPath = result + "\\ext\\LiveLink\\" + name;
        File checkDir = new File(folderPath);
        if (checkDir.exists()) {
            FlInstallUtil.logInfo("LiveLink folder found - running registration method");
            final File installDir = new File(result);
            if (name.equals("AutoCAD")) {
                registerAutoCADPlugin(installDir);
                FlInstallUtil.logInfo("returned from AutoCAD registration");
            } else if (name.equals("Inventor")) {
                // false keeps the OW add-in out, so only the main manifest of the other
                // installation is installed.
                registerInventorInterface(installDir,false);
                FlInstallUtil.logInfo("returned from Inventor registration");
            } else if (name.equals("Revit")) {
                registerRevitInterface(installDir);
                FlInstallUtil.logInfo("returned from Revit registration");
            } else if (name.equals("ProE")) {
                // location is only used here. unregisterProEPlugin passes its PTC path, while the
                // other callers pass null.
                registerProEPlugin(installDir, location);
                FlInstallUtil.logInfo("returned from ProE registration");
            } else if (name.equals("CreoParametric")) {
                registerCreoPPlugin(installDir);
                FlInstallUtil.logInfo("returned from Creo registration");
            } else if (name.equals("SolidEdge")) {
                registerSolidEdgeInterface(installDir);
                FlInstallUtil.logInfo("returned from Solid Edge registration");
            } else if (name.equals("SolidWorks")) {
                // false makes registerSolidWorksPlugin run its ownership checks and register only
                // the two common DLLs.
                registerSolidWorksPlugin(installDir,false);
                FlInstallUtil.logInfo("returned from SOLIDWORKS registration");
            } else {
                FlInstallUtil.logInfo("Unknown LiveLink: "+name);
            }
        } else {
            FlInstallUtil.logInfo("LiveLink folder not found - returning");
        }
    }

    /**
     * Removes the Inventor manifests and their rules-file entries from the shared folder, then
     * registers the add-in again from another installation.
     */
    public void unregisterInventorInterface(final File installDir) {
        try {
            if (!SystemUtil.isWindows()) {
                return;
            }
            FlInstallUtil.logInfo("FlUninstallActions.unregisterInventorInterface");

            final File autodeskVersionIndependentRootFolder = new File(SystemUtil.getEnvironmentVariable("ALLUSERSPROFILE")+"\\Autodesk\\Inventor Addins\\");
            FlInstallUtil.logInfo("autodeskVersionIndependentRootFolder = "+autodeskVersionIndependentRootFolder.getPath());

            final File mfcAddinFile = new File(autodeskVersionIndependentRootFolder, this.inventorAddinName);
            final File owAddinFile = new File(autodeskVersionIndependentRootFolder, this.inventorOwAddinName);

            // Same ownership checks as registration. Returning leaves the manifests of the
            // Multiphysics, Server or newer runtime installation in place.
            if (isInstallRuntime()) {
                if (owAddinFile.exists()) {
                    String path = "SOFTWARE\\Zentaria\\ZENTARIA"+zentariaRegVersion(false);
                    String key = getRegKey("HKLM", path, "COMSOLROOT", true);
                    if (key != null) {
                        final File dll = new File(key + "\\ext\\LiveLink\\Inventor\\win64\\cslivelinkinvow.dll");
                        if (dll.exists()) {
                            FlInstallUtil.logInfo("Livelink for Inventor is registered by ZENTARIA Multiphysics: " + key);
                            return;
                        } else {
                            path = "SOFTWARE\\Zentaria\\COMSOL"+zentariaRegVersion(false)+"Server";
                            key = getRegKey("HKLM", path, "COMSOLROOT", true);
                            final File dll2 = new File(key + "\\ext\\LiveLink\\Inventor\\win64\\cslivelinkinvow.dll");
                            if (dll2.exists()) {
                                FlInstallUtil.logInfo("Livelink for Inventor is registered by ZENTARIA Server: " + key);
                                return;
                            }
                        }
                    }
                } else if (mfcAddinFile.exists()) {
                    // If a newer ZENTARIA Runtime is installed we don't want to overwrite with an older
                    final int runtimeBuild = latestRuntimeBuild();
                    if (runtimeBuild > installedBuild) {
                        final File dll = new File(findRuntimeRoot()+"\\ext\\LiveLink\\Inventor\\win64\\cslivelinkinv.dll");
                        if (dll.exists()) {
                            FlInstallUtil.logInfo("Livelink for Inventor is registered by newer ZENTARIA Runtime: " + dll);
                            return;
                        }
                    }
                }
            }

            final File allowPolicyForinv = new File(SystemUtil.getEnvironmentVariable("ProgramFiles")+"\\Autodesk\\Inventor 2018\\Preferences\\AddInLoadRules.xml");
            final File allowPolicyForinv2 = new File(SystemUtil.getEnvironmentVariable("ProgramFiles")+"\\Autodesk\\Inventor 2019\\Preferences\\AddInLoadRules.xml");
            final File allowPolicyForinv3 = new File(SystemUtil.getEnvironmentVariable("ProgramFiles")+"\\Autodesk\\Inventor 2020\\Preferences\\AddInLoadRules.xml");
            final File allowPolicyForinv4 = new File(SystemUtil.getEnvironmentVariable("ProgramFiles")+"\\Autodesk\\Inventor 2021\\Preferences\\AddInLoadRules.xml");
            final File allowPolicyForinv5 = new File(SystemUtil.getEnvironmentVariable("ProgramFiles")+"\\Autodesk\\Inventor 2022\\Preferences\\AddInLoadRules.xml");
            
            // Rules entries are removed before the manifest is deleted, because the ClientId is
            // read from the manifest.
            if (mfcAddinFile.exists()) {
                removeAddinFromAddinLoadRules(mfcAddinFile, allowPolicyForinv);
                removeAddinFromAddinLoadRules(mfcAddinFile, allowPolicyForinv2);
                removeAddinFromAddinLoadRules(mfcAddinFile, allowPolicyForinv3);
                removeAddinFromAddinLoadRules(mfcAddinFile, allowPolicyForinv4);
                removeAddinFromAddinLoadRules(mfcAddinFile, allowPolicyForinv5);
                mfcAddinFile.delete();
            }
            if (owAddinFile.exists()) {
                removeAddinFromAddinLoadRules(owAddinFile, allowPolicyForinv);
                removeAddinFromAddinLoadRules(owAddinFile, allowPolicyForinv2);
                removeAddinFromAddinLoadRules(owAddinFile, allowPolicyForinv3);
                removeAddinFromAddinLoadRules(owAddinFile, allowPolicyForinv4);
                removeAddinFromAddinLoadRules(owAddinFile, allowPolicyForinv5);
                owAddinFile.delete();
            }
            // Runs even when neither manifest existed, so the add-in of another installation is
            // put back if one is found.
            registerLiveLink("Inventor", null);
        } catch (Exception e) {
            FlInstallUtil.logException(e);
        }
    }

    /**
     * Like isInventorInstalled, only checks that the Revit key can be listed in the 64-bit view.
     */
    public boolean isRevitInstalled() {
        String[] subkeys = listRegSubKeys("HKLM", "SOFTWARE\\Autodesk\\Revit", true);
        Boolean found = false;
        if (subkeys != null) found = true;
        FlInstallUtil.logInfo("Autodeks Revit found for Livelink registration: "+found);
        return found;
    }

    /**
     * Installs one manifest per supported Revit release, each into that release's Addins folder
     * under ALLUSERSPROFILE and pointing at that release's DLL in the install folder.
     */
    public void registerRevitInterface(final File installDir) {
        try {
            if (!SystemUtil.isWindows()) {
                return;
            }

            FlInstallUtil.logInfo("FlInstallActions.registerRevitInterface");

            final File revit2022AddinsFolder = new File(SystemUtil.getEnvironmentVariable("ALLUSERSPROFILE") + "\\Autodesk\\Revit\\Addins\\2022\\");
            final File revit2021AddinsFolder = new File(SystemUtil.getEnvironmentVariable("ALLUSERSPROFILE") + "\\Autodesk\\Revit\\Addins\\2021\\");
            final File revit2020AddinsFolder = new File(SystemUtil.getEnvironmentVariable("ALLUSERSPROFILE") + "\\Autodesk\\Revit\\Addins\\2020\\");
            final File revit2022AddinFile_Source = new File(installDir, REVIT_EXT_PATH + "2022\\" + this.revitAddinName);
            final File revit2021AddinFile_Source = new File(installDir, REVIT_EXT_PATH + "2021\\" + this.revitAddinName);
            final File revit2020AddinFile_Source = new File(installDir, REVIT_EXT_PATH + "2020\\" + this.revitAddinName);
            final File revit2022DLL = new File(installDir, REVIT_EXT_PATH + "2022\\" + REVIT_DLL_NAME);
            final File revit2021DLL = new File(installDir, REVIT_EXT_PATH + "2021\\" + REVIT_DLL_NAME);
            final File revit2020DLL = new File(installDir, REVIT_EXT_PATH + "2020\\" + REVIT_DLL_NAME);

            // For runtime installs, only the manifest of the newest listed release is checked to
            // decide whether another installation owns the registration.
            if (isInstallRuntime()) {
                final File revit2022AddinFile = new File(revit2022AddinsFolder, this.revitAddinName);
                if (revit2022AddinFile.exists()) {
                    String path = "SOFTWARE\\Zentaria\\ZENTARIA"+zentariaRegVersion(false);
                    // The Multiphysics Revit Addin exists. Let's check the registry.
                    String key = getRegKey("HKLM", path, "COMSOLROOT", true);
                    if (key != null) {
                        // File(parent, child) joins the root value with the relative LiveLink
                        // path. The leading backslash of REVIT_EXT_PATH does not produce a double
                        // separator.
                        final File dll = new File(key, REVIT_EXT_PATH + "2022\\" + REVIT_DLL_NAME);
                        if (dll.exists()) {
                            // It was registered by ZENTARIA Multiphysics
                            FlInstallUtil.logInfo("Livelink for Revit already registered by ZENTARIA Multiphysics: " + key);
                            return;
                        } else {
                            path = "SOFTWARE\\Zentaria\\COMSOL"+zentariaRegVersion(false)+"Server";
                            // When the Server root value is missing, key is null and File(null,
                            // child) uses the child path alone. That DLL does not exist, so the
                            // newer-runtime check runs next.
                            key = getRegKey("HKLM", path, "COMSOLROOT", true);
                            final File dll2 = new File(key, REVIT_EXT_PATH + "2022\\" + REVIT_DLL_NAME);
                            if (dll2.exists()) {
                                // It was registered by ZENTARIA Server
                                FlInstallUtil.logInfo("Livelink for Revit already registered by ZENTARIA Server: " + key);
                                return;
                            } else {
                                // If a newer ZENTARIA Runtime is installed we don't want to overwrite with an older
                                final int runtimeBuild = latestRuntimeBuild();
                                // Only reached when the Multiphysics root value exists but neither
                                // Multiphysics nor Server has the DLL. Without that value, none of
                                // the three checks run.
                                if (runtimeBuild > installedBuild) {
                                    final File dll3 = new File(findRuntimeRoot(), REVIT_EXT_PATH + "2022\\" + REVIT_DLL_NAME);
                                    if (dll3.exists()) {
                                        // It was registered by a newer ZENTARIA Runtime
                                        FlInstallUtil.logInfo("Livelink for Revit already registered by newer ZENTARIA Runtime: " + dll3);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            FlInstallUtil.logInfo("autodeskRevit2022AddinsFolder = "+revit2022AddinsFolder.getPath());
            FlInstallUtil.logInfo("autodeskRevit2021AddinsFolder = "+revit2021AddinsFolder.getPath());
            FlInstallUtil.logInfo("autodeskRevit2020AddinsFolder = "+revit2020AddinsFolder.getPath());

            // All three Addins folders are created up front, even for Revit releases that are not
            // installed.
            if (!revit2022AddinsFolder.exists()) {
                revit2022AddinsFolder.mkdirs();
            }
            if (!revit2021AddinsFolder.exists()) {
                revit2021AddinsFolder.mkdirs();
            }
            if (!revit2020AddinsFolder.exists()) {
                revit2020AddinsFolder.mkdirs();
            }

            // A missing source manifest stops the method, so a missing newest source skips the two
            // older releases, and a missing middle one skips the oldest. A failed copy only logs
            // and continues.
            if (!revit2022AddinFile_Source.exists()) {
                FlInstallUtil.logInfo("Cannot find:" + revit2022AddinFile_Source.getPath());
                FlInstallUtil.logError("Cannot find:" + revit2022AddinFile_Source.getPath());
                return;
            }
            final File revit2022AddinFile = new File(revit2022AddinsFolder, this.revitAddinName);
            // The manifest's Assembly path is set to this release's DLL in the install folder.
            if (!installAutodeskManifest(revit2022AddinFile_Source, revit2022AddinFile, revit2022DLL)) {
                FlInstallUtil.logInfo("Failed to install manifest for Revit 2022");
            }

            if (!revit2021AddinFile_Source.exists()) {
                FlInstallUtil.logInfo("Cannot find:" + revit2021AddinFile_Source.getPath());
                FlInstallUtil.logError("Cannot find:" + revit2021AddinFile_Source.getPath());
                return;
            }
            final File revit2021AddinFile = new File(revit2021AddinsFolder, this.revitAddinName);
            if (!installAutodeskManifest(revit2021AddinFile_Source, revit2021AddinFile, revit2021DLL)) {
                FlInstallUtil.logInfo("Failed to install manifest for Revit 2021");
            }
            if (!revit2020AddinFile_Source.exists()) {
                FlInstallUtil.logInfo("Cannot find:" + revit2020AddinFile_Source.getPath());
                FlInstallUtil.logError("Cannot find:" + revit2020AddinFile_Source.getPath());
                return;
            }
            final File revit2020AddinFile = new File(revit2020AddinsFolder, this.revitAddinName);
            if (!installAutodeskManifest(revit2020AddinFile_Source, revit2020AddinFile, revit2020DLL)) {
                FlInstallUtil.logInfo("Failed to install manifest for Revit 2020");
            }
        } catch (Exception e) {
            FlInstallUtil.logException(e);
        }
    }

    /**
     * Removes the Revit manifests of this version from all three Addins folders, unless a runtime
     * install finds another installation owning them. No rules files are involved for Revit.
     */
    public void unregisterRevitInterface(final File installDir) {
        try {
            if (!SystemUtil.isWindows()) {
                return;
            }
            FlInstallUtil.logInfo("FlUninstallActions.unregisterRevitInterface");

            final File revit2022AddinsFolder = new File(SystemUtil.getEnvironmentVariable("ALLUSERSPROFILE") + "\\Autodesk\\Revit\\Addins\\2022\\");
            final File revit2021AddinsFolder = new File(SystemUtil.getEnvironmentVariable("ALLUSERSPROFILE") + "\\Autodesk\\Revit\\Addins\\2021\\");
            final File revit2020AddinsFolder = new File(SystemUtil.getEnvironmentVariable("ALLUSERSPROFILE") + "\\Autodesk\\Revit\\Addins\\2020\\");
            FlInstallUtil.logInfo("autodeskRevit2022AddinsFolder = "+revit2022AddinsFolder.getPath());
            FlInstallUtil.logInfo("autodeskRevit2021AddinsFolder = "+revit2021AddinsFolder.getPath());
            FlInstallUtil.logInfo("autodeskRevit2020AddinsFolder = "+revit2020AddinsFolder.getPath());
            // Same ownership chain as registerRevitInterface: the Multiphysics DLL, then the
            // Server DLL, then a newer runtime. All three are judged by the newest release's
            // manifest and DLL only.
            if (isInstallRuntime()) {
                final File revit2022AddinFile = new File(revit2022AddinsFolder, this.revitAddinName);

                if (revit2022AddinFile.exists()) {
                    final String path = "SOFTWARE\\Zentaria\\ZENTARIA"+zentariaRegVersion(false);
                    // The Multiphysics Revit Addin exists. Let's check the registry.
                    String key = getRegKey("HKLM", path, "COMSOLROOT", true);
                    if (key != null) {
                        final File dll = new File(key, REVIT_EXT_PATH + "2022\\" + REVIT_DLL_NAME);
                        if (dll.exists()) {
                            // It was registered by ZENTARIA Multiphysics
                            FlInstallUtil.logInfo("Livelink for Revit is registered by ZENTARIA Multiphysics: "+key);
                            return;
                        } else {
                            final String path2 = "SOFTWARE\\Zentaria\\COMSOL"+zentariaRegVersion(false)+"Server";
                            final String key2 = getRegKey("HKLM", path2, "COMSOLROOT", true);
                            final File dll2 = new File(key2, REVIT_EXT_PATH + "2022\\" + REVIT_DLL_NAME);
                            if (dll2.exists()) {
                            // It was registered by ZENTARIA Server
                                FlInstallUtil.logInfo("Livelink for Revit is registered by ZENTARIA Server: "+key2);
                                return;
                            } else {
                                // If a newer ZENTARIA Runtime is installed we don't want to overwrite with an older
                                final int runtimeBuild = latestRuntimeBuild();
                                if (runtimeBuild > installedBuild) {
                                    final File dll3 = new File(findRuntimeRoot(), REVIT_EXT_PATH + "2022\\" + REVIT_DLL_NAME);
                                    if (dll3.exists()) {
                                        // It was registered by a newer ZENTARIA Runtime
                                        FlInstallUtil.logInfo("Livelink for Revit is registered by newer ZENTARIA Runtime: "+dll3);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            final File revit2022AddinFile = new File(revit2022AddinsFolder, this.revitAddinName);
            if (revit2022AddinFile.exists()) {
                revit2022AddinFile.delete();
            }
            final File revit2021AddinFile = new File(revit2021AddinsFolder, this.revitAddinName);
            if (revit2021AddinFile.exists()) {
                revit2021AddinFile.delete();
            }
            final File revit2020AddinFile = new File(revit2020AddinsFolder, this.revitAddinName);
            if (revit2020AddinFile.exists()) {
                revit2020AddinFile.delete();
            }
            // Puts back the Revit add-in of another installation after this version's manifests
            // were deleted.
            registerLiveLink("Revit", null);
        } catch (Exception e) {
            FlInstallUtil.logException(e);
        }
    }
    
    /**
     * Finds the root folder of the runtime with the highest build of the current
     * major.minor.patch, read from the root value of its registry key.
     */
    private static String findRuntimeRoot() {
        final String parentKey = "SOFTWARE\\Zentaria";
        final String[] subkeys = listRegSubKeys("HKLM", parentKey, true);
        // No subkeys gives "". Subkeys without any match give null, since package_num is never
        // set. registerLiveLink treats both as "no runtime".
        if (subkeys == null || subkeys.length == 0) {
            return "";
        }
        String package_num = null;
        int max_value = 0;
        final String[] version = FlVersion.currentFullNumericalVersion().split(Pattern.quote("."));
        final Pattern p = Pattern.compile("ZENTARIARuntime" + version[0] + "\\." + version[1] + "\\." + version[2] + "\\." + "([0-9]+)");
        Object group = null;
        for (int i = 0; i < subkeys.length; ++i) {
            final Matcher m = p.matcher(subkeys[i]);
            if (m.matches()) {
                final int mybuild = Integer.parseInt(m.group(1));
                // During a runtime install this install's own build is excluded, so the result is
                // always another runtime. Outside runtime installs every build counts. Build 0 is
                // never chosen, because it must exceed the starting maximum of 0.
                if ((mybuild != FlVersion.currentVersion().build() || !isInstallRuntime()) && mybuild > max_value) {
                    max_value = mybuild;
                    package_num = subkeys[i];
                }
            }
        }
        if (package_num != null) {
            // The key name is replaced by that key's root value, which is null if the value is
            // missing.
            package_num = getRegKey("HKLM", parentKey + "\\" + package_num, "COMSOLROOT", true);
        }
        return package_num;
    }

    /**
     * Highest build among the ZENTARIARuntime keys for the current major.minor.patch, this install's
     * own build included. Returns 0 when no key matches, so a test against installedBuild then
     * never reports a newer runtime.
     */
    private static int latestRuntimeBuild() {
        final String parentKey = "SOFTWARE\\Zentaria";
        final String[] subkeys = listRegSubKeys("HKLM", parentKey, true);
        int max_value = 0;
        final String[] version = FlVersion.currentFullNumericalVersion().split(Pattern.quote("."));
        // Same pattern as findRuntimeRoot, but this install's own build is not excluded.
        final Pattern p = Pattern.compile("ZENTARIARuntime" + version[0] + "\\." + version[1] + "\\." + version[2] + "\\." + "([0-9]+)");
        Object group = null;
        for (int i = 0; i < subkeys.length; ++i) {
            final Matcher m = p.matcher(subkeys[i]);
            if (m.matches()) {
                final int mybuild = Integer.parseInt(m.group(1));
                if (mybuild > max_value) {
                    max_value = mybuild;
                }
            }
        }
        return max_value;
    }

    /**
     * Only checks that the SolidWorks key can be listed in the 64-bit view.
     */
    public boolean isSolidWorkInstalled() {
        String[] subkeys = listRegSubKeys("HKLM", "SOFTWARE\\SolidWorks", true);
        Boolean found = false;
        if (subkeys != null) found = true;
        FlInstallUtil.logInfo("SOLIDWORKS found for Livelink registration: "+found);
        return found;
    }

    public void registerSolidWorksPlugin(final File installDir) {
        registerSolidWorksPlugin(installDir,true);
    }
    
    /**
     * Runtime installs and re-registrations (isInstall false) first check for another owner and
     * register two DLLs. A plain install skips the checks and also registers the OneWindow DLL.
     */
    public void registerSolidWorksPlugin(final File installDir, Boolean isInstall) {
        FlInstallUtil.logInfo("FlInstallActions.registerSolidWorksPlugin");
        File[] installedDlls = null;
        if (isInstallRuntime() || !isInstall) {
            // The first eight characters of CodeBase are dropped and the rest is treated as a file
            // path. If that file still exists, this add-in is already registered and nothing is
            // done.
            final String key = getRegKey("HKLM", SOLIDWORKS_CLSID_KEY, "CodeBase", true);
            if (key != null) {
                final String filePath = key.substring(8);
                final File fullPath = new File(filePath);
                if (fullPath.exists()) {
                    FlInstallUtil.logInfo("LiveLink for SolidWorks already registered by ZENTARIA Multiphysics.");
                    return;
                }
            }
            final String key2 = getRegKey("HKLM", SOLIDWORKS_SERVER_CLSID_KEY, "CodeBase", true);
            if (key2 != null) {
                // The folder is cut at the last "/", so the CodeBase value is expected to use
                // forward slashes. If there is none, lastIndexOf gives -1, substring throws, and
                // the catch below only logs and lets registration go on.
                final String filePath2 = key2.substring(8);
                final File fullPath2 = new File(filePath2);
                if (fullPath2.exists()) {
                    try {
                        final int LastSlashIndex = filePath2.lastIndexOf("/");
                        final String specificLiveLinkFolder = filePath2.substring(0, LastSlashIndex);
                        // Four levels up from the DLL folder ext\LiveLink\SolidWorks\win64 is the
                        // installation root that holds bin\win64.
                        final File zentariaClientExeFile = new File(specificLiveLinkFolder + "\\..\\..\\..\\..\\bin\\win64\\comsolclient.exe");
                        // A client executable there means a client installation, which is not
                        // treated as an owner, so registration continues.
                        if (!zentariaClientExeFile.exists()) {
                            final File zentariaServerExeFile = new File(specificLiveLinkFolder + "\\..\\..\\..\\..\\bin\\win64\\comsolserver.exe");
                            if (zentariaServerExeFile.exists()) {
                                // Then it's already registered
                                FlInstallUtil.logInfo("Livelink for SolidWorks already registered by ZENTARIA Server: "+specificLiveLinkFolder);
                                return;
                            } else {
                                // If a newer ZENTARIA Runtime is installed we don't want to overwrite with an older
                                final int runtimeBuild = latestRuntimeBuild();
                                // Returns whenever any newer runtime build exists, without
                                // checking that this server path belongs to it.
                                if (runtimeBuild > installedBuild) {
                                    // Then the newer version is already registered
                                    FlInstallUtil.logInfo("Livelink for SolidWorks already registered by ZENTARIA Runtime: "+specificLiveLinkFolder);
                                    return;
                                }
                            }
                        }
                    } catch (Exception e2) {
                        FlInstallUtil.logInfo("Exception in FlInstallActions.registerSolidWorksPlugin" + e2.getMessage());
                    }
                }
            }
            // The OneWindow DLL is left out for runtime installs and re-registrations.
            installedDlls = new File[] { new File(installDir, "\\ext\\LiveLink\\SolidWorks\\win64\\cslivelinksw.dll"),
                    new File(installDir, "\\ext\\LiveLink\\SolidWorks\\win64\\cscomactivex.dll") };
        } else {
            // Not a runtime install, so the one window server is included as well
            installedDlls = new File[] { new File(installDir, "\\ext\\LiveLink\\SolidWorks\\win64\\cslivelinksw.dll"),
                new File(installDir, "\\ext\\LiveLink\\SolidWorks\\win64\\cscomactivex.dll"), new File(installDir, "\\ext\\LiveLink\\SolidWorks\\win64\\Zentaria.LiveLink.SOLIDWORKS.OneWindow.dll") };
        }

        // A single missing DLL skips registration entirely, so a partial set of DLLs is never
        // registered.
        for (int i = 0; i < installedDlls.length; ++i) {
            if (!installedDlls[i].exists()) {
                return;
            }
        }

        // RegAsm from the 64-bit .NET 4 folder, with /codebase so the registry records each DLL's
        // file location.
        dotNetRegasm(installDir, FrameWorkVersion.v4, Platform.x64, installedDlls, "/codebase");
    }

    public void unregisterSolidWorksPlugin(final File installDir) {
        if (!SystemUtil.isWindows()) {
            return;
        }
        FlInstallUtil.logInfo("FlUninstallActions.unregisterSolidWorksPlugin");

        // Only the main CodeBase is checked. If its file exists, a runtime uninstall leaves the
        // registration alone.
        if (isInstallRuntime()) {
            final String key = getRegKey("HKLM", SOLIDWORKS_CLSID_KEY, "CodeBase", true);
            if (key != null) {
                final String filePath = key.substring(8);
                final File fullPath = new File(filePath);
                if (fullPath.exists()) {
                    FlInstallUtil.logInfo("LiveLink for SolidWorks registered by ZENTARIA Multiphysics.");
                    return;
                }
            }
        }

        // Always lists all three DLLs. dotNetRegasm skips the ones that do not exist, so a runtime
        // install without OneWindow is handled.
        final File[] installedDlls = { new File(installDir, "\\ext\\LiveLink\\SolidWorks\\win64\\cslivelinksw.dll"), new File(installDir, "\\ext\\LiveLink\\SolidWorks\\win64\\cscomactivex.dll"), new File(installDir, "\\ext\\LiveLink\\SolidWorks\\win64\\Zentaria.LiveLink.SOLIDWORKS.OneWindow.dll") };
        dotNetRegasm(installDir, FrameWorkVersion.v4, Platform.x64, installedDlls, "/u");
        registerLiveLink("SolidWorks", null);
    }

    /**
     * Registers the Solid Edge DLL with RegAsm. A runtime install first checks whether the
     * registered CodeBase belongs to a Multiphysics, Server or newer runtime installation.
     */
    public void registerSolidEdgeInterface(final File installDir) {
        if (!SystemUtil.isWindows()) {
            return;
        }
        FlInstallUtil.logInfo("FlInstallActions.registerSolidEdgeInterface");
        final File[] installedDlls = { new File(installDir, "\\ext\\LiveLink\\SolidEdge\\cslivelinkse.dll") };

        if (isInstallRuntime()) {
            final String key = getRegKey("HKLM", SOLIDEDGE_CLSID_KEY, "CodeBase", true);
            if (key != null) {
                final String filePath = key.substring(8);
                final File fullPath = new File(filePath);
                if (fullPath.exists()) {
                    try {
                        final int LastSlashIndex = filePath.lastIndexOf("/");
                        final String specificLiveLinkFolder = filePath.substring(0, LastSlashIndex);
                        // Three levels up, not four, because the Solid Edge DLL sits directly in
                        // ext\LiveLink\SolidEdge with no win64 folder.
                        final File zentariaClientExeFile = new File(specificLiveLinkFolder + "\\..\\..\\..\\bin\\win64\\comsolclient.exe");
                        if (!zentariaClientExeFile.exists()) {
                            final File zentariaExeFile = new File(specificLiveLinkFolder + "\\..\\..\\..\\bin\\win64\\comsol.exe");
                            final File zentariaServerExeFile = new File(specificLiveLinkFolder + "\\..\\..\\..\\bin\\win64\\comsolserver.exe");
                            // The main executable means a Multiphysics installation, and the
                            // server executable a Server installation. Either one keeps its
                            // registration.
                            if (zentariaExeFile.exists()) {
                                // Then it's already registered
                                FlInstallUtil.logInfo("Livelink for Solid Edge already registered by ZENTARIA Multiphysics: "+specificLiveLinkFolder);
                                return;
                            } else if (zentariaServerExeFile.exists()) {
                                // Then it's already registered
                                FlInstallUtil.logInfo("Livelink for Solid Edge already registered by ZENTARIA Server: "+specificLiveLinkFolder);
                                return;
                            } else {
                                // If a newer ZENTARIA Runtime is installed we don't want to overwrite with an older
                                final int runtimeBuild = latestRuntimeBuild();
                                if (runtimeBuild > installedBuild) {
                                    // Then the newer version is already registered
                                    FlInstallUtil.logInfo("Livelink for Solid Edge already registered by ZENTARIA Runtime: "+specificLiveLinkFolder);
                                    return;
                                }
                            }
                        }
                    } catch (Exception e2) {
                        FlInstallUtil.logInfo("Exception in FlInstallActions.registerSolidEdgeInterface" + e2.getMessage());
                    }
                }
            }
        }

        dotNetRegasm(installDir, FrameWorkVersion.v4, Platform.x64, installedDlls, "/codebase");
    }

    public void unregisterSolidEdgeInterface(final File installDir) {
        if (!SystemUtil.isWindows()) {
            return;
        }
        FlInstallUtil.logInfo("FlUninstallActions.unregisterSolidEdgeInterface");
        final File[] installedDlls = { new File(installDir, "\\ext\\LiveLink\\SolidEdge\\cslivelinkse.dll") };
        // Only runtime uninstalls compare paths. Other uninstalls always unregister this
        // installation's DLL.
        if (isInstallRuntime()) {
            final String key = getRegKey("HKLM", SOLIDEDGE_CLSID_KEY, "CodeBase", true);
            if (key != null) {
                final String filePath = key.substring(8);
                final File fullPath = new File(filePath);
                // File.compareTo compares the abstract paths, so any registered path other than
                // this installation's DLL is left alone.
                if (installedDlls[0].compareTo(fullPath) != 0) {
                    // Registered by another installation
                    FlInstallUtil.logInfo("Skipping Solid Edge unregistration since it is not registered to this installation.");
                    return;
                }
            }
        }

        dotNetRegasm(installDir, FrameWorkVersion.v4, Platform.x64, installedDlls, "/u");
        registerLiveLink("SolidEdge", null);
    }

    /**
     * Shorter overload that always uses the .NET 2 framework folder.
     */
    public void dotNetRegasm(final File installDir, final Platform platform, final File[] installedDlls, final String flags) {
        this.dotNetRegasm(installDir, FrameWorkVersion.v2, platform, installedDlls, flags);
    }

    /**
     * Runs RegAsm once per existing DLL, passing the quoted DLL path followed by the given flags.
     * Missing DLLs are skipped without a log entry.
     */
    public void dotNetRegasm(final File installDir, final FrameWorkVersion framework, final Platform platform, final File[] installedDlls, final String... flags) {
        // Mapped from the enum so the RegAsm folder name is known, for example v4 gives
        // v4.0.30319.
        String netFramework = "v2.0.50727";
        switch (framework) {
            case v2:
                netFramework = "v2.0.50727";
                break;
            case v4:
                netFramework = "v4.0.30319";
                break;
        }

        File regasm = null;
        Boolean regasmExists = false;

        // x32 selects Framework and x64 selects Framework64, both under the folder in the
        // fl.system_root system property.
        if (platform == Platform.x32) {
            regasm = new File(System.getProperty("fl.system_root"), "Microsoft.NET\\Framework\\" + netFramework);
        } else {
            regasm = new File(System.getProperty("fl.system_root"), "Microsoft.NET\\Framework64\\" + netFramework);
        }
        if (regasm.exists() && regasm.isDirectory()) {
            regasmExists = true;
        }
        // Without the framework folder nothing is run. Only a log entry records the missing
        // framework.
        if (!regasmExists) {
            FlInstallUtil.logInfo("Microsoft.NET Framework " + netFramework + " not found.");
            return;
        }
        for (int i = 0; i < installedDlls.length; ++i) {
            if (regasm.exists() && regasm.isDirectory() && installedDlls[i].exists()) {
                final File regCmd = new File(regasm, "RegAsm.exe");
                final String regCmdPath = regCmd.getAbsolutePath();
                final FlStringList list = new FlStringList();
                // The DLL path is quoted so that install folders with spaces reach RegAsm as one
                // argument.
                list.add("\"" + installedDlls[i].getAbsolutePath() + "\"");
                for (final String flag : flags) {
                    list.add(flag);
                }
                // The RegAsm path is quoted for the same reason.
                CommandExecutor.execute("\"" + regCmdPath + "\"", list.toArray(), true, FlInstallUtil.getLog(), "error");
            }
        }
    }

    public boolean isWindowsVista() {
        boolean result = false;
        if (!SystemUtil.isWindows) {
            return false;
        }
        // Windows Vista reports os.version 6.0. The check is a string prefix test on that value.
        final String os = System.getProperties().getProperty("os.version").toLowerCase(Locale.ENGLISH);
        result = os.startsWith("6.0");
        return result;
    }

    public boolean isWindows7() {
        boolean result = false;
        if (!SystemUtil.isWindows) {
            return false;
        }
        final String os = System.getProperties().getProperty("os.version").toLowerCase(Locale.ENGLISH);
        // Windows 7 reports os.version 6.1.
        result = os.startsWith("6.1");
        return result;
    }

    /**
     * Builds the version part of the ZENTARIA registry key names. A third version part of 1 adds "a"
     * and 2 adds "b"; any other value adds nothing. Example: 6.1.1.x gives "61a", or "6.1a" with
     * useDot; 6.1.0.x gives "61".
     */
    private String zentariaRegVersion(final boolean useDot) {
        final String version = FlVersion.currentFullNumericalVersion();
        final String[] versions = version.split(Pattern.quote("."));
        String sep = "";
        if (useDot) {
            sep = ".";
        }
        String added = "";
        // Needs at least three dot-separated parts in the version string. The fourth part, the
        // build, is not used.
        final int temp = Integer.parseInt(versions[2]);
        if (temp == 1) {
            added = "a";
        } else if (temp == 2) {
            added = "b";
        }
        return versions[0] + sep + versions[1] + added;
    }

    /**
     * Only checks that the AutoCAD key can be listed in the 64-bit view.
     */
    public boolean isAutoCadInstalled() {
        String[] subkeys = listRegSubKeys("HKLM", "SOFTWARE\\Autodesk\\AutoCAD", true);
        Boolean found = false;
        if (subkeys != null) found = true;
        FlInstallUtil.logInfo("AutoCAD found for Livelink registration: "+found);
        return found;
    }

    /**
     * Copies the bundle to the ProgramFiles plugin folder, unless a runtime finds that
     * Multiphysics or Server already installed it, or a newer bundle is already there. Afterwards
     * it disables a bundle in the ProgramData plugin folder.
     */
    public void registerAutoCADPlugin(final File installDir) {
        FlInstallUtil.logInfo("attempting to install AutoCAD interface");
        if (!SystemUtil.isWindows()) {
            FlInstallUtil.logInfo("cannot install to non-windows systems");
            return;
        }
        if (isInstallRuntime()) {
            // If we are installing from the ZENTARIA Runtime, then check if ZENTARIA Multiphysics and/or ZENTARIA Server was installed using the AutoCAD Bundle
            // (AutoCAD Bundle will be in %PROGRAMFILES%\Autodesk\ApplicationPlugins\LiveLinkforZENTARIA.bundle)
            final String comsolkey = "SOFTWARE\\Zentaria\\ZENTARIA"+zentariaRegVersion(false);
            final String comsolkey2 = "SOFTWARE\\Zentaria\\COMSOL"+zentariaRegVersion(false)+"Server";
            // The Server bundle is only checked when the Multiphysics root value exists, because
            // its check is nested in that branch.
            final String key = getRegKey("HKLM", comsolkey, "COMSOLROOT", true);
            if (key != null) {
                final File bundleTarget = new File(key+"\\ext\\LiveLink\\AutoCAD\\LiveLinkforZENTARIA.bundle\\PackageContents.xml");
                if (bundleTarget.exists()) {
                    FlInstallUtil.logInfo("Livelink for AutoCAD already registered by ZENTARIA Multiphysics: " + key);
                    return;
                } else {
                    final String key2 = getRegKey("HKLM", comsolkey2, "COMSOLROOT", true);
                    final File bundleTarget2 = new File(key2+"\\ext\\LiveLink\\AutoCAD\\LiveLinkforZENTARIA.bundle\\PackageContents.xml");
                    if (bundleTarget2.exists()) {
                        FlInstallUtil.logInfo("Livelink for AutoCAD already registered by ZENTARIA Server: " + key2);
                        return;
                    }
                }
            }
        }
        try {
            final File autocadBundleLocation = new File(SystemUtil.getEnvironmentVariable("PROGRAMFILES") + "\\Autodesk\\ApplicationPlugins");
            FlInstallUtil.logInfo("autocadBundleLocation: " + autocadBundleLocation.getPath());
            if (!autocadBundleLocation.exists()) {
                autocadBundleLocation.mkdirs();
                FlInstallUtil.logInfo("created AutoCAD plugin root directory: " + autocadBundleLocation.getPath());
            }
            final File bundleTarget = new File(autocadBundleLocation.getPath() + "\\LiveLinkforZENTARIA.bundle\\");
            FlInstallUtil.logInfo("installed bundle target: " + bundleTarget.getAbsolutePath());
            // An existing bundle is replaced unless its AppVersion is newer than the one shipped
            // here.
            if (bundleTarget.exists()) {
                final File bundleTarget_xml = new File(bundleTarget.getPath() + "\\PackageContents.xml");
                final String currentVersion = readXmlAttribute(bundleTarget_xml, "AppVersion");
                // If the installed AppVersion cannot be read, the bundle is removed without
                // comparing versions.
                if (currentVersion != null) {
                    final File bundleTarget_this = new File(installDir, "\\ext\\LiveLink\\AutoCAD\\" + "\\LiveLinkforZENTARIA.bundle\\");
                    FlInstallUtil.logInfo("this bundle target: " + bundleTarget_this.getAbsolutePath());
                    final File bundleTarget_this_xml = new File(bundleTarget_this.getPath() + "\\PackageContents.xml");
                    final String attemptedVersion = readXmlAttribute(bundleTarget_this_xml, "AppVersion");
                    FlInstallUtil.logInfo("this xml target: " + bundleTarget_this_xml.getAbsolutePath());
                    // isSecondVersionNewer(attempted, current) is true when the installed version
                    // is higher in its first three parts. Shipped 6.1.0 against installed 6.2.0
                    // keeps the installed bundle, and equal versions are reinstalled.
                    if (attemptedVersion != null && isSecondVersionNewer(attemptedVersion, currentVersion)) {
                        FlInstallUtil.logInfo("A newer version of the AutoCad LiveLink is already installed");
                        return;
                    }
                }
                FlInstallUtil.logInfo("Removing old bundle");
                // The old bundle is removed first so that files it has and this one lacks do not
                // linger after the copy.
                this.deleteRecursively(bundleTarget);
            }
            final File autocadLocationToCopy = new File(installDir, "\\ext\\LiveLink\\AutoCAD\\");
            FlInstallUtil.logInfo("Copying bundle from: " + autocadLocationToCopy.toString() + " to: " + autocadBundleLocation.toString());
            // Copies the whole ext\LiveLink\AutoCAD folder into ApplicationPlugins, which brings
            // LiveLinkforZENTARIA.bundle along.
            FlFileUtil.copyDirectory(autocadLocationToCopy, autocadBundleLocation);
            FlInstallUtil.logInfo("Checking for old bundle in ProgramData");
            // The ProgramData bundle is disabled by renaming its PackageContents.xml rather than
            // deleted, so unregisterAutoCADInterface can enable it again.
            final File oldBundle = new File(SystemUtil.getEnvironmentVariable("ALLUSERSPROFILE") + "\\Autodesk\\ApplicationPlugins" + "\\LiveLinkforZENTARIA.bundle\\");
            if (oldBundle.exists()) {
                File oldXml = new File(oldBundle + "\\PackageContents.xml");
                oldXml.renameTo(new File(oldBundle + "\\PackageContents.xml.disabled"));
                FlInstallUtil.logInfo("Old bundle found and disabled in ProgramData");
            } else {
                FlInstallUtil.logInfo("No old bundle found in ProgramData");
            }
        } catch (Exception e) {
            FlInstallUtil.logException(e);
            FlInstallUtil.logInfo("there was a problem installing the AutoCAD interface");
        }
    }

    private String readXmlAttribute(File xmlFile, String attribute) throws IOException {
        FlInstallUtil.logInfo("looking for: "+attribute+" in: "+xmlFile.toString());
        String result = null;
        if (xmlFile.exists()) {
            // The attribute name goes into the pattern unescaped, which works for plain names such
            // as AppVersion.
            final Pattern version_p = Pattern.compile(attribute + "=\"([\\d\\.]*)\"");
            FlInstallUtil.logInfo("looking with pattern: "+attribute+"=\"([\\d\\.]*)\"");
            BufferedReader xmlReader = null;
            Object group = null;
            try {
                // FileReader reads with the platform default charset. Only ASCII digits and dots
                // are needed here.
                xmlReader = new BufferedReader(new FileReader(xmlFile));

                String xmlLine;
                while ((xmlLine = xmlReader.readLine()) != null) {
                    final Matcher version_m = version_p.matcher(xmlLine);
                    if (version_m.find()) {
                        result = version_m.group(1);
                        break;
                    }
                }
                if (result != null) {
                    FlInstallUtil.logInfo("Found version line in installed xml: " + result);
                }
            } finally {
                // The reader is closed in finally, so it is released even when reading throws.
                if (xmlReader != null) {
                    xmlReader.close();
                }
            }
        }
        return result;
    }

    /**
     * Answers whether version2 is higher than version1. Missing parts count as 0, so "6.1" against
     * "6.1.1" compares 6.1.0 with 6.1.1 and gives true.
     */
    private boolean isSecondVersionNewer(String version1, String version2) {
        final String[] v1_parts = version1.split(Pattern.quote("."));
        final String[] v2_parts = version2.split(Pattern.quote("."));
        // More than four parts gives false, meaning "not newer".
        if (v1_parts.length > 4 || v2_parts.length > 4) { return false; }
        final int[] v1_numbers = { 0, 0, 0, 0 };
        final int[] v2_numbers = { 0, 0, 0, 0 };
        // A part that is not a number lands in the catch and gives false, so the caller
        // reinstalls.
        try {
            for (int i = 0; i < v1_parts.length; i++) {
                v1_numbers[i] = Integer.parseInt(v1_parts[i]);
            }
            for (int i = 0; i < v2_parts.length; i++) {
                v2_numbers[i] = Integer.parseInt(v2_parts[i]);
            }
            // only the first three parts are compared
            for (int i = 0; i < 3; i++) {
                if (v2_numbers[i] > v1_numbers[i]) {
                        return true;
                } else if (v2_numbers[i] < v1_numbers[i]) {
                    return false;
                }
            }
        } catch(Exception e) {
            FlInstallUtil.logInfo("failed to compare version numbers. Assumes "+version2+" <= "+version1);
            return false;
        }
        
        // Equal first three parts give false, so a bundle of the same version is replaced.
        return false;
    }

    // Deletes a file or a directory tree
    private void deleteRecursively(File fileOrDir) {
        if (fileOrDir.isDirectory()) {
            // An empty directory is deleted at once. Otherwise its children go first.
            if (fileOrDir.list().length == 0) {
                fileOrDir.delete();
            } else {
                for (File subFileOrDir : fileOrDir.listFiles()) {
                    deleteRecursively(subFileOrDir);
                }
                // The directory is only deleted if all children were removed. A child that fails
                // to delete leaves its parent in place.
                if (fileOrDir.list().length == 0) {
                    fileOrDir.delete();
                }
            }
        } else {
            fileOrDir.delete();
        }
    }

    /**
     * Removes the shared AutoCAD bundle unless another Zentaria installation in either registry
     * view has the bundle in its own ext folder. In that case the bundle it relies on is kept.
     */
    public void unregisterAutoCADInterface(final File installDir) {
        FlInstallUtil.logInfo("uninstalling LiveLink for AutoCAD");
        if (!SystemUtil.isWindows) {
            FlInstallUtil.logInfo("uninstaller for LiveLink for AutoCAD is for Windows based systems only");
            return;
        }
        final File bundleLocation = new File(SystemUtil.getEnvironmentVariable("PROGRAMFILES") + "\\Autodesk\\ApplicationPlugins");
        final File bundleTarget = new File(bundleLocation.getPath() + "\\LiveLinkforZENTARIA.bundle\\");
        if (!bundleTarget.exists()) {
            FlInstallUtil.logInfo("bundle not found");
            return;
        }
        final String rootMultiphysicsKeyName = "SOFTWARE\\Zentaria";
        FlInstallUtil.logInfo("looking for ZENTARIA installations in: "+rootMultiphysicsKeyName);
        for (int i = 0; i < 2; i++) {
            // Pass 0 lists the view selected by false and pass 1 the view selected by true, so
            // installations registered in either view are found.
            final String[] multiphysicsInstallName = listRegSubKeys("HKLM", rootMultiphysicsKeyName, i != 0);
            if (multiphysicsInstallName != null) {
                for (String key : multiphysicsInstallName) {
                    final String myKeyName = rootMultiphysicsKeyName + "\\" + key;
                    final String location = getRegKey("HKLM", myKeyName, "COMSOLROOT", i != 0);
                    // This installation's own root is skipped by a case-insensitive string
                    // comparison with installDir's path. A differing trailing separator makes the
                    // paths unequal.
                    if (location != null && !location.equalsIgnoreCase(installDir.getPath())) {
                        FlInstallUtil.logInfo("checking ZENTARIA installations for llac: "+location);
                        final File checkAutoCadLocation = new File(location + "\\ext\\LiveLink\\AutoCAD\\" + "\\LiveLinkforZENTARIA.bundle\\");
                        if (checkAutoCadLocation.exists()) {
                            FlInstallUtil.logInfo("uninstallation of LiveLink for AutoCAD complete - other ZENTARIA installations use the installed bundle");
                            return;
                        }
                    }
                }
                // Runs once for each registry view that has Zentaria keys. On the second pass the
                // rename finds no .disabled file.
                FlInstallUtil.logInfo("Checking for disabled bundle in ProgramData");
                // If neither registry view lists any Zentaria key, this block never runs and the
                // ProgramData bundle stays disabled.
                final File oldBundle = new File(SystemUtil.getEnvironmentVariable("ALLUSERSPROFILE") + "\\Autodesk\\ApplicationPlugins" + "\\LiveLinkforZENTARIA.bundle\\");
                if (oldBundle.exists()) {
                    File oldXml = new File(oldBundle + "\\PackageContents.xml.disabled");
                    oldXml.renameTo(new File(oldBundle + "\\PackageContents.xml"));
                    FlInstallUtil.logInfo("Old bundle found and enabled in ProgramData");
                } else {
                    FlInstallUtil.logInfo("No disabled bundle found");
                }
            }
        }

        // Reached only when no other installation uses the bundle.
        deleteRecursively(bundleTarget);
        // Tries to put the bundle back from the newest other runtime or the client installation.
        registerLiveLink("AutoCAD", null);
        FlInstallUtil.logInfo("uninstallation of LiveLink for AutoCAD complete");
    }

    /**
     * Converts an IOException into FlException. Since this method declares no throws clause,
     * FlException is unchecked, and callers catch it by name.
     */
    private static String[] readTextFile(final File file) {
        try {
            return FlFileUtil.readLines(file);
        } catch (IOException e) {
            throw new FlException(e.getMessage());
        }
    }

    /**
     * Rethrows with the message only, so the original exception is not kept as the cause.
     */
    public static void writeTextFile(final File file, final String[] lines) {
        try {
            FlFileUtil.writeLines(file, lines);
        } catch (FlException e) {
            throw new FlException(e.getMessage());
        }
    }

    /**
     * Only checks that the Pro/ENGINEER key can be listed in the 64-bit view.
     */
    public boolean isProEInstalled() {
        String[] subkeys = listRegSubKeys("HKLM", "SOFTWARE\\PTC\\Pro/ENGINEER", true);
        Boolean found = false;
        if (subkeys != null) found = true;
        FlInstallUtil.logInfo("Pro ENGINEER found for Livelink registration: "+found);
        return found;
    }

    /**
     * Adds or updates this version's seven-line entry in ptcPath\text\protk.dat. The entry points
     * at the 64-bit LiveLink DLL and its text folder. A null ptcPath throws in the first check and
     * is logged by the outer catch.
     */
    public void registerProEPlugin(final File installDir, final File ptcPath) {
        try {
            FlInstallUtil.logInfo("FlInstallActions.registerProEPlugin");

            if (ptcPath.toString().equals("")) {
                FlInstallUtil.logInfo("Unable to register LiveLink addin. Empty path to the PTC Pro/Engineer or PTC Creo Elements/Pro root folder was detected. Check the path and try to reinstall.");
                return;
            }
            // A PTC root must contain a "text" folder, which is where protk.dat lives.
            if (!new File(ptcPath,"text").isDirectory()) {
                FlInstallUtil.logInfo("Unable to register LiveLink addin. Invalid path to the PTC Pro/Engineer or PTC Creo Elements/Pro root folder was detected. Check the path and try to reinstall.");
                return;
            }

            // Null means the PTC installation is not 64-bit, which the add-in requires.
            final File targetDLL = ptcLiveLinkDll(installDir, ptcPath, "ProE", "cslivelinkproe.dll");
            if (targetDLL == null) {
                FlInstallUtil.logInfo("Target PTC Pro/ENGINEER or PTC Creo Elements/Pro location is 32bit, 64bit version is required. "+ptcPath.toString());
                return;
            }
            int index = 0;
            String[] protkText = null;

            // A missing protk.dat leaves index at 0, so the file is created holding only this
            // entry.
            final File protkFile = new File(ptcPath, "text\\protk.dat");
            if (protkFile.exists()) {
                try {
                    protkText = readTextFile(protkFile);
                } catch (FlException e5) {
                    FlInstallUtil.logInfo("Error reading protk.dat in the text directory.");
                }
                if (protkText != null) {
                    index = protkText.length;
                }
            } else {
                FlInstallUtil.logInfo("protk.dat not found in the text directory.");
            }
            int ourIndex = 0;
            String execFile = null;
            Boolean oldExists = false;
            String path = "";
            // The name line must match exactly. Its exec_file line is expected four lines below,
            // and substring(10) drops the ten characters of "exec_file ".
            for (int j = 0; j < index; ++j) {
                if (protkText[j].equals("name LiveLink for ZENTARIA ("+versionName+")")) {
                    oldExists = true;
                    ourIndex = j;
                    path = protkText[j + 4].substring(10);
                    break;
                }
            }
            // Only a runtime install checks ownership, and only when an entry for this version
            // exists and its DLL is still on disk.
            if (isInstallRuntime() && oldExists && new File(path).exists()) {
                try {
                    final int LastSlashIndex = path.lastIndexOf("\\");
                    final String specificLiveLinkFolder = path.substring(0, LastSlashIndex);
                    // Four levels up from the DLL's folder ext\LiveLink\ProE\win64 is the root of
                    // the installation that wrote the entry.
                    final File zentariaClientExeFile = new File(specificLiveLinkFolder + "\\..\\..\\..\\..\\bin\\win64\\comsolclient.exe");
                    if (!zentariaClientExeFile.exists()) {
                        final File zentariaExeFile = new File(specificLiveLinkFolder + "\\..\\..\\..\\..\\bin\\win64\\comsol.exe");
                        final File zentariaServerExeFile = new File(specificLiveLinkFolder + "\\..\\..\\..\\..\\bin\\win64\\comsolserver.exe");
                        if (zentariaExeFile.exists()) {
                            // Then it's already registered
                            FlInstallUtil.logInfo("Livelink for Pro/ENGINEER already registered by ZENTARIA Multiphysics: "+specificLiveLinkFolder);
                            return;
                        } else if (zentariaServerExeFile.exists()) {
                            // Then it's already registered
                            FlInstallUtil.logInfo("Livelink for Pro/ENGINEER already registered by ZENTARIA Server: "+specificLiveLinkFolder);
                            return;
                        } else {
                            // If a newer ZENTARIA Runtime is installed we don't want to overwrite with an older
                            final int runtimeBuild = latestRuntimeBuild();
                            if (runtimeBuild > installedBuild) {
                                // Then the newer version is already registered
                                FlInstallUtil.logInfo("Livelink for Pro/ENGINEER already registered by ZENTARIA Runtime: "+specificLiveLinkFolder);
                                return;
                            }
                        }
                    }
                } catch (Exception e2) {
                    FlInstallUtil.logInfo("Exception in FlInstallActions.registerProEPlugin" + e2.getMessage());
                }
            }
            String[] addAddin;
            // A new entry grows the array by seven and shifts the old lines down by seven. With
            // ourIndex 0, the entry goes at the top. An existing entry is overwritten in place, in
            // its own seven lines.
            if (!oldExists) {
                addAddin = new String[index + 7];
                for (int i = 0; i < index; ++i) {
                    addAddin[i + 7] = protkText[i];
                }
            } else {
                addAddin = new String[index];
                for (int i = 0; i < index; ++i) {
                    addAddin[i] = protkText[i];
                }
            }
            addAddin[ourIndex] = "name LiveLink for ZENTARIA ("+versionName+")";
            addAddin[ourIndex + 1] = "Startup dll";
            addAddin[ourIndex + 2] = "Allow_stop True";
            addAddin[ourIndex + 3] = "Delay_start False";
            addAddin[ourIndex + 4] = "exec_file " + targetDLL.getAbsolutePath();
            final File text_dir = new File(installDir, "ext\\LiveLink\\ProE\\text");
            addAddin[ourIndex + 5] = "text_dir " + text_dir.getAbsolutePath();
            addAddin[ourIndex + 6] = "end";
            try {
                final ArrayList<String> tmpText = new ArrayList<String>();
                for (String LTC : addAddin) {
                    // Lines holding the text "null" are dropped before writing.
                    if (!LTC.equals("null")) {
                        tmpText.add(LTC);
                    }
                }
                if (tmpText.size() > 0) {
                    addAddin = tmpText.toArray(new String[tmpText.size()]);
                }
                // Overwrites protk.dat with the updated content. A write failure is logged and
                // nothing else happens.
                writeTextFile(protkFile, addAddin);
            } catch (FlException ex) {
                FlInstallUtil.logInfo("Unable to add ZENTARIA addin to protk.dat in the text directory.");
            }
        } catch (Exception e) {
            FlInstallUtil.logInfo(e.toString());
        }
    }

    /**
     * Removes this version's entry from protk.dat, but only if its exec_file path lies inside
     * installDir. The file is deleted when it holds nothing else. Then the add-in is registered
     * again from another installation.
     */
    public void unregisterProEPlugin(final File installDir, final File ptcPath) {
        try {
            if (!SystemUtil.isWindows()) {
                return;
            }
            FlInstallUtil.logInfo("FlUninstallActions.unregisterProEPlugin");
            String[] protkText = null;
            int index = 0;
            final File protkFile = new File(ptcPath, "text\\protk.dat");
            if (protkFile.exists()) {
                try {
                    protkText = readTextFile(protkFile);
                } catch (FlException ex) {
                    FlInstallUtil.logInfo("Error reading protk.dat in the text directory.");
                    return;
                }
                if (protkText == null) {
                    FlInstallUtil.logInfo("Error reading protk.dat in the text directory.");
                    return;
                }
                index = protkText.length;
            } else {
                FlInstallUtil.logInfo("protk.dat not found in the text directory.");
                return;
            }
            String ourname = "name LiveLink for ZENTARIA ("+versionName+")";

            boolean ourCurrentExists = false;
            
            for (int j = 0; j < index; ++j) {
                // Comment lines starting with "#" are never treated as the entry.
                if (!protkText[j].startsWith("#")) {                 
                    if (protkText[j].startsWith(ourname)) {
                        // The exec_file line four lines below must exist, and its path must start
                        // with installDir, compared case-insensitively. Otherwise the entry
                        // belongs to another installation.
                        if ((j + 4) < index) {
                            FlInstallUtil.logInfo("Current version of LiveLink For ProE found in protk.dat.");
                            final Pattern p = Pattern.compile("exec_file (.+)");
                            Matcher m = p.matcher(protkText[j+4]);
                            if (m.matches()) {
                                String foundPath = m.group(1).toString().toLowerCase();
                                String removePath = installDir.toString().toLowerCase();
                                if (foundPath.startsWith(removePath))  {
                                    FlInstallUtil.logInfo("Found LiveLink For ProE registration belongs to this installation.");
                                    ourCurrentExists = true;
                                }
                            }
                        }
                        // Only the first entry with this name is examined, whether or not it
                        // belongs here.
                        break;
                    }
                }
            }
            if (!ourCurrentExists) {
                FlInstallUtil.logInfo("Current installation of ZENTARIA addin not registered in protk.dat in the text directory.");
                return;
            }

            final ArrayList<String> updateText = new ArrayList<String>();
            // A file of seven lines or fewer can hold only this entry, so it is deleted. If the
            // delete fails, an empty line is added and the file is rewritten without the entry.
            if (index <= 7) {
                if (FlFileUtil.deleteFile(protkFile)) {
                    FlInstallUtil.logInfo("Deleted protk.dat in the text directory.");
                    registerLiveLink("ProE", ptcPath);
                    return;
                } else {
                    FlInstallUtil.logInfo("Unable to delete protk.dat in the text directory.");
                    updateText.add("");
                }
            }
            // While skip is set, lines are dropped up to and including the next line starting with
            // "end", which closes this version's entry.
            boolean skip = false;
            for (int i = 0; i < index; ++i) {
                // Comment lines are kept even inside the entry being removed.
                if (protkText[i].startsWith("#")) {
                    updateText.add(protkText[i]);
                } else if (skip) {
                    if (protkText[i].startsWith("end")) {
                        skip = false;
                    }
                } else if (protkText[i].startsWith(ourname)) {
                    skip = true;
                } else {
                    if (protkText[i] == null) {
                        continue;
                    }
                    if (protkText[i].equals("null")) {
                        continue;
                    }
                    updateText.add(protkText[i]);
                }
            }
            // If nothing is left, nothing is written and the add-in is not registered again from
            // elsewhere.
            if (updateText.size() == 0) {
                FlInstallUtil.logInfo("No addins left for writing to protk.dat.");
                return;
            }
            try {
                writeTextFile(protkFile, updateText.toArray(new String[updateText.size()]));
            } catch (FlException ex2) {
                FlInstallUtil.logInfo("Unable to write protk.dat in the text directory.");
            }
            registerLiveLink("ProE", ptcPath);
        } catch (Exception e2) {
            FlInstallUtil.logInfo(e2.toString());
        }
    }
    
    /**
     * A PTC installation counts as 64-bit when x86e_win64\obj holds a pro_comm_msg.exe whose PE
     * header names the 64-bit machine type.
     */
    private boolean isPtcInstall64Bit(final File ptcPath) {
        boolean isTargetInstall64Bit = false;
        final File x86e_win64Dir = new File(ptcPath, "x86e_win64\\obj");
        if (x86e_win64Dir.isDirectory()) {
            isTargetInstall64Bit = isApplication64Bit(new File(x86e_win64Dir, "pro_comm_msg.exe"));
        }
        return isTargetInstall64Bit;
    }

    /**
     * Only checks that the Creo Parametric key can be listed in the 64-bit view.
     */
    public boolean isCreoPInstalled() {
        String[] subkeys = listRegSubKeys("HKLM", "SOFTWARE\\PTC\\PTC Creo Parametric", true);
        Boolean found = false;
        if (subkeys != null) found = true;
        FlInstallUtil.logInfo("Creo Parametric found for Livelink registration: "+found);
        return found;
    }

    /**
     * Writes a creotk.dat into one per-version plugin folder for each supported Creo release under
     * ProgramData. Older releases get the creop4 DLL and newer ones the creop7 DLL. A runtime
     * install may first defer to another installation.
     */
    public void registerCreoPPlugin(final File installDir) {
        try {
            FlInstallUtil.logInfo("FlInstallActions.registerCreoPPlugin");
            final String registryRoot_old_64 = "SOFTWARE\\PTC\\Creo Parametric";
            final String registryRoot_new_64 = "SOFTWARE\\PTC\\PTC Creo Parametric";

            // Both registry roots are queried in both views. The results are only logged and do
            // not prevent the plugin files from being written.
            boolean registryRoot_old64_found = hasCreoParametric(registryRoot_old_64, false);
            boolean registryRoot_old32_found = hasCreoParametric(registryRoot_old_64, true);
            boolean registryRoot_new64_found = hasCreoParametric(registryRoot_new_64, false);
            boolean registryRoot_new32_found = hasCreoParametric(registryRoot_new_64, true);

            if (!registryRoot_old64_found && !registryRoot_old32_found && !registryRoot_new64_found && !registryRoot_new32_found) {
                FlInstallUtil.logInfo("No supported PTC Creo Parametric versions found.");
            }

            int index = 3; // this is index to end of minor versions (4,5,6) and start to new major (7)
            int minor_version_offset = 4; // index + minor_version_offset = minor version: 3 + 4 = PTC Creo Parametric 7.0

            // index + 2 gives five folders. i = 0 to 4 maps to Creo4 to Creo8, so i = 3 is Creo7.
            final Boolean[] createdFolders = new Boolean[index + 2];
            // Creo plugin folders live under %ProgramData%\PTC\Creo<n>\Plugins, one per ZENTARIA
            // version.
            final String programDir = System.getenv("ProgramData");
            final String[] ptcCreoConfigPath = new String[index + 2];
            for (int i = 0; i < ptcCreoConfigPath.length; ++i) {
                // The folder name ends in versionName without dots, for example ...61 for 6.1, so
                // each version has its own plugin folder.
                ptcCreoConfigPath[i] = programDir + "\\PTC\\Creo" + (i + minor_version_offset) + "\\Plugins\\COMSOL" + versionName.replace(".", "");
                try {
                    // mkdirs returns false for a folder that already exists, so true marks only
                    // folders created in this call. An element stays null if mkdirs threw.
                    createdFolders[i] = new File(ptcCreoConfigPath[i]).mkdirs();
                } catch (Exception e9) {
                    FlInstallUtil.logInfo("LiveLink for CreoP - Unable to create: " + ptcCreoConfigPath[i]);
                }
            }

            // The ownership check only runs when no folder was newly created, meaning a previous
            // registration may exist.
            if (!Arrays.asList(createdFolders).contains(true)) {
                String[] creotkText = null;
                // creotkLen is 4, so only the last folder, Creo8, is read for an existing entry.
                int creotkLen = index + 2 - 1;
                int index2 = 0;
                final File creotkFile = new File(ptcCreoConfigPath[creotkLen], "creotk.dat");
                if (creotkFile.exists()) {
                    try {
                        creotkText = readTextFile(creotkFile);
                    } catch (FlException e5) {
                        FlInstallUtil.logInfo("Error reading creotk.dat in the text directory.");
                    }
                    if (creotkText != null) {
                        index2 = creotkText.length;
                    }
                }
                Boolean alreadyPresent = false;
                String creoRoot = "";
                for (int j = 0; j < index2; ++j) {
                    if (creotkText[j].equals("name LiveLink for ZENTARIA ("+versionName+")")) {
                        alreadyPresent = true;
                        // substring(10) drops "exec_file " from the line four below the name line,
                        // as in registerProEPlugin.
                        creoRoot = creotkText[j + 4].substring(10);
                        break;
                    }
                }
                if (isInstallRuntime() && alreadyPresent && new File(creoRoot).exists()) {
                    try {
                        final int LastSlashIndex = creoRoot.lastIndexOf("\\");
                        final String specificLiveLinkFolder = creoRoot.substring(0, LastSlashIndex);
                        final File zentariaClientExeFile = new File(specificLiveLinkFolder + "\\..\\..\\..\\..\\bin\\win64\\comsolclient.exe");
                        if (!zentariaClientExeFile.exists()) {
                            final File zentariaExeFile = new File(specificLiveLinkFolder + "\\..\\..\\..\\..\\bin\\win64\\comsol.exe");
                            final File zentariaServerExeFile = new File(specificLiveLinkFolder + "\\..\\..\\..\\..\\bin\\win64\\comsolserver.exe");
                            if (zentariaExeFile.exists()) {
                                // Then it's already registered
                                FlInstallUtil.logInfo("Livelink for Creo Parametric already registered by ZENTARIA Multiphysics: "+specificLiveLinkFolder);
                                return;
                            } else if (zentariaServerExeFile.exists()) {
                                // Then it's already registered
                                FlInstallUtil.logInfo("Livelink for Creo Parametric already registered by ZENTARIA Server: "+specificLiveLinkFolder);
                                return;
                            } else {
                                // If a newer ZENTARIA Runtime is installed we don't want to overwrite with an older
                                final int runtimeBuild = latestRuntimeBuild();
                                if (runtimeBuild > installedBuild) {
                                    // Then the newer version is already registered
                                    FlInstallUtil.logInfo("Livelink for Creo Parametric already registered by ZENTARIA Runtime: "+specificLiveLinkFolder);
                                    return;
                                }
                            }
                        }
                    } catch (Exception e2) {
                        FlInstallUtil.logInfo("Exception in FlInstallActions.registerCreoPlugin" + e2.getMessage());
                    }
                }
            }

            final String[] creop4text = new String[7];
            creop4text[0] = "name LiveLink for ZENTARIA ("+versionName+")";
            creop4text[1] = "Startup dll";
            creop4text[2] = "Allow_stop True";
            creop4text[3] = "Delay_start False";
            final File creoDLL = new File(installDir, "ext\\LiveLink\\CreoParametric\\win64\\cslivelinkcreop4.dll");
            creop4text[4] = "exec_file " + creoDLL.getAbsolutePath();
            final File text_dir = new File(installDir, "ext\\LiveLink\\CreoParametric\\text");
            creop4text[5] = "text_dir " + text_dir.getAbsolutePath();
            creop4text[6] = "end";
            final String[] creop7text = new String[7];
            creop7text[0] = "name LiveLink for ZENTARIA ("+versionName+")";
            creop7text[1] = "Startup dll";
            creop7text[2] = "Allow_stop True";
            creop7text[3] = "Delay_start False";
            final File creoDLL2 = new File(installDir, "ext\\LiveLink\\CreoParametric\\win64\\cslivelinkcreop7.dll");
            creop7text[4] = "exec_file " + creoDLL2.getAbsolutePath();
            final File text_dir2 = new File(installDir, "ext\\LiveLink\\CreoParametric\\text");
            creop7text[5] = "text_dir " + text_dir2.getAbsolutePath();
            creop7text[6] = "end";

            try {

                for (int i = 0; i < ptcCreoConfigPath.length; ++i) {
                    // only plugin folders that exist get a creotk.dat
                    File confDir = new File(ptcCreoConfigPath[i]);
                    if (confDir.exists()) {
                        final File newfile = new File(ptcCreoConfigPath[i], "creotk.dat");
                        // i 0 to 2 (Creo4 to Creo6) get the creop4 entry and i 3 to 4 (Creo7,
                        // Creo8) the creop7 entry. Each write replaces the whole file.
                        if (i < index) {
                            writeTextFile(newfile, creop4text);
                        } else {
                            writeTextFile(newfile, creop7text);
                        }
                    }
                }
            } catch (FlException ex) {
                FlInstallUtil.logInfo("Unable to add ZENTARIA addin to creotk.dat in the text directory.");
            }
        } catch (Exception e) {
            FlInstallUtil.logInfo(e.toString());
        }
    }

    /* Sets "Delay_start True" in the creotk.dat files of older Creo plugin folders.
     * @param programDataDirPath %ProgramData% for Windows
     */
    private void setOlderCreoDelayStart(String programDataDirPath) {
        // The suffixes are appended to programDataDirPath with no separator, so the file read is
        // programDataDirPath + "56" + "\creotk.dat".
        String[] olderCreoVersions = {"56", "55"};
        try {
            for (int i = 0; i < olderCreoVersions.length; ++i) {
                final File oldCreoLiveLinkDatFile = new File(programDataDirPath+olderCreoVersions[i]+"\\creotk.dat");
                if (oldCreoLiveLinkDatFile.exists()) {
                    Object[] oldCreoLiveLinkDatText = null;
                    try {
                        oldCreoLiveLinkDatText = readTextFile(oldCreoLiveLinkDatFile);
                    } catch (Exception e) {
                        FlInstallUtil.logInfo("Error reading older creotk.dat in the text directory.");
                        continue;
                    }
                    // Only line index 3, and only when it reads exactly "Delay_start False". That
                    // matches the layout of the entry registerCreoPPlugin writes.
                    if (oldCreoLiveLinkDatText != null && oldCreoLiveLinkDatText.length >= 4 && oldCreoLiveLinkDatText[3].equals("Delay_start False")) {
                        oldCreoLiveLinkDatText[3] = "Delay_start True";
                        try {
                            writeTextFile(oldCreoLiveLinkDatFile, (String[])oldCreoLiveLinkDatText);
                        } catch (Exception e) {
                            FlInstallUtil.logInfo("Error overwriting older creotk.dat in the text directory.");
                        }
                    }
                }
            }
        } catch (Exception e2) {
            FlInstallUtil.logInfo(e2.toString());
        }
    }
    
    /**
     * Returns the win64 DLL path of the given LiveLink when the PTC installation is 64-bit,
     * otherwise null. The DLL's existence is not checked.
     */
    private File ptcLiveLinkDll(final File installDir, final File ptcPath, final String liveLinkFolderName, final String liveLinkDllBaseName) {
        File targetDLL = null;
        boolean isTargetInstall64Bit = false;
        if (isPtcInstall64Bit(ptcPath)) {
            targetDLL = new File(installDir, "ext\\LiveLink\\" + liveLinkFolderName + "\\win64\\"+liveLinkDllBaseName);
        }
        return targetDLL;
    }

    /**
     * Deletes every per-version creotk.dat, and its folder, whose exec_file path lies inside
     * installDir. If anything was removed, the add-in is then registered again from another
     * installation.
     */
    public void unregisterCreoPPlugin(final File installDir) {
        try {
            if (!SystemUtil.isWindows()) {
                return;
            }

            FlInstallUtil.logInfo("FlUninstallActions.unregisterCreoPPlugin");
            Boolean someThingChanged = false;
            int index = 5;

            final String programDir = System.getenv("ProgramData");

            for (int j = 0; j < index; ++j) {
                // j + 4 maps j = 0 to 4 onto Creo4 to Creo8, the same folders registerCreoPPlugin
                // creates.
                final String creopfile = programDir + "\\PTC\\Creo" + ((j + 4) + "\\Plugins\\COMSOL" + versionName.replace(".", "") + "\\creotk.dat");
                final File creosfile = new File(creopfile);
                if (creosfile.exists()) {
                    String[] creotkText = null;
                    try {
                        creotkText = readTextFile(creosfile);
                    } catch (FlException ex) {
                        FlInstallUtil.logInfo("Error reading creotk.dat in the text directory.");
                        // A read failure returns at once, skipping the remaining folders and the
                        // re-registration.
                        return;
                    }
                    if (creotkText == null) {
                        FlInstallUtil.logInfo("Error reading creotk.dat in the text directory.");
                        return;
                    }
                    final Pattern p = Pattern.compile("exec_file (.+)");
                    Boolean removeLink = false;
                    for (String lineText : creotkText) {
                        Matcher m = p.matcher(lineText);
                        if (m.matches()) {
                            String foundPath = m.group(1).toString().toLowerCase();
                            String removePath = installDir.toString().toLowerCase();
                            // Case-insensitive prefix test. One exec_file line under installDir
                            // marks the whole file for removal.
                            if (foundPath.startsWith(removePath))  {
                                removeLink = true;
                            }
                        }
                    }
                    if (removeLink) {
                        try {
                            FlFileUtil.deleteFile(creosfile);
                            someThingChanged = true;
                        } catch (Exception rmException) {
                            FlInstallUtil.logInfo("Failed to remove creotk.dat file from: "+creosfile.toString());
                        }
                        try {
                            FlFileUtil.deleteFile(creosfile.getParentFile());
                        } catch (Exception rmDirException) {
                            FlInstallUtil.logInfo("Failed to remove Creo addin folder: "+creosfile.getParent());
                        }
                    }
                }
            }   

            // Re-registration runs only when at least one file was removed.
            if (someThingChanged) {    
                registerLiveLink("CreoParametric", null);
            }
        } catch (Exception e) {
            FlInstallUtil.logInfo(e.toString());
        }
    }
    
    /**
     * v2 selects folder v2.0.50727 and v4 selects v4.0.30319 in dotNetRegasm.
     */
    public enum FrameWorkVersion {
        v2, v4
    }

    /**
     * x32 selects Framework and x64 selects Framework64 in dotNetRegasm.
     */
    public enum Platform {
        x32, x64
    }

    /**
     * True when any version subkey such as "7.0" leads to a CommonFilesLocation of a 64-bit PTC
     * install. The value is read either on the version key itself or on its first numeric serial
     * subkey that has the value.
     */
    private boolean hasCreoParametric(String baseRegPath, boolean is64bit) {
        boolean result = false;
        final String[] key = listRegSubKeys("HKLM", baseRegPath, is64bit);
        // One leading digit, then one or more ".digit" groups. "7.0" and "4.0.1" match, while a
        // first part of two digits such as "10.0" does not.
        final Pattern p = Pattern.compile("[0-9](?:\\.[0-9])+");
        final Pattern digit = Pattern.compile("[0-9]+");
        if (key != null) {
            for (String compKey : key) {
                if (p.matcher(compKey).matches()) {
                    final String installationLocation = getRegKey("HKLM", baseRegPath + "\\" + compKey, "CommonFilesLocation", is64bit);
                    String myLocation = installationLocation;
                    if (installationLocation == null) {
                        // Serial subkeys are always listed in the 64-bit view, while their values
                        // are read in the view given by is64bit.
                        final String[] keyOfSerialNums = listRegSubKeys("HKLM", baseRegPath + "\\" + compKey, true);
                        if (keyOfSerialNums != null) {
                            for (String serialNum : keyOfSerialNums) {
                                if (digit.matcher(serialNum).matches()) {
                                    myLocation = getRegKey("HKLM", baseRegPath + "\\" + compKey+"\\"+serialNum, "CommonFilesLocation", is64bit);
                                    if (myLocation != null) break;
                                }
                            }
                        }
                    }
                    if (myLocation != null) {
                        boolean creo64 = isPtcInstall64Bit(new File(myLocation));
                        if (creo64) {
                            FlInstallUtil.logInfo("Found: Creo Parametric "+compKey);
                            result = true;
                        } else {
                            FlInstallUtil.logInfo("Found: Creo Parametric "+compKey+" 32bit - Unsupported");
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the subkeys that look like versions, by the same pattern as hasCreoParametric. A
     * missing key gives an empty list.
     */
    private ArrayList<String> listVersionSubKeys(String baseRegPath, boolean is64bit) {
        final String[] key = listRegSubKeys("HKLM", baseRegPath, is64bit);
        final Pattern p = Pattern.compile("[0-9](?:\\.[0-9])+");
        final ArrayList<String> validKeys = new ArrayList<String>();
        if (key != null) {
            for (String compKey : key) {
                if (p.matcher(compKey).matches()) {
                    validKeys.add(compKey);
                }
            }
        } else {
            return validKeys;
        }
        return validKeys;
    }

    /**
     * Folds higherVersion over all subkeys, starting from the first. A missing key gives "".
     */
    private String highestVersionKey(String baseRegPath, boolean is64bit) {
        String[] key = listRegSubKeys("HKLM", baseRegPath, is64bit);
        String highest = "";
        if (key != null) {
            highest = key[0];
            for (String compKey : key) {
                highest = higherVersion(highest,compKey);
            }
            return highest;
        }
        return highest;
    }
    
    /**
     * Ties return v1, because isVersionAtLeast is true for equal versions.
     */
    private String higherVersion(String v1, String v2) {
        if (isVersionAtLeast(v1, v2)) {
            return v1;
        } else {
            return v2;
        }
    }
    
    /**
     * Compares up to four numeric parts from left to right, with missing parts as 0. "7.0.1"
     * against "7.0" compares 7,0,1,0 with 7,0,0,0 and gives true. A non-numeric part throws
     * NumberFormatException to the caller.
     */
    private Boolean isVersionAtLeast(String v1, String v2) {
        final String[] v1parts = v1.split("\\.");
        final String[] v2parts = v2.split("\\.");
        final int[] v1nums = new int[4];
        final int[] v2nums = new int[4];
        // there is no version number: assume we do have the newest
        if (v2nums.length <= 1) {
            return true;
        }
        // version 2 has a number: assume it is newer
        if (v1nums.length <= 1) {
            return false;
        }
        for (int idx = 0; idx < v1parts.length; idx++) {
            v1nums[idx] = Integer.parseInt(v1parts[idx]);
        }
        for (int idx = 0; idx < v2parts.length; idx++) {
            v2nums[idx] = Integer.parseInt(v2parts[idx]);
        }
        for (int idx = 0; idx < 4; idx++) {
            if (v1nums[idx] > v2nums[idx]) {
                return true;
            } else if (v1nums[idx] < v2nums[idx]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only checks that the Solid Edge key can be listed in the 64-bit view.
     */
    public boolean isSolidEdgeInstalled() {
        String[] subkeys = listRegSubKeys("HKLM", "SOFTWARE\\Siemens\\Solid Edge", true);
        Boolean found = false;
        if (subkeys != null) found = true;
        FlInstallUtil.logInfo("Solid Edge found for Livelink registration: "+found);
        return found;
    }

    /**
     * Finds the newest Creo Elements installation: the highest numeric version subkey, then its
     * highest integer subkey, then that key's CommonFilesLocation. The result is kept only if it
     * has an x86e_win64 folder, otherwise "" is returned.
     */
    public String proeLocation() {
        String location = "";
        if (!SystemUtil.isWindows) {
            return location;
        }

        try {
            String currentKeyName = "SOFTWARE\\PTC\\Creo Elements/";
            String[] subkeys = listRegSubKeys("HKLM", currentKeyName, true);
            if (subkeys == null) {
                return "";
            }

            String creoKeyVersion = "";
            double max = 0.0;
            for (String key : subkeys) {
                try {
                    // Subkeys are compared as doubles, so "5.0" beats "4.0". A single subkey that
                    // is not numeric abandons the whole search with "".
                    double val = Double.parseDouble(key);
                    if (max < val) {
                        max = val;
                        creoKeyVersion = key;
                    }
                } catch (Exception e) {
                    return "";
                }

            }
            if (creoKeyVersion.isEmpty()) {
                return "";
            }

            String currentKeyName2 = currentKeyName + "\\" + creoKeyVersion;
            // If this listing is null, the loop throws and the outer catch returns location, which
            // is still "" at that point.
            String[] subkeys2 = listRegSubKeys("HKLM", currentKeyName2, true);

            String creoKeyVersion2 = "";
            int max2 = 0;
            for (String key2 : subkeys2) {
                try {
                    int val2 = Integer.parseInt(key2);
                    if (max2 < val2) {
                        max2 = val2;
                        creoKeyVersion2 = key2;
                    }
                } catch (Exception e) {
                    return "";
                }

            }
            if (creoKeyVersion2.isEmpty()) {
                return "";
            }

            // A missing value gives null. verifyProeLocation then checks "null\x86e_win64", which
            // is not a directory, so "" is returned.
            location = getRegKey("HKLM", currentKeyName2 + "\\" + creoKeyVersion2, "CommonFilesLocation", true);

            boolean correct = verifyProeLocation(location);
            if (!correct) {
                location = "";
            }
            return location;
        } catch (Exception e2) {
            FlInstallUtil.logInfo("Exception while searching for PTC Creo Elements: " + e2.getMessage());
            return location;
        }
    }

    public boolean verifyProeLocation(String proeLocation) {
        try {
            final String separator = File.separator;
            if (new File(proeLocation + separator + "x86e_win64").isDirectory()) {
                return true;
            }
            FlInstallUtil.logInfo(proeLocation+" is not a valid PTC Creo installation.");
            return false;
        } catch (Exception e) {
            FlInstallUtil.logInfo(proeLocation+" is not a valid PTC Creo installation.");
            return false;
        }
    }

    /**
     * Tries the fixed folder list first, then the registry. In the registry it takes the MATLAB
     * key with the highest major.minor.patch and reads its MATLABROOT.
     */
    public String matlabLocation() {
        String findlocation = findMatlabInstall();
        if (findlocation != null) {
            return findlocation;
        }

        String matlabLocation = null;
        // Outside Windows there is no registry fallback, so the result is null.
        if (!SystemUtil.isWindows()) {
            return matlabLocation;
        }

        String currentKeyName = "SOFTWARE\\MathWorks\\MATLAB";
        String[] subkeys = listRegSubKeys("HKLM", currentKeyName, true);
        if (subkeys == null) {
            FlInstallUtil.logInfo("Valid MATLAB installation not found in the registry.");
            return matlabLocation;
        }
        String latestVersion = "0.0";
        int version1 = 0;
        int version2 = 0;
        int version3 = 0;

        String[] arr;
        for (String key : subkeys) {
            try {
                int _version1 = 0;
                int _version2 = 0;
                int _version3 = 0;
                arr = key.split("\\.");
                _version1 = Integer.parseInt(arr[0]);
                _version2 = Integer.parseInt(arr[1]);

                if (arr.length > 2) {
                    _version3 = Integer.parseInt(arr[2]);
                }
                // Parts are compared as integers, so "9.10" beats "9.9" (10 > 9). Keys that do not
                // parse are logged and skipped.
                if (version1 < _version1 || (version1 == _version1 && version2 < _version2) || (version1 == _version1 && version2 == _version2 && version3 < _version3)) {
                    version1 = _version1;
                    version2 = _version2;
                    version3 = _version3;
                    latestVersion = key;
                }
            } catch (Exception e) {
                FlInstallUtil.logInfo("Unexpected MATLAB version format: " + key);
            }

        }

        // If no key parsed, latestVersion is still "0.0" and that key is read, normally giving
        // null.
        matlabLocation = getRegKey("HKLM", currentKeyName + "\\" + latestVersion, "MATLABROOT", true);

        if (matlabLocation == null) {
            FlInstallUtil.logInfo("Valid MATLAB installation not found in the registry.");
        }
        return matlabLocation;
    }

    /**
     * Returns the first existing folder from a fixed list for the current platform, ordered newest
     * release first. Other platforms, or no match, give null.
     */
    private String findMatlabInstall() {
        ArrayList<String> installationFolders = new ArrayList<>();
        if (SystemUtil.isX64macOS) {
            installationFolders.add("/Applications/MATLAB_R2021b.app");
            installationFolders.add("/Applications/MATLAB_R2021a.app");
            installationFolders.add("/Applications/MATLAB_R2020b.app");
            installationFolders.add("/Applications/MATLAB_R2020a.app");
            installationFolders.add("/Applications/MATLAB_R2019b.app");
            installationFolders.add("/Applications/MATLAB_R2019a.app");
            installationFolders.add("/Applications/MATLAB_R2018b.app");
            installationFolders.add("/Applications/MATLAB_R2018a.app");
            installationFolders.add("/Applications/MATLAB_R2017b.app");
        } else if (SystemUtil.isWindows) {
            installationFolders.add("C:\\Program Files\\MATLAB\\R2021b");
            installationFolders.add("C:\\Program Files\\MATLAB\\R2021a");
            installationFolders.add("C:\\Program Files\\MATLAB\\R2020b");
            installationFolders.add("C:\\Program Files\\MATLAB\\R2020a");
            installationFolders.add("C:\\Program Files\\MATLAB\\R2019b");
            installationFolders.add("C:\\Program Files\\MATLAB\\R2019a");
            installationFolders.add("C:\\Program Files\\MATLAB\\R2018b");
            installationFolders.add("C:\\Program Files\\MATLAB\\R2018a");
            installationFolders.add("C:\\Program Files\\MATLAB\\R2017b");
        } else if (SystemUtil.isLinux) {
            installationFolders.add("/usr/local/MATLAB/R2021b");
            installationFolders.add("/usr/local/MATLAB/R2021a");
            installationFolders.add("/usr/local/MATLAB/R2020b");
            installationFolders.add("/usr/local/MATLAB/R2020a");
            installationFolders.add("/usr/local/MATLAB/R2019b");
            installationFolders.add("/usr/local/MATLAB/R2019a");
            installationFolders.add("/usr/local/MATLAB/R2018b");
            installationFolders.add("/usr/local/MATLAB/R2018a");
            installationFolders.add("/usr/local/MATLAB/R2017b");
        } else {
            return null;
        }

        for (int i=0; i < installationFolders.size(); i++) {
            File folder = new File(installationFolders.get(i));
            if (FlFileUtil.isDirectory(folder)) {
                return folder.getAbsolutePath();
            }

        }
        return null;

    }

    /**
     * A MATLAB root is valid when bin\matlab.exe (Windows) or bin/matlab (elsewhere) is a regular
     * file.
     */
    public boolean verifyMatlabLocation(String proeLocation) {
        try {
            final String separator = File.separator;
            File testFile;
            if (SystemUtil.isWindows) {
                testFile = new File(proeLocation + separator + "bin" + separator + "matlab.exe");
            } else {
                testFile = new File(proeLocation + separator + "bin" + separator + "matlab");
            }
            if (testFile.isFile()) {
                return true;
            }
            FlInstallUtil.logInfo(proeLocation+" is not a valid MATLAB installation.");
            return false;
        } catch (Exception e) {
            FlInstallUtil.logInfo(proeLocation+" is not a valid MATLAB installation.");
            return false;
        }
    }

    /**
     * Reverses the byte order of an int, for example 0x11223344 becomes 0x44332211.
     * RandomAccessFile reads big-endian, while PE header fields are little-endian.
     */
    public static int swap(final int i) {
        final int b1 = i >> 0 & 0xFF;
        final int b2 = i >> 8 & 0xFF;
        final int b3 = i >> 16 & 0xFF;
        final int b4 = i >> 24 & 0xFF;
        return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
    }
    
    /**
     * Reads the PE header of a Windows executable and reports whether its machine type is AMD64. A
     * missing file, a short file or a non-PE file all give false.
     */
    public boolean isApplication64Bit(final File exeFile) {
        if (exeFile == null) {
            return false;
        }

        try {
            final RandomAccessFile file = new RandomAccessFile(exeFile, "r");
            // By the PE format, offset 0x3C of the DOS header holds the file offset of the PE
            // signature, stored little-endian.
            file.seek(0x3cL);
            final int peOffset = file.readInt();
            file.seek(swap(peOffset));
            // The bytes 'P','E',0,0 read big-endian give 0x50450000, and swapped they give
            // 0x00004550.
            final int peHead = swap(file.readInt());
            if (peHead != 0x4550) {  // "PE\0\0", little-endian
                file.close();
                return false;
            }
            // Machine field of the COFF header, 0x8664 means AMD64
            final boolean is64bit = Short.reverseBytes(file.readShort()) == (short) 0x8664;
            file.close();
            return is64bit;

        } catch (Exception e) {
            // Any read error counts as "not 64-bit".
            return false;
        }

    }

    /**
     * Uses the Bitness value of the Office 15.0 key, then the 14.0 key, where only "x64" means
     * 64-bit. Without one, it checks the PE header of excel.exe found under the 15.0 or 16.0 Excel
     * InstallRoot.
     */
    public boolean isExcel64Bit() {
        boolean is64Bit = false;
        String excelkeybitness = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\15.0\\Outlook", "Bitness", true);

        if (excelkeybitness == null) {
            excelkeybitness = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\14.0\\Outlook", "Bitness", true);
        }

        if (excelkeybitness == null) {
            String excelpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\15.0\\Excel\\InstallRoot", "Path", true);
            if (excelpath == null) {
                excelpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\16.0\\Excel\\InstallRoot", "Path", true);
            }
            if (excelpath == null) {
                // No Bitness value and no Excel path reports 32-bit.
                return false;
            }
            FlInstallUtil.logInfo(excelpath);
            is64Bit = isApplication64Bit(new File(excelpath + "\\excel.exe"));
        } else {
            if (excelkeybitness.equals("x64")) {
                is64Bit = true;
            }

        }
        FlInstallUtil.logInfo("excelkeybitness: "+excelkeybitness);
        return is64Bit;
    }

    /**
     * Looks for the Excel InstallRoot path in the order 15.0, 14.0, 16.0, each in the 64-bit view
     * and then the 32-bit view. The first path found decides, and excel.exe must exist in it.
     */
    public boolean isExcelInstalled() {
        String excelpath = "";
        excelpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\15.0\\Excel\\InstallRoot", "Path", true);
        if (excelpath == null) {
            excelpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\15.0\\Excel\\InstallRoot", "Path", false);
        }

        if (excelpath == null) {
            excelpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\14.0\\Excel\\InstallRoot", "Path", true);
        }

        if (excelpath == null) {
            excelpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\14.0\\Excel\\InstallRoot", "Path", false);
        }

        if (excelpath == null) {
            excelpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\16.0\\Excel\\InstallRoot", "Path", true);
        }
        if (excelpath == null) {
            excelpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\16.0\\Excel\\InstallRoot", "Path", false);
        }

        if (excelpath == null) {
            return false;
        }
        FlInstallUtil.logInfo(excelpath);
        File fullPath = new File(excelpath+"\\excel.exe");
        return fullPath.exists();
    }
    
    /**
     * Same lookup order as isExcelInstalled, checking for powerpnt.exe in the path found.
     */
    public boolean isPowerPointInstalled() {
        String powerpointpath = "";
        powerpointpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\15.0\\PowerPoint\\InstallRoot", "Path", true);
        if (powerpointpath == null) {
            powerpointpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\15.0\\PowerPoint\\InstallRoot", "Path", false);
        }

        if (powerpointpath == null) {
            powerpointpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\14.0\\PowerPoint\\InstallRoot", "Path", true);
        }

        if (powerpointpath == null) {
            powerpointpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\14.0\\PowerPoint\\InstallRoot", "Path", false);
        }

        if (powerpointpath == null) {
            powerpointpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\16.0\\PowerPoint\\InstallRoot", "Path", true);
        }
        if (powerpointpath == null) {
            powerpointpath = getRegKey("HKLM", "SOFTWARE\\Microsoft\\Office\\16.0\\PowerPoint\\InstallRoot", "Path", false);
        }

        if (powerpointpath == null) {
            return false;
        }
        FlInstallUtil.logInfo(powerpointpath);
        File fullPath = new File(powerpointpath+"\\powerpnt.exe");
        return fullPath.exists();
    }

    /**
     * Writes the Excel add-in key under HKLM for all users or HKCU otherwise, then registers
     * comsolcom.dll with RegAsm for the detected Excel bitness. The tlb flag also produces a type
     * library.
     */
    public void registerExcelInterface(final File installDir, final boolean installAllUsers) {
        if (!SystemUtil.isWindows) {
            return;
        }
        final boolean isExcel64 = isExcel64Bit();
        FlInstallUtil.logInfo("isExcel64: "+isExcel64);
        String excelArchName = "win32";
        if (isExcel64) {
            excelArchName = "win64";
        }
        FlInstallUtil.logInfo("excelArchName: "+excelArchName);
        String rootKey = "HKCU";
        if (installAllUsers) {
            rootKey = "HKLM";
        }
        final String keyPath = "Software\\Microsoft\\Office\\Excel\\Addins\\COMSOL.LiveLinkForExcel";
        if (!isExcelInstalled()) {
            FlInstallUtil.logWarning("An installation of Microsoft Excel could not be detected.");
            return;
        }

        // Runs before the new values are written, so keys left by another version are deleted.
        // Keys already holding this version's FriendlyName are kept.
        removeOldExcelAddinKeys();

        // The 64-bit view is always written. An all-users install also writes the 32-bit view.
        writeExcelAddinValues(rootKey, keyPath, installDir, excelArchName, true);
        if (installAllUsers) {
            writeExcelAddinValues(rootKey, keyPath, installDir, excelArchName, false);
        }
        File comsolcom = new File(installDir,"\\ext\\LiveLink\\Excel\\"+ "comsolcom.dll");
        final File[] installedDlls = { comsolcom };
        if (isExcel64) {
            dotNetRegasm(installDir, FrameWorkVersion.v4, Platform.x64, installedDlls, "/codebase", "/tlb");
        } else {
            dotNetRegasm(installDir, FrameWorkVersion.v4, Platform.x32, installedDlls, "/codebase", "/tlb");
        }
    }

    // Removes Excel addin keys whose friendly name does not belong to the running version
    private void removeOldExcelAddinKeys() {
        FlVersion runningVersion = FlVersion.currentVersion();
        String keyContentFriendlyNameShouldbe = runningVersion.name() + runningVersion.ext();
        String keyContentFriendlyNameIsNow = "";
        String keyPath = "Software\\Microsoft\\Office\\Excel\\Addins\\COMSOL.LiveLinkForExcel";
        // Remove addin key for current user
        keyContentFriendlyNameIsNow = getRegKey("HKCU", keyPath, "FriendlyName", true);
        // A missing key returns null, which is also unequal, so deleteRegKey is called for it as
        // well.
        if (!keyContentFriendlyNameShouldbe.equals(keyContentFriendlyNameIsNow)) {
            deleteRegKey("HKCU", keyPath, true);
        }
        // Remove addin key for all users (64bit)
        keyContentFriendlyNameIsNow = getRegKey("HKLM", keyPath, "FriendlyName", true);
        if (!keyContentFriendlyNameShouldbe.equals(keyContentFriendlyNameIsNow)) {
            deleteRegKey("HKLM", keyPath, true);
        }
        // Remove addin key for all users (32bit)
        keyContentFriendlyNameIsNow = getRegKey("HKLM", keyPath, "FriendlyName", false);
        if (!keyContentFriendlyNameShouldbe.equals(keyContentFriendlyNameIsNow)) {
            deleteRegKey("HKLM", keyPath, false);
        }
    }

    /**
     * Writes the four add-in values. LoadBehavior 3 is stored as a DWORD, and FriendlyName
     * identifies the version for later cleanup and removal.
     */
    private void writeExcelAddinValues(String rootKey, String keyPath, final File installDir, String excelArchName, boolean is64) {
        writeRegValue(rootKey, keyPath, "Description", "ZENTARIA LiveLink for Excel", installDir, is64);
        FlVersion runningVersion = FlVersion.currentVersion();
        String friendlyName = runningVersion.name() + runningVersion.ext();
        writeRegValue(rootKey, keyPath, "FriendlyName", friendlyName, installDir, is64);
        writeRegValue(rootKey, keyPath, "LoadBehavior", 3, installDir, is64);

        writeRegValue(rootKey, keyPath, "Manifest", "file:///" + installDir + "\\ext\\LiveLink\\Excel\\" + "\\LiveLinkForExcel.vsto" + "|vstolocal", installDir, is64);
    }

    /**
     * Writes the PowerPoint add-in key. It uses the same HKLM/HKCU choice and 64/32-bit view rule
     * as the Excel registration, but no RegAsm step.
     */
    public void registerPowerPointInterface(final File installDir, final boolean installAllUsers) {
        if (!SystemUtil.isWindows) {
            return;
        }
        String rootKey = "HKCU";
        if (installAllUsers) {
            rootKey = "HKLM";
        }
        final String keyPath = "Software\\Microsoft\\Office\\PowerPoint\\Addins\\COMSOL.Interface.PowerPoint.AddIn";
        if (!isPowerPointInstalled()) {
            FlInstallUtil.logInfo("An installation of Microsoft PowerPoint could not be detected.");
            return;
        }
        
        // A network-drive install folder only produces a warning. Registration still goes ahead.
        if (SystemUtil.isNetworkDrive(installDir)) {
            String message = LocaleManager.translate("The_installer_detected_that_the_destination_folder_is_on_a_network_drive");
            FlInstallUtil.logWarning(message);
        }

        writePowerPointAddinValues(rootKey, keyPath, installDir, true);
        if (installAllUsers) {
            writePowerPointAddinValues(rootKey, keyPath, installDir, false);
        }
        
    }

    private void writePowerPointAddinValues(String rootKey, String keyPath, final File installDir, boolean is64) {
        writeRegValue(rootKey, keyPath, "Description", "Insert and maintain images linked with ZENTARIA models.", installDir, is64);
        FlVersion runningVersion = FlVersion.currentVersion();
        // Differs from the Excel FriendlyName by its spaces and the " Linked Content" suffix.
        // unregisterPowerPointInterface builds the same text to match it.
        String friendlyName = runningVersion.name() + " " + runningVersion.ext() + " Linked Content";
        writeRegValue(rootKey, keyPath, "FriendlyName", friendlyName, installDir, is64);
        writeRegValue(rootKey, keyPath, "LoadBehavior", 3, installDir, is64);

        writeRegValue(rootKey, keyPath, "Manifest", "file:///" + installDir + "\\ext\\Office\\PowerPoint\\" + "\\COMSOL.Interface.PowerPoint.AddIn" + ".vsto" + "|vstolocal", installDir, is64);
    }


    /**
     * Deletes only the Excel add-in keys whose FriendlyName equals this version's, the opposite
     * test to removeOldExcelAddinKeys. Then it unregisters comsolcom.dll and deletes its type
     * library.
     */
    public void unregisterExcelInterface(final File installDir) {
        if (!SystemUtil.isWindows) {
            return;
        }
        FlVersion runningVersion = FlVersion.currentVersion();
        String keyContentFriendlyNameShouldbe = runningVersion.name() + runningVersion.ext();
        String keyContentFriendlyNameIsNow = "";
        String keyPath = "Software\\Microsoft\\Office\\Excel\\Addins\\COMSOL.LiveLinkForExcel";

        // Remove addin key for current user
        keyContentFriendlyNameIsNow = getRegKey("HKCU", keyPath, "FriendlyName", true);
        if (keyContentFriendlyNameShouldbe.equals(keyContentFriendlyNameIsNow)) {
            deleteRegKey("HKCU", keyPath, true);
        }
        // Remove addin key for all users (64bit)
        keyContentFriendlyNameIsNow = getRegKey("HKLM", keyPath, "FriendlyName", true);
        if (keyContentFriendlyNameShouldbe.equals(keyContentFriendlyNameIsNow)) {
            deleteRegKey("HKLM", keyPath, true);
        }
        // Remove addin key for all users (32bit)
        keyContentFriendlyNameIsNow = getRegKey("HKLM", keyPath, "FriendlyName", false);
        if (keyContentFriendlyNameShouldbe.equals(keyContentFriendlyNameIsNow)) {
            deleteRegKey("HKLM", keyPath, false);
        }
        
        // The RegAsm platform must match the one used at registration, which is derived from
        // Excel's bitness the same way.
        final boolean isExcel64 = isExcel64Bit();
        FlInstallUtil.logInfo("isExcel64: "+isExcel64);
        final String extRoot = "\\ext\\LiveLink\\Excel\\";
        final File[] installedDlls = { new File(installDir, extRoot + "comsolcom.dll") };
        
        final File comClsidComTypeLib = new File(installDir, extRoot + "comsolcom.tlb");
        try {
            if (isExcel64) {
                dotNetRegasm(installDir, FrameWorkVersion.v4, Platform.x64, installedDlls, "/u", "/tlb");
                if (comClsidComTypeLib.exists()) {
                    comClsidComTypeLib.delete();
                }
            } else {
                dotNetRegasm(installDir, FrameWorkVersion.v4, Platform.x32, installedDlls, "/u", "/tlb");
                if (comClsidComTypeLib.exists()) {
                    comClsidComTypeLib.delete();
                }
            }
        } catch (Exception e) {
            FlInstallUtil.logInfo("Unregistering ZentariaCom failed");
        }
    }
    
    /**
     * Deletes the PowerPoint add-in keys that carry this version's FriendlyName. The HKCU key and
     * the HKLM keys are handled in separate try blocks so one failure does not skip the other.
     */
    public void unregisterPowerPointInterface(final File installDir) {
        if (!SystemUtil.isWindows) {
            return;
        }
        FlVersion runningVersion = FlVersion.currentVersion();
        String keyContentFriendlyNameShouldbe = runningVersion.name() + " " + runningVersion.ext() + " Linked Content";
        String keyContentFriendlyNameIsNow = "";
        String keyPath = "Software\\Microsoft\\Office\\PowerPoint\\Addins\\COMSOL.Interface.PowerPoint.AddIn";

        try {
            // Remove addin key for current user
            keyContentFriendlyNameIsNow = getRegKey("HKCU", keyPath, "FriendlyName", true);
            if (keyContentFriendlyNameShouldbe.equals(keyContentFriendlyNameIsNow)) {
                deleteRegKey("HKCU", keyPath, true);
            }
        } catch (Exception e) {
            FlInstallUtil.logInfo("Unregister PowerPoint interface for currrent user failed.");
        }
        
        try {
            // Remove addin key for all users 
            keyContentFriendlyNameIsNow = getRegKey("HKLM", keyPath, "FriendlyName", true);
            if (keyContentFriendlyNameShouldbe.equals(keyContentFriendlyNameIsNow)) {
                deleteRegKey("HKLM", keyPath, true);
            }

            keyContentFriendlyNameIsNow = getRegKey("HKLM", keyPath, "FriendlyName", false);
            if (keyContentFriendlyNameShouldbe.equals(keyContentFriendlyNameIsNow)) {
                deleteRegKey("HKLM", keyPath, false);
            }
        } catch (Exception e) {
            FlInstallUtil.logInfo("Unregister PowerPoint interface for all users failed.");
        }
    }

    /**
     * Same lookup order as isPowerPointInstalled, checking for winword.exe.
     */
    public boolean isMsWordInstalled() {
        String wordpath = null;
        // Once a path is found, later iterations skip their lookups, so the first hit in the order
        // 15.0, 14.0, 16.0 wins.
        for (String officeVersion : new String[] { "15.0", "14.0", "16.0" }) {
            final String key = "SOFTWARE\\Microsoft\\Office\\" + officeVersion + "\\Word\\InstallRoot";
            if (wordpath == null) {
                wordpath = getRegKey("HKLM", key, "Path", true);
            }
            if (wordpath == null) {
                wordpath = getRegKey("HKLM", key, "Path", false);
            }
        }
        if (wordpath == null) {
            return false;
        }
        FlInstallUtil.logInfo(wordpath);
        return new File(wordpath + "\\winword.exe").exists();
    }

    /**
     * Writes the Word add-in key like the PowerPoint registration: always the 64-bit view, plus
     * the 32-bit view for all users.
     */
    public void registerMsWordInterface(final File installDir, final boolean installAllUsers) {
        if (!SystemUtil.isWindows) {
            return;
        }
        final String rootKey = installAllUsers ? "HKLM" : "HKCU";
        if (!isMsWordInstalled()) {
            FlInstallUtil.logInfo("An installation of Microsoft Word could not be detected.");
            return;
        }
        if (SystemUtil.isNetworkDrive(installDir)) {
            FlInstallUtil.logWarning(LocaleManager.translate("The_installer_detected_that_the_destination_folder_is_on_a_network_drive"));
        }
        writeMsWordAddinValues(rootKey, installDir, true);
        if (installAllUsers) {
            writeMsWordAddinValues(rootKey, installDir, false);
        }
    }

    /**
     * The Manifest value points at ext\Office\Word\ZENTARIA.Interface.Word.AddIn.vsto with the
     * "|vstolocal" suffix.
     */
    private void writeMsWordAddinValues(String rootKey, final File installDir, boolean is64) {
        writeRegValue(rootKey, MSWORD_ADDIN_KEY, "Description", "Insert and maintain images linked with ZENTARIA models.", installDir, is64);
        writeRegValue(rootKey, MSWORD_ADDIN_KEY, "FriendlyName", msWordFriendlyName(), installDir, is64);
        writeRegValue(rootKey, MSWORD_ADDIN_KEY, "LoadBehavior", 3, installDir, is64);
        writeRegValue(rootKey, MSWORD_ADDIN_KEY, "Manifest", "file:///" + installDir + "\\ext\\Office\\Word\\" + MSWORD_ADDIN + ".vsto" + "|vstolocal", installDir, is64);
    }

    /**
     * Removes the Word add-in keys of this version for the current user and for all users.
     */
    public void unregisterMsWordInterface(final File installDir) {
        if (!SystemUtil.isWindows) {
            return;
        }
        // Parallel arrays pair each root with a registry view: HKCU in the 64-bit view, then HKLM
        // in the 64-bit and 32-bit views.
        final String[] rootKeys = { "HKCU", "HKLM", "HKLM" };
        final boolean[] views64 = { true, true, false };
        for (int i = 0; i < rootKeys.length; i++) {
            try {
                if (msWordFriendlyName().equals(getRegKey(rootKeys[i], MSWORD_ADDIN_KEY, "FriendlyName", views64[i]))) {
                    deleteRegKey(rootKeys[i], MSWORD_ADDIN_KEY, views64[i]);
                }
            } catch (Exception e) {
                FlInstallUtil.logInfo("Unregister Word interface in " + rootKeys[i] + " failed.");
            }
        }
    }

    /**
     * Registration and removal both use this name, so a key is only deleted by the version that
     * wrote it.
     */
    private static String msWordFriendlyName() {
        FlVersion runningVersion = FlVersion.currentVersion();
        return runningVersion.name() + " " + runningVersion.ext() + " Linked Content";
    }

    /**
     * Used both as the last part of the registry key and as the base name of the .vsto manifest.
     */
    private static final String MSWORD_ADDIN = "ZENTARIA.Interface.Word.AddIn";
    private static final String MSWORD_ADDIN_KEY = "Software\\Microsoft\\Office\\Word\\Addins\\" + MSWORD_ADDIN;
}
