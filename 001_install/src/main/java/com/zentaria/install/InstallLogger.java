/*
 * Keeps installer log lines in memory for display and mirrors them to a temporary file that is
 * opened lazily on first write. Warnings, errors and fatal errors each go into their own list and
 * into the message stream between numbered BEGIN and END lines, which the log dialog's search uses
 * to jump between entries. buildSummary assembles the text that showLog displays, and closeLog
 * closes and deletes the temporary file.
 */
package com.zentaria.install;

import com.zentaria.install.controls.components.FlInfoDlg;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.installer.InstallLog;
import com.zentaria.util.license.LicenseType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.JFrame;

public class InstallLogger implements InstallLog {

	/**
	 * Null until openLogFile succeeds; writers open the file on demand.
	 */
	private PrintStream logStream;
	private File logFile;
    /**
     * When set, getLogFilePath reports it instead of the temporary file; openLogFile clears it.
     */
    private File customLogFile = null;

	private final ArrayList<String> messages = new ArrayList<String>(200);
	private final ArrayList<String> warnings = new ArrayList<String>();
	private final ArrayList<String> errors = new ArrayList<String>();
	private final ArrayList<String> fatalErrors = new ArrayList<String>();
	private boolean dialogOpen = false;

	@Override
	public ArrayList<String> getMessages() {
		// Returns the live list, not a copy.
		return messages;
	}

	@Override
	public ArrayList<String> getWarnings() {
		return warnings;
	}

	@Override
	public ArrayList<String> getErrors() {
		return errors;
	}

	@Override
	public ArrayList<String> getFatalErrors() {
		return fatalErrors;
	}

	@Override
	public void addWarning(String warning) {
		warnings.add(warning);
		// The size after adding is the entry's 1-based number, and its BEGIN and END lines share
		// it.
		logLine("--- BEGIN WARNING (" + warnings.size() + ") ---");
		logLine(warning);
		logLine("--- END WARNING (" + warnings.size() + ") ---");
	}

	@Override
	public void addError(String error) {
		errors.add(error);
		logLine("--- BEGIN ERROR (" + errors.size() + ") ---");
		logLine(error);
		logLine("--- END ERROR (" + errors.size() + ") ---");
	}

	@Override
	public void addFatalError(String fatalError) {
		fatalErrors.add(fatalError);
		logLine("--- BEGIN FATAL ERROR (" + fatalErrors.size() + ") ---");
		logLine(fatalError);
		logLine("--- END FATAL ERROR (" + fatalErrors.size() + ") ---");
	}

	@Override
	public void logException(Throwable throwable) {
		// The stack trace goes only to the file, not to messages, so the summary omits it.
		if (logStream == null) {
			openLogFile();
		}
		if (logStream != null) {
			throwable.printStackTrace(logStream);
		}
	}

	public void openLogFile() {

		try {
			customLogFile = null;
			boolean success = true;
            try {
            	logFile = File.createTempFile("acme", "install.log", new File(SystemUtil.getSystemTempDir()));
            	logFile.createNewFile();
            } catch (IOException e) {
            	success = false;
            }
			// Checking success first avoids calling canWrite on a file that failed to be created;
			// the fallback uses the default temp directory.
			if (!success || !logFile.canWrite()) {
				logFile = File.createTempFile("acme", ".log");
			}

			// If both attempts fail, the exception is dropped and logStream stays null, so the
			// next write retries.
			logStream = new PrintStream(new FileOutputStream(logFile));
		} catch (IOException ioe) {
		}
	}

	/**
	 * Add string to the log.
	 */
	@Override
	public void logLine(String line) {
		// Always add messages since they are shown in the GUI.

		messages.add(line);
		if (logStream == null) {
			// Opens the log file lazily.
			openLogFile();
		}
		if (logStream != null) {
			logStream.println(line);
		}
	}

	/**
	 * Show the Log in a InfoDialog.
	 *
	 * @param parent - Parent component of the log dialog.
	 */
	@Override
	public void showLog(final FlInstallRegistry registry, JFrame parent) {
		if (dialogOpen) {
			return;
		}
		int width = SystemUtil.isWindows() ? 80 : 50;

		dialogOpen = true;
		String logTitle = "Install_Log";
		if (FlInstaller.installer.isUninstall()) {
			logTitle = "Uninstall_Log";
		}
		try {
			FlInfoDlg.TextSearch textSearcher = null;
			// Next-entry search is offered only when something was recorded in one of the three
			// lists.
			if (!fatalErrors.isEmpty() || !errors.isEmpty() || !warnings.isEmpty()) {
				textSearcher = new FlInfoDlg.TextSearch() {

					@Override
					public String nextLabel() {
						return ("Go_To_Next_Error");
					}

					@Override
					public int[] findNext(String text, int startIndex) {
						// Search from startIndex, then wrap around once from the start
						for (int i = 0; i < 2; i++) {
							// For text "x\n--- BEGIN WARNING (1) ---\nmsg\n--- END WARNING (1)
							// ---", begIndex is 1 and the BEGIN line ends with the newline at 27,
							// so to becomes 28; end is 31, and {28, 31} spans "msg", the body
							// without its marker lines.
							int begIndex = text.indexOf("\n--- BEGIN ", startIndex);
							if (begIndex != -1) {
								int to = text.indexOf("\n", begIndex + 1);
								if (to != -1) {
									to++;
									int end = text.indexOf("\n--- END ", to);
									if (end != -1) {
										return new int[]{to, end};
									}
								}
							}
							// Any miss restarts the search at 0 once; after two passes, {-1, -1}
							// means no entry.
							startIndex = 0;
						}

						return new int[]{-1, -1};
					}
				};
			}

			final FlInfoDlg dlg = new FlInfoDlg(parent, "log", logTitle, buildSummary(registry), 30, width, true, textSearcher);
		} finally {
			// Reset in finally so that a failure while building the dialog does not block later
			// calls.
			dialogOpen = false;
		}
	}

	public String buildSummary(FlInstallRegistry registry) {
		StringBuilder summary = new StringBuilder(1000);

		summary.append("SUMMARY\n").append("-------\n");
		int warningsSize = warnings.size();
		int errorsSize = errors.size();
		int fatalErrorsSize = fatalErrors.size();
		// The success line needs all three lists empty; the counts are written either way.
		if ((warningsSize == 0) && (errorsSize == 0) && (fatalErrorsSize == 0)) {
			if (FlInstaller.installer.isUninstall()) {
				summary.append("Uninstallation was successful.\n");
			} else {
				summary.append("Installation was successful.\n");
			}
		}
		summary.append(warningsSize).append(" WARNINGS\n");
		summary.append(errorsSize).append(" ERRORS\n");
		summary.append(fatalErrorsSize).append(" FATAL ERRORS\n");

		summary.append("\nLOG\n").append("---\n");
		for (String message : messages) {
			// Null and whitespace-only messages are left out.
			if ((message != null) && (message.trim().length() > 0)) {
				summary.append(message).append('\n');
			}
		}
		summary.append("\n\nINSTALL REGISTRY\n").append("----------------\n");
		summary.append(buildRegistryDump(registry)).append('\n');
		summary.append("\nSYSTEM PROPERTIES\n").append("-----------------\n");
		summary.append(InstallUtil.getSystemPropertiesText()).append('\n');

		return summary.toString();

	}

	private static String buildRegistryDump(FlInstallRegistry registry) {
		final boolean runtime = FlInstaller.installer.isInstallRuntime();
		Predicate<String> filter = new Predicate<String>() {
			@Override
			public boolean test(String name) {
				return keep(name);
			}

			public boolean keep(String name) {
				// Runtime installs drop lines with any of these prefixes.
				if (runtime) {
					if (name.startsWith("license") || name.startsWith("feature") || name.startsWith("options") || name.startsWith("security") || name.startsWith("path.update") || name.startsWith("system.win32") || name.startsWith("autorun")) {
						return false;
					}
				} else if (name.startsWith("license.")) {
					for (LicenseType type : LicenseType.values()) {
						if (type.isBeta()) {
							String typeStr = type.toString();
							if (name.startsWith("license." + typeStr + "=")) {
								return false;
							}
						}
					}
					return true;
				}
				return true;
			}
		};
		StringBuilder out = new StringBuilder();
		Arrays.stream(registry.dump().split("\n")).filter(filter).forEachOrdered(line -> out.append(line + '\n'));
		return out.toString();
	}

	public void setCustomLogFile(File fileName) {
		
		customLogFile= fileName;
	}
	
	public String getLogFilePath() {
		// A custom file takes precedence; null means no log file has been opened yet.
		if(customLogFile != null)
			return customLogFile.getAbsolutePath();
		else if (logFile == null) {
			return null;
		}
		return logFile.getAbsolutePath();
	}

	/**
	 * Writes buffered lines to the log file.
	 */
	public void flush() {
		if (logStream != null) {
			logStream.flush();
		}
	}

	/**
	 * This method deletes the temporary log file.
	 */
	public void closeLog() {
		if (logFile != null) {
			if (logStream != null) {
				logStream.close();
			}
			// Cleared so a later logLine opens a new temporary file rather than using the closed
			// stream.
			logStream = null;
			logFile.delete();
		}
	}
}
