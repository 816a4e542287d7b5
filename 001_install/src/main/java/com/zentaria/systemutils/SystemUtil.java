package com.zentaria.systemutils;

import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.exceptions.FlException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Facts about the machine the program runs on: operating system and architecture (from the
 * system properties os.name and os.arch), user, temporary folders, free disk, administrator
 * rights and the folders of this program.
 * <p>
 * The Windows-only services (registry, .lnk shortcuts, file association notice, group names,
 * all-users folders) run through the Windows tools reg.exe and powershell. On other systems they
 * answer as a machine without that facility: null, false or nothing.
 */
public final class SystemUtil {

    private static final String OS_NAME = System.getProperty("os.name", "");
    private static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);

    public static final boolean isWindows = OS_NAME.startsWith("Windows");
    public static final boolean isLinux = OS_NAME.startsWith("Linux");
    public static final boolean isMacOSX = OS_NAME.startsWith("Mac");

    /** The JVM runs on 64-bit ARM (aarch64). */
    public static final boolean isARM64 = OS_ARCH.equals("aarch64") || OS_ARCH.equals("arm64");
    private static final boolean isX64 = OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64");

    public static final boolean isARM64Linux = isLinux && isARM64;
    public static final boolean isARM64macOS = isMacOSX && isARM64;
    public static final boolean isX64macOS = isMacOSX && isX64;

    /** Windows 8 is Windows version 6.2. */
    public static final boolean isWindows8OrLater = isWindows && isVersionAtLeast(System.getProperty("os.version", ""), 6, 2);

    // Architecture codes as getArch returns them; the platform folders have the names below.
    private static final int ARCH_UNKNOWN = 0;
    private static final int ARCH_MACARM64 = 7;
    private static final int ARCH_GLNXARM64 = 8;
    private static final int ARCH_GLNXA64 = 9;
    private static final int ARCH_WIN64 = 10;
    private static final int ARCH_MACI64 = 12;

    private static final String PROGRAM_DIR_NAME = "ZENTARIA";
    private static final String HOME_SETTINGS_DIR = ".zentaria";

    /** File system types (as the JDK names them) that keep their files on another machine. */
    private static final Set<String> NETWORK_FILE_SYSTEMS = Set.of("nfs", "nfs4", "cifs", "smb3", "smbfs",
            "afpfs", "webdav", "davfs", "fuse.davfs2", "fuse.sshfs", "afs", "ncpfs", "ceph", "glusterfs",
            "fuse.glusterfs", "lustre", "gpfs");

    /** Well-known security ids of the built-in Windows groups, whose names are translated. */
    private static final Map<String, String> BUILTIN_GROUP_SIDS = Map.of(
            "builtin\\administrators", "S-1-5-32-544",
            "builtin\\users", "S-1-5-32-545",
            "builtin\\guests", "S-1-5-32-546",
            "builtin\\power users", "S-1-5-32-547");

    private static final long TOOL_TIMEOUT_SECONDS = 120;

    private static volatile File sessionTempDir;
    private static Integer userId;
    private static Boolean rosetta;
    private static Charset oemCharset;
    private static Process sleepBlocker;
    private static final Map<String, String> groupNames = new HashMap<>();

    private SystemUtil() {
    }

    // ---------------------------------------------------------------- OS and architecture

    public static boolean isWindows() {
        return isWindows;
    }

    /**
     * @return the architecture code: 10 win64, 9 glnxa64, 8 glnxarm64, 7 macarm64, 12 maci64,
     *         or 0 for a platform the product does not support
     */
    public static int getArch() {
        if (isWindows && isX64) {
            return ARCH_WIN64;
        }
        if (isLinux) {
            return isX64 ? ARCH_GLNXA64 : isARM64 ? ARCH_GLNXARM64 : ARCH_UNKNOWN;
        }
        if (isMacOSX) {
            return isX64 ? ARCH_MACI64 : isARM64 ? ARCH_MACARM64 : ARCH_UNKNOWN;
        }
        return ARCH_UNKNOWN;
    }

    /**
     * @return the name of the platform folders of the product (bin/&lt;name&gt;, license/&lt;name&gt;):
     *         "win64", "glnxa64", "glnxarm64", "maci64" or "macarm64"
     * @throws FlException on a platform the product does not support
     */
    public static String getArchName() {
        switch (getArch()) {
            case ARCH_WIN64:
                return "win64";
            case ARCH_GLNXA64:
                return "glnxa64";
            case ARCH_GLNXARM64:
                return "glnxarm64";
            case ARCH_MACI64:
                return "maci64";
            case ARCH_MACARM64:
                return "macarm64";
            default:
                throw new FlException("Unsupported platform: " + OS_NAME + " " + OS_ARCH);
        }
    }

    /**
     * True when this x64 program runs on an ARM Mac through Rosetta translation, where macOS
     * reports sysctl.proc_translated = 1.
     */
    public static synchronized boolean useRosetta() {
        if (rosetta == null) {
            boolean translated = false;
            if (isX64macOS) {
                ToolResult result = runTool(StandardCharsets.US_ASCII, "sysctl", "-n", "sysctl.proc_translated");
                translated = result.exitCode == 0 && result.output.trim().equals("1");
            }
            rosetta = translated;
        }
        return rosetta;
    }

    // ---------------------------------------------------------------- environment and user

    /**
     * @return the value of the environment variable, or null if it is not set
     */
    public static String getEnvironmentVariable(String name) {
        return System.getenv(name);
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    /**
     * True on Linux when the program runs with effective user id 0 (root).
     */
    public static boolean isLinuxAdmin() {
        return isLinux && getEffectiveUserId() == 0;
    }

    /**
     * True on macOS when the program runs with effective user id 0 (root), as the system-wide
     * services need.
     */
    public static boolean isMacAdmin() {
        return isMacOSX && getEffectiveUserId() == 0;
    }

    /** Effective user id from `id -u`, or -1 if it cannot be had. */
    private static synchronized int getEffectiveUserId() {
        if (userId == null) {
            int id = -1;
            ToolResult result = runTool(StandardCharsets.US_ASCII, "id", "-u");
            if (result.exitCode == 0) {
                try {
                    id = Integer.parseInt(result.output.trim());
                } catch (NumberFormatException e) {
                    // stays unknown
                }
            }
            userId = id;
        }
        return userId;
    }

    // ---------------------------------------------------------------- program folders and files

    /**
     * Root folder of the running program: the system property cs.root when set, else the
     * working directory the program was started in.
     */
    public static String getCsRoot() {
        String root = System.getProperty("cs.root");
        if (root == null || root.isEmpty()) {
            root = System.getProperty("user.dir");
        }
        return root;
    }

    /** The plugins folder under the program root. */
    public static String getPluginsDir() {
        return new File(getCsRoot(), "plugins").getPath();
    }

    /** Name of the default preferences file that an installation holds in its root folder. */
    public static String getInstallDefaultPrefsFileName() {
        return "zentaria.prefs";
    }

    /** Name of the security preferences file that an installation holds in its root folder. */
    public static String getInstallSecurityPrefsFileName() {
        return "zentaria_security.prefs";
    }

    /**
     * The installer's settings folder of the current version in the user's home:
     * ~/Library/Preferences/ZENTARIA/v&lt;version&gt;/installer on macOS,
     * &lt;home&gt;/.zentaria/v&lt;version&gt;/installer elsewhere.
     */
    public static String getSettingsDirName() {
        String compressedName = FlVersion.currentVersion().compressedName();
        String versionDir = "v" + compressedName.substring(PROGRAM_DIR_NAME.length());
        File base = isMacOSX
                ? new File(new File(new File(getUserHome(), "Library"), "Preferences"), PROGRAM_DIR_NAME)
                : new File(getUserHome(), HOME_SETTINGS_DIR);
        return new File(new File(base, versionDir), "installer").getPath();
    }

    /** The test data root given with the system property cs.testdata.root, or null. */
    public static String getTestDataRootProp() {
        return System.getProperty("cs.testdata.root");
    }

    /** True when the program runs in a test, that is, with a test data root given. */
    public static boolean isRunningTest() {
        return getTestDataRootProp() != null;
    }

    // ---------------------------------------------------------------- temporary files

    /** The system's temporary folder (java.io.tmpdir). */
    public static String getSystemTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * The temporary folder of this program run: made under the system temporary folder on first
     * use, and deleted with its content when the program ends.
     */
    public static synchronized String getTempDir() throws IOException {
        if (sessionTempDir == null || !sessionTempDir.isDirectory()) {
            if (sessionTempDir == null) {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteDirectory(sessionTempDir)));
            }
            sessionTempDir = Files.createTempDirectory(Path.of(getSystemTempDir()), "zentaria_install_").toFile();
        }
        return sessionTempDir.getPath();
    }

    /**
     * A new, not yet existing file path in the temporary folder of this run.
     */
    public static String getTempFilePath(String prefix, String suffix) throws IOException {
        String name = prefix + UUID.randomUUID().toString().replace("-", "") + suffix;
        return new File(getTempDir(), name).getPath();
    }

    /**
     * A new, not yet existing file path with the given suffix in the temporary folder of this run.
     */
    public static String getTempFilePath(String suffix) throws IOException {
        return getTempFilePath("tmp", suffix);
    }

    /**
     * Creates a new empty file with the given suffix in the temporary folder of this run.
     */
    public static File createTempFile(String suffix) throws IOException {
        return Files.createTempFile(Path.of(getTempDir()), "tmp", suffix).toFile();
    }

    /**
     * Creates a new folder with a random name in the temporary folder of this run.
     *
     * @return the path of the new folder
     */
    public static String getRndTmpDirPath() throws IOException {
        return Files.createTempDirectory(Path.of(getTempDir()), "tmp").toString();
    }

    // ---------------------------------------------------------------- files and disks

    /**
     * Copies the file over the target, replacing a target that exists.
     */
    public static void copyFile(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes the folder with all its content. Symbolic links are deleted, not followed.
     *
     * @return true if the folder is gone afterwards
     */
    public static boolean deleteDirectory(File dir) {
        Path root = dir.toPath();
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                    Files.deleteIfExists(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // reported through the result
        }
        return !Files.exists(root, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * @return the usable free space in bytes of the disk that holds the path
     */
    public static long getFreeDisk(String path) throws IOException {
        return Files.getFileStore(Path.of(path).toAbsolutePath()).getUsableSpace();
    }

    /**
     * True if the file, or the nearest folder above it that exists, lies on a network drive: on
     * Windows a UNC path or a drive that Windows reports as network drive, elsewhere a network
     * file system (NFS, SMB, AFP, WebDAV, sshfs ...).
     */
    public static boolean isNetworkDrive(File file) {
        if (file == null) {
            return false;
        }
        File absolute = file.getAbsoluteFile();
        if (isWindows) {
            String path = absolute.getPath();
            if (path.startsWith("\\\\")) {
                return true;
            }
            if (path.length() < 2 || path.charAt(1) != ':') {
                return false;
            }
            ToolResult result = runPowerShell("(New-Object System.IO.DriveInfo(" + psQuote(path.substring(0, 1)) + ")).DriveType");
            return result.exitCode == 0 && result.lastLine().equals("Network");
        }
        File existing = absolute;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return false;
        }
        try {
            String type = Files.getFileStore(existing.toPath()).type().toLowerCase(Locale.ENGLISH);
            return NETWORK_FILE_SYSTEMS.contains(type);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Names the program that keeps the file from being replaced: on Windows a running process
     * whose program file or loaded module (DLL) is the file. Other systems do not lock files in
     * use, so there it is always null.
     *
     * @return the program's description or process name, or null if no program uses the file
     */
    public static String getProgramUsingFile(String path) {
        if (!isWindows) {
            return null;
        }
        String script = "$p = " + psQuote(path) + "\n"
                + "$proc = Get-Process | Where-Object {\n"
                + "    try { $_.Path -eq $p -or @($_.Modules | Where-Object { $_.FileName -eq $p }).Count -gt 0 }\n"
                + "    catch { $false }\n"
                + "} | Select-Object -First 1\n"
                + "if ($proc) { if ($proc.Description) { $proc.Description } else { $proc.ProcessName } }\n";
        ToolResult result = runPowerShell(script);
        if (result.exitCode != 0) {
            return null;
        }
        String program = result.lastLine();
        return program.isEmpty() ? null : program;
    }

    // ---------------------------------------------------------------- sleep

    /**
     * Allows or blocks the computer's going to sleep (not the screen) while this program runs.
     * Blocking starts a helper process that holds the block until it is allowed again or this
     * program ends: powershell with SetThreadExecutionState on Windows, caffeinate on macOS and
     * systemd-inhibit on Linux where systemd is there. Without such a tool nothing is blocked.
     */
    public static synchronized void allowComputerSleep(boolean allow) {
        if (allow) {
            if (sleepBlocker != null) {
                sleepBlocker.descendants().forEach(ProcessHandle::destroy);
                sleepBlocker.destroy();
                sleepBlocker = null;
            }
            return;
        }
        if (sleepBlocker != null && sleepBlocker.isAlive()) {
            return;
        }
        String[] command = sleepBlockerCommand(ProcessHandle.current().pid());
        if (command == null) {
            return;
        }
        try {
            sleepBlocker = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException e) {
            // the tool is missing: the computer may sleep
            sleepBlocker = null;
        }
    }

    /** The command that blocks sleep until the process with the given id ends, or null. */
    private static String[] sleepBlockerCommand(long pid) {
        if (isWindows) {
            // ES_CONTINUOUS | ES_SYSTEM_REQUIRED = 0x80000001, held by the waiting thread
            String script = "$k = Add-Type -Name Power -Namespace ZentariaSleep -PassThru -MemberDefinition "
                    + "'[DllImport(\"kernel32.dll\")] public static extern uint SetThreadExecutionState(uint flags);'\n"
                    + "[void]$k::SetThreadExecutionState([uint32]2147483649)\n"
                    + "Wait-Process -Id " + pid + " -ErrorAction SilentlyContinue\n";
            return powerShellCommand(script);
        }
        if (isMacOSX) {
            return new String[] { "caffeinate", "-i", "-w", Long.toString(pid) };
        }
        if (isLinux) {
            for (String dir : new String[] { "/usr/bin", "/bin" }) {
                File inhibit = new File(dir, "systemd-inhibit");
                if (inhibit.canExecute()) {
                    return new String[] { inhibit.getPath(), "--what=sleep:idle", "--who=ZENTARIA Installer",
                            "--why=Installation in progress", "--mode=block",
                            "tail", "--pid=" + pid, "-f", "/dev/null" };
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- Windows registry

    /**
     * Reads a value from the 32-bit view of the Windows registry.
     *
     * @see #getRegKey(String, String, String, boolean)
     */
    public static String getRegKey(String root, String key, String valueName) {
        return getRegKey(root, key, valueName, false);
    }

    /**
     * Reads a registry value with reg.exe. A DWORD or QWORD value is given in decimal.
     *
     * @param root      HKLM, HKCU, HKCR, HKU or HKCC
     * @param key       the key path below the root
     * @param valueName the value; null or "" for the key's default value
     * @param view64    true for the 64-bit registry view, false for the 32-bit view
     * @return the value, or null if it does not exist or the system has no registry
     */
    public static String getRegKey(String root, String key, String valueName, boolean view64) {
        String[] value = queryRegValue(root, key, valueName, view64);
        return value == null ? null : value[1];
    }

    /**
     * Reads a DWORD value from the 32-bit view of the Windows registry.
     *
     * @return the value, or -1 if it does not exist, is not a number, or the system has no
     *         registry
     */
    public static int getRegKeyDWORD(String root, String key, String valueName) {
        String value = getRegKey(root, key, valueName, false);
        if (value == null) {
            return -1;
        }
        try {
            return (int) Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Lists the names of the direct subkeys of a registry key.
     *
     * @param view64 true for the 64-bit registry view, false for the 32-bit view
     * @return the subkey names (empty if the key has none), or null if the key does not exist or
     *         the system has no registry
     */
    public static String[] listRegSubKeys(String root, String key, boolean view64) {
        if (!isWindows) {
            return null;
        }
        String fullKey = regKeyPath(root, key);
        ToolResult result = runReg("query", fullKey, regView(view64));
        if (result.exitCode != 0) {
            return null;
        }
        String prefix = longRegKeyPath(root, key) + "\\";
        List<String> names = new ArrayList<>();
        for (String line : result.lines()) {
            if (line.regionMatches(true, 0, prefix, 0, prefix.length())) {
                String name = line.substring(prefix.length());
                if (!name.isEmpty() && name.indexOf('\\') < 0) {
                    names.add(name);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Writes a string (REG_SZ) value, making the key if needed.
     *
     * @param valueName the value; null or "" for the key's default value
     * @param view64    true for the 64-bit registry view, false for the 32-bit view
     * @throws FlException if the value cannot be written or the system has no registry
     */
    public static void setRegKey(String root, String key, String valueName, String value, boolean view64) {
        writeRegValue(root, key, valueName, psQuote(value == null ? "" : value), "String", view64);
    }

    /**
     * Writes a DWORD value, making the key if needed.
     *
     * @param view64 true for the 64-bit registry view, false for the 32-bit view
     * @throws FlException if the value cannot be written or the system has no registry
     */
    public static void setRegKeyDWORD(String root, String key, String valueName, int value, boolean view64) {
        writeRegValue(root, key, valueName, "[int]" + value, "DWord", view64);
    }

    /**
     * Deletes a registry key with all its subkeys and values.
     *
     * @param view64 true for the 64-bit registry view, false for the 32-bit view
     * @return true if the key does not exist afterwards; false if it could not be deleted or the
     *         system has no registry
     */
    public static boolean delRegKey(String root, String key, boolean view64) {
        if (!isWindows) {
            return false;
        }
        String fullKey = regKeyPath(root, key);
        if (runReg("delete", fullKey, "/f", regView(view64)).exitCode == 0) {
            return true;
        }
        return runReg("query", fullKey, regView(view64)).exitCode != 0;
    }

    /**
     * Deletes a value of a registry key.
     *
     * @param valueName the value; null or "" for the key's default value
     * @param view64    true for the 64-bit registry view, false for the 32-bit view
     * @return true if the value does not exist afterwards; false if it could not be deleted or the
     *         system has no registry
     */
    public static boolean delRegValue(String root, String key, String valueName, boolean view64) {
        if (!isWindows) {
            return false;
        }
        String fullKey = regKeyPath(root, key);
        ToolResult result = valueName == null || valueName.isEmpty()
                ? runReg("delete", fullKey, "/ve", "/f", regView(view64))
                : runReg("delete", fullKey, "/v", valueName, "/f", regView(view64));
        return result.exitCode == 0 || queryRegValue(root, key, valueName, view64) == null;
    }

    /** Type and data of a registry value ({type, data}), or null if it does not exist. */
    private static String[] queryRegValue(String root, String key, String valueName, boolean view64) {
        if (!isWindows) {
            return null;
        }
        String fullKey = regKeyPath(root, key);
        ToolResult result = valueName == null || valueName.isEmpty()
                ? runReg("query", fullKey, "/ve", regView(view64))
                : runReg("query", fullKey, "/v", valueName, regView(view64));
        if (result.exitCode != 0) {
            return null;
        }
        // A value line: 4 spaces, name, 4 spaces, type, 4 spaces, data
        Pattern valueLine = Pattern.compile("^ {4}(.*?) {4}(REG_[A-Z0-9_]+)(?: {4}(.*))?$");
        for (String line : result.lines()) {
            Matcher m = valueLine.matcher(line);
            if (m.matches()) {
                String type = m.group(2);
                String data = m.group(3) == null ? "" : m.group(3);
                if ((type.equals("REG_DWORD") || type.equals("REG_QWORD")) && data.startsWith("0x")) {
                    data = Long.toString(Long.parseUnsignedLong(data.substring(2), 16));
                }
                return new String[] { type, data };
            }
        }
        return null;
    }

    /** Writes a value with the .NET registry API, which takes any data without quoting trouble. */
    private static void writeRegValue(String root, String key, String valueName, String psValue, String kind,
            boolean view64) {
        if (!isWindows) {
            throw new FlException("This system has no registry");
        }
        String script = "$base = [Microsoft.Win32.RegistryKey]::OpenBaseKey([Microsoft.Win32.RegistryHive]::"
                + registryHive(root) + ", [Microsoft.Win32.RegistryView]::" + (view64 ? "Registry64" : "Registry32") + ")\n"
                + "$key = $base.CreateSubKey(" + psQuote(trimKey(key)) + ")\n"
                + "$key.SetValue(" + psQuote(valueName == null ? "" : valueName) + ", " + psValue
                + ", [Microsoft.Win32.RegistryValueKind]::" + kind + ")\n"
                + "$key.Close()\n";
        ToolResult result = runPowerShell(script);
        if (result.exitCode != 0) {
            FlException e = new FlException("Could not write registry value");
            e.addParameterPair("key", regKeyPath(root, key));
            e.addParameterPair("value", valueName);
            e.addParameterPair("error", result.output.trim());
            throw e;
        }
    }

    private static String registryHive(String root) {
        switch (root.toUpperCase(Locale.ENGLISH)) {
            case "HKLM":
            case "HKEY_LOCAL_MACHINE":
                return "LocalMachine";
            case "HKCU":
            case "HKEY_CURRENT_USER":
                return "CurrentUser";
            case "HKCR":
            case "HKEY_CLASSES_ROOT":
                return "ClassesRoot";
            case "HKU":
            case "HKEY_USERS":
                return "Users";
            case "HKCC":
            case "HKEY_CURRENT_CONFIG":
                return "CurrentConfig";
            default:
                throw new FlException("Unknown registry root: " + root);
        }
    }

    private static String longRegKeyPath(String root, String key) {
        String longRoot;
        switch (registryHive(root)) {
            case "LocalMachine":
                longRoot = "HKEY_LOCAL_MACHINE";
                break;
            case "CurrentUser":
                longRoot = "HKEY_CURRENT_USER";
                break;
            case "ClassesRoot":
                longRoot = "HKEY_CLASSES_ROOT";
                break;
            case "Users":
                longRoot = "HKEY_USERS";
                break;
            default:
                longRoot = "HKEY_CURRENT_CONFIG";
                break;
        }
        return longRoot + "\\" + trimKey(key);
    }

    private static String regKeyPath(String root, String key) {
        return root + "\\" + trimKey(key);
    }

    /** A key path without leading or trailing backslashes. */
    private static String trimKey(String key) {
        String k = key;
        while (k.startsWith("\\")) {
            k = k.substring(1);
        }
        while (k.endsWith("\\")) {
            k = k.substring(0, k.length() - 1);
        }
        return k;
    }

    private static String regView(boolean view64) {
        return view64 ? "/reg:64" : "/reg:32";
    }

    private static ToolResult runReg(String... args) {
        String[] command = new String[args.length + 1];
        command[0] = new File(getSystemRoot(), "System32\\reg.exe").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        return runTool(getOemCharset(), command);
    }

    /** The OEM code page in which console tools such as reg.exe write their output. */
    private static synchronized Charset getOemCharset() {
        if (oemCharset == null) {
            oemCharset = Charset.defaultCharset();
            ToolResult result = runTool(StandardCharsets.US_ASCII,
                    new File(getSystemRoot(), "System32\\reg.exe").getPath(), "query",
                    "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Nls\\CodePage", "/v", "OEMCP");
            Matcher m = Pattern.compile("REG_SZ\\s+(\\d+)").matcher(result.output);
            if (result.exitCode == 0 && m.find()) {
                String cp = m.group(1);
                for (String name : new String[] { "cp" + cp, "IBM" + cp, "x-IBM" + cp, "MS" + cp, "x-windows-" + cp,
                        "windows-" + cp }) {
                    if (Charset.isSupported(name)) {
                        oemCharset = Charset.forName(name);
                        break;
                    }
                }
            }
        }
        return oemCharset;
    }

    private static String getSystemRoot() {
        String systemRoot = System.getenv("SystemRoot");
        return systemRoot == null ? "C:\\Windows" : systemRoot;
    }

    // ---------------------------------------------------------------- Windows shell

    /**
     * Creates (or replaces) a Windows shortcut (.lnk).
     *
     * @param target       the program or file the shortcut opens
     * @param arguments    the program arguments, may be null
     * @param startDir     the working folder
     * @param icon         file that holds the icon (its first icon is used)
     * @param windowStyle  0 normal window, 1 minimized, 2 maximized
     * @param shortcutPath the .lnk file to write; its folder decides who sees the shortcut, so
     *                     forAllUsers asks for nothing more
     * @param noHighlight  keep Windows from marking the shortcut as newly installed
     * @param noPin        keep users from pinning the shortcut to the taskbar or start menu
     * @param forAllUsers  the shortcut lies in an all-users folder
     * @throws FlException if the shortcut cannot be written or the system has no such shortcuts
     */
    public static void createShortcut(String target, String arguments, String startDir, String icon, int windowStyle,
            String shortcutPath, boolean noHighlight, boolean noPin, boolean forAllUsers) {
        if (!isWindows) {
            throw new FlException("This system has no .lnk shortcuts");
        }
        // WScript.Shell window styles: 1 normal, 7 minimized, 3 maximized
        int showCommand = windowStyle == 1 ? 7 : windowStyle == 2 ? 3 : 1;
        StringBuilder script = new StringBuilder()
                .append("$s = (New-Object -ComObject WScript.Shell).CreateShortcut(").append(psQuote(shortcutPath)).append(")\n")
                .append("$s.TargetPath = ").append(psQuote(target)).append('\n')
                .append("$s.Arguments = ").append(psQuote(arguments == null ? "" : arguments)).append('\n')
                .append("$s.WorkingDirectory = ").append(psQuote(startDir)).append('\n')
                .append("$s.WindowStyle = ").append(showCommand).append('\n');
        if (icon != null && new File(icon).isFile()) {
            script.append("$s.IconLocation = ").append(psQuote(icon + ",0")).append('\n');
        }
        script.append("$s.Save()\n");
        if (noHighlight || noPin) {
            script.append("Add-Type -TypeDefinition @'\n").append(SHORTCUT_FLAGS_SOURCE).append("'@\n")
                    .append("[ZentariaShortcut.Flags]::Set(").append(psQuote(shortcutPath)).append(", $")
                    .append(noHighlight).append(", $").append(noPin).append(")\n");
        }
        ToolResult result = runPowerShell(script.toString());
        if (result.exitCode != 0) {
            FlException e = new FlException("Could not create shortcut");
            e.addParameterPair("shortcut", shortcutPath);
            e.addParameterPair("error", result.output.trim());
            throw e;
        }
    }

    /**
     * Sets the shell properties System.AppUserModel.ExcludeFromShowInNewInstall (8) and
     * System.AppUserModel.PreventPinning (9) of a shortcut through its property store.
     */
    private static final String SHORTCUT_FLAGS_SOURCE = """
            using System;
            using System.Runtime.InteropServices;
            namespace ZentariaShortcut {
                public struct PropertyKey { public Guid FormatId; public int PropertyId; }
                [StructLayout(LayoutKind.Explicit)]
                public struct PropVariant {
                    [FieldOffset(0)] public ushort VarType;
                    [FieldOffset(8)] public short BoolValue;
                    [FieldOffset(8)] public IntPtr Pointer;
                    [FieldOffset(16)] public IntPtr Pointer2;
                }
                [ComImport, Guid("886D8EEB-8CF2-4446-8D02-CDBA1DBDCF99"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
                public interface IPropertyStore {
                    void GetCount(out uint count);
                    void GetAt(uint index, out PropertyKey key);
                    void GetValue(ref PropertyKey key, out PropVariant value);
                    void SetValue(ref PropertyKey key, ref PropVariant value);
                    void Commit();
                }
                public static class Flags {
                    [DllImport("shell32.dll", CharSet = CharSet.Unicode, PreserveSig = false)]
                    static extern void SHGetPropertyStoreFromParsingName(string path, IntPtr bindContext, int flags,
                        ref Guid iid, [MarshalAs(UnmanagedType.Interface)] out IPropertyStore store);
                    public static void Set(string path, bool noHighlight, bool noPin) {
                        Guid iid = typeof(IPropertyStore).GUID;
                        IPropertyStore store;
                        SHGetPropertyStoreFromParsingName(path, IntPtr.Zero, 2, ref iid, out store);
                        try {
                            Guid appUserModel = new Guid("9F4C2855-9F79-4B39-A8D0-E1D42DE1D5F3");
                            if (noHighlight) SetTrue(store, appUserModel, 8);
                            if (noPin) SetTrue(store, appUserModel, 9);
                            store.Commit();
                        } finally {
                            Marshal.ReleaseComObject(store);
                        }
                    }
                    static void SetTrue(IPropertyStore store, Guid format, int id) {
                        PropertyKey key = new PropertyKey();
                        key.FormatId = format;
                        key.PropertyId = id;
                        PropVariant value = new PropVariant();
                        value.VarType = 11;
                        value.BoolValue = -1;
                        store.SetValue(ref key, ref value);
                    }
                }
            }
            """;

    /**
     * Tells the Windows shell that file associations changed (SHChangeNotify with
     * SHCNE_ASSOCCHANGED), so Explorer shows the new icons. Elsewhere, and if the notice fails,
     * the shell just catches up later.
     */
    public static void notifyFileAssocChanged() {
        if (!isWindows) {
            return;
        }
        runPowerShell("$s = Add-Type -Name Notify -Namespace ZentariaShell -PassThru -MemberDefinition "
                + "'[DllImport(\"shell32.dll\")] public static extern void SHChangeNotify(int eventId, uint flags, IntPtr item1, IntPtr item2);'\n"
                + "$s::SHChangeNotify(0x08000000, 0, [IntPtr]::Zero, [IntPtr]::Zero)\n");
    }

    /**
     * The name of a Windows group in the language of this Windows, for example
     * "BUILTIN\Administratoren" for "BUILTIN\Administrators" on a German system. The built-in
     * groups are found by their well-known security id, other groups by their name.
     *
     * @return the local name; the given name if Windows does not know the group; null where the
     *         system has no Windows groups
     */
    public static synchronized String getLocalizedGroupName(String name) {
        if (!isWindows) {
            return null;
        }
        String localized = groupNames.get(name);
        if (localized == null) {
            String sid = BUILTIN_GROUP_SIDS.get(name.toLowerCase(Locale.ENGLISH));
            String identity = sid != null
                    ? "New-Object System.Security.Principal.SecurityIdentifier(" + psQuote(sid) + ")"
                    : "(New-Object System.Security.Principal.NTAccount(" + psQuote(name)
                            + ")).Translate([System.Security.Principal.SecurityIdentifier])";
            ToolResult result = runPowerShell("(" + identity + ").Translate([System.Security.Principal.NTAccount]).Value");
            localized = result.exitCode == 0 && !result.lastLine().isEmpty() ? result.lastLine() : name;
            groupNames.put(name, localized);
        }
        return localized;
    }

    /**
     * The desktop folder shared by all users (Windows "Common Desktop"), or null where there is
     * none.
     */
    public static String getAllUsersDesktop() {
        return getAllUsersFolder("Common Desktop", "PUBLIC", "\\Desktop");
    }

    /**
     * The start menu programs folder shared by all users (Windows "Common Programs"), or null
     * where there is none.
     */
    public static String getAllUsersStartMenuPrograms() {
        return getAllUsersFolder("Common Programs", "ProgramData", "\\Microsoft\\Windows\\Start Menu\\Programs");
    }

    /**
     * The shell folder of the registry value, else the folder below the environment variable's
     * folder; null where there is neither, and on systems other than Windows.
     */
    private static String getAllUsersFolder(String shellFolder, String baseVariable, String below) {
        if (!isWindows) {
            return null;
        }
        String path = getRegKey("HKLM", SHELL_FOLDERS_KEY, shellFolder, true);
        if (path == null && System.getenv(baseVariable) != null) {
            path = System.getenv(baseVariable) + below;
        }
        return path;
    }

    private static final String SHELL_FOLDERS_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";

    // ---------------------------------------------------------------- running tools

    /** Exit code and output of a tool run; exit code -1 if it could not run or timed out. */
    private static final class ToolResult {
        final int exitCode;
        final String output;

        ToolResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        String[] lines() {
            return output.split("\\r?\\n");
        }

        /** The last line that is not blank, trimmed, or "". */
        String lastLine() {
            String[] lines = lines();
            for (int i = lines.length - 1; i >= 0; i--) {
                if (!lines[i].trim().isEmpty()) {
                    return lines[i].trim();
                }
            }
            return "";
        }
    }

    /** Runs a tool to its end (at most two minutes), with its error output in its output. */
    private static ToolResult runTool(Charset charset, String... command) {
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
        } catch (IOException e) {
            return new ToolResult(-1, e.toString());
        }
        final InputStream in = process.getInputStream();
        CompletableFuture<byte[]> output = CompletableFuture.supplyAsync(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                in.transferTo(bytes);
            } catch (IOException e) {
                // the process ended or was ended
            }
            return bytes.toByteArray();
        });
        try {
            if (!process.waitFor(TOOL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return new ToolResult(-1, "Timed out: " + command[0]);
            }
            return new ToolResult(process.exitValue(), new String(output.get(), charset));
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return new ToolResult(-1, "Interrupted: " + command[0]);
        } catch (Exception e) {
            return new ToolResult(process.exitValue(), "");
        }
    }

    /**
     * Runs a PowerShell script that stops at the first error. Its output is read as UTF-8; a
     * failing script exits with 1 and writes the error message.
     */
    private static ToolResult runPowerShell(String script) {
        return runTool(StandardCharsets.UTF_8, powerShellCommand(script));
    }

    /** The command that runs the script as runPowerShell does, program first. */
    public static String[] powerShellCommand(String script) {
        String full = "try { [Console]::OutputEncoding = [System.Text.Encoding]::UTF8 } catch { }\n"
                + "$ErrorActionPreference = 'Stop'\n"
                + "try {\n" + script + "\n} catch { [Console]::Out.WriteLine($_.Exception.Message); exit 1 }\n";
        String encoded = Base64.getEncoder().encodeToString(full.getBytes(StandardCharsets.UTF_16LE));
        String powerShell = new File(getSystemRoot(), "System32\\WindowsPowerShell\\v1.0\\powershell.exe").getPath();
        return new String[] { powerShell, "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded };
    }

    /** A PowerShell string literal that holds the text as it stands. */
    public static String psQuote(String text) {
        StringBuilder quoted = new StringBuilder("'");
        for (char c : text.toCharArray()) {
            // PowerShell takes the typographic single quotes as quotes too
            if (c == '\'' || c == '\u2018' || c == '\u2019' || c == '\u201A' || c == '\u201B') {
                quoted.append(c);
            }
            quoted.append(c);
        }
        return quoted.append('\'').toString();
    }

    /** True if a version "major.minor..." is at least the given one. */
    private static boolean isVersionAtLeast(String version, int major, int minor) {
        Matcher m = Pattern.compile("^(\\d+)(?:\\.(\\d+))?").matcher(version);
        if (!m.find()) {
            return false;
        }
        int vMajor = Integer.parseInt(m.group(1));
        int vMinor = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        return vMajor > major || (vMajor == major && vMinor >= minor);
    }
}
