/*
 * Static helpers used across the installer: checking and inspecting installation folders, reading
 * license types from a vendor string and rebuilding that string from the selected install sets,
 * reading and writing size files, deleting trees, downloading files over HTTP with resume,
 * fallback addresses and checksum checks, and probing the host for license services, running
 * launchers and pending reboots. Most logging goes through the installer instance in
 * FlInstaller.installer, and the level-specific log helpers print to standard output while it is
 * null. The mutable static state is the last free-disk result, the last logged date, the
 * install-completed flag and the DVD root provider. A run is expected to call setInstallCompleted
 * once it succeeds and then finishInstall, which turns that flag and the logged warnings, errors
 * and fatals into the process exit code.
 */
package com.zentaria.install;

import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.proxy.ProxyConnector;
import com.zentaria.nativejni.util.FlLicense;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.classes.ProcessRunner;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.installer.CommandExecutor;
import com.zentaria.util.installer.InstallLog;
import com.zentaria.util.installer.PathValidator;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.installer.UserInteraction;
import com.zentaria.util.license.LicenseChecker;
import com.zentaria.util.license.LicenseFileUtil;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.CollectionUtil;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.FlStringUtil;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.swing.JFrame;

public class FlInstallUtil {

	/**
	 * Holds the result of the most recent freeDiskSpace call, -1 when the size could not be
	 * determined; it is -1 before any check.
	 */
	private static long lastFreeDisk = -1;

	/**
	 * Return the install root, taking a file and returning the parent folder which is a ZENTARIA installation, containing the folder 'archives'.<br>
	 * Will walk up the tree, returning the first valid installation root found. An empty string will be returned if no such folder is found. <p>
	 */
	public static final String findInstallRoot(String path) {
		// Null or blank input returns the empty string at once, so callers can pass unchecked
		// text.
		if (path == null || path.trim().isEmpty()) return "";
		File f = new File(path);
		while (f != null && f.exists() && !hasArchivesDir(f)) f = f.getParentFile();
		// The walk stops at the first existing folder holding an 'archives' entry, at a path that
		// does not exist, or above the file-system root, and only the first case gives a result.
		// For example, with '/opt/app/archives' present, '/opt/app/bin/tool' resolves to
		// '/opt/app', while a starting path that does not exist returns the empty string.
		if (f == null || !f.exists() || !hasArchivesDir(f)) return "";
		return f.getAbsolutePath();
	}

	/**
	 * Only checks that an entry named 'archives' exists; it may be a file as well as a folder.
	 */
	private static final boolean hasArchivesDir(File f) {
		return new File(f, "archives").exists();
	}

	/**
	 * Requires a second character that is a comma, so at least two characters; anything else is
	 * rejected before LicenseFileUtil.isTrial decides.
	 */
	public static boolean isTrialVendorString(String vendorString) throws FlInstException {
		if (vendorString.length() < 2 || vendorString.charAt(1) != ',')
			throw new FlInstException("Malformed vendorstring");
		return LicenseFileUtil.isTrial(vendorString);
	}

	/**
	 * Store registry values corresponding to what licensetypes are available.
	 */
	public static void storeLicenseTypes(FlInstallRegistry registry, String vendorString) {
		final String pre = "license.";
		final int len = vendorString == null ? 0 : vendorString.length();
		LicenseType ltypes[] = LicenseType.values();
		// Every license.<type> flag is cleared first, so a type enabled by a previously stored
		// vendor string never stays enabled when the new string is malformed or no longer grants
		// it.
		for (int i = 0; i < ltypes.length; i++)
			registry.setBoolean(pre + ltypes[i].toString(), false);

		// Try to extract license info from vendorstring.
		if (len < 2 || vendorString.charAt(1) != ',') {
			// A missing or malformed string leaves all type flags false and clears the stored
			// string; license.istrial keeps whatever value it had.
			registry.setString(pre + "vendorstr", "");
			return;
		}

		// The format was already checked above, so the exception is not expected here; it is
		// swallowed so the per-type flags are still written.
		try {
			registry.setBoolean(pre + "istrial", isTrialVendorString(vendorString));
		} catch (FlInstException e) {
			// Ignore malformed vendor strings.
		}

		// Each type is asked of LicenseChecker separately, so the registry ends with one boolean
		// per LicenseType value plus the raw string under license.vendorstr, which getVendorString
		// reads back.
		for (int i = 0; i < ltypes.length; i++) {
			boolean enabled =
					LicenseChecker.isLicensed(vendorString, ltypes[i]);
			registry.setBoolean(pre + ltypes[i].toString(), enabled);
		}
		registry.setString(pre + "vendorstr", vendorString);
	}

	/**
	 * Read the vendorstring from the given registry.
	 */
	public static String getVendorString(FlInstallRegistry registry) {
		return registry.getString("license.vendorstr");
	}

	/**
	 * Get an array of license types (human readable) from the vendor string.
	 */
	public static String[] getLicenseDescriptions(String vendorString) {
		return listLicenseDescriptions(vendorString, LicenseType.values());
	}

	/**
	 * Get an array of Model Manager Server license types (human readable) from
	 * the given vendor string.
	 */
	public static String[] getModelManagerServerDescriptions(String vendorString) {
		return listLicenseDescriptions(vendorString, LicenseType.MODELMANAGERSERVER);
	}

	/**
	 * Returns English descriptions in the order of the given types, skipping the two internal
	 * types, beta types, types the vendor string does not license and types with an empty
	 * description; an empty array results when nothing qualifies.
	 */
	private static String[] listLicenseDescriptions(String vendorString,
			LicenseType... types) {
		ArrayList<String> licenses = new ArrayList<>(types.length);
		for (LicenseType lt : types) {
			if (LicenseType.CLUSTERNODE.equals(lt)
					|| LicenseType.COMSOLUSER.equals(lt)) {
				continue; // Don't show cluster node and ZENTARIA user types
			}
			if (lt.isBeta()) {
				continue; // Don't show beta products to users
			}
			if (!LicenseChecker.isLicensed(vendorString, lt)) {
				continue;
			}
			String descr = lt.getEnglishDescription();
			if (descr.length() != 0) licenses.add(descr);
		}

		return licenses.toArray(new String[0]);
	}

	/**
	 * Choose the installation folder (use existing one or create a new one)
	 */
	public static File chooseInstallFolder(Component parent, String title,
			boolean isNewInstall) {
		// The dialog key differs between a new install and picking an existing installation; the
		// text after '#' is an argument joined to the key, the same form used by the LocaleManager
		// calls in this class.
		return InstallUtil.chooseDirectory(parent,
				isNewInstall ? "Destination_folder"
						: "Select_an_existing_X_multiphysics_or_server_installation_folder#ZENTARIA 6.1",
				title, isNewInstall, false);
	}

	/**
	 * Validate the given destination folder. If not valid, throw an exception.
	 */
	public static void validateDestination(String path) throws FlInstException {
		// Syntax checks run first, so a bad path is rejected without touching the disk.
		checkDestinationPath(path);
		try {
			File folder = new File(path);
			// Resolving the canonical path makes malformed paths raise an IOException, which ends
			// up under the invalid-destination heading below.
			folder.getCanonicalPath();
			// An existing empty folder is accepted; a folder with any content is not.
			if (folder.exists() && !FlFileUtil.isEmptyDir(folder)) {
				throw new IOException(
						LocaleManager.translate("Installation_folder_must_be_empty"));
			}
			// The folder is created here as a side effect of validation and remains after a
			// successful check.
			if (!FlFileUtil.createDirectories(folder)) {
				throw new IOException(LocaleManager
						.translate("Cannot_create_installation_folder_X#" + folder.getPath()));
			}
			// On Linux and macOS the destination must support symbolic links; canCreateSymlink
			// tests this with a throw-away link.
			if ((SystemUtil.isLinux || SystemUtil.isMacOSX) && !canCreateSymlink(folder)) {
				throw new IOException(LocaleManager.translate("Cannot_create_symbolic_link"));
			}
		} catch (IOException e) {
			// Every IOException message from the steps above is placed under the common
			// invalid-destination heading.
			throw new FlInstException("#"
					+ LocaleManager.translate("Invalid_destination_folder") + "\n"
					+ e.getMessage());
		}
	}

	/**
	 * The rules run in order, empty path, non-Latin characters, forbidden characters, then spaces
	 * on Linux only, and the first failing rule decides the message.
	 */
	private static void checkDestinationPath(String path) throws FlInstException {
		if (path.isEmpty()) {
			throw new FlInstException("#"
					+ LocaleManager.translate("Invalid_destination_folder") + "\n"
					+ LocaleManager.translate("The_path_must_not_be_empty"));
		}
		if (!PathValidator.isLatinPath(path)) {
			throw new FlInstException("#"
					+ LocaleManager.translate("Invalid_destination_folder") + "\n"
					+ LocaleManager.translate("The_path_must_not_contain_non-Latin_characters"));
		}
		// File.pathSeparator depends on the platform, so ':' is forbidden on Unix-like systems and
		// ';' on Windows, next to '!' and '#'.
		final String[] illegalChars = new String[] { "!", "#", File.pathSeparator,
		};
		for (String illegal : illegalChars) {
			if (path.contains(illegal)) {
				// The whole list is put into the message, not only the character that was found.
				String illegalList = FlStringUtil.join(illegalChars, " ");
				throw new FlInstException("#"
						+ LocaleManager.translate("Invalid_destination_folder") + "\n"
						+ LocaleManager.translate("The_path_must_not_contain_any_of_the_following_characters")
						+ " " + illegalList);
			}
		}
		if (SystemUtil.isLinux) {
			if (path.contains(" ")) {
				throw new FlInstException("#"
						+ LocaleManager.translate("Invalid_destination_folder") + "\n"
						+ LocaleManager.translate("The_path_must_not_contain_space_characters"));
			}
		}
	}

	/**
	 * Try to open URL in browser. On Linux, known browser executables found
	 * in the PATH are tried if the desktop browse action is not available.
	 */
	public static void openInBrowser(URL url) {
		// The desktop browse action is tried first; a failure there is only logged so the Linux
		// fallback can still run.
		try {
			Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
			if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
				desktop.browse(url.toURI());
				return;
			}
		} catch (Exception e) {
			logInfo(e.getMessage());
		}
		// On Linux the first candidate that findExecutableInPath locates is started with the URL
		// as its only argument; later candidates are not tried even if that process fails, and the
		// process is not waited for.
		if (SystemUtil.isLinux) {
			try {
				String[] viewers = new String[] { "xdg-open", "sensible-browser", "firefox",
						"firefox-esr", "google-chrome", "chromium-browser", "chromium",
						"iceweasel", "konqueror", "arora", "epiphany", "galeon" };
				for (String viewer : viewers) {
					final String fullPath = findExecutableInPath(viewer);
					if (fullPath != null) {
						ProcessBuilder pb = new ProcessBuilder(fullPath, url.toString());
						ProcessRunner.prepare(pb);
						pb.start();
						break;
					}
				}
			} catch (Exception e) {
				logInfo(e.getMessage());
			}
		}
	}

	/**
	 * PATH entries are searched in order and the first existing executable file wins; null means
	 * PATH is unset or nothing matched.
	 */
	private static String findExecutableInPath(String name) {
		final String pathEnv = System.getenv("PATH");
		if (pathEnv != null) {
			final String[] pathDirs = pathEnv.split(File.pathSeparator);
			for (String dir : pathDirs) {
				final File file = new File(dir, name);
				if (file.exists() && file.canExecute()) return file.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Creates the missing folders, makes a symbolic link named 'link' pointing at a 'target' entry
	 * that does not exist, then deletes the link. A dangling link is enough, since the test is
	 * only whether links can be created at that location.
	 */
	private static boolean canCreateSymlink(File folder) {
		ArrayList<File> createdFiles = new ArrayList<>();
		try {
			File top = folder;
			// Records each missing level, deepest first, until an existing ancestor or the root is
			// reached; the finally block deletes them in that order, which works because each
			// folder is empty once its child is gone.
			while (!top.exists()) {
				createdFiles.add(top);
				File term = top.getParentFile();
				if (term != null && term != top)
					top = term;
				else
					break;
			}
			if (folder.exists() || folder.mkdirs()) {
				Path link = Paths.get(folder.getAbsolutePath(), "link");
				Files.createSymbolicLink(link, Paths.get(folder.getAbsolutePath(), "target"));
				link.toFile().delete();
				return true;
			}
		} catch (IOException e) {
			logException(e);
		} catch (UnsupportedOperationException e) {
			// Platforms without symbolic link support raise UnsupportedOperationException, which
			// counts as a failed test.
			logException(e);
		} finally {
			for (int i = 0; i < createdFiles.size(); i++)
				createdFiles.get(i).delete();
		}
		return false;
	}

	/**
	 * Verify the installation folder
	 */
	public static void verifyInstallFolder(FlInstaller installer, String path)
			throws FlInstException {
		// Delegates with the build-number check on and the 'must be an existing installation'
		// message variant.
		verifyInstallFolderStrict(installer, path, false, false);
	}

	/**
	 * Verify the installation folder. Very strict ("activation only" and update cases)
	 */
	public static void verifyInstallFolderStrict(FlInstaller installer, String path,
			boolean ignoreVersionCheck, boolean forceNew) throws FlInstException {

		// Unlike validateDestination, this path must already hold an installation and is never
		// created here.
		if (!PathValidator.isLatinPath(path)) {
			throw new FlInstException("#"
					+ LocaleManager.translate("Invalid_destination_folder") + "\n"
					+ LocaleManager.translate("The_path_must_not_contain_non-Latin_characters."));
		}

		try {
			File folder = new File(path);
			// Resolving the canonical path turns malformed paths into an IOException reported
			// under the invalid-destination heading.
			folder.getCanonicalPath();
			if (!folder.exists()) {
				throw new IOException(
						LocaleManager.translate("Installation_folder_does_not_exist_X#" + folder.getPath()));
			}
			if (!FlFileUtil.isAccessibleDir(folder)) {
				throw new IOException(
						LocaleManager.translate("Cannot_access_installation_folder"));
			}
			// For a database-server install the folder must not already hold an install directory
			// as judged by InstallType.hasInstallDir.
			if (installer.isInstallDbServer() && InstallType.hasInstallDir(folder)) {
				throw new IOException(LocaleManager.translate(
						"The_folder_must_be_an_existing_X_folder#ZENTARIA Model Manager Server 6.1"));
			}

			// A regular DVD requires that install directory; forceNew only selects which message
			// invalidFolderException builds.
			if (installer.getDvdInfo().isRegular() && !InstallType.hasInstallDir(folder)) {
				throw invalidFolderException(forceNew);
			}

			// The license folder is required unless a runtime is being installed, while
			// uninstall/isl is required in every case.
			if (!FlFileUtil.isAccessibleDir(new File(folder, "license"))
					&& !installer.isInstallRuntime()) {
				throw invalidFolderException(forceNew);
			}
			if (!FlFileUtil.isAccessibleDir(new File(new File(folder, "uninstall"), "isl"))) {
				throw invalidFolderException(forceNew);
			}
			// The detected install type is stored on the installer so later steps can default to
			// it; runtime installs skip detection.
			if (!installer.isInstallRuntime()) {
				// Inspect the existing installation to determine what to
				// default to.
				installer.setExistingInstallType(InstallType.detect(folder));
			}

			FlInstallRegistry registry = installer.registry();
			// readInstallVersion throws FlInstException itself when the version cannot be read,
			// and that exception passes the IOException handler below untouched.
			VersionInfo current = readInstallVersion(folder);

			// Name and major version must always match the installer's registry; the build must
			// also match unless ignoreVersionCheck is set. For example, an existing X.6.200
			// against an installer X.6.210 fails the strict check but passes with
			// ignoreVersionCheck, while X.5.210 fails either way.
			final boolean versionOK = current.getName().equals(registry.getString("version.name"))
					&& current.getMajor() == registry.getInt("version.major")
					&& (current.getBuild() == registry.getInt("version.build")
							|| ignoreVersionCheck);
			if (!versionOK) {
				final String installerVersion =
						formatVersion(registry.getString("version.name"), registry.getInt("version.major"),
								registry.getInt("version.build"));
				final String existingVersion =
						formatVersion(current.getName(), current.getMajor(), current.getBuild());

				// The message shows both versions in the name.major.build form built by
				// formatVersion.
				String msg1 = "#"
						+ LocaleManager.translate("Invalid_destination_folder") + "\n"
						+ LocaleManager.translate("Wrong_version_of_existing_X_folder.#ZENTARIA 6.1") + "\n";
				String msg2 =
						LocaleManager
								.translate("Existing_X_folder_version_Y#ZENTARIA 6.1#"
										+ existingVersion)
										+ "\n"
										+ LocaleManager.translate("ZENTARIA_installer_version#"
												+ installerVersion);
				throw new FlInstException(msg1 + msg2);
			}
		} catch (IOException e) {
			throw new FlInstException("#"
					+ LocaleManager.translate("Invalid_destination_folder") + "\n"
					+ e.getMessage());
		}
	}

	/**
	 * Returns instead of throwing so call sites can write 'throw invalidFolderException(...)' and
	 * the compiler sees that branch end.
	 */
	private static IOException invalidFolderException(boolean installNew)
			throws IOException {
		String msg =
				installNew
						? "The_installation_folder_must_be_empty_or_contain_an_existing_X_Multiphysics_or_Server_installation."
						: "The_folder_must_be_an_existing_X_Multiphysics_or_Server_folder.";
		return new IOException(LocaleManager.translate(msg + "#" + "ZENTARIA 6.1"));
	}

	/**
	 * @param name version name
	 * @param major major version
	 * @param build build version
	 * @return version as a string "name.major.build"
	 */
	private static String formatVersion(String name, int major, int build) {
		return name + "." + major + "." + build;
	}

	/**
	 * Immutable name, major and build triple; equals and hashCode use all three, and a null name
	 * equals only another null name.
	 */
	public static class VersionInfo {

		private final String name;
		private final int major;
		private final int build;

		public VersionInfo(String name, int major, int build) {
			this.name = name;
			this.major = major;
			this.build = build;
		}

		public String getName() {
			return name;
		}

		public int getMajor() {
			return major;
		}

		public int getBuild() {
			return build;
		}

		/**
		 * @return short version name
		 */
		public String getShortName() {
			return FlVersion.nameToShortName(name);
		}

		/**
		 * @return short name, major and build joined by "."
		 */
		public String getVersionString() {
			return getShortName() + "." + getMajor() + "." + getBuild();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			VersionInfo other = (VersionInfo) obj;
			if (build != other.build) return false;
			if (major != other.major) return false;
			if (name == null) {
				if (other.name != null) return false;
			} else if (!name.equals(other.name)) return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + build;
			result = prime * result + major;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		/**
		 * Reads ver.name, ver.major and ver.build from a properties file; a missing or unreadable
		 * file gives a null name and -1 for both numbers. Parsing stops at the first bad number,
		 * so a valid name with a bad major keeps the name and leaves major and build at -1.
		 */
		public static VersionInfo readFromFile(File file) {
			String name = null;
			int major = -1, build = -1;
			if (FlFileUtil.isReadableFile(file)) {
				Properties verprop = new Properties();
				try (FileInputStream input = new FileInputStream(file)) {
					verprop.load(input);
					name = verprop.getProperty("ver.name");
					major = Integer.parseInt(verprop.getProperty("ver.major"));
					build = Integer.parseInt(verprop.getProperty("ver.build"));
				} catch (IOException | NumberFormatException e) {
					// Keep defaults.
				}
			}
			return new VersionInfo(name, major, build);
		}

		/**
		 * Unlike readFromFile, a missing or non-numeric major or build here throws
		 * NumberFormatException to the caller.
		 */
		public static VersionInfo fromRegistry(FlInstallRegistry registry) {
			String name = registry.getString("version.name");
			int major = Integer.parseInt(registry.getString("version.major"));
			int build = Integer.parseInt(registry.getString("version.build"));
			return new VersionInfo(name, major, build);
		}
	}

	/**
	 * Supplies the root folder for a disc number; getDvdRootDir2 uses the instance set through
	 * setDvdRootProvider and treats a null answer as unknown.
	 */
	public static interface DvdRootProvider {
		File getDvdRootDir(int discId);
	}

	/**
	 * Read the version from the "uninstall/fl.ver" file of the given installation folder.
	 */
	public static VersionInfo readInstallVersion(File folder) throws FlInstException {
		// The version file sits at uninstall/fl.ver under the installation folder.
		File ver = new File(getUninstallDir(folder), "fl.ver");
		VersionInfo verinfo = VersionInfo.readFromFile(ver);
		String name = verinfo.getName();
		int major = verinfo.getMajor();
		int build = verinfo.getBuild();

		// Any default left by readFromFile means the version is unknown, and the folder is
		// rejected.
		if (name == null || major < 0 || build < 0) {
			throw new FlInstException("#"
					+ LocaleManager.translate("Invalid_destination_folder") + "\n"
					+ LocaleManager.translate("Cannot_determine_version_of_existing_X_folder.#ZENTARIA 6.1"));
		}
		return new VersionInfo(name, major, build);
	}

	/**
	 * Return the amount of free disk space in the destination folder (or as close as possible) in bytes.
	 * Returns -1 if unknown.
	 */
	public static long freeDiskSpace(String destination) {
		// A trailing separator is added to non-empty input before nearestExistingDir looks for the
		// closest existing folder; if none is found the empty path is passed to
		// SystemUtil.getFreeDisk.
		if (!destination.isEmpty() && !destination.endsWith(File.separator))
			destination = destination + File.separator;
		File nearestParentDir = FlFileUtil.nearestExistingDir(new File(destination));
		String nearestDest = nearestParentDir == null ? "" : nearestParentDir.getAbsolutePath();

		long free = -1;
		try {
			logInfo("Checking free disk space on " + nearestDest);
			// Any Throwable, not only IOException, is logged and leaves the result at -1.
			free = SystemUtil.getFreeDisk(nearestDest);
		} catch (Throwable e) {
			logInfo(" - Failed to check free disk:\n - " + e.toString());
		}

		logInfo(" - free disk space: " + formatMegabytes(free));
		lastFreeDisk = free;
		return lastFreeDisk;
	}

	public static String formatMegabytes(long bytes) {
		// Bytes are divided by 1024 squared and rounded up, so a partial megabyte counts as a
		// whole one: 1,572,864 bytes is 1.5 and prints as '2 MB', and 0 bytes prints as '0 MB'.
		double megaBytes = bytes / Math.pow(1024, 2d);
		megaBytes = Math.ceil(megaBytes);
		DecimalFormat df = new DecimalFormat("#");
		return df.format(megaBytes) + " MB";
	}

	/**
	 * Method returning the location of the "SystemRoot" environment variable if possible, "C:\Windows" otherwise.<br>
	 * To be used for SC.exe, for instance.<p>
	 */
	public static String getSystemRoot() {
		// A missing SystemRoot variable falls back to the usual Windows folder; the result builds
		// the sc.exe path used by the license-service helpers.
		String systemRoot = SystemUtil.getEnvironmentVariable("SystemRoot");
		if (systemRoot == null) { systemRoot = "C:\\Windows"; }
		return systemRoot;
	}

	/**
	 * Return the system temporary folder.
	 */
	public static String getSystemTempDir() {
		return SystemUtil.getSystemTempDir();
	}

	/**
	 * Find an available path based on the specified one. If the specified
	 * path already exists and is not an empty folder, it will keep appending
	 * numbers to it until such a path is found.
	 */
	public static String findAvailablePath(String path) {
		// Suffixes are added to the original path, not to the last candidate: if 'dir' and
		// 'dir_copy1' both exist with content, the result is 'dir_copy2'. A missing path or an
		// empty folder is returned as is, in absolute form.
		int i = 1;
		File f = new File(path);
		while (f.exists() && !FlFileUtil.isEmptyDir(f)) {
			f = new File(path + "_copy" + i++);
		}
		return f.getAbsolutePath();
	}

	/**
	 * Return Matlab root, or an empty string if unknown.
	 */
	public static String getMatlabLocation() {
		// A null location from InstallUtil becomes the empty string, so callers never see null.
		String location = InstallUtil.getInstance().matlabLocation();
		if (location == null) location = "";
		return location;
	}

	/**
	 * Return Proe root, or an empty string if unknown.
	 */
	public static String getProeLocation() {
		// Same null-to-empty mapping as getMatlabLocation.
		String location = InstallUtil.getInstance().proeLocation();
		if (location == null) location = "";
		return location;
	}

	public static String getRuntimeFolderName() {
		return "v61runtime";
	}

	public static String readRegistryValue(String key, String value) {
		// Reads under HKLM; when the first lookup returns null it retries through the overload
		// with the extra boolean flag set, and the result, possibly still null, is logged.
		logInfo("Reading registry HKLM\\" + key + "\\" + value);
		String result = SystemUtil.getRegKey("HKLM", key, value);
		if (result == null)
			result = SystemUtil.getRegKey("HKLM", key, value, true);
		logInfo(" - value: " + result);
		return result;
	}

	public static ArrayList<String> getInfoMessages() {
		// These four getters read the log of FlInstaller.installer, so the installer instance must
		// exist.
		return FlInstaller.installer.getLog().getMessages();
	}

	public static ArrayList<String> getWarningMessages() {
		return FlInstaller.installer.getLog().getWarnings();
	}

	public static ArrayList<String> getErrorMessages() {
		return FlInstaller.installer.getLog().getErrors();
	}

	public static ArrayList<String> getFatalMessages() {
		return FlInstaller.installer.getLog().getFatalErrors();
	}

	public static void logWarning(String info) {
		// Each log helper stamps the line through formatLogLine first; before the installer
		// instance exists the line goes to standard output with a level prefix.
		info = formatLogLine(info);
		if (FlInstaller.installer != null) {
			FlInstaller.installer.getLog().addWarning(info);
		} else {
			System.out.println("Warning: " + info);
		}
	}

	public static void logError(String info) {
		info = formatLogLine(info);
		if (FlInstaller.installer != null) {
			FlInstaller.installer.getLog().addError(info);
		} else {
			System.out.println("Error: " + info);
		}
	}

	public static void logFatal(String info) {
		info = formatLogLine(info);
		if (FlInstaller.installer != null) {
			FlInstaller.installer.getLog().addFatalError(info);
		} else {
			System.out.println("Fatal: " + info);
		}
	}

	public static void logException(Throwable throwable) {
		// Unlike the other log helpers this one has no standard-output fallback, so
		// FlInstaller.installer must be set.
		FlInstaller.installer.getLog().logException(throwable);
	}

	public static void logInfo(String info) {
		info = formatLogLine(info);
		if (FlInstaller.installer != null) {
			FlInstaller.installer.getLog().logLine(info);
		} else {
			System.out.println(info);
		}
	}

	public static void showLogFrame(FlInstallRegistry registry, JFrame frame) {
		FlInstaller.installer.getLog().showLog(registry, frame);
	}

	public static String buildLogReport(FlInstallRegistry registry) {
		return FlInstaller.installer.getLog().buildSummary(registry);
	}

	public static String getLogString() {
		return FlInstaller.installer.getLog().getLogFilePath();
	}

	public static InstallLog getLog() {
		return FlInstaller.installer.getLog();
	}

	/**
	 * Build the vendor string based on the current user's install sets.
	 * The new vendor string is not used for the current install.
	 */
	public static String buildVendorString(FlInstaller inst) {

		// Builds sixteen hex digits, one per element of version, each holding up to four flags.
		// The first flag of each digit uses '++' on a zero element, which has the same effect as
		// setting bit 0x01.
		final boolean isServer = inst.isInstallServer();
		final boolean isUnix = (SystemUtil.isLinux || SystemUtil.isMacOSX);
		String orig = inst.registry().getString("license.vendorstr");
		// Each element stays between 0 and 15 because only bits 0x01 to 0x08 are set, so
		// Integer.toHexString below yields exactly one character per element.
		final int version[] = new int[16];
		logInfo("Creating vendor string based on installed products.");
		// A database-server install sets only bit 0x08 of digit 14, and only when that group is
		// selected; every other digit stays 0.
		if (inst.isInstallDbServer()) {
			if (inst.getInstallSetGroup(InstallSetType.DBSERVER).isSelected()) version[14] |= 0x08;
		} else {
			if (inst.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected()) ++version[0];
			// On macOS bit 0x04 of digit 0 is also kept when the original string had it and
			// MPH_ROOT is selected.
			if (inst.getInstallSetGroup(InstallSetType.CLUSTER_ROOT).isSelected()
					|| (SystemUtil.isMacOSX && hasVendorFlag(orig, 0, 0x04)
							&& inst.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected()))
				version[0] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.OPTLAB_ROOT).isSelected()) version[0] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.CHEM_ROOT).isSelected()) ++version[1];
			if (inst.getInstallSetGroup(InstallSetType.SME_ROOT).isSelected()) version[1] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.HT_ROOT).isSelected()) version[1] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.SSF_ROOT).isSelected()) version[1] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.MEMS_ROOT).isSelected()) ++version[2];
			if (inst.getInstallSetGroup(InstallSetType.ACO_ROOT).isSelected()) version[2] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.ACDC_ROOT).isSelected()) version[2] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.RF_ROOT).isSelected()) version[2] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.CFD_ROOT).isSelected()) ++version[3];
			if (inst.getInstallSetGroup(InstallSetType.PLASMA_ROOT).isSelected()) version[3] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.MATLIB_ROOT).isSelected()) version[3] |= 0x04;
			if (hasAnyCadInstalled(inst))
				++version[4];
			// For several groups the bit is carried over from the original string on server or
			// Unix-like installs even when the group is not selected; hasVendorFlag reads the old
			// digit for this.
			if (inst.getInstallSetGroup(InstallSetType.LLAC_ROOT).isSelected()
					|| ((isServer || isUnix) && hasVendorFlag(orig, 4, 0x02)))
				version[4] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.TRANSL_CATIA5_CAD).isSelected()
					|| inst.getInstallSetGroup(InstallSetType.TRANSL_CATIA5_INV).isSelected()
					|| inst.getInstallSetGroup(InstallSetType.TRANSL_CATIA5_PROE).isSelected()
					|| inst.getInstallSetGroup(InstallSetType.TRANSL_CATIA5_SW).isSelected()
					|| inst.getInstallSetGroup(InstallSetType.TRANSL_CATIA5_AC).isSelected()
					|| inst.getInstallSetGroup(InstallSetType.TRANSL_CATIA5_SC).isSelected()
					|| inst.getInstallSetGroup(InstallSetType.TRANSL_CATIA5_SE).isSelected()
					|| inst.getInstallSetGroup(InstallSetType.TRANSL_CATIA5_CP).isSelected()
					|| inst.getInstallSetGroup(InstallSetType.TRANSL_CATIA5_REVIT).isSelected())
				version[4] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.PARTICLE_ROOT).isSelected()) ++version[5];
			if (inst.getInstallSetGroup(InstallSetType.GEOMECH_ROOT).isSelected()) version[5] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.MFL_ROOT).isSelected()) version[5] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.EDECM_ROOT).isSelected()) version[5] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.LLSW_ROOT).isSelected()
					|| ((isServer || isUnix) && hasVendorFlag(orig, 6, 0x01)))
				++version[6];
			if (inst.getInstallSetGroup(InstallSetType.LLPROE_ROOT).isSelected()
					|| ((isServer || isUnix) && hasVendorFlag(orig, 6, 0x02)))
				version[6] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.LLINV_ROOT).isSelected()
					|| ((isServer || isUnix) && hasVendorFlag(orig, 6, 0x04)))
				version[6] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.MATLAB_ROOT).isSelected()) version[6] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.NSM_MEMS).isSelected()
					|| inst.getInstallSetGroup(InstallSetType.NSM_SME).isSelected())
				++version[7];
			if (inst.getInstallSetGroup(InstallSetType.CORR_ROOT).isSelected()) version[7] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.PIPE_ROOT).isSelected()) version[7] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.LLCREOP_ROOT).isSelected()
					|| ((isServer || isUnix) && hasVendorFlag(orig, 7, 0x08)))
				version[7] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.FATIGUE_ROOT).isSelected()) ++version[8];
			// Here the carry-over applies to server installs only, not to Unix-like ones.
			if (inst.getInstallSetGroup(InstallSetType.LLEXCEL_ROOT).isSelected()
					|| (isServer && hasVendorFlag(orig, 8, 0x02)))
				version[8] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.MIXER_ROOT).isSelected()) version[8] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.RAY_OPTICS_ROOT).isSelected()) version[8] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.LLSE_ROOT).isSelected()
					|| ((isServer || isUnix) && hasVendorFlag(orig, 9, 0x01)))
				++version[9];
			if (inst.getInstallSetGroup(InstallSetType.DESIGN_ROOT).isSelected()) version[9] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.MULTIBODYDYNAMICS_ROOT).isSelected()) version[9] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.SEMICONDUCTOR_ROOT).isSelected()) ++version[10];
			if (inst.getInstallSetGroup(InstallSetType.ECAD_ROOT).isSelected()) version[10] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.WAVE_OPTICS_ROOT).isSelected()) version[10] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.MOLECULARFLOW_ROOT).isSelected()) version[10] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.ELECTROCHEMISTRY_ROOT).isSelected()) ++version[11];
			// Server installs always set bits 0x02 and 0x08 of digit 11, whatever is selected.
			if (isServer) version[11] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.LLREVIT_ROOT).isSelected()
					|| ((isServer || isUnix) && hasVendorFlag(orig, 11, 0x04)))
				version[11] |= 0x04;
			if (isServer) version[11] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.ROTOR_ROOT).isSelected()) ++version[12];
			if (inst.getInstallSetGroup(InstallSetType.COMPMAT_MEMS).isSelected()
					|| inst.getInstallSetGroup(InstallSetType.COMPMAT_SME).isSelected())
				version[12] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.LLSIMULINK_ROOT).isSelected()) version[12] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.COMSOLCOMPILER).isSelected()) version[12] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.POROUS_ROOT).isSelected()) ++version[13];
			if (inst.getInstallSetGroup(InstallSetType.METPROC_ROOT).isSelected()) version[13] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.BATTERY_ROOT).isSelected()) version[13] |= 0x04;
			if (inst.getInstallSetGroup(InstallSetType.FCE_ROOT).isSelected()) version[13] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.LGP_ROOT).isSelected()) ++version[14];
			if (inst.getInstallSetGroup(InstallSetType.POLYMER_ROOT).isSelected()) version[14] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.GRANULARFLOW_ROOT).isSelected()) version[14] |= 0x04;
			// Bit 0x08 of digit 14 needs both the original flag and a selected MODELMANAGER_ROOT
			// group, so it can be dropped here but never newly granted.
			if (hasVendorFlag(orig, 14, 0x08) && inst.getInstallSetGroup(InstallSetType.MODELMANAGER_ROOT).isSelected())
				version[14] |= 0x08;
			if (inst.getInstallSetGroup(InstallSetType.MODELMANAGER_ROOT).isSelected()) ++version[15];
			// Bit 0x02 of digit 15 is copied from the original string with no other condition.
			if (hasVendorFlag(orig, 15, 0x02)) version[15] |= 0x02;
			if (inst.getInstallSetGroup(InstallSetType.UQ_ROOT).isSelected()) version[15] |= 0x04;
		}

		StringBuilder str = new StringBuilder();
		// The two-character prefix of the stored string is kept, so license.vendorstr must hold at
		// least two characters. Example: prefix 'a,' with only MPH_ROOT and CHEM_ROOT selected, on
		// a non-server, non-Unix install whose old digits carry none of the copied flags, gives
		// 'a,1100000000000000'.
		str.append(orig.substring(0, 2));
		for (int j = 0; j < version.length; j++) {
			str.append(Integer.toHexString(version[j]));
		}
		String newVendorString = str.toString();
		logInfo("New vendor string: " + newVendorString);
		return newVendorString;
	}

	/**
	 * Digit i is read at character i + 2, past the two-character prefix, and parsed as
	 * case-insensitive hex; a non-hex character counts as 0 and an index past the end gives false.
	 * For 'a,1c', index 1 reads 'c' = 12, so value 0x04 gives true and 0x01 gives false.
	 */
	public static boolean hasVendorFlag(String vendorString, int index, int value) {
		final String orig = vendorString.toLowerCase(Locale.ENGLISH);
		if (index + 2 < orig.length()) {
			int flag = 0;
			char ch = orig.charAt(index + 2);
			if (ch >= '0' && ch <= '9')
				flag = ch - '0';
			else if (ch >= 'a' && ch <= 'f')
				flag = ch - 'a' + 10;
			if ((flag & value) != 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * True when any of the listed groups is selected; feeds bit 0x01 of digit 4 in
	 * buildVendorString.
	 */
	private static boolean hasAnyCadInstalled(FlInstaller inst) {
		boolean yes = inst.getInstallSetGroup(InstallSetType.CAD_ROOT).isSelected();
		yes = yes || inst.getInstallSetGroup(InstallSetType.DESIGN_ROOT).isSelected();
		yes = yes || inst.getInstallSetGroup(InstallSetType.LLPROE_ROOT).isSelected();
		yes = yes || inst.getInstallSetGroup(InstallSetType.LLINV_ROOT).isSelected();
		yes = yes || inst.getInstallSetGroup(InstallSetType.LLSW_ROOT).isSelected();
		yes = yes || inst.getInstallSetGroup(InstallSetType.LLAC_ROOT).isSelected();
		yes = yes || inst.getInstallSetGroup(InstallSetType.LLSE_ROOT).isSelected();
		yes = yes || inst.getInstallSetGroup(InstallSetType.LLCREOP_ROOT).isSelected();
		yes = yes || inst.getInstallSetGroup(InstallSetType.LLREVIT_ROOT).isSelected();
		return yes;
	}

	/**
	 * One size-file line: flags, packed and unpacked sizes and a hex checksum that is empty when
	 * none is known.
	 */
	public static class SizeEntry {

		public final int flags;
		public final long size;
		public final long unpackedSize;
		public String checksum;

		public SizeEntry(int flags, long size, long unpackedSize, String checksum) {
			this.flags = flags;
			this.size = size;
			this.unpackedSize = unpackedSize;
			this.checksum = checksum;
		}

		@Override
		public String toString() {
			// The text leaves out the flags and the entry name, so it is not the line format that
			// writeSizeFile writes.
			return "" + size + " " + unpackedSize + " \"" + checksum + "\"";
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			SizeEntry other = (SizeEntry) obj;
			if (flags != other.flags) return false;
			if (unpackedSize != other.unpackedSize) return false;
			if (size != other.size) return false;
			if (!checksum.equals(other.checksum)) return false;
			return true;
		}

		@Override
		public int hashCode() {
			// A constant hash stays consistent with equals, since equal entries trivially share
			// it.
			return 0;
		}

	}

	/**
	 * Read the size file in the given folder, returning a map of all lines.
	 */
	public static Map<String, SizeEntry> readSizeFile(File dir) {
		// The file name comes from the installer instance, so FlInstaller.installer must be set.
		File sizeFile = new File(dir, FlInstaller.installer.getSizeFileName());
		BufferedReader reader = null;
		// A TreeMap keeps entries sorted by name, and a repeated name keeps the last line read.
		Map<String, SizeEntry> entries = new TreeMap<String, SizeEntry>();
		// A missing file is logged as an error and yields an empty map instead of an exception.
		if (!FlFileUtil.isReadableFile(sizeFile)) {
			logError("Size file '" + sizeFile.getAbsolutePath() + "' does not exist or is not readable.");
			return entries;
		}
		try {
			reader = FlFileUtil.openReader(sizeFile);

			String currentVersion = reader.readLine();
			// Checksums are taken only when the first line equals the current full numerical
			// version; for a file from another version every checksum is left empty.
			boolean checksumsOK = FlVersion.currentFullNumericalVersion().equals(currentVersion);

			String line = reader.readLine();
			while (line != null) {
				// Tokens are split on whitespace, so names cannot contain spaces; lines with fewer
				// than four tokens are skipped.
				StringTokenizer tok = new StringTokenizer(line);
				final int numTok = tok.countTokens();
				if (numTok >= 4) {
					String name = tok.nextToken();
					int flags = Integer.parseInt(tok.nextToken());
					long size = Long.parseLong(tok.nextToken());
					long unpackedSize = Long.parseLong(tok.nextToken());
					String checksum = "";

					if (numTok >= 5 && checksumsOK) {
						checksum = tok.nextToken();
					}

					// A checksum that is not valid hex is logged and dropped, so the entry carries
					// no checksum.
					if (!isHex(checksum)) {
						logError("Invalid checksum string: " + checksum);
						checksum = "";
					}

					entries.put(name, new SizeEntry(flags, size, unpackedSize, checksum));
				}

				line = reader.readLine();
			}
		} catch (Throwable e) {
			// Any failure, including a bad number, stops reading; entries parsed before it are
			// still returned.
			logError("Error reading size file:\n" + sizeFile.getAbsolutePath() + "\n"
					+ e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable e) {
					// Ignore
				}
			}
		}
		return entries;
	}

	/**
	 * Write the given map of size file entries to a size file in the given
	 * folder.
	 */
	public static void writeSizeFile(File dir, Map<String, SizeEntry> entries) {
		BufferedWriter writer = null;

		try {
			writer =
					FlFileUtil.openWriter(new File(dir, FlInstaller.installer.getSizeFileName()));
			// The current version line goes first so readSizeFile accepts the checksums written
			// below.
			writer.write(FlVersion.currentFullNumericalVersion() + "\n");
			for (Map.Entry<String, SizeEntry> entry : entries.entrySet()) {
				final String name = entry.getKey();
				final SizeEntry entryVal = entry.getValue();
				// Fields follow the order readSizeFile parses: name, flags, size, unpacked size,
				// checksum. An empty checksum leaves a trailing space and four tokens, which reads
				// back as no checksum.
				writer.write(name + " " + entryVal.flags + " " + entryVal.size + " "
						+ entryVal.unpackedSize + " " + entryVal.checksum + "\n");
			}
		} catch (IOException e) {
			// IOExceptions are rethrown as FlException without a throws clause; the writer is
			// closed either way.
			throw new FlException(e.getMessage());
		} finally {
			FlFileUtil.closeQuietly(writer);
		}
	}

	/**
	 * Delete the given file or directory along with all its contents.
	 */
	public static boolean deleteTree(File dirOrFile, ArrayList<String> failBuffer,
			ProgressListener progressListener) {

		if (progressListener != null) {
			// One progress message per directory, its path shortened to 30 characters for display.
			String dirName = InstallUtil.shortenPath(dirOrFile.getAbsolutePath(), 30);
			progressListener.setMessage("Deleting_X#" + dirName);
		}

		// Success is measured by comparing failBuffer's size before and after, so failures from
		// nested calls sharing the buffer count against this call too.
		int size = failBuffer.size();
		if (FlFileUtil.isAccessibleDir(dirOrFile)) {
			File[] contents = dirOrFile.listFiles();
			if (contents != null) {
				for (int i = 0; i < contents.length; i++) {
					if (contents[i] == null) { continue; }
					if (contents[i].isDirectory()) {
						// Subdirectories recurse; their return values are not checked because
						// their failures already land in failBuffer.
						deleteTree(contents[i], failBuffer, progressListener);
					} else {
						boolean deleted = FlFileUtil.deleteFile(contents[i]);
						if (!deleted) { failBuffer.add(contents[i].getAbsolutePath()); }
					}
				}
			}

			// The folder is removed after its contents; if a child could not be deleted this
			// delete also fails and the folder is listed too.
			boolean deleted = dirOrFile.delete();
			if (!deleted) {
				failBuffer.add(dirOrFile.getAbsolutePath());
			}
		} else {
			// A non-directory, or a folder that isAccessibleDir rejects, is deleted directly; a
			// null or missing path counts as success.
			if (dirOrFile != null && dirOrFile.exists() && !dirOrFile.delete()) {
				failBuffer.add(dirOrFile.getAbsolutePath());
			}
		}
		if (failBuffer.size() == size) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Delete the contents of the given directory; the directory itself stays.
	 */
	public static boolean clearDirectory(File dir, ArrayList<String> failBuffer,
			ProgressListener progressListener) {
		// Each child goes through deleteTree; a path that cannot be listed returns true with
		// nothing deleted.
		int size = failBuffer.size();
		File[] contents = dir.listFiles();
		if (contents != null) {
			for (File file : contents) {
				deleteTree(file, failBuffer, progressListener);
			}
		}
		return failBuffer.size() == size;
	}

	/**
	 * Write the log report of an installation that did not complete into its installation
	 * directory, so the reason stays beside what was installed. A report that cannot be written
	 * is added to failBuffer.
	 */
	public static boolean writeFailureReport(File installDir, ArrayList<String> failBuffer,
			ProgressListener progressListener) {
		// The report is setup_failure.log, filled with the summary from buildLogReport split into
		// lines.
		File report = new File(installDir, "setup_failure.log");
		if (progressListener != null) {
			progressListener.setMessage("#" + report.getName());
		}
		try {
			// The folder is created first because the install may have failed before it existed.
			FlFileUtil.createDirectories(installDir);
			FlFileUtil.writeLines(report, buildLogReport(FlInstaller.installer.registry()).split("\n"));
			return true;
		} catch (FlException e) {
			failBuffer.add(report.getAbsolutePath());
			return false;
		}
	}

	/**
	 * Delete the given files.
	 */
	public static boolean deleteFiles(File[] files, ArrayList<String> failBuffer,
			ProgressListener progressListener) {

		// Progress is reported about every 26th file: step starts at 10, so the first message
		// comes at index 15, then at 41, 67 and so on.
		int size = failBuffer.size();
		int step = 10;
		for (int i = 0; i < files.length; i++) {
			if (++step > 25) {
				step = 0;
				if (progressListener != null) {
					String name = InstallUtil.shortenPath(files[i].getAbsolutePath(), 30);
					progressListener.setMessage("Deleting_X#" + name);
				}
			}

			// Each file FlFileUtil.deleteFile reports as not deleted goes into failBuffer, and the
			// result is true only when none were added.
			boolean deleted = FlFileUtil.deleteFile(files[i]);
			if (!deleted) {
				failBuffer.add(files[i].getAbsolutePath());
			}
		}
		if (failBuffer.size() == size) {
			return true;
		} else {
			return false;
		}

	}

	public static File getUninstallDir(File installDir) {
		return new File(installDir, "uninstall");
	}

	public static boolean fileContains(File file, String searchString) {
		// Read failures of either kind count as not found; the match itself is decided by
		// CollectionUtil.contains over the file's lines.
		try {
			return CollectionUtil.contains(FlFileUtil.readLines(file),
					searchString);
		} catch (FlException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	public static HttpURLConnection openConnection(String urlStr,
			Map<String, String> requestProps) throws IOException {
		// Starts the redirect count at 0.
		return openConnectionWithFallback(urlStr, requestProps, 0);
	}

	private static HttpURLConnection openConnectionWithFallback(String urlStr,
			Map<String, String> requestProps, int numRedirects) throws IOException {
		// Candidates are the URL as given, then one URL per address the host resolves to, built
		// from protocol, address and the URL's file part. A host that cannot be resolved throws
		// before any connection is tried.
		URL url = new URL(urlStr);
		List<URL> connectionURLs = new ArrayList<>();
		connectionURLs.add(url);

		// Add fallback addresses for automatic failover.
		InetAddress[] addresses = InetAddress.getAllByName(url.getHost());
		for (InetAddress addr : addresses) {
			String ip = addr.getHostAddress();
			String fallbackURL = url.getProtocol() + "://" + ip + url.getFile();
			connectionURLs.add(new URL(fallbackURL));
		}

		HttpURLConnection conn = null;
		for (int cIdx = 0; cIdx < connectionURLs.size(); cIdx++) {
			URL connectionURL = connectionURLs.get(cIdx);
			try {
				// Only the address-based candidates need the certificate checked against the
				// original host name, since their URL no longer contains it.
				boolean checkHostName = (cIdx != 0);
				conn =
						configureConnection(connectionURL.toString(), url.getHost(),
								requestProps, checkHostName);

				int responseCode = conn.getResponseCode();
				// 301 and 302 are followed recursively through the Location header, up to three
				// redirects; a fourth redirect response falls into the error handling below.
				if (numRedirects < 3
						&& (responseCode == 301 || responseCode == 302)) {
					String location = conn.getHeaderField("Location");
					return openConnectionWithFallback(location, requestProps, numRedirects + 1);
				} else {
					// 200 and 206 are the only accepted codes; 206 comes back when downloadFile
					// asks for a byte range.
					switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
						case HttpURLConnection.HTTP_PARTIAL:
							return conn;
						default:
							break;
					}
					String errorKey = null;
					// Known failure codes map to translation keys and other codes use the server's
					// response message; the IOException is caught below, so the next candidate is
					// tried.
					switch (responseCode) {
						case HttpURLConnection.HTTP_FORBIDDEN:
							errorKey = "Not_authorized_to_access_the_download_service";
							break;
						case HttpURLConnection.HTTP_NOT_FOUND:
							errorKey = "Unable_to_connect_to_the_download_service";
							break;
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
							errorKey = "There_was_a_problem_with_the_download_server";
							break;
						default:
							errorKey = "#" + conn.getResponseMessage();
							break;
					}
					throw new IOException(FlLocale.getString(errorKey));
				}
			} catch (IOException e) {
				// Failures, including one raised from a followed redirect, are logged and the loop
				// moves on to the next candidate.
				logInfo("Connection " + connectionURL + " failed: " + e.getMessage());
			}
		}
		return conn;
	}

	private static HttpURLConnection configureConnection(String urlStr,
			final String hostName,
			Map<String, String> requestProps, boolean checkHostName)
			throws IOException {

		// The same 60-second limit is used for connecting and for reading.
		int timeout = 60000; // 60 seconds
		HttpURLConnection conn = null;
		final URL url = new URL(urlStr);

		// The registry option options.proxy routes the connection through ProxyConnector.
		if (FlInstaller.installer.registry().getBoolean("options.proxy")) {
			conn = (HttpURLConnection) ProxyConnector.openConnection(url);
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}

		if (checkHostName) {
			if ("https".equals(url.getProtocol())) {
				// Match the expected host name against the DNS subject alternative names of the certificate.
				((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						try {
							// Only the leaf certificate, the first in the chain, is examined.
							Certificate[] c = session.getPeerCertificates();
							if (c.length == 0) return false;
							X509Certificate cert = (X509Certificate) c[0];
							Collection<List<?>> subjectAltNames =
									cert.getSubjectAlternativeNames();
							for (List<?> nameEntry : subjectAltNames) {
								int nameType = (Integer) nameEntry.get(0);
								if (nameType != 2) { continue; } // Not a DNS name
								String pattern = (String) nameEntry.get(1);
								// Each DNS name becomes a regular expression by escaping dots and
								// widening '*' to '.*', so '*.a.b' turns into '.*\.a\.b', which
								// matches 'x.a.b' but not 'a.b'.
								pattern = pattern.replaceAll("\\.", "\\\\.");
								pattern = pattern.replaceAll("\\*", ".*");
								if (hostName.matches(pattern)) { return true; }
							}
						} catch (SSLPeerUnverifiedException e) {
							FlInstallUtil.logInfo("Hostname verification failed: "
									+ e.getMessage());
						} catch (CertificateParsingException e) {
							FlInstallUtil.logInfo("Hostname verification failed: "
									+ e.getMessage());
						}
						return false;
					}
				});
			}

			// Because the URL holds an address, the original host name is sent in the Host header.
			// A null map is replaced locally, while a caller's map is changed in place and keeps
			// the Host entry afterwards.
			if (requestProps == null) requestProps = new HashMap<String, String>();
			requestProps.put("Host", hostName);
		}

		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);

		// All request properties, including a Host entry added above, are applied after the
		// timeouts.
		if (requestProps != null)
			for (Map.Entry<String, String> entry : requestProps.entrySet())
				conn.setRequestProperty(entry.getKey(), entry.getValue());

		return conn;
	}

	/**
	 * Download file from given url, with optional message digest checking
	 * 
	 * @param url
	 *            URL to download from
	 * @param requestProps
	 *            Request properties passed to the remote host
	 * @param sha256
	 *            optional hex-encoded SHA-256 checksum to check
	 * @param output
	 *            output file
	 * @return the info URL sent by the download server, if available, or the
	 *         server's error message followed by the info URL
	 */
	public static FlStringList downloadFile(String url,
			Map<String, String> requestProps, String sha256, File output,
			ProgressListener progressListener,
			InstallInteraction installInteraction, boolean logFailureAsError)
					throws FlInstException, UserInteraction.AbortException {
		// Declared outside the loop so the finally block can close the stream of each attempt.
		InputStream in = null;
		String downloadedLicenseFilename = "";
		// Counts checksum mismatches across attempts so installInteraction.onAbort is called only
		// on the first one.
		int corruptionCount = 0;

		// The server's full size, learned from the first response and -1 until then; Range
		// requests are sent only once it is known.
		int expectedFileSize = -1;
		boolean completed = false;
		// Each pass is one attempt; the loop repeats after a size mismatch at the start or after
		// an IOException that onIoError chooses to retry, and ends once an attempt finishes
		// without error.
		do {
			FileOutputStream out;
			out = null;
			try {
				int rangeStart = 0;

				// A readable output file is treated as a partial download whose length is the
				// resume offset.
				if (FlFileUtil.isReadableFile(output)) {
					rangeStart = (int) output.length();
				}

				if (requestProps == null) requestProps = new HashMap<>();
				// A Range entry left by an earlier attempt is removed so a restarted download asks
				// for the whole file.
				requestProps.remove("Range");

				// Try to download the remaining part of the file
				if (expectedFileSize != -1 && rangeStart > 0)
					requestProps.put("Range", "bytes=" + rangeStart + "-");

				// When the first attempt finds a partial file, the whole file is requested once to
				// learn its size and the check further down restarts with a Range request. For
				// example, 400 bytes on disk and 1000 on the server lead to a second request with
				// 'bytes=400-' and 600 bytes appended.
				HttpURLConnection conn = openConnection(url, requestProps);
				Map<String, List<String>> info = conn.getHeaderFields();
				if (info == null) {
					throw new IOException(
							LocaleManager.translate("Unable_to_connect_to_the_download_service"));
				}

				String sha256base64 = null;
				String md5 = null;
				// This one-pass block lets 'break' skip the conversion: an empty sha256 argument
				// selects the server's Content-MD5 header, used only when it has exactly one
				// value, otherwise the hex SHA-256 is converted to base64 to match the digest
				// encoding. sha256 must not be null; pass an empty string for no checksum.
				do {
					if (sha256.isEmpty()) {
						for (Map.Entry<String, List<String>> entry : info.entrySet()) {
							if ("Content-MD5".equalsIgnoreCase(entry.getKey())) {
								List<String> values = entry.getValue();
								if (values.size() == 1) {
									md5 = values.get(0);
								}
								break;
							}
						}
						break;
					}
					sha256base64 = base64Encode(hexDecode(sha256));
				} while (false);

				final String headerInfo = "X-Info-Url";
				String infoURL = null;
				// The X-Info-Url value is kept and returned as the single list element when the
				// download completes.
				if (info.containsKey(headerInfo)) {
					infoURL = info.get(headerInfo).get(0);
					downloadedLicenseFilename = infoURL;
				}

				final String headerError = "X-Error-Message";
				// An error header with an info URL returns both to the caller without downloading;
				// an error header alone with a non-empty message throws FlException, which the
				// IOException handler below does not retry.
				if (info.containsKey(headerError)) {
					if (infoURL != null) {
						FlStringList err = new FlStringList();
						err.add(info.get(headerError).get(0));
						err.add(infoURL);
						return err;
					} else {
						String errmsg = info.get(headerError).get(0);
						if (errmsg != null && errmsg.length() > 0)
							throw new FlException(errmsg);
					}
				}

				int responseCode = conn.getResponseCode();
				String responseMessage = conn.getResponseMessage();
				// The same status checks as openConnectionWithFallback, translated through
				// LocaleManager here; the IOException goes to the retry handling.
				if (responseCode != HttpURLConnection.HTTP_OK
						&& responseCode != HttpURLConnection.HTTP_PARTIAL) {
					logInfo(responseMessage);
					String errorKey = null;
					switch (responseCode) {
						case HttpURLConnection.HTTP_FORBIDDEN:
							errorKey = "Not_authorized_to_access_the_download_service";
							break;
						case HttpURLConnection.HTTP_NOT_FOUND:
							errorKey = "Unable_to_connect_to_the_download_service";
							break;
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
							errorKey = "There_was_a_problem_with_the_download_server";
							break;
						default:
							errorKey = "#" + responseMessage;
							break;
					}
					throw new IOException(LocaleManager.translate(errorKey));
				}

				in = conn.getInputStream();

				// Without a content length neither resuming nor the length check below can work,
				// so the attempt fails as an IOException.
				int fileSize = conn.getContentLength();
				if (fileSize == -1) {
					{
						String errorMsg = String.format("Unknown content length");
						logInfo(errorMsg);
						throw new IOException(errorMsg);
					}
				}

				// Initialize flag used for checking expected file size.
				if (expectedFileSize == -1) {
					// On the first response the reported length becomes the expected total; no
					// Range header was sent, so it is the whole file.
					expectedFileSize = fileSize;

					// A partial file of another size restarts the loop: a smaller one resumes with
					// a Range request on the next pass, a larger one is deleted so the next pass
					// starts from zero. A file of exactly the expected size falls through and is
					// only checksummed.
					if (rangeStart > 0 && rangeStart != expectedFileSize) {
						if (rangeStart > expectedFileSize) {
							// If the size of the downloaded file is larger than we want, we should delete it and restart.
							output.delete();
						}
						// In a do/while, continue jumps to the loop condition, and completed is
						// still false, so a new attempt starts.
						continue;
					}
				}

				// SHA-256 is used when a hex checksum was passed, MD5 only for a Content-MD5
				// header, and without either nothing is checked.
				MessageDigest digest = null;
				try {
					if (sha256base64 != null) {
						digest = MessageDigest.getInstance("SHA-256");
					} else if (md5 != null) {
						digest = MessageDigest.getInstance("MD5");
					}
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException("Internal error, missing MessageDigest implementation");
				}

				// When resuming, the bytes already on disk go into the digest first, so the final
				// hash covers the whole file, not only the new range.
				if (rangeStart > 0 && digest != null) {
					// We have to update the checksum with the content of the file that we have already downloaded.
					InputStream in2 = new FileInputStream(output);
					try {
						byte[] buf = new byte[16384];
						for (int read; (read = in2.read(buf)) > 0;) {
							digest.update(buf, 0, read);
						}
					} finally {
						in2.close();
					}
				}

				if (rangeStart < expectedFileSize) {
					int lastPercent = -1;
					// Appends when resuming, otherwise truncates the output file.
					out = new FileOutputStream(output, rangeStart > 0);

					int totalRead = 0;
					byte[] buf = new byte[16384];
					// fileSize is this response's length, which for a range request is only the
					// remainder; the percentage adds rangeStart so it refers to the whole file,
					// and a message is sent only when the whole percent grows.
					while (totalRead < fileSize) {
						// installInteraction.confirmCancel is called before each chunk of up to 16
						// KB is read.
						installInteraction.confirmCancel();
						int read = in.read(buf);
						if (read < 0) { break; }
						if (digest != null) digest.update(buf, 0, read);
						out.write(buf, 0, read);
						totalRead += read;
						if (progressListener != null) {
							int percent =
									(int) ((rangeStart + totalRead) * 100.0 / expectedFileSize);
							if (percent > lastPercent) {
								lastPercent = percent;
								progressListener.setMessage(String.format(" %d%%", percent));
							}
						}
					}

					out.close();
					out = null;

					// A short read that got some data calls onAbort before failing the attempt; a
					// retry then resumes from the bytes already written.
					if (totalRead != fileSize) {
						if (totalRead > 0 && totalRead < fileSize) {
							installInteraction.onAbort();
						}
						String errorMsg = String.format("Downloaded content %s has wrong length, %d != %d", url, totalRead, fileSize);
						logInfo(errorMsg);
						throw new IOException(errorMsg);
					}
				}

				if (digest != null) {
					// Both expected values are base64 and the digest is encoded the same way, so a
					// string comparison is enough.
					String actualChecksum = base64Encode(digest.digest());
					if ((sha256base64 != null && !actualChecksum.equals(sha256base64))
							|| (md5 != null && !actualChecksum.equals(md5))) {
						logInfo("The downloaded file is corrupt: "
								+ output.getAbsolutePath());
						// The corrupt file is removed so a retry starts from zero instead of
						// resuming onto bad data.
						if (!output.delete()) {
							logInfo("Failed to delete corrupt file: "
									+ output.getAbsolutePath());
						}
						if (++corruptionCount <= 1) {
							installInteraction.onAbort();
						}
						throw new IOException("The_downloaded_file_is_corrupted");
					}
				}
			} catch (MalformedURLException e) {
				// MalformedURLException is caught before the general IOException handler, so a
				// malformed URL ends the download with FlInstException and is not retried.
				String msg = "Malformed URL " + url + "\n";
				if (logFailureAsError) {
					FlInstallUtil.logFatal(msg);
				} else {
					FlInstallUtil.logInfo(msg);
				}
				throw new FlInstException(msg);
			} catch (IOException e) {
				// onIoError decides between retrying and aborting; on abort the failure is logged
				// as fatal or as information according to logFailureAsError, then AbortException
				// is thrown.
				if (!installInteraction.onIoError(e)) {
					if (logFailureAsError) {
						FlInstallUtil.logFatal(e.toString());
					} else {
						FlInstallUtil.logInfo(e.toString());
					}
					throw new UserInteraction.AbortException(e.getMessage());
				}
				logInfo("Retrying download");
				continue;
			} finally {
				// Streams of the current attempt are closed on every path, including retries and
				// early returns.
				FlFileUtil.closeQuietly(out);
				FlFileUtil.closeQuietly(in);
			}

			completed = true;
		} while (!completed);

		// The result holds one element, the info URL, or the empty string when the server sent
		// none.
		FlStringList fileNames = new FlStringList();
		fileNames.add(downloadedLicenseFilename);
		return fileNames;
	}

	/**
	 * Download the license file for this host from the net install server.
	 */
	public static void downloadLicense(FlInstaller inst,
			InstallInteraction setupFrame)
					throws FlInstException, UserInteraction.AbortException {

		// The native library must be loaded before FlLicense can report the host ID.
		LicenseManager.loadLibrary();

		String hostid = FlLicense.getInstance().getHostID();
		try {
			// The host ID is URL-encoded because it is sent as a query parameter.
			hostid = URLEncoder.encode(hostid, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			// Should never happen
		}
		String licensePath = "license.dat?hostid=" + hostid;
		String url = inst.netInstallURL() + licensePath;
		logInfo("Downloading license: " + url);
		File licenseDat = new File(inst.getCdRootDir(), "license.dat");
		// The license is saved as license.dat in the installer's CD root folder, with no checksum,
		// no progress listener and failures logged as fatal.
		downloadFile(url, null, "", licenseDat, null, setupFrame, true);
	}

	public static String getNetInstallUrl(String edition) {
		String baseURL = "https://downloads.example/netinstall/download";
		// The edition is added as a path segment with a trailing slash, so downloadLicense can
		// append 'license.dat?hostid=...' directly.
		return baseURL + "/" + edition + "/";
	}

	/**
	 * Standard base64 with '+', '/' and '=' padding; every started group of 3 bytes gives 4
	 * characters. A 32-byte SHA-256 digest gives 44 characters ending in one '=', and a 16-byte
	 * MD5 digest gives 24 characters ending in '=='.
	 */
	private static String base64Encode(byte[] bytes) {
		final String prefix =
				"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		int j = 0;
		int n = bytes.length;
		int k = ((bytes.length + 2) / 3) * 4;
		char[] result = new char[k];
		for (int i = 0; i < k; i += 4) {
			int b0 = bytes[j++] & 0xFF;
			// Missing bytes of the last group read as 0; the characters they produce are
			// overwritten by the padding below.
			int b1 = j < n ? (bytes[j++] & 0xFF) : 0;
			int b2 = j < n ? (bytes[j++] & 0xFF) : 0;
			result[i + 0] = prefix.charAt(b0 >>> 2);
			result[i + 1] = prefix.charAt(((b0 & 0x03) << 4) | (b1 >>> 4));
			result[i + 2] = prefix.charAt(((b1 & 0x0F) << 2) | (b2 >>> 6));
			result[i + 3] = prefix.charAt(b2 & 0x3F);
		}
		// Case 1 falls through into case 2: one leftover byte pads the last two characters, two
		// leftover bytes pad only the last one.
		switch (n % 3) {
			case 1:
				result[k - 2] = '=';
			case 2:
				result[k - 1] = '=';
		}
		return new String(result);
	}

	/**
	 * Odd length or any non-hex character throws IllegalArgumentException; upper and lower case
	 * digits are both accepted. For example 'ab' decodes to the single byte 0xAB.
	 */
	private static byte[] hexDecode(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException();
		}

		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; ++i) {
			int d0 = Character.digit(hex.charAt(2 * i + 0), 16);
			int d1 = Character.digit(hex.charAt(2 * i + 1), 16);
			if (d0 < 0 || d1 < 0) {
				throw new IllegalArgumentException();
			}
			result[i] = (byte) (16 * d0 + d1);
		}
		return result;
	}

	/**
	 * Validity is tested by a full decode, so the same rules apply: even length and hex digits
	 * only.
	 */
	public static boolean isHex(String str) {
		try {
			hexDecode(str);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Verify the SHA-256 checksum of the given file, logging an error on mismatch.
	 */
	public static void verifyChecksum(File file, String expected) {
		// Verification is skipped when ChecksumPolicy disables it or when no checksum is known.
		if (!shouldVerifyChecksums()) return;
		if (expected.isEmpty()) return;

		boolean valid = false;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");

			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[16384];
				for (int read; (read = in.read(buf)) > 0;) {
					digest.update(buf, 0, read);
				}
			} finally {
				in.close();
			}

			// Raw digest bytes are compared with the decoded hex value, so hex case does not
			// matter.
			valid = Arrays.equals(digest.digest(), hexDecode(expected));
		} catch (NoSuchAlgorithmException e) {
			logException(e);
		} catch (IOException e) {
			logException(e);
		}

		// A mismatch, an unreadable file or a missing algorithm only logs an error; nothing is
		// thrown, and the error later counts in hasErrorsOrFatals and in finishInstall's exit
		// code.
		if (!valid) {
			logError("Failed to verify checksum for file: "
					+ file.getAbsolutePath().toString());
		}
	}

	private static boolean shouldVerifyChecksums() {
		if (ChecksumPolicy.isVerificationDisabled()) {
			return false;
		}
		return true;
	}

	/**
	 * Date of the last log line, shared by all log helpers so the date is written only when it
	 * changes.
	 */
	private static String lastLogDate = null;

	private static String formatLogLine(String logMsg) {
		String text = "";
		Calendar calendar = new GregorianCalendar();
		Date trialTime = new Date();
		calendar.setTime(trialTime);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// The date string ends in the platform line separator, so it forms its own line before the
		// time-stamped message.
		String currentDate = String.format("%04d-%02d-%02d%n", year, month, day);
		if (!currentDate.equals(lastLogDate)) {
			lastLogDate = currentDate;
			text += currentDate;
		}

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		// Every line gets an hour:minute:second prefix in 24-hour form, for example '09:05:07
		// message'.
		text += String.format("%02d:%02d:%02d %s", hour, minute, second, logMsg);
		return text;
	}

	/**
	 * @return true if there is a pending operating system reboot
	 */
	public static boolean hasPendingReboot() {
		// Only Windows is checked; other systems always report no pending reboot.
		if (!SystemUtil.isWindows) { return false; }

		// Both registry views are checked, first with needs32 set, then cleared; either marker
		// subkey in either view means a reboot is pending.
		for (int i = 0; i < 2; i++) {
			boolean needs32 = i == 0;

			String[] keys =
					SystemUtil.listRegSubKeys("HKLM",
							"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Component Based Servicing",
							needs32);
			if (CollectionUtil.contains(keys, "RebootPending")) { return true; }

			keys =
					SystemUtil.listRegSubKeys("HKLM",
							"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\WindowsUpdate\\Auto Update",
							needs32);
			if (CollectionUtil.contains(keys, "RebootRequired")) { return true; }
		}
		return false;
	}

	public static boolean hasErrorsOrFatals() {
		// Warnings alone do not count.
		if (!getErrorMessages().isEmpty() || !getFatalMessages().isEmpty()) { return true; }
		return false;
	}

	/**
	 * Look into the systems processes, pattern matching against the path we are about to un-install to.
	 * Case non-sensitive in Windows only.
	 */
	public static String findRunningLauncher(File installRoot) {
		String cmdPs;
		String[] argsPs;
		// Each platform lists processes with its own command and output column, all parsed below
		// as one entry per line.
		if (SystemUtil.isWindows) {
			cmdPs = "wmic";
			argsPs = new String[] { "process", "get", "ExecutablePath" };
		} else if (SystemUtil.isMacOSX) {
			cmdPs = "ps";
			argsPs = new String[] { "-A", "-o", "comm" };
		} else if (SystemUtil.isLinux) {
			cmdPs = "ps";
			argsPs = new String[] { "-A", "-o", "cmd", "--cols", "1024" };
		} else { return null; }
		final String proclist[];
		try {
			// The command runs through ProcessRunner with a limit of 10; a timeout or failure
			// returns null, as if nothing were running.
			String pslines = ProcessRunner.run(cmdPs, 10, argsPs).getOutput();
			proclist = pslines.split("\n");
			for (int i = 0; i < proclist.length; i++)
				proclist[i] = proclist[i].trim();
		} catch (TimeoutException e) {
			return null;
		} catch (FlException e) {
			return null;
		}

		// Windows paths are compared in upper case with a trailing separator on the root, so a
		// sibling folder whose name only starts with the root name does not match; the two
		// executable names listed here are excluded.
		if (SystemUtil.isWindows) {
			String uninstallRootUpper = installRoot.getAbsolutePath().toUpperCase(Locale.ENGLISH);
			if (!uninstallRootUpper.endsWith(File.separator))
				uninstallRootUpper = uninstallRootUpper + File.separator;
			// Index 0 is skipped as the header line of the command output.
			for (int i = 1; i < proclist.length; ++i) {
				String execpathUpper = proclist[i].toUpperCase(Locale.ENGLISH);
				if (execpathUpper.startsWith(uninstallRootUpper) && !execpathUpper.endsWith("LMGRD.EXE") && !execpathUpper.endsWith("LMCOMSOL.EXE")) {
					return proclist[i];
				}
			}
			return null;
		}
		if (SystemUtil.isMacOSX) {
			for (int i = 1; i < proclist.length; ++i) {
				String execpath = proclist[i];
				// On macOS the root prefix is matched case-sensitively and the path must end with
				// the launcher name or '/java'.
				if (execpath.startsWith(installRoot.getAbsolutePath()) && (execpath.endsWith("/comsollauncher") || execpath.endsWith("/java"))) {
					return execpath;
				}
			}
			return null;
		}

		if (SystemUtil.isLinux) {
			for (int i = 1; i < proclist.length; ++i) {
				String execpath = proclist[i];
				int idx = execpath.indexOf(" ");
				// Linux output includes arguments, so only the text before the first space is
				// taken as the executable path.
				if (idx >= 0) { execpath = execpath.substring(0, idx); }
				if (execpath.startsWith(installRoot.getAbsolutePath())
						&& (execpath.endsWith("/comsollauncher") || execpath.endsWith("/java"))) {
					return execpath;
				}
			}
		}

		return null;
	}

	public static int loadRegistryProperties(FlInstallRegistry registry,
			File propFile, String prefix) throws FlInstException {
		int count = 0;
		try {
			Properties props = new Properties();
			try (FileInputStream input = new FileInputStream(propFile)) {
				// The file is read in one call sized by available(), then decoded with the
				// platform default charset.
				byte[] bytes = new byte[input.available()];
				input.read(bytes);
				String str = new String(bytes);

				// Escape backslashes and non-ascii characters.
				StringBuilder esc = new StringBuilder();
				for (int i = 0; i < str.length(); i++) {
					char ch = str.charAt(i);
					if (ch == '\\') {
						esc.append("\\\\");
					} else if (ch < 0 || ch > 127) {
						esc.append(String.format("\\u%04X", (int) ch));
					} else {
						esc.append(ch);
					}
				}
				str = esc.toString();

				try (ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes())) {
					props.load(in);
				}

				Enumeration<?> keys = props.propertyNames();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					String value = props.getProperty(key);
					if (value != null) {
						// A value wrapped in single quotes loses the quotes but keeps inner
						// spaces, so "' a '" becomes ' a '; other values are trimmed, and a lone
						// quote character is kept as is.
						if (value.startsWith("'") && value.endsWith("'") && value.length() > 1) {
							value = value.substring(1, value.length() - 1);
						} else {
							value = value.trim();
						}
					}
					// Each key is stored under the given prefix and counted, and that count is
					// returned.
					registry.setString(prefix + key, value);
					count++;
				}
			}
		} catch (IOException e) {
			throw new FlInstException(e);
		}
		return count;
	}

	/**
	 * Get the parent folder of the installer settings folder.<br>
	 * Returns null when not running on Windows, or when the folder is not found. <p>
	 */
	public static String getInstallerSettingsDir() {
		if (!SystemUtil.isWindows) return null;
		final String isd = SystemUtil.getSettingsDirName();
		final String sub = "installer";
		// The settings folder name must end in 'installer'; that suffix is cut off to get the
		// parent path.
		if (!isd.endsWith(sub)) return null;
		final String base = isd.substring(0, isd.length() - sub.length());
		// The parent path must contain the platform's expected marker name and exist as a folder,
		// otherwise null is returned.
		if ((SystemUtil.isMacOSX && base.contains("ZENTARIA"))
				|| (!SystemUtil.isMacOSX && base.contains(".zentaria"))) {
			if (!new File(base).isDirectory())
				return null; // not found
			return base; // found
		}
		return null; // not found
	}

	/**
	 * Get the MAC addresses of the local machine's network interfaces, each as a String on the form: <br>
	 * AA-BB-CC-01-02-03
	 */
	public static ArrayList<String> getMacAddresses() {
		ArrayList<String> macaddrs = new ArrayList<>();
		Enumeration<NetworkInterface> networks;
		try {
			networks = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException ex) {
			// Enumeration failure or no interfaces gives an empty list, never null.
			logInfo("FlInstallUtil.getCurrentMACAddress(): " + ex.getMessage());
			return macaddrs;
		}
		if (networks == null) {
			logInfo("FlInstallUtil.getCurrentMACAddress(): no network interfaces detected.");
			return macaddrs;
		}
		while (networks.hasMoreElements()) {
			NetworkInterface network = networks.nextElement();
			byte[] mac;
			try {
				// Interfaces whose address cannot be read, or that have none, are skipped.
				mac = network.getHardwareAddress();
			} catch (SocketException ex) {
				continue;
			}
			if (mac != null) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					// Each byte becomes two upper-case hex digits with '-' between bytes, so the
					// bytes 0x00, 0x1A, 0xFF give '00-1A-FF'.
					sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
				}
				macaddrs.add(sb.toString());
			}
		}
		return macaddrs;
	}

	/**
	 * Try several ways to check if the host ID of the current machine matches any SERVER line
	 * in the license.dat file.
	 */
	public static boolean licenseHostIdMatches() {
		// The license file path comes from the registry key license.datfile; an unreadable file
		// means no match.
		final String licfile = FlInstaller.installer.registry().getString("license.datfile");
		File fn = new File(licfile);
		final String flines[];
		try {
			flines = FlFileUtil.readLines(fn);
		} catch (IOException e) {
			return false;
		}

		for (String s : flines) {
			// Any line containing 'SERVER' is examined; for 'SERVER host 001122aabbcc' the third
			// token '001122aabbcc' is the host ID compared.
			if (!s.contains("SERVER")) {
				continue;
			}
			try {
				String[] tokens = s.split("\\s+");
				// The host ID is the third token of the SERVER line
				if (tokens.length > 2 && hostIdMatches(tokens[2]))
					return true;
			} catch (Exception e) {
				// Just move on until we find a match or return false
			}
		}
		return false;
	}

	/**
	 * Three sources are tried in turn and any match returns true: Linux sysfs interface addresses,
	 * macOS ifconfig 'ether' lines, then Java's interface addresses. Comparisons ignore case and
	 * separators, so '00:11:22:AA:BB:CC' matches host ID '001122aabbcc'.
	 */
	private static boolean hostIdMatches(String hostId) {
		if (hostId == null) {
			return false;
		}

		// Read the interface addresses from sysfs
		if (SystemUtil.isLinux) {
			try {
				File[] interfaceFolders = (new File("/sys/class/net")).listFiles();
				if (interfaceFolders != null) {
					for (File intfIfolder : interfaceFolders) {
						if (!intfIfolder.isDirectory()) {
							continue; // skip
						}
						// Each interface folder under /sys/class/net holds its hardware address in
						// a file named address; lines without ':' are ignored.
						File intfhwaddr = new File(intfIfolder, "/address");
						if (!intfhwaddr.exists()) {
							continue;
						}
						try {
							String[] filelines = FlFileUtil.readLines(intfhwaddr);
							for (String f : filelines) {
								f = f.trim();
								if (!f.contains(":")) {
									continue;
								}
								if (f.replace(":", "").toLowerCase(Locale.ENGLISH)
										.equals(hostId.toLowerCase(Locale.ENGLISH))) {
									return true;
								}
							}
						} catch (Exception nne) {
							// Skip to next interface, if any
						}
					}
				}
			} catch (Exception e) {
				// Skip to next method
			}
		}

		if (SystemUtil.isMacOSX) {
			try {
				// Run ifconfig and look for the "ether" lines in the output
				final String outs =
						ProcessRunner.run("ifconfig", 10, new String[0]).getOutput().replace(":", "").replace("-", "");
				// Colons and hyphens were removed from the whole output first, so a matching
				// 'ether' line ends with a twelve-character address token.
				for (String ethxx : outs.split("\\r?\\n")) {
					if (!ethxx.contains("ether")) {
						continue; // skip
					}
					String[] parts = ethxx.trim().split("\\s+");
					if (parts.length > 1 && parts[parts.length - 1].length() == 12
							&& parts[parts.length - 1].toLowerCase(Locale.ENGLISH).equals(hostId.toLowerCase(Locale.ENGLISH))) {
						return true;
					}
				}
			} catch (Exception e) {
				// Skip if failure to run ifconfig
			}
		}

		// Compare with the MAC addresses reported by Java.
		for (String mac : getMacAddresses()) {
			try {
				// getMacAddresses yields '-' separated text, and separators are removed before
				// comparing.
				if (mac.replace("-", "").replace(":", "").toLowerCase(Locale.ENGLISH)
						.equals(hostId.toLowerCase(Locale.ENGLISH))) {
					return true;
				}
			} catch (Exception eek) {
				// Keep looking
			}
		}
		return false;
	}

	/**
	 * Check if the license manager service is installed
	 */
	public static boolean isLicenseManagerInstalled() {
		if (SystemUtil.isWindows) {
			// On Windows, exit code 0 from sc.exe query means the service exists.
			if (CommandExecutor.execute(getSystemRoot() + "\\System32\\sc.exe",
					new String[] { "query", "ZENTARIA License Manager" }, true, getLog(), "error") == 0) {
				return true;
			}
		}
		if (SystemUtil.isLinux) {
			// On Linux only systemd systems are checked; otherwise the result is false.
			if (!isSystemd()) {
				return false;
			}
			final String SYSTEMCTL = "systemctl";
			final String SYSTEMCTL_ARGS[] = new String[] { "status", "lmcomsol" };
			try {
				String s = ProcessRunner.run(SYSTEMCTL, 10, SYSTEMCTL_ARGS).getOutput();
				// Output containing 'Loaded: loaded' means the unit is known; if the command times
				// out, the unit file's existence decides instead.
				if (s.contains("Loaded: loaded")) {
					return true;
				}
			} catch (TimeoutException e) {
				if (getSystemdServiceFile().exists()) {
					return true;
				}
			}
		}
		if (SystemUtil.isMacOSX) {
			// On macOS the launch daemon file's existence is the only test.
			if (getLaunchDaemonFile().exists()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSystemd() {
		if (!SystemUtil.isLinux) {
			return false;
		}
		Path linkTarget;
		try {
			// /sbin/init must be a symbolic link whose target file name contains 'systemd'; a
			// regular file or a read failure means false.
			linkTarget = Files.readSymbolicLink(Paths.get("/sbin/init"));
		} catch (IOException e1) {
			return false;
		}
		Path fileName = linkTarget.getFileName();
		if (fileName == null) {
			return false;
		}
		return fileName.toString().contains("systemd");
	}

	/**
	 * The systemd service file of the license manager
	 */
	public static File getSystemdServiceFile() {
		return new File("/usr/lib/systemd/system", "lmcomsol.service");
	}

	/**
	 * The launch daemon file of the license manager
	 */
	public static File getLaunchDaemonFile() {
		return new File("/Library/LaunchDaemons", "com.zentaria.lmcomsol.plist");
	}

	/**
	 * @return true if the license manager service can be installed
	 */
	public static boolean canInstallLicenseService(FlInstaller inst) {

		// Checks run in order: installer mode, administrator rights on macOS and Linux, systemd on
		// Linux, an existing service for non-new modes, then the host ID match against the license
		// file; the first failing check returns false.
		FlInstaller.Mode m = inst.getInstallerMode();
		// Don't install license service for update or uninstall
		if ((m == FlInstaller.Mode.UPDATE || m == FlInstaller.Mode.UNINSTALL)) {
			return false;
		}

		if (SystemUtil.isMacOSX && !SystemUtil.isMacAdmin()) {
			return false;
		}
		if (SystemUtil.isLinux) {
			if (!SystemUtil.isLinuxAdmin())
				return false;
			if (!isSystemd())
				return false;
		}

		// Do not install service if the service is already installed
		if (m != FlInstaller.Mode.NEW) {
			// A new install skips this existing-service query.
			if (isLicenseManagerInstalled()) {
				return false;
			}
		}

		// Only install service if this machine's Host ID matches the 'license.dat' file.
		if (!licenseHostIdMatches()) {
			return false;
		}

		return true;
	}

	/**
	 * Set by setInstallCompleted and read by finishInstall; without it finishInstall exits with
	 * code 4 whatever the log holds.
	 */
	private static boolean installCompleted = false;

	/**
	 * Set the flag checked by finishInstall().
	 */
	public static void setInstallCompleted() {
		installCompleted = true;
	}

	/**
	 * Finish install and exit the installer with a status code.
	 */
	public static void finishInstall() {
		// The most severe condition wins: not completed gives 4 even with an empty log, then fatal
		// 3, error 2, warning 1, else 0. For example, a completed install with one warning and one
		// error exits with 2.
		int exitcode = 0;
		if (!installCompleted) {
			exitcode = 4; // Installation failed
		} else if (!getFatalMessages().isEmpty()) {
			exitcode = 3; // Fatal log messages occurred
		} else if (!getErrorMessages().isEmpty()) {
			exitcode = 2; // Error log messages occurred
		} else if (!getWarningMessages().isEmpty()) {
			exitcode = 1; // Warning log messages occurred
		}

		exitInstaller(exitcode);
	}

	/**
	 * <UL>
	 * <LI> 0 Installation succeeded and no warnings occured
	 * <LI> 1 Installation succeeded but warnings occured
	 * <LI> 2 Installation succeeded but errors occured
	 * <LI> 3 Installation succeeded but fatal errors occured
	 * <LI> 4 Installation failed
	 * </UL>
	 * <p>
	 */
	public static void exitInstaller(int exitcode) {
		// When the system property cs.testinstallfinished names a file, one status line is written
		// there before exiting; a write failure does not stop the exit.
		String testFile = System.getProperty("cs.testinstallfinished");
		if ((testFile != null)) {
			String statusLine = "Installation finished with status " + exitcode;
			try {
				FlFileUtil.writeLines(new File(testFile), new String[] { statusLine });
			} catch (FlException e) {
				// Ignore
			}
		}
		// Ends the JVM, so nothing after a call to this method runs.
		System.exit(exitcode);
	}

	public static boolean hasLsbLoader() {
		if (!SystemUtil.isLinux) {
			return false;
		}
		String ldpath = "";
		// The loader path depends on the CPU architecture; only its existence is checked.
		if (SystemUtil.isARM64) {
			ldpath = "/lib64/ld-lsb-aarch64.so.3";
		} else {
			ldpath = "/lib64/ld-lsb-x86-64.so.3";
		}
		if (new File(ldpath).exists()) {
			return true;
		}
		return false;
	}

	public static boolean hasCsh() {
		String ps = null;
		try {
			ps = SystemUtil.getEnvironmentVariable("PATH");
		} catch (Exception e) {
		}
		// PATH is split on ':' and each entry checked for csh; /usr/bin/csh is the last resort
		// when PATH is missing or has no match.
		if (ps != null) {
			for (String p : ps.split(":")) {
				if (new File(p, "csh").exists()) {
					return true;
				}
			}
		}
		return (new File("/usr/bin/csh")).exists();
	}

	public static void removeLicenseManagerService() {
		// Remove the license manager service and its registry entry
		logInfo("Deleting ZENTARIA License Manager manually");
		// The service name is passed in quotes as one argument to sc.exe delete.
		final String SC[] = new String[] { "delete", "\"ZENTARIA License Manager\"" };
		int err = CommandExecutor.execute(getSystemRoot() + "\\System32\\sc.exe", SC, true,
				getLog(), "warning");
		// Exit codes 0 and 1062 are not reported; any other code only adds a warning.
		if (err != 0 && err != 1062) {
			logWarning("Failed deleteing license manager service manually: " + err);
		}
		// The registry entry is removed separately, and its failure also only adds a warning.
		if (!SystemUtil.delRegKey("HKLM", "SOFTWARE\\FLEXlm License Manager\\ZENTARIA License Manager", true)) {
			logWarning("Failed deleteing license manager registry entry manually");
		}
	}

	/**
	 * Status of a DVD disc marker file.
	 */
	public static class DvdDiscMarker {

		/**
		 * True only when the marker file holds exactly one line equal to the current full
		 * numerical version.
		 */
		public final boolean valid;
		/**
		 * The line read from the marker, or empty when the file is missing, unreadable or has
		 * other than one line.
		 */
		public final String version;

		DvdDiscMarker(boolean valid, String version) {
			this.valid = valid;
			this.version = version;
		}
	}

	public static DvdDiscMarker getDvdMarkerStatus(File folder, int discId) {
		File disc = FlInstaller.getDvdDiscMarkerFile(folder, discId);
		// A missing marker, an unreadable file or a line count other than one gives an invalid
		// marker with an empty version; a single line with another version gives an invalid marker
		// carrying that version.
		if (!disc.exists())
			return new DvdDiscMarker(false, "");
		try {
			String[] lines = FlFileUtil.readLines(disc);
			if (lines.length == 1) {
				String currentVersion = FlVersion.currentFullNumericalVersion();
				boolean correct = currentVersion.equals(lines[0]);
				return new DvdDiscMarker(correct, lines[0]);
			}
		} catch (IOException e) {
			// Ignore
		}
		return new DvdDiscMarker(false, "");
	}

	public static final String DBSERVER_MARKER_FILE = "setup.dbserver";
	public static final String RUNTIME_MARKER_FILE = "setup.runtime";

	public static DvdInfo readDvdInfo(String dvdRootPath) {
		DvdInfo.DvdType dvdType;

		// The database-server marker is tested first, so a folder with both markers counts as a
		// database-server DVD; no marker means a regular DVD.
		if (Files.exists(Paths.get(dvdRootPath, DBSERVER_MARKER_FILE))) {
			dvdType = DvdInfo.DvdType.DBSERVER_DVD;
		} else if (Files.exists(Paths.get(dvdRootPath, RUNTIME_MARKER_FILE))) {
			dvdType = DvdInfo.DvdType.RUNTIME_DVD;
		} else {
			dvdType = DvdInfo.DvdType.REGULAR_DVD;
		}

		// The locale is null when locale.txt is absent, empty or names an unsupported locale.
		String locale = readLocale(dvdRootPath);
		return new DvdInfo(dvdType, locale);
	}

	private static String readLocale(String dvdRootPath) {
		Path p = Paths.get(dvdRootPath, "locale.txt");

		if (!Files.isReadable(p)) {
			return null;
		}

		Optional<String> line;

		try (Stream<String> lines = Files.lines(p)) {
			// Only the first line is used, trimmed, and it must be a locale LocaleManager
			// supports; read failures and unsupported values are logged as warnings.
			line = lines.findFirst();
		} catch (IOException e) {
			logWarning("Failed to read 'locale.txt'.");
			return null;
		}

		if (!line.isPresent()) {
			return null;
		}

		String localeStr = line.get().trim();

		if (!LocaleManager.isSupported(localeStr)) {
			logWarning("Unsupported installation locale: '" + localeStr + "'.");
			return null;
		}

		return localeStr;
	}

	/**
	 * Static provider shared by the whole installer; null until setDvdRootProvider is called.
	 */
	private static DvdRootProvider dvdRootProvider = null;

	public static void setDvdRootProvider(DvdRootProvider dvdRootProvider) {
		FlInstallUtil.dvdRootProvider = dvdRootProvider;
	}

	/**
	 * Return the root folder of the given disc, or the temp folder if no provider knows it.
	 */
	public static File getDvdRootDir2(int discId) {
		// A null provider or a null answer falls back to the temp folder, and to an empty relative
		// path if even that cannot be found.
		File dvd =
				dvdRootProvider == null ? null : dvdRootProvider.getDvdRootDir(discId);
		if (dvd != null) { return dvd; }
		try {
			return new File(SystemUtil.getTempDir());
		} catch (IOException e) {
			return new File("");
		}
	}

	/**
	 * Show the message dialog for the non-recoverable error and exit the installer
	 */
	public static void showFatalError(Throwable e) {
		// The throwable is wrapped as FlInstException for the dialog, which is parented to the
		// main frame when one exists.
		FlInstException fie = FlInstException.wrap(e);
		if (FlInstaller.installer != null && FlInstaller.installer.hasMainFrame()) {
			MessageDlg.showException(FlInstaller.installer.getMainFrame(), fie);
		} else {
			MessageDlg.showException(fie);
		}
		// Exits with 4, the same code finishInstall uses for a failed install.
		exitInstaller(4);
	}

}
