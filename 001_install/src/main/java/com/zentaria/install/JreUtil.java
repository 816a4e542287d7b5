package com.zentaria.install;

import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.ProcessRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JreUtil {

	/**
	 * Messages are keys, and any arguments follow them after '#' separators.
	 */
	public static class JRECompatibility {
		/**
		 * Returned status of test.
		 */
		public enum Status {
			YES, // Compatible
			NO, // Incompatible
			UNKNOWN, // Unknown. Can't determine compatibility.
			DIDNOTFIND, // Did not find suitable java version.
			LOWMINORVERSION; // Java 11 update is too old.
		};

		// Results
		private static final JRECompatibility COMPATIBLE = new JRECompatibility(Status.YES, "");
		private static final JRECompatibility UNKNOWN = new JRECompatibility(Status.UNKNOWN, "");

		private JRECompatibility(Status s, String msg) {
			status = s;
			message = msg;
		}

		private static JRECompatibility ofLowMinorVersion(String msg) {
			return new JRECompatibility(Status.LOWMINORVERSION, msg);
		}

		private static JRECompatibility ofNotFound(String msg) {
			return new JRECompatibility(Status.DIDNOTFIND, msg);
		}

		private static JRECompatibility ofIncompatible(String msg) {
			return new JRECompatibility(Status.NO, msg);
		}

		public JRECompatibility.Status status;
		public String message;
	}


	/**
	 * If possible, checks that java runtime environment in directory 'javaHome' is OK to use.
	 * Returns proper JRECompatibility.Status and message if it can be determined.
	 * 
	 * @param javaHome Path to java runtime environment
	 * @return JRECompatibility
	 */
	public static JRECompatibility checkCompatibility(String javaHome) {
		// Check that the JVM library exists
		if (!Files.exists(Paths.get(javaHome).resolve(getJvmLibraryPath()))) {
			// Reports DIDNOTFIND without running anything when the JVM library is absent.
			return JRECompatibility.ofNotFound(
					"The_selected_java_runtime_environment_is_not_compatible");
		}
		// Check that version is ok
		String pathToJava = Paths.get(javaHome).toAbsolutePath().resolve(getJavaExecutable()).toString();
		String output;
		try {
			// A timeout gives UNKNOWN rather than failing the check.
			output = ProcessRunner.run(pathToJava, 30, new String[] { "-version" }).getOutput();
		} catch (TimeoutException e) {
			return JRECompatibility.UNKNOWN;
		}
		// Only the quoted part of a line is used, so a trailing '\r' left by the split does not
		// matter.
		return parseVersionOutput(output.split("\n"));
	}


	/**
	 * Parse output of the java -version command.
	 * 
	 * Examples of recognized version strings:
	 * Major version only:
	 *  "11"
	 * Major/minor/update version:
	 *  "11.0.12"
	 * Old-style version with update:
	 *  "1.8.0_144"
	 * 
	 * If version can't be determined, UNKNOWN is returned
	 */
	public static JRECompatibility parseVersionOutput(String[] lines) {
		// Find the first non empty line in the output 
		String versionString = "";
		// For example, the line 'java version "1.8.0_144"' is chosen when it is the first
		// non-empty line.
		for (String line : lines) {
			if (!line.isEmpty()) {
				versionString = line;
				break;
			}
		}
		if (versionString.isEmpty())
			return JRECompatibility.UNKNOWN;

		try {
			// Get substring enclosed in quotes
			Matcher quotedSubstringMatcher = Pattern.compile("\"([^\"]*)\"").matcher(versionString);
			// A line with no quoted text gives UNKNOWN.
			if (!quotedSubstringMatcher.find())
				return JRECompatibility.UNKNOWN;
			String versionStringParsed = quotedSubstringMatcher.group(1);
			
			// Old-style version strings like "1.6.0_27" or "1.7.0_04" are handled separately
			Matcher pseudoMatcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)_(\\d+)").matcher(versionStringParsed);
			// find() allows this form anywhere inside the quoted text. "1.8.0_144" gives major 8,
			// which is reported as incompatible with 8 in the message.
			if (pseudoMatcher.find()) {
				if (!"1".equals(pseudoMatcher.group(1)) || !"0".equals(pseudoMatcher.group(3))) {
					return JRECompatibility.UNKNOWN;
				}
				int pseudo_major = Integer.parseInt(pseudoMatcher.group(2));
				// An old-style version with major 11 is left undetermined
				if (pseudo_major == 11)
					return JRECompatibility.UNKNOWN;
				// All other old-style versions are incompatible
				return JRECompatibility.ofIncompatible(
						"Only_java_11_is_supported_selected_java_runtime_environment_is_version_X#" + pseudo_major);
			}

			// For example, "11.0.14" becomes {11, 0, 14}. A non-numeric part such as "11-ea"
			// throws, and the catch below turns that into UNKNOWN.
			int[] versionParts = parseVersionParts(versionStringParsed);
			if (versionParts.length < 1 || versionParts.length > 4) {
				return JRECompatibility.UNKNOWN;
			}
			// A version ending in zero is treated as unknown
			if (versionParts[versionParts.length - 1] == 0) {
				return JRECompatibility.UNKNOWN;
			}
			int major = versionParts[0];
			if (major != 11) {
				// Incompatible java version
				return JRECompatibility.ofIncompatible(
						"Only_java_11_is_supported_selected_java_runtime_environment_is_version_X#" + major);
			}
			// Minimum supported version is 11.0.13
			int[] minVersion = new int[] { major, 0, 13 };
			if (isVersionBefore(versionParts, minVersion)) {
				// The java update is too old
				return JRECompatibility.ofLowMinorVersion(
						"Only_java_11_with_updates_X_and_later_is_supported_selected_java_runtime_environment_is_Y" +
						"#" + versionToString(minVersion) + "#" + versionToString(versionParts));
			}
			// java is OK
			return JRECompatibility.COMPATIBLE;
		} catch (RuntimeException e) {
			return JRECompatibility.UNKNOWN;
		}
	}

	private static int[] parseVersionParts(String version) {
		String[] parts = version.split("\\.");
		int[] res = new int[parts.length];
		for (int i = 0; i < res.length; ++i) {
			res[i] = Integer.parseInt(parts[i]);
		}
		return res;
	}

	/**
	 * Compare two java versions. If one version is a prefix of the other,
	 * the shorter one comes first.
	 * 
	 * @param v1 first version 
	 * @param v2 second version
	 * @return true if v1 comes before v2
	 */
	private static boolean isVersionBefore(int[] v1, int[] v2) {
		// {11,0,12} compared with {11,0,13} gives true. {11,0} compared with {11,0,13} also gives
		// true, because it is a prefix. Equal versions give false.
		int minLength = Math.min(v1.length, v2.length);
		for (int i = 0; i < minLength; ++i) {
			if (v1[i] != v2[i]) {
				return v1[i] < v2[i];
			}
		}
		return v1.length < v2.length;
	}


	/**
	 * {11, 0, 13} becomes "11.0.13".
	 */
	private static String versionToString(int[] version) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < version.length; i++) {
			if (i > 0)
				sb.append('.');
			sb.append(version[i]);
		}
		return sb.toString();
	}

	/**
	 * On macOS javaHome is the bundle root, so the path goes through Contents/Home.
	 */
	private static Path getJavaExecutable() {
		if (SystemUtil.isLinux)
			return Paths.get("bin", "java");
		if (SystemUtil.isMacOSX)
			return Paths.get("Contents", "Home", "bin", "java");
		if (SystemUtil.isWindows)
			return Paths.get("bin", "java.exe");
		// Any other platform throws instead of guessing a path.
		throw new IllegalArgumentException("Platform is not supported");
	}

	/**
	 * Returns relative path to the JVM library of the bundled java runtime environment.
	 * 
	 * <platform> is the lower-case architecture name
	 * 
	 * Linux:   ../../java/<platform>/jre/lib/server/libjvm.so
	 * macOS: ../../java/<platform>/jre/Contents/Home/lib/server/libjvm.dylib
	 * Windows: ../../java/<platform>/jre/bin/server/jvm.dll
	 */
	public static String getBundledJrePath() {
		return getBundledJreDir().resolve(getJvmLibraryPath()).toString();
	}

	private static Path getBundledJreDir() {
		String platform = SystemUtil.getArchName().toLowerCase(Locale.ENGLISH);
		// The result is a relative path, so as a file path it resolves against the process working
		// directory.
		return Paths.get("..", "..", "java", platform, "jre");
	}

	/**
	 * Strip the relative path to the JVM library from the given Java path.
	 * 
	 * @param jrePath the Java runtime environment path, e.g. "/usr/lib/jvm/java-11-openjdk/lib/server/libjvm.so"
	 * @return the given path with the relative path to the JVM library removed, e.g. "/usr/lib/jvm/java-11-openjdk/"
	 */
	static String stripJvmSuffix(String jrePath) {
		// On Linux, "/x/lib/server/libjvm.so" becomes "/x/". A path without the suffix is returned
		// unchanged.
		String suffix = getJvmLibraryPath().toString();
		if (jrePath.endsWith(suffix.toString())) {
			jrePath = jrePath.substring(0, jrePath.length() - suffix.length());
		}
		return jrePath;
	}

	/**
	 * Returns the JVM library path for the current operating system, relative to the
	 * Java runtime environment installation directory.
	 * 
	 * Linux:   lib/server/libjvm.so
	 * macOS: Contents/Home/lib/server/libjvm.dylib
	 * Windows: bin/server/jvm.dll
	 */
	public static Path getJvmLibraryPath() {
		if (SystemUtil.isLinux)
			return Paths.get("lib", "server", "libjvm.so");
		if (SystemUtil.isMacOSX)
			return Paths.get("Contents", "Home", "lib", "server", "libjvm.dylib");
		if (SystemUtil.isWindows)
			return Paths.get("bin", "server", "jvm.dll");
		throw new IllegalArgumentException("Platform is not supported");
	}

	/**
	 * Returns the default JRE path for the current platform.
	 */
	public static String getDefaultJrePath() {
		if (SystemUtil.isWindows)
			return "C:\\Program Files\\Java\\jre-11";
		else if (SystemUtil.isLinux)
			return "";
		else if (SystemUtil.isMacOSX)
			return "";
		else
			throw new IllegalArgumentException("Platform is not supported");
	}

	private JreUtil() {
	}

}
