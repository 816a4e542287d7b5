package com.zentaria.install;

import com.zentaria.install.controls.ExtensionFileFilter;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.widgets.FlFileChooser;
import com.zentaria.installcommon.InstallRegister;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.ProcessRunner;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.installer.CommandExecutor;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.preferences.PreferencesManager;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Static helpers of the installer: the bridge to the external-application plug-ins, file helpers,
 * file and folder choosers, the run mode flags read from "cs.*" system properties, Windows firewall
 * rules, and the checks behind the server settings (port, shared working directory, role mapping,
 * service account and the service test).
 */
public class InstallUtil {

    /** Platform folder names the product installs for; "arch.<name>" registry flags use them. */
    public static final String[] architectures = {"win64", "glnxa64", "glnxarm64", "maci64", "macarm64"};

    /** Files the service test leaves in the "installtmp" folder of the installation. */
    public static final String[] installTmpFiles = {"servicetest.cmd", "servicetest.out"};

    private static final String INSTALL_TMP_DIR = "installtmp";
    private static final String SHARED_DIR_INFO_FILE = "primary.properties";
    private static final int COMMAND_TIMEOUT_SECONDS = 120;
    private static final long SERVICE_TEST_WAIT_MILLIS = 30000;

    private static InstallerPluginBridge bridge;

    private InstallUtil() {
    }

    // ---------------------------------------------------------------- plug-in bridge

    /**
     * The one bridge to the external-application plug-ins (CAD, Office, MATLAB, Pro/ENGINEER),
     * created on first use.
     */
    public static synchronized InstallerPluginBridge getInstance() {
        if (bridge == null) {
            bridge = new InstallRegister();
        }
        return bridge;
    }

    // ---------------------------------------------------------------- run mode flags

    /** Batch mode ("cs.batch"): an unattended run that gives no hints to a user. */
    public static boolean isBatchMode() {
        return isFlagSet("cs.batch");
    }

    /** Nothing may be asked: an answer file is given ("cs.s") or the run is in batch mode. */
    public static boolean isNonInteractive() {
        return System.getProperty("cs.s") != null || isBatchMode();
    }

    /** No window can be shown: a headless JVM, or "cs.nogui" is set. */
    public static boolean isGuiDisabled() {
        return GraphicsEnvironment.isHeadless() || isFlagSet("cs.nogui");
    }

    /** An installer test run ("cs.installertest"), which loads the test plug-ins. */
    public static boolean isInstallerTest() {
        return isFlagSet("cs.installertest");
    }

    /** Only the LiveLink interfaces are installed ("cs.livelinkonly"). */
    public static boolean isLiveLinkOnly() {
        return isFlagSet("cs.livelinkonly");
    }

    /** The finish page does not ask to view the log ("cs.nologview"). */
    public static boolean isLogViewDisabled() {
        return isFlagSet("cs.nologview");
    }

    /** The Pro/ENGINEER folder is taken without verification ("cs.skipproecheck"). */
    public static boolean isProeCheckSkipped() {
        return isFlagSet("cs.skipproecheck");
    }

    /** The installer was started to update an installation: "cs.updateroot" names it. */
    public static boolean isUpgradeMode() {
        String updateRoot = System.getProperty("cs.updateroot");
        return updateRoot != null && !updateRoot.trim().isEmpty();
    }

    /** The server port is taken without checking that it is free ("cs.skipportcheck"). */
    public static boolean skipPortCheck() {
        return isFlagSet("cs.skipportcheck");
    }

    /** No NetworkService default for the service network account ("cs.skipnetworkservice"). */
    public static boolean skipNetworkServiceAccount() {
        return isFlagSet("cs.skipnetworkservice");
    }

    /** A flag property is set unless it is missing or "off", "false" or "0". */
    private static boolean isFlagSet(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            return false;
        }
        value = value.trim().toLowerCase(Locale.ENGLISH);
        return !value.equals("off") && !value.equals("false") && !value.equals("0");
    }

    // ---------------------------------------------------------------- files

    /**
     * Copies a file, replacing the destination and creating its folder. The copy gets the
     * modification time of the source.
     *
     * @throws FlException if the file cannot be copied
     */
    public static void copyFile(File source, File destination) {
        try {
            // A link is followed: the copy gets the content, as FlFileUtil copies links as links.
            FlFileUtil.copyFile(source.toPath().toRealPath().toFile(), destination);
        } catch (IOException | InvalidPathException e) {
            FlException ex = new FlException("Cannot copy " + source + " to " + destination, e);
            ex.addParameterPair("source", source);
            ex.addParameterPair("destination", destination);
            throw ex;
        }
    }

    /**
     * Deletes a file or an empty folder. A failure is logged as a warning.
     *
     * @return true if the file is gone
     */
    public static boolean deleteFile(File file) {
        if (FlFileUtil.deleteFile(file)) {
            return true;
        }
        FlInstallUtil.logWarning("Cannot delete " + file);
        return false;
    }

    /**
     * Deletes the paths of the deque, taking them from its head, so paths added with addFirst go
     * in the reverse order of their creation. A folder that is not empty is kept, since others
     * have put files in it. Paths that cannot be deleted stay in the deque for a later call,
     * except at exit, where nothing is logged or kept.
     *
     * @param atExit true when called from a shutdown hook
     */
    public static void deletePaths(Deque<Path> paths, boolean atExit) {
        List<Path> failed = new ArrayList<>();
        Path path;
        while ((path = paths.pollFirst()) != null) {
            try {
                Files.deleteIfExists(path);
            } catch (DirectoryNotEmptyException e) {
                // Kept on purpose: the folder is in use now.
            } catch (IOException | SecurityException e) {
                if (!atExit) {
                    FlInstallUtil.logWarning("Cannot delete temporary file " + path + ": " + e);
                    failed.add(path);
                }
            }
        }
        paths.addAll(failed);
    }

    /**
     * Adds an entry to a MATLAB pathdef.m file. The entry (one or more lines) goes first into the
     * path list, right after the "%%% BEGIN ENTRIES %%%" marker, or after the "p = [" line when
     * the file has no marker. Lines already holding the entry are removed first, so the entry is
     * never listed twice. The file keeps its encoding and line separators.
     *
     * @throws IOException if the file cannot be read or written, or has no path list
     */
    public static void editPathdef(String entry, File pathdefFile) throws IOException {
        byte[] bytes = Files.readAllBytes(pathdefFile.toPath());
        Charset charset = FlFileUtil.isUtf8(bytes) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        String text = new String(bytes, charset);
        String separator = text.contains("\r\n") ? "\r\n" : "\n";
        boolean endsWithSeparator = text.endsWith("\n");

        List<String> entryLines = new ArrayList<>();
        Set<String> entryKeys = new LinkedHashSet<>();
        for (String line : entry.split("\\R")) {
            if (!line.trim().isEmpty()) {
                entryLines.add(line);
                entryKeys.add(line.trim());
            }
        }
        if (entryLines.isEmpty()) {
            return;
        }

        List<String> lines = new ArrayList<>();
        for (String line : text.split("\\R", -1)) {
            if (!entryKeys.contains(line.trim())) {
                lines.add(line);
            }
        }
        if (endsWithSeparator && !lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }

        int insertAt = -1;
        for (int i = 0; i < lines.size() && insertAt < 0; i++) {
            if (lines.get(i).toUpperCase(Locale.ENGLISH).contains("BEGIN ENTRIES")) {
                insertAt = i + 1;
            }
        }
        Pattern listStart = Pattern.compile("^\\s*p\\s*=\\s*\\[.*");
        for (int i = 0; i < lines.size() && insertAt < 0; i++) {
            if (listStart.matcher(lines.get(i)).matches()) {
                insertAt = i + 1;
            }
        }
        if (insertAt < 0) {
            throw new IOException("No path list found in " + pathdefFile);
        }
        lines.addAll(insertAt, entryLines);

        String result = String.join(separator, lines) + (endsWithSeparator ? separator : "");
        Files.write(pathdefFile.toPath(), result.getBytes(charset));
    }

    /**
     * Shortens a path for display by putting "..." in its middle, for example
     * "C:\Program Files\ZENTARIA\...\archives\size" for a limit of 40.
     *
     * @return the path itself if it has at most maxLength characters
     */
    public static String shortenPath(String path, int maxLength) {
        if (path == null || path.length() <= maxLength) {
            return path;
        }
        final String dots = "...";
        if (maxLength <= dots.length()) {
            return path.substring(path.length() - Math.max(maxLength, 0));
        }
        int keep = maxLength - dots.length();
        int head = keep / 2;
        int tail = keep - head;
        return path.substring(0, head) + dots + path.substring(path.length() - tail);
    }

    /**
     * True if the folder is the given parent folder or lies inside it. Paths are compared in
     * their canonical form.
     */
    public static boolean isInsideDirectory(File dir, File parent) {
        if (dir == null || parent == null) {
            return false;
        }
        File canonicalParent = canonical(parent);
        for (File f = canonical(dir); f != null; f = f.getParentFile()) {
            if (f.equals(canonicalParent)) {
                return true;
            }
        }
        return false;
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * Checks the shared working directory of the servers. A secondary server needs the folder
     * made by the primary: it must exist and be readable and writable. A primary may create it,
     * so a missing folder is accessible when its nearest existing parent folder is writable.
     */
    public static boolean isDirectoryAccessible(File dir, boolean secondary) {
        if (dir == null || dir.getPath().trim().isEmpty()) {
            return false;
        }
        File folder = dir.getAbsoluteFile();
        if (folder.isDirectory()) {
            return folder.canRead() && FlFileUtil.isWritable(folder);
        }
        if (secondary || folder.exists()) {
            return false;
        }
        File parent = folder.getParentFile();
        while (parent != null && !parent.exists()) {
            parent = parent.getParentFile();
        }
        return parent != null && parent.isDirectory() && FlFileUtil.isWritable(parent);
    }

    // ---------------------------------------------------------------- choosers

    /**
     * Lets the user choose a folder.
     *
     * @param parent component the dialog is centred on
     * @param titleKey locale key of the dialog title
     * @param path folder the dialog starts at (the nearest existing folder of it is shown)
     * @param allowNew true if the chosen folder may not exist yet (it is created later);
     *                 otherwise the user is told and asked again
     * @param selectBundles true if a macOS application bundle (a folder shown as a file, such as
     *                      a MATLAB installation) may be chosen as the folder
     * @return the chosen folder, or null if the dialog is cancelled
     */
    public static File chooseDirectory(Component parent, String titleKey, String path,
                                       boolean allowNew, boolean selectBundles) {
        File start = (path == null || path.trim().isEmpty()) ? null : new File(path.trim()).getAbsoluteFile();
        FlFileChooser chooser = new FlFileChooser(FlFileUtil.nearestExistingDir(start), JFileChooser.OPEN_DIALOG, true);
        chooser.setDialogTitle(LocaleManager.translate(titleKey));
        if (selectBundles) {
            // Bundles are picked as a whole instead of being opened.
            chooser.putClientProperty("JFileChooser.appBundleIsTraversable", "never");
            chooser.putClientProperty("JFileChooser.packageIsTraversable", "never");
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory();
                }

                @Override
                public String getDescription() {
                    return LocaleManager.translate("Folders");
                }
            });
        } else {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        if (start != null) {
            chooser.setSelectedFile(start);
        }

        while (true) {
            if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            File chosen = chooser.getSelectedFile();
            if (chosen == null) {
                return null;
            }
            chosen = chosen.getAbsoluteFile();
            if (chosen.isDirectory() || (allowNew && !chosen.exists())) {
                return chosen;
            }
            showMessage(parent, chosen.exists() ? "X_is_not_a_folder#" + chosen.getPath()
                    : "The_folder_X_does_not_exist#" + chosen.getPath());
        }
    }

    /**
     * Lets the user choose a file to open or to save.
     *
     * @param parent frame the dialog is centred on
     * @param titleKey locale key of the dialog title
     * @param filters the file types offered
     * @param selectedFilter the file type shown first
     * @param dialogType JFileChooser.OPEN_DIALOG or JFileChooser.SAVE_DIALOG (a save dialog asks
     *                   before an existing file is replaced)
     * @param path file or folder the dialog starts at; may be empty
     * @return the chosen file, or null if the dialog is cancelled
     */
    public static File chooseFile(JFrame parent, String titleKey, ExtensionFileFilter[] filters,
                                  ExtensionFileFilter selectedFilter, int dialogType, String path) {
        File start = (path == null || path.trim().isEmpty()) ? null : new File(path.trim()).getAbsoluteFile();
        boolean save = dialogType == JFileChooser.SAVE_DIALOG;
        FlFileChooser chooser = new FlFileChooser(FlFileUtil.nearestExistingDir(start),
                save ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG, true);
        chooser.setDialogTitle(LocaleManager.translate(titleKey));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (filters != null && filters.length > 0) {
            chooser.setAcceptAllFileFilterUsed(false);
            for (ExtensionFileFilter filter : filters) {
                chooser.addChoosableFileFilter(filter);
            }
            chooser.setFileFilter(selectedFilter != null ? selectedFilter : filters[0]);
        }
        if (start != null && !start.isDirectory()) {
            chooser.setSelectedFile(start);
        }
        int answer = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
        if (answer != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return null;
        }
        return chooser.getSelectedFile().getAbsoluteFile();
    }

    private static void showMessage(Component parent, String key) {
        JFrame frame = parent instanceof JFrame ? (JFrame) parent
                : (parent != null && SwingUtilities.getWindowAncestor(parent) instanceof JFrame)
                ? (JFrame) SwingUtilities.getWindowAncestor(parent) : null;
        if (frame != null) {
            MessageDlg.showMessage(frame, key);
        } else {
            JOptionPane.showMessageDialog(parent, LocaleManager.translate(key));
        }
    }

    // ---------------------------------------------------------------- firewall (Windows)

    /**
     * Adds an inbound rule that allows the program through the Windows firewall. Several
     * programs may share one rule name. Does nothing off Windows.
     */
    public static void addFirewallRule(String ruleName, File program) {
        if (!SystemUtil.isWindows) {
            return;
        }
        // A failure is logged as a warning, with the output of netsh.
        CommandExecutor.execute(netshCommand(), new String[] { "advfirewall", "firewall", "add", "rule",
                "name=" + ruleName, "dir=in", "action=allow", "program=" + program.getAbsolutePath(),
                "enable=yes", "profile=any" }, true, FlInstallUtil.getLog(), "warning");
    }

    /**
     * Removes every firewall rule of that name. A missing rule is no error. Does nothing off
     * Windows.
     */
    public static void removeFirewallRule(String ruleName) {
        if (!SystemUtil.isWindows) {
            return;
        }
        CommandExecutor.execute(netshCommand(), new String[] { "advfirewall", "firewall", "delete", "rule",
                "name=" + ruleName }, true, FlInstallUtil.getLog(), "info");
    }

    private static String netshCommand() {
        return FlInstallUtil.getSystemRoot() + "\\System32\\netsh.exe";
    }

    // ---------------------------------------------------------------- server settings

    /**
     * Parses a TCP port number.
     *
     * @return the port (1 to 65535), or -1 if the text is not a valid port
     */
    public static int parsePort(String text) {
        if (text == null) {
            return -1;
        }
        String digits = text.trim();
        if (digits.isEmpty() || digits.length() > 5 || !digits.chars().allMatch(Character::isDigit)) {
            return -1;
        }
        int port = Integer.parseInt(digits);
        return (port >= 1 && port <= 65535) ? port : -1;
    }

    /**
     * What a primary server recorded in the shared working directory for its secondaries. A
     * value that was not recorded is null.
     */
    public static class SharedDirInfo {
        public final String primaryHost;
        public final String primaryPort;
        public final String serviceAccount;

        public SharedDirInfo(String primaryHost, String primaryPort, String serviceAccount) {
            this.primaryHost = primaryHost;
            this.primaryPort = primaryPort;
            this.serviceAccount = serviceAccount;
        }
    }

    /**
     * Reads the primary.properties file that a primary server writes into the shared working
     * directory: "primaryserveruri" (ws://host:port) and "serviceaccount". Never returns null; a
     * missing or unreadable file gives an info with null values.
     */
    public static SharedDirInfo readSharedDirInfo(String sharedDir) {
        String host = null;
        String port = null;
        String account = null;
        if (sharedDir != null && !sharedDir.trim().isEmpty()) {
            File file = new File(sharedDir.trim(), SHARED_DIR_INFO_FILE);
            if (file.isFile()) {
                Properties props = PreferencesManager.getInstance().loadProperties(file);
                if (props == null) {
                    FlInstallUtil.logWarning("Cannot read " + file);
                    props = new Properties();
                }
                String uri = props.getProperty("primaryserveruri", "").trim();
                int scheme = uri.indexOf("://");
                String hostPort = scheme >= 0 ? uri.substring(scheme + 3) : uri;
                int slash = hostPort.indexOf('/');
                if (slash >= 0) {
                    hostPort = hostPort.substring(0, slash);
                }
                // The writer always appends ":" and the port, so the last colon separates them
                // (an IPv6 host keeps its own colons).
                int colon = hostPort.lastIndexOf(':');
                if (colon >= 0) {
                    String portText = hostPort.substring(colon + 1).trim();
                    port = parsePort(portText) != -1 ? portText : null;
                    hostPort = hostPort.substring(0, colon);
                }
                host = hostPort.trim().isEmpty() ? null : hostPort.trim();
                String value = props.getProperty("serviceaccount", "").trim();
                account = value.isEmpty() ? null : value;
            }
        }
        return new SharedDirInfo(host, port, account);
    }

    /** An ordered list of Windows group names mapped to one server role, without duplicates. */
    public static class RoleAssignments {
        public final List<String> roles = new ArrayList<>();

        /** Adds the name unless it is listed already (names compare ignoring case). */
        public void add(String role) {
            if (!contains(role)) {
                roles.add(role);
            }
        }

        public boolean contains(String role) {
            for (String r : roles) {
                if (r.equalsIgnoreCase(role)) {
                    return true;
                }
            }
            return false;
        }

        /** The names separated by ";", as the registry stores a role mapping. */
        public String toRoleString() {
            return String.join(";", roles);
        }
    }

    /**
     * Sorts the ";"-separated group names of one role. A name that Windows resolves goes to
     * assignments under its full name (DOMAIN\Group). A name that does not resolve goes to
     * notFound as typed. A name that one of the other roles lists already (typed or resolved)
     * goes to assignedElsewhere instead of assignments.
     *
     * @param rolesText names of this role
     * @param otherRoles the ";"-separated names of each other role
     */
    public static void parseRoles(String rolesText, String[] otherRoles, RoleAssignments assignments,
                                  RoleAssignments assignedElsewhere, RoleAssignments notFound) {
        List<String> names = splitRoles(rolesText);
        List<String> otherNames = splitRoles(otherRoles);
        List<String> all = new ArrayList<>(names);
        all.addAll(otherNames);
        sortRoles(names, otherNames, resolveNames(all), assignments, assignedElsewhere, notFound);
    }

    private static void sortRoles(List<String> names, List<String> otherNames, Map<String, String> resolved,
                                  RoleAssignments assignments, RoleAssignments assignedElsewhere,
                                  RoleAssignments notFound) {
        RoleAssignments elsewhere = new RoleAssignments();
        for (String other : otherNames) {
            elsewhere.add(other);
            if (resolved.get(other) != null) {
                elsewhere.add(resolved.get(other));
            }
        }

        for (String name : names) {
            String full = resolved.get(name);
            String key = full != null ? full : name;
            if (full == null) {
                notFound.add(name);
            }
            if (elsewhere.contains(key) || elsewhere.contains(name)) {
                assignedElsewhere.add(key);
            } else if (full != null) {
                assignments.add(full);
            }
        }
    }

    /**
     * The "Check names" button of a role: replaces each group name that Windows resolves with its
     * full name and tells the user about names that were not found or that another role maps
     * already. Those names stay in the text, so the user can correct them.
     *
     * @return the checked names, separated by ";"
     */
    public static String checkRoleNames(JFrame parent, String rolesText, String[] otherRoles) {
        List<String> names = splitRoles(rolesText);
        List<String> otherNames = splitRoles(otherRoles);
        List<String> all = new ArrayList<>(names);
        all.addAll(otherNames);
        Map<String, String> resolved = resolveNames(all);
        RoleAssignments assignments = new RoleAssignments();
        RoleAssignments assignedElsewhere = new RoleAssignments();
        RoleAssignments notFound = new RoleAssignments();
        sortRoles(names, otherNames, resolved, assignments, assignedElsewhere, notFound);

        RoleAssignments checked = new RoleAssignments();
        for (String name : names) {
            String full = resolved.get(name);
            checked.add(full != null ? full : name);
        }

        if (!notFound.roles.isEmpty()) {
            MessageDlg.showMessage(parent, "Group_not_found_X#" + String.join(", ", notFound.roles));
        }
        if (!assignedElsewhere.roles.isEmpty()) {
            MessageDlg.showMessage(parent, "X_already_mapped#" + String.join(", ", assignedElsewhere.roles));
        }
        return checked.toRoleString();
    }

    private static List<String> splitRoles(String[] texts) {
        List<String> names = new ArrayList<>();
        if (texts != null) {
            for (String text : texts) {
                names.addAll(splitRoles(text));
            }
        }
        return names;
    }

    private static List<String> splitRoles(String text) {
        List<String> names = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(";")) {
                if (!part.trim().isEmpty()) {
                    names.add(part.trim());
                }
            }
        }
        return names;
    }

    /**
     * Resolves a Windows account or group name to its full name (DOMAIN\name or COMPUTER\name);
     * ".\name" stands for a local account.
     *
     * @return the full name, or null if Windows does not know the name (always null off Windows)
     */
    public static String resolveAccountName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        return resolveNames(List.of(name.trim())).get(name.trim());
    }

    /**
     * Resolves names in one PowerShell run (through their security identifier). Names that do
     * not resolve map to null; off Windows all of them do.
     */
    private static Map<String, String> resolveNames(List<String> names) {
        Map<String, String> result = new HashMap<>();
        List<String> unique = new ArrayList<>(new LinkedHashSet<>(names));
        for (String name : unique) {
            result.put(name, null);
        }
        if (!SystemUtil.isWindows || unique.isEmpty()) {
            return result;
        }
        String computer = getComputerName();
        List<String> lookups = new ArrayList<>();
        for (String name : unique) {
            // ".\name" is not understood by the lookup.
            String lookup = (name.startsWith(".\\") && computer != null) ? computer + name.substring(1) : name;
            lookups.add(SystemUtil.psQuote(lookup));
        }
        // Each result is written as "=" and its UTF-8 in Base64, which no console code page alters.
        String script = String.join("\n",
                "foreach ($n in @(" + String.join(", ", lookups) + ")) {",
                "  $r = ''",
                "  try {",
                "    $sid = (New-Object System.Security.Principal.NTAccount($n)).Translate("
                        + "[System.Security.Principal.SecurityIdentifier])",
                "    $r = $sid.Translate([System.Security.Principal.NTAccount]).Value",
                "  } catch { $r = '' }",
                "  Write-Output ('=' + [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes($r)))",
                "}");
        String[] command = SystemUtil.powerShellCommand(script);
        String output;
        try {
            output = ProcessRunner.run(command[0], COMMAND_TIMEOUT_SECONDS,
                    Arrays.copyOfRange(command, 1, command.length)).getOutput();
        } catch (TimeoutException | FlException e) {
            FlInstallUtil.logWarning("Cannot look up account names: " + e.getMessage());
            return result;
        }
        List<String> found = new ArrayList<>();
        for (String line : output.split("\\R")) {
            if (line.startsWith("=")) {
                found.add(new String(Base64.getDecoder().decode(line.substring(1).trim()), StandardCharsets.UTF_8));
            }
        }
        if (found.size() != unique.size()) {
            FlInstallUtil.logWarning("Cannot look up account names: " + output.trim());
            return result;
        }
        for (int i = 0; i < unique.size(); i++) {
            result.put(unique.get(i), found.get(i).isEmpty() ? null : found.get(i));
        }
        return result;
    }

    /** True if the name of this computer is known. */
    public static boolean hasComputerName() {
        String name = getComputerName();
        return name != null && !name.isEmpty();
    }

    /**
     * The name of this computer: on Windows the one in local account names (COMPUTERNAME),
     * elsewhere the host name; null if unknown.
     */
    public static String getComputerName() {
        if (SystemUtil.isWindows) {
            String name = System.getenv("COMPUTERNAME");
            return name != null && !name.isEmpty() ? name : null;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            String name = System.getenv("HOSTNAME");
            return name != null && !name.isEmpty() ? name : null;
        }
    }

    // ---------------------------------------------------------------- service test (Windows)

    /**
     * How a service test failed. Only the subclasses are thrown.
     */
    @SuppressWarnings("serial")
    public static class ZentariaTestServiceResult extends RuntimeException {

        protected ZentariaTestServiceResult(String message) {
            super(message);
        }

        /** The account cannot log on as a service (the right is missing). */
        public static class ServiceLogonFailed extends ZentariaTestServiceResult {
            public ServiceLogonFailed(String message) {
                super(message);
            }
        }

        /** The account is unknown or the password is wrong. */
        public static class InvalidServiceAccount extends ZentariaTestServiceResult {
            public InvalidServiceAccount(String message) {
                super(message);
            }
        }

        /** The service could not run from, or read, the installation directory. */
        public static class InstallDirNotAccessible extends ZentariaTestServiceResult {
            public InstallDirNotAccessible(String message) {
                super(message);
            }
        }

        /**
         * The service could not read or could not write the shared working directory. canRead()
         * true thus means only write access is missing, canWrite() true only read access.
         */
        public static class PrefsDirNotAccessible extends ZentariaTestServiceResult {
            private final boolean canRead;
            private final boolean canWrite;

            public PrefsDirNotAccessible(String message, boolean canRead, boolean canWrite) {
                super(message);
                this.canRead = canRead;
                this.canWrite = canWrite;
            }

            public boolean canRead() {
                return canRead;
            }

            public boolean canWrite() {
                return canWrite;
            }
        }
    }

    /**
     * Tests on Windows whether the service account can run the server as a service: it creates a
     * temporary service of that name running under the account, which runs a script from
     * "installtmp" in the installation directory. The script reports whether it could read the
     * installation directory and read and write the shared working directory. The service is
     * deleted at the end. Off Windows there are no services and nothing is tested.
     * <p>
     * Files and folders the test creates are added to the head of the deques; the caller deletes
     * them with {@link #deletePaths} once the installer no longer needs them.
     *
     * @param servicePaths gets the test files and the folders made in the installation directory
     * @param prefsDirPaths gets the test file and folders made in the shared working directory
     * @param serviceName name of the temporary service
     * @param installDir the installation directory
     * @param cdRootDir the installation media (the script-based test takes nothing from it)
     * @param prefsDir the shared working directory, or null if it is not tested
     * @param account the service account: LocalSystem, LocalService, NetworkService or a name
     * @param password its password (not used for the built-in accounts)
     * @param modify true if the installation directory exists already (it is not created)
     * @throws ZentariaTestServiceResult.InvalidServiceAccount if the account is unknown or the
     *         password is wrong
     * @throws ZentariaTestServiceResult.ServiceLogonFailed if the account cannot start services
     * @throws ZentariaTestServiceResult.InstallDirNotAccessible if the service cannot use the
     *         installation directory
     * @throws ZentariaTestServiceResult.PrefsDirNotAccessible if the service cannot read or write
     *         the shared working directory
     * @throws RuntimeException if the test cannot be run
     */
    public static void testService(Deque<Path> servicePaths, Deque<Path> prefsDirPaths, String serviceName,
                                   Path installDir, Path cdRootDir, Path prefsDir, String account,
                                   String password, boolean modify) {
        if (!SystemUtil.isWindows) {
            return;
        }
        String user = account == null ? "" : account.trim();
        String pass = password == null ? "" : password;
        FlInstallUtil.logInfo("Testing service account " + user + " with service " + serviceName);

        // 1) The account, and for an account of its own the password. The built-in accounts
        //    have none; icacls gets them as security identifiers.
        String serviceUser;
        String aclUser;
        boolean builtIn = true;
        if (user.isEmpty() || user.equalsIgnoreCase("LocalSystem")) {
            serviceUser = null;
            aclUser = null;
        } else if (user.equalsIgnoreCase("LocalService")) {
            serviceUser = "NT AUTHORITY\\LocalService";
            aclUser = "*S-1-5-19";
        } else if (user.equalsIgnoreCase("NetworkService")) {
            serviceUser = "NT AUTHORITY\\NetworkService";
            aclUser = "*S-1-5-20";
        } else {
            String resolved = resolveAccountName(user);
            if (resolved == null) {
                throw new ZentariaTestServiceResult.InvalidServiceAccount("Unknown account: " + user);
            }
            builtIn = resolved.toUpperCase(Locale.ENGLISH).startsWith("NT AUTHORITY\\");
            if (!builtIn && checkCredentials(resolved, pass) == 2) {
                throw new ZentariaTestServiceResult.InvalidServiceAccount("Wrong password for " + resolved);
            }
            serviceUser = resolved;
            aclUser = resolved;
        }

        // 2) The test script in installtmp, which the account may change.
        if (modify && !Files.isDirectory(installDir)) {
            throw new ZentariaTestServiceResult.InstallDirNotAccessible("No installation directory " + installDir);
        }
        Path tmpDir = installDir.resolve(INSTALL_TMP_DIR);
        Path script = tmpDir.resolve(installTmpFiles[0]);
        Path out = tmpDir.resolve(installTmpFiles[1]);
        Path probe = null;
        try {
            createDirectories(tmpDir, servicePaths);
            if (prefsDir != null) {
                createDirectories(prefsDir, prefsDirPaths);
                probe = prefsDir.resolve("servicetest_" + Long.toHexString(System.nanoTime()) + ".tmp");
                prefsDirPaths.addFirst(probe);
            }
            servicePaths.addFirst(script);
            servicePaths.addFirst(out);
            Files.deleteIfExists(out);
            Files.write(script, serviceTestScript(installDir, prefsDir, probe).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | InvalidPathException e) {
            throw new ZentariaTestServiceResult.InstallDirNotAccessible("Cannot prepare the service test in "
                    + tmpDir + ": " + e);
        }
        if (aclUser != null) {
            int exit = CommandExecutor.execute(FlInstallUtil.getSystemRoot() + "\\System32\\icacls.exe",
                    new String[] { tmpDir.toString(), "/grant", aclUser + ":(OI)(CI)M" }, true,
                    FlInstallUtil.getLog(), "info");
            if (exit != 0) {
                FlInstallUtil.logWarning("Cannot give " + serviceUser + " access to " + tmpDir);
            }
        }

        // 3) The service: create, start, wait for the report, delete. What sc says goes to the log.
        String sc = FlInstallUtil.getSystemRoot() + "\\System32\\sc.exe";
        runSc(sc, "stop", serviceName);
        runSc(sc, "delete", serviceName);
        List<String> create = new ArrayList<>(Arrays.asList("create", serviceName, "binPath=",
                FlInstallUtil.getSystemRoot() + "\\System32\\cmd.exe /s /c \\\"\\\"" + script + "\\\"\\\"",
                "start=", "demand"));
        if (serviceUser != null) {
            create.addAll(Arrays.asList("obj=", serviceUser));
            if (!builtIn && !pass.isEmpty()) {
                create.addAll(Arrays.asList("password=", pass));
            }
        }
        try {
            int exit = -1;
            for (int attempt = 0; attempt < 3; attempt++) {
                if (attempt > 0) {
                    sleep(1000);
                }
                // The arguments may hold the password: they stay out of the log.
                exit = CommandExecutor.execute(sc, create.toArray(new String[0]), true, FlInstallUtil.getLog(),
                        "info", true);
                if (exit != 1072) { // ERROR_SERVICE_MARKED_FOR_DELETE: the old one is going away
                    break;
                }
            }
            if (exit == 1057) { // ERROR_INVALID_SERVICE_ACCOUNT
                throw new ZentariaTestServiceResult.InvalidServiceAccount("Invalid service account " + serviceUser);
            }
            if (exit != 0) {
                throw new FlException("Cannot create the test service " + serviceName + " (exit code "
                        + exit + ")");
            }

            exit = runSc(sc, "start", serviceName);
            if (exit == 1069) { // ERROR_SERVICE_LOGON_FAILED
                throw new ZentariaTestServiceResult.ServiceLogonFailed("Logon failure of " + serviceUser);
            }
            // cmd.exe never reports to the service manager, so a start "timeout" (1053) or a
            // terminated process (1067) is expected; the script has run all the same.
            if (exit != 0 && exit != 1053 && exit != 1067) {
                throw new FlException("Cannot start the test service " + serviceName + " (exit code "
                        + exit + ")");
            }
            List<String> report = waitForReport(out);
            if (!report.contains("started")) {
                throw new ZentariaTestServiceResult.InstallDirNotAccessible("The test service did not run from "
                        + tmpDir + " (sc start exit code " + exit + ")");
            }
            if (report.contains("install=0")) {
                throw new ZentariaTestServiceResult.InstallDirNotAccessible("The service account cannot read "
                        + installDir);
            }
            if (prefsDir != null) {
                boolean canRead = report.contains("read=1");
                boolean canWrite = report.contains("write=1");
                if (!canRead || !canWrite) {
                    throw new ZentariaTestServiceResult.PrefsDirNotAccessible("The service account cannot "
                            + (canRead ? "write" : canWrite ? "read" : "read or write") + " " + prefsDir,
                            canRead, canWrite);
                }
            }
            FlInstallUtil.logInfo("Service test passed for " + user);
        } finally {
            runSc(sc, "stop", serviceName);
            runSc(sc, "delete", serviceName);
        }
    }

    private static int runSc(String sc, String... args) {
        return CommandExecutor.execute(sc, args, true, FlInstallUtil.getLog(), "info");
    }

    /** Creates the folder and missing parents, adding each one made to the head of the deque. */
    private static void createDirectories(Path dir, Deque<Path> created) throws IOException {
        List<Path> missing = new ArrayList<>();
        for (Path p = dir.toAbsolutePath(); p != null && !Files.exists(p); p = p.getParent()) {
            missing.add(0, p);
        }
        for (Path p : missing) {
            Files.createDirectory(p);
            created.addFirst(p);
        }
    }

    /** The batch script the test service runs; it reports to servicetest.out beside itself. */
    private static String serviceTestScript(Path installDir, Path prefsDir, Path probe) {
        List<String> lines = new ArrayList<>();
        lines.add("@echo off");
        lines.add("chcp 65001 >nul");
        lines.add("set \"OUT=%~dp0" + installTmpFiles[1] + "\"");
        lines.add(">\"%OUT%\" echo started");
        lines.add("dir \"" + batchPath(installDir) + "\" >nul 2>&1 && (>>\"%OUT%\" echo install=1) || (>>\"%OUT%\" echo install=0)");
        if (prefsDir != null) {
            lines.add("dir \"" + batchPath(prefsDir) + "\" >nul 2>&1 && (>>\"%OUT%\" echo read=1) || (>>\"%OUT%\" echo read=0)");
            lines.add("(>\"" + batchPath(probe) + "\" echo test) 2>nul && (>>\"%OUT%\" echo write=1) || (>>\"%OUT%\" echo write=0)");
        }
        lines.add(">>\"%OUT%\" echo done");
        return String.join("\r\n", lines) + "\r\n";
    }

    private static String batchPath(Path path) {
        return path.toAbsolutePath().toString().replace("%", "%%");
    }

    /** Waits until the report holds "done" (or the wait ends) and returns its lines. */
    private static List<String> waitForReport(Path out) {
        long end = System.currentTimeMillis() + SERVICE_TEST_WAIT_MILLIS;
        List<String> lines = new ArrayList<>();
        while (true) {
            try {
                lines = new ArrayList<>();
                for (String line : Files.readAllLines(out, StandardCharsets.ISO_8859_1)) {
                    lines.add(line.trim());
                }
            } catch (IOException e) {
                // Not written yet.
            }
            if (lines.contains("done") || System.currentTimeMillis() > end) {
                return lines;
            }
            sleep(500);
        }
    }

    /**
     * Checks an account password with Windows.
     *
     * @return 0 if valid, 2 if wrong, anything else if it could not be checked
     */
    private static int checkCredentials(String account, String password) {
        String script = String.join("\n",
                "try {",
                "  Add-Type -AssemblyName System.DirectoryServices.AccountManagement",
                "  $name = " + SystemUtil.psQuote(account),
                "  $i = $name.IndexOf('\\')",
                "  $domain = $name.Substring(0, [Math]::Max($i, 0))",
                "  $user = $name.Substring($i + 1)",
                "  $type = [System.DirectoryServices.AccountManagement.ContextType]",
                "  if ($i -lt 0 -or $domain -eq '.' -or $domain -ieq $env:COMPUTERNAME) {",
                "    $ctx = New-Object System.DirectoryServices.AccountManagement.PrincipalContext($type::Machine)",
                "  } else {",
                "    $ctx = New-Object System.DirectoryServices.AccountManagement.PrincipalContext($type::Domain, $domain)",
                "  }",
                "  if ($ctx.ValidateCredentials($user, " + SystemUtil.psQuote(password) + ")) { exit 0 } else { exit 2 }",
                "} catch { Write-Output $_; exit 1 }");
        // The script holds the password, so the command stays out of the log (as sc's password=).
        String[] command = SystemUtil.powerShellCommand(script);
        int exit = CommandExecutor.execute(command[0], Arrays.copyOfRange(command, 1, command.length), true,
                FlInstallUtil.getLog(), "info", true);
        if (exit != 0 && exit != 2) {
            FlInstallUtil.logInfo("Cannot check the password of " + account);
        }
        return exit;
    }

    // ---------------------------------------------------------------- texts

    /**
     * Describes an exception for the log: class and message of it and of each cause.
     */
    public static String describeException(Throwable exception) {
        StringBuilder text = new StringBuilder();
        Throwable t = exception;
        for (int depth = 0; t != null && depth < 10; depth++) {
            if (depth > 0) {
                text.append(System.lineSeparator()).append("Caused by: ");
            }
            text.append(t.getClass().getName());
            if (t.getMessage() != null) {
                text.append(": ").append(t.getMessage());
            }
            t = t.getCause() == t ? null : t.getCause();
        }
        return text.toString();
    }

    /**
     * The JVM system properties as sorted "name=value" lines, with line breaks in values escaped
     * and the values of password properties hidden.
     */
    public static String getSystemPropertiesText() {
        Properties props = System.getProperties();
        StringBuilder text = new StringBuilder();
        for (String name : new TreeSet<>(props.stringPropertyNames())) {
            String value = props.getProperty(name, "");
            if (name.toLowerCase(Locale.ENGLISH).contains("password")) {
                value = "****";
            }
            value = value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
            text.append(name).append('=').append(value).append('\n');
        }
        return text.toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
