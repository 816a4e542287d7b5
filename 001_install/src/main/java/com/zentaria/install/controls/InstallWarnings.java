package com.zentaria.install.controls;

import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.panel.FlInstallerMainPanel;
import com.zentaria.systemutils.SystemUtil;

import java.io.File;

import javax.swing.JFrame;

public class InstallWarnings {

	/**
	 * Only the "exit" answer ends the installer; any other answer carries on with the
	 * installation.
	 */
	public static void showRebootWarning(FlInstallerMainPanel panel) {

		// Ask user what to do...
		String[] text = {
				"Windows_has_pending_updates_A_reboot_is_required_before_installing_ZENTARIA",
				"If_you_continue_without_restarting_the_computer_ZENTARIA_may_not_work_properly" };
		String answer = QuestDlg.askCustom(panel.getMainWindow(),
										   text,
										   new String[] { "exit", "continue" },
										   new String[] { "Exit", "Continue_anyway[button]" },
										   "exit");
		if ("exit".equals(answer)) {
			// User clicked "Exit"			
			panel.exitInstaller();
		}				
	}
	
	/**
	 * Repeats the check after each retry; returns false only when the user cancels, and true when
	 * no file is in use or the user chooses to continue.
	 */
	public static boolean waitForFilesReleased(String installLoc, JFrame frame) {
		while (true) {
			String programUsing = findProgramUsingFiles(installLoc);

			if (programUsing == null) {
				return true;
			}

			String s = "ZENTARIA_files_are_in_use_by_X#" + programUsing;
			String[] reason = new String[] { s, "Close_the_program_and_try_again" };
			String[] options = new String[] { "retry", "continue", "cancel" };
			String[] labels = new String[] { "Try_Again", "Continue_anyway[button]", "Cancel" };
			String answer = QuestDlg.askCustom(frame, reason, options, labels, "retry");

			if ("retry".equals(answer)) {
				FlInstallUtil.logInfo("retry");
			} else if ("cancel".equals(answer)) {
				FlInstallUtil.logInfo("cancel");
				return false;
			} else { // continue
				FlInstallUtil.logInfo("continue");
				return true;
			}
		}
	}

	/**
	 * Detect whether there are any running programs using ZENTARIA files in the
	 * install directory.
	 * 
	 *	@return the name of the program found using one of the checked files,
	 *          or null if there is none.
	 */
	private static String findProgramUsingFiles(String instLocation) {
		// The in-use check runs only on Windows; elsewhere files are always reported as free.
		if ( ! SystemUtil.isWindows ) {
			return null;
		}

		String[] relPathsToCheck = {"bin/win64/Util.dll",
									"ext/plug-ins/ProE/win64/cslivelinkproebridge.dll",
									"ext/LiveLink/ProE/win64/cslivelinkproe.dll"};

		// Only files that exist are checked, and the first one found in use decides which program
		// is reported.
		for (String relPath : relPathsToCheck) {
			File file = new File(instLocation, relPath);
			if ( file.exists() ) {
				String program = SystemUtil.getProgramUsingFile(file.getAbsolutePath());
				if ( program != null) {
					FlInstallUtil.logInfo("File " + file.getAbsolutePath() + " is used by " + program);
					return program;
				}
			}
		}

		return null;
	}
	
	/**
	 * Check if the launcher is running, and ask user for confirmation to ignore this.
	 * 
	 * @param panel The installer panel to open warning dialog on.
	 * @param installDir Path of the installation directory to check if launcher is running in
	 * @param uninstallUserMessage Message sent to the user in the warning dialog
	 * 
	 * @return true if we must cancel uninstall.
	 */
	public static boolean confirmRunningProcess(
			FlInstallerMainPanel panel, File installDir, String uninstallUserMessage) {
		String launcher = FlInstallUtil.findRunningLauncher(installDir);
		if (launcher != null) {
			String text = "Please_close_down_running_processes_and_services";
			String systray = "#" + launcher;

			String[] messages = { uninstallUserMessage, text, systray, "Continue_anyway" };
			QuestDlg.Answer q = QuestDlg.ask(panel.getMainWindow(), QuestDlg.QuestType.YESNO, messages, "no");
			// Only an explicit Yes continues; "no" is the default answer.
			boolean cancel = (q != QuestDlg.Answer.YES);

			if (!cancel) {
				FlInstallUtil.logInfo("Continuing even though process is running: " + launcher);
			}
			return cancel;
		}
		return false;
	}

}
