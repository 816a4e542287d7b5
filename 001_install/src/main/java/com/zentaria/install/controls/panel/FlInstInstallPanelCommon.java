/*
 * Drives the installer's progress panel: it turns the installer's install sets into an ordered
 * task list, lays out a billboard with two progress labels and a bar, and runs downloads,
 * uninstalls and installs on a background thread. The calls must come in order:
 * createProgressWidgets makes the widgets, layoutBillboard places them and builds the card layout,
 * and buildTaskList fills taskList, totalSize, progressScale and the status prefixes. runInstall
 * then reads all of these. The worker thread reports progress through updateProgress and
 * updateDetail, which post label and bar changes to the Swing event thread. Cancellation goes
 * through cancelHook, which holds an InstallErrorHandler only while a download or a new install is
 * running; subclasses supply task display, set names and the finished check.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallSet;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallInteraction;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.actions.InstallActions;
import com.zentaria.install.actions.UninstallActions;
import com.zentaria.install.controls.InstallWarnings;
import com.zentaria.install.controls.components.FlDiscDlg;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlPanel;
import com.zentaria.install.controls.widgets.FlProgressBar;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.installer.UserInteraction;
import com.zentaria.util.methods.FlFileUtil;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Subclasses implement isDone, setCurrentTask, onTaskListReady and getSetName; this class owns the
 * task list, the progress widgets and the install thread.
 */
public abstract class FlInstInstallPanelCommon extends FlInstallerPanel {
	public static final String INSTALL_PANEL_ID = "install";

	/**
	 * Mirrors the state of the back, install and cancel buttons; while false, confirmCancel passes
	 * a cancel request to cancelHook instead of using the default cancel handling.
	 */
	private boolean goBackEnabled = true;

	/** Display name for install progress status */
	protected String installingString;
	/** Display name for uninstall progress status */
	protected String uninstallingString;

	/** Display name for download progress status */
	protected String downloadingString;

	/** Extra information about task progress (component name) */
	protected String detailString;

	/**
	 * This class never assigns it; while it is null, fitLabelText returns text unchanged.
	 */
	protected FontMetrics labelFontMetrics;

	/**
	 * Card names inside progressCard: an empty label holds the bar's place until runInstall shows
	 * the bar card.
	 */
	private static final String PROGRESS_CARD_ID = "PROGRESS";
	private static final String EMPTY_CARD_ID = "EMPTY";

	/**
	 * Both are created in layoutBillboard, so that method must run before runInstall shows the
	 * progress card.
	 */
	private CardLayout progressCardLayout;
	private JPanel progressCard;

	/** Main progress text */
	private FlLabel progressLabel;

	/** Extra information label */
	private FlLabel detailedProgressLabel;

	/**
	 * Its range of 0.0 to 1.0 matches the fraction that updateProgress computes from bytes done
	 * times progressScale.
	 */
	private FlProgressBar progressBar;

	/** Component progress scale : 1 over total set sizes */
	protected double progressScale;

	/** If not null, this indicates the cancellation requested */
	protected UserInteraction cancelHook = null;

	/**
	 * List of tasks
	 */
	private List<TaskEntry> taskList;

	/**
	 * Sum of the archive sizes of the sets to install; when downloading from the net each size is
	 * counted twice, once for download and once for install, matching how bytesDone grows in
	 * runInstall.
	 */
	private long totalSize;

	/**
	 * Recreated on each layoutBillboard call; it paints a white background with the billboard
	 * image centred.
	 */
	private FlPanel billboardPanel;

	protected static final int PANEL_WIDTH = 405;

	/**
	 * Display entry for each task
	 */
	protected static class TaskEntry {

		/** A reference to the set to use in case the task is an install */
		private final FlInstallSet installSet;

		/** Name to show */
		final String displayName;

		/** true if this task is an install */
		final boolean install;

		/** Sequence no or -1 */
		final int discNumber;

		TaskEntry(FlInstallSet set, String name, boolean install, int discNumber) {
			this.installSet = set;
			this.displayName = name;
			this.install = install;
			this.discNumber = discNumber;
		}
	}

	public FlInstInstallPanelCommon(FlInstallerMainPanel host) {
		super(INSTALL_PANEL_ID, host);
	}

	/**
	 * Creates the progress labels and the progress bar.
	 */
	public void createProgressWidgets() {
		this.progressLabel = new FlLabel("# ");
		this.detailedProgressLabel = new FlLabel("# ");
		this.progressBar = new FlProgressBar(0.0, 1.0);
		this.progressBar.setValue(0);
	}

	/**
	 * Build a description with set sizes. Sort install sets.
	 * 
	 * @return the task list
	 */
	protected List<TaskEntry> buildTaskList() {
		FlInstaller inst = getInstaller();
		FlInstallSet sets[] = inst.getInstallSets();
		// Sorting in place fixes the set order, so tasks inside each group follow it.
		Arrays.sort(sets); // select steps according to the install set order
		List<TaskEntry> uninstalls = new ArrayList<>();
		List<TaskEntry> installs = new ArrayList<>();
		totalSize = 0;
		for (FlInstallSet set : sets) {
			// Disc numbers come from the set order only on multi-disc media; otherwise they are
			// -1.
			int discNumber = getInstaller().isMultiDisc() ? set.getOrder() : -1;
			String name = set.getId();
			// Sets that are not changed keep an empty display name.
			if (!set.isChanged(inst)) {
				name = "";
			}
			// Each set becomes an install task or an uninstall task, never both, and a set needing
			// neither is left out.
			if (set.needsInstall(inst)) {
				totalSize += set.getArchiveSize();
				installs.add(new TaskEntry(set, name, true, discNumber));
			} else if (set.needsUninstall(inst)) {
				uninstalls.add(new TaskEntry(set, name, false, discNumber));
			}
		}
		// Uninstalls come first and installs second, the same order runInstall processes them in.
		taskList = new ArrayList<>();
		taskList.addAll(uninstalls);
		taskList.addAll(installs);
		// Download bytes are added on top of install bytes: with two sets of 100 and 200 to
		// install, totalSize is 300 without download and 600 with it.
		if (inst.isDownloadFromNet()) {
			for (TaskEntry entry : taskList) {
				if (entry.install) {
					totalSize += entry.installSet.getArchiveSize();
				}
			}
		}
		// The scale turns bytes done into a 0..1 fraction: a totalSize of 600 gives 1/600, so 300
		// bytes done shows 0.5. An empty list gives a scale of 1.
		progressScale = (totalSize > 0) ? 1.0 / totalSize : 1;
		// The prefixes are padded with spaces because updateProgress joins them directly to the
		// set name.
		installingString = " " + LocaleManager.translate("Installing ...") + " ";
		uninstallingString = " " + LocaleManager.translate("Uninstalling ...") + " ";
		detailString = "   " + LocaleManager.translate("Detail:") + " ";
		downloadingString = " " + LocaleManager.translate("Downloading ...") + " ";
		// Subclasses get the list only after every field above is set.
		onTaskListReady(taskList);
		return taskList;
	}

	/**
	 * Lays out the billboard, the progress labels and the progress bar
	 * 
	 * @param billboard  if non-null, shows given billboard image
	 * @param fullWidth  whether the progress bar gets the fixed full width
	 */
	protected void layoutBillboard(Image billboard, Border border, boolean fullWidth) {
		FlGridBagPanel bagPanel = new FlGridBagPanel();
		bagPanel.setBackground(Color.WHITE);

		this.billboardPanel = new FlPanel() {
			@Override
			@SuppressWarnings("synthetic-access")
			protected void paintComponent(Graphics g) {
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, getWidth(), getHeight());
				// With a null billboard only the white fill is drawn. Example: a panel 385 wide
				// and an image 300 wide give an offset of 42, so the image is drawn at 43.
				if (billboard != null) {
					int w = (getWidth() - billboard.getWidth(this)) / 2;
					int h = (getHeight() - billboard.getHeight(this)) / 2;
					g.drawImage(billboard, w + 1, h + 1, this);
				}
			}
		};
		this.billboardPanel.setBackground(Color.WHITE);
		this.billboardPanel.setPreferredSize(new Dimension(385, 205));

		bagPanel.setFill(GridBagConstraints.BOTH);
		bagPanel.resetWeights();
		// The very large Y weight gives the billboard nearly all the extra vertical space, which
		// leaves the labels and the bar at their preferred height.
		bagPanel.setWeightY(100000);
		bagPanel.addComponent(this.billboardPanel, 1, 1, 3, 2);
		bagPanel.setFill(GridBagConstraints.HORIZONTAL);
		bagPanel.resetWeights();

		Color foreColor = Color.BLACK;
		progressLabel.setForeground(foreColor);
		detailedProgressLabel.setForeground(foreColor);

		FlGridBagPanel pbarPanel = new FlGridBagPanel(1);

		progressLabel.setHorizontalAlignment(SwingConstants.CENTER);
		detailedProgressLabel.setHorizontalAlignment(SwingConstants.CENTER);

		// Full width uses a fixed 395 pixels; otherwise the bar is 68 pixels narrower than the
		// panel's current size, so the panel must already be sized at this point.
		if (fullWidth) {
			this.progressBar.setPreferredSize(new Dimension(395, 13));
		} else {
			this.progressBar.setPreferredSize(new Dimension((int) getSize().getWidth() - 68, 13));
		}
		// The empty card is shown until runInstall switches to the bar, so no bar is visible
		// before installation starts.
		progressCardLayout = new CardLayout();
		progressCard = new JPanel(progressCardLayout);
		progressCard.setBackground(Color.WHITE);
		progressCard.add(progressBar, PROGRESS_CARD_ID);
		progressCard.add(new JLabel(), EMPTY_CARD_ID);
		progressCardLayout.show(progressCard, EMPTY_CARD_ID);
		pbarPanel.add(progressCard);
		pbarPanel.setBackground(Color.WHITE);
		pbarPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		bagPanel.addComponent(progressLabel, 4, 1, 1, 2);
		bagPanel.addComponent(detailedProgressLabel, 5, 1, 1, 2);
		bagPanel.addComponent(pbarPanel, 6, 1, 1, 4);
		setFill(GridBagConstraints.BOTH);
		addComponent(bagPanel, 1, 1, 1, 2);

	}

	/**
	 * Enables or disables the back, install and cancel buttons
	 * 
	 * @param enabled
	 *            true to enable the buttons
	 */
	protected void setGoBackEnabled(boolean enabled) {
		// confirmCancel also reads this flag to decide how cancel is handled; the buttons are
		// looked up by name on the main panel.
		goBackEnabled = enabled;
		mainPanel.getButton("back").setEnabled(goBackEnabled);
		mainPanel.getButton("install").setEnabled(goBackEnabled);
		mainPanel.getButton("cancel").setEnabled(goBackEnabled);
	}

	/**
	 * Default error handler.
	 */
	public static class InstallErrorHandler implements InstallInteraction {
		/** Number of consecutive download errors */
		int retryCount = 0;

		/**
		 * The main panel supplies the parent window for dialogs and the installer mode.
		 */
		private final FlInstallerMainPanel panel;

		InstallErrorHandler(FlInstallerMainPanel instPanel) {
			this.panel = instPanel;
		}

		/**
		 * Clears any pending cancel request. The first error is retried silently: retryCount goes
		 * from 0 to 1 and true is returned. From the second consecutive error on, the user is
		 * asked, and any answer other than exit resumes. The download loop resets retryCount after
		 * each finished set.
		 */
		@Override
		public boolean onIoError(IOException ex) {
			this.cancelRequested = false; // eat up extra
			// attempts to cancel
			if (++this.retryCount < 2) {
				return true;
			}
			// The computer may sleep while the dialog waits for an answer; the finally block
			// withdraws that again however the dialog ends.
			try {
				SystemUtil.allowComputerSleep(true);
				String answer = QuestDlg.askCustom(panel.getMainWindow(),
						new String[] { "Error_downloading_file", "#" + ex.toString() },
						new String[] { "retry", "exit" }, new String[] { "Resume", getExitLabel() }, "retry");

				return !"exit".equals(answer);
			} finally {
				SystemUtil.allowComputerSleep(false);
			}
		}

		/**
		 * Text for the exit button in the download error dialog.
		 */
		public String getExitLabel() {
			return "Exit";
		}

		/**
		 * Resets the retry count, so a later download starts counting consecutive errors from
		 * zero.
		 */
		@Override
		public void onAbort() {
			this.retryCount = 0;
		}

		/**
		 * Set by requestCancel and consumed by confirmCancel.
		 */
		boolean cancelRequested = false;

		@Override
		public void requestCancel() {
			cancelRequested = true;
		}

		/**
		 * Does nothing unless a cancel was requested. The flag is cleared before asking, so one
		 * request gives one prompt, and a yes answer throws AbortException to stop the caller.
		 */
		@Override
		public void confirmCancel() throws UserInteraction.AbortException {
			if (!cancelRequested) {
				return;
			}
			cancelRequested = false;
			if (QuestDlg.ask(panel.getMainWindow(), QuestDlg.QuestType.YESNO,
					new String[] { "Do_you_want_to_cancel_installation_and_exit_the_installer" },
					"no") == QuestDlg.Answer.YES) {
				throw new UserInteraction.AbortException("Installation canceled");
			}
		}

		/**
		 * In non-interactive mode every write error is skipped with CONTINUE. Otherwise the
		 * message is built from the file name, the error text, the program holding the file if one
		 * is found, and a warning that depends on the mode, and each part is logged.
		 */
		@Override
		public UserInteraction.WriteErrorAction onWriteError(String fileName, Exception ex, File file)
				throws UserInteraction.AbortException {
			if(InstallUtil.isNonInteractive()){
				return UserInteraction.WriteErrorAction.CONTINUE;
			}else{
				try {
					SystemUtil.allowComputerSleep(true);
					FlStringList messageList = new FlStringList();
					messageList.add(fileName);
					FlInstallUtil.logInfo(fileName);
					messageList.add("#" + ex.getMessage());
					FlInstallUtil.logInfo(ex.getMessage());
					if (file != null) {
						String owner = SystemUtil.getProgramUsingFile(file.getAbsolutePath());
						if (owner != null) {
							messageList.add("The_file_is_in_use_by_X_Close_the_program_and_try_again#" + owner);
							FlInstallUtil.logInfo("File " + file.getAbsolutePath() + " is used by " + owner);
						}
					}
					if (this.panel.installer.getInstallerMode() == FlInstaller.Mode.UPDATE) {
						messageList.add("Continuing_or_canceling_the_update_will_most_likely_lead_to_an_invalid_installation");
					} else {
						messageList.add("Ignoring_this_error_will_most_likely_lead_to_an_invalid_installation");
					}
					// Loops only when the user picks cancel and then declines the confirmation;
					// retry and continue return at once, and a confirmed cancel leaves through
					// AbortException.
					while (true) {
						String answer = QuestDlg.askCustom(panel.getMainWindow(),
								messageList.toArray(),
								new String[] { "retry", "continue", "cancel" }, new String[] { "Try_Again",
										"Continue_anyway[button]", "Cancel" },
								"retry");
						if ("retry".equals(answer)) {
							FlInstallUtil.logInfo("retry");
							return UserInteraction.WriteErrorAction.RETRY;
						}
						// Any answer other than retry or cancel, including a null answer, counts
						// as continue.
						if (!"cancel".equals(answer)) {
							FlInstallUtil.logInfo("continue");
							return UserInteraction.WriteErrorAction.CONTINUE;
						}
						FlInstallUtil.logInfo("cancel");
						// Sets the flag directly so that confirmCancel asks even without an
						// earlier requestCancel.
						cancelRequested = true;
						confirmCancel();
					}
				} finally {
					SystemUtil.allowComputerSleep(false);
				}
			}
		}
	}

	/**
	 * Creates the install and uninstall folders and starts the installation
	 */
	@Override
	public boolean validate2() {
		// Always returns false, so the panel does not advance from here. The install thread moves
		// on by itself when it finishes, and nothing moves on if the folders cannot be created.
		FlInstaller installer = getInstaller();
		File instToDelete = installer.installDir();
		File uninstToDelete = installer.uninstallDir();
		// Unless the runtime is being installed, this waits until files in the install folder are
		// released; if it returns false, installation does not start.
		if (!installer.isInstallRuntime()) {
			if (!InstallWarnings.waitForFilesReleased(instToDelete.getAbsolutePath(), mainPanel.getMainWindow())) {
				return false;
			}
		}
		FlInstallUtil.logInfo("Creating " + instToDelete);
		// The results of mkdirs are ignored; the isDirectory check below decides whether
		// installation starts.
		instToDelete.mkdirs();
		FlInstallUtil.logInfo("Creating " + uninstToDelete);
		uninstToDelete.mkdirs();
		if (FlFileUtil.isDirectory(instToDelete) && FlFileUtil.isDirectory(uninstToDelete)) {
			runInstall();
		} else {
			MessageDlg.showMessage(this.mainPanel.getMainWindow(), "Not_possible_to_create_installation_folder.");
		}
		return false;
	}

	/**
	 * Allow cancellation, if allowed.
	 */
	@Override
	public boolean confirmCancel() {
		// While the buttons are enabled, the normal cancel applies. During work the request goes
		// to the hook and false is returned, so the installer keeps running until the handler's
		// confirmCancel gets a yes.
		if (goBackEnabled) {
			return super.confirmCancel();
		} else {
			UserInteraction hook = this.cancelHook; // avoid sync issues, the
			// hook should not be reset
			// before retrieving it
			if (hook != null) {
				hook.requestCancel();
			}
		}
		return false;
	}

	@Override
	public boolean isEnabled() {
		// The panel is disabled in uninstall mode.
		FlInstaller.Mode mode = getInstallerMode();
		if (super.isEnabled() && mode != FlInstaller.Mode.UNINSTALL) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the installation process in a thread. On completion, shows finished message, enables buttons. Will jump
	 * to the next panel automatically
	 */
	protected void runInstall() {
		// Switches from the empty card to the bar, which requires layoutBillboard to have run
		// first.
		progressCardLayout.show(progressCard, PROGRESS_CARD_ID);
		// Captured once. It decides whether cancel is offered during install, whether a disc
		// prompt can be forced, which path goes to postInstall and whether a failure report is
		// written.
		final boolean newInstall = getInstallerMode() == FlInstaller.Mode.NEW;

		final FlInstallRegistry registry = getRegistry();
		final FlInstaller installer = getInstaller();
		final File installDir = installer.installDir();

		// These checks only log an error; installation continues.
		if (SystemUtil.isWindows()) {
			// Report attempts to install Linux or Mac files on Windows
			if (registry.getBoolean("arch.glnxa64") || registry.getBoolean("arch.glnxarm64")) {
				FlInstallUtil.logError("Cannot install Linux files from Windows");
			}
			if (registry.getBoolean("arch.maci64") || registry.getBoolean("arch.macarm64")) {
				FlInstallUtil.logError("Cannot install Macintosh files from Windows");
			}
		}
		progressLabel.setLocalizedText("Initializing_installation...");
		// The buttons stay disabled for the whole run, so confirmCancel goes through cancelHook.
		setGoBackEnabled(false);
		new Thread() {
			@Override
			@SuppressWarnings("synthetic-access")
			public void run() {
				// Adapts the sets' progress callbacks to the panel labels; passing -1 as bytes
				// leaves the bar unchanged.
				final ProgressListener progressListener = new ProgressListener() {

					@Override
					public void setDetail(String miniTask) {
						updateDetail(((LocaleManager)null).translate(miniTask));
					}

					@Override
					public void setProgress(String title, String task, String task2) {
						updateProgress(title, ((LocaleManager)null).translate(task), -1);
						updateDetail(((LocaleManager)null).translate(task2));
					}

					@Override
					public String getProgressTitle() {
						return FlInstInstallPanelCommon.this.installingString;
					}
				};
				// Splitting the list keeps the task order inside each group.
				final TaskEntry asToInstall[] = taskList.stream().filter(e -> e.install).toArray(TaskEntry[]::new);
				final TaskEntry asToUninstall[] = taskList.stream().filter(e -> !e.install).toArray(TaskEntry[]::new);
				long bytesDone = 0;
				boolean aChanges = false;
				boolean isUpdate = getInstallerMode() == FlInstaller.Mode.UPDATE;
				InstallActions.preInstall(installer, isUpdate);
				String currentSet = "";
				final InstallErrorHandler installErrorHandler = new InstallErrorHandler(FlInstInstallPanelCommon.this.mainPanel);
				try {
					// When discs will be swapped, the final custom tasks run before any download
					// or install.
					if (installer.willRequireDiscSwap()) {
						InstallActions.runFinalCustomTasks(installer);
					}
					// DOWNLOAD ...
					if (installer.isDownloadFromNet()) {
						try {
							SystemUtil.allowComputerSleep(false);
							// Cancel is enabled and routed to the error handler only during the
							// download loop; the finally block removes both whatever happens.
							cancelHook = installErrorHandler;
							mainPanel.getButton("cancel").setEnabled(true);
							for (TaskEntry entry : asToInstall) {
								FlInstallSet set0 = entry.installSet;
								currentSet = getSetName(set0);
								updateDetail("");
								updateProgress(downloadingString, currentSet, bytesDone);
								set0.download(installer, progressListener, installErrorHandler);
								// A finished set resets the consecutive error count used by
								// onIoError.
								installErrorHandler.retryCount = 0;
								// Each downloaded set adds its size, which covers the first half
								// of totalSize when downloading.
								bytesDone += set0.getArchiveSize();
							}
						} finally {
							SystemUtil.allowComputerSleep(true);
							cancelHook = null;
							mainPanel.getButton("cancel").setEnabled(false);
						}
					}
					// UNINSTALL
					if (asToUninstall.length > 0) {
						UninstallActions.preUninstall(installer);
						aChanges = true;
					}
					for (TaskEntry entry : asToUninstall) {
						FlInstallSet set0 = entry.installSet;
						currentSet = getSetName(set0);
						setCurrentTask(entry, false);
						updateDetail("");
						updateProgress(uninstallingString, currentSet, bytesDone);
						set0.uninstall(installer, progressListener);
						aChanges = true;
					}
					updateDetail("");
					// Sets about to be installed are first uninstalled without a listener; a true
					// result marks that something changed.
					for (TaskEntry entry : asToInstall) {
						if (entry.installSet.uninstall(installer, null)) {
							aChanges = true;
						}
					}

					// MAIN INSTALL ...
					try {
						// Cancel is offered during the main install only for new installs.
						if (newInstall) {
							cancelHook = installErrorHandler;
							mainPanel.getButton("cancel").setEnabled(true);
						}
						boolean bNeedDoclocale = false;
						for (TaskEntry entry : asToInstall) {
							FlInstallSet set0 = entry.installSet;
							currentSet = getSetName(set0);
							setCurrentTask(entry, false);
							updateDetail("");
							updateProgress(installingString, currentSet, bytesDone);
							// If any set to install reports containsCompilerType and still needs
							// install, feature.doclocale is set to en_US after the loop.
							if (set0.containsCompilerType() && set0.needsInstall(installer)) {
								bNeedDoclocale = true;
							}
							// The disc prompt is forced only for an existing installation where
							// something has already changed.
							ensureDiscInserted(set0, !newInstall && aChanges);
							set0.install(installer, progressListener, installErrorHandler);
							aChanges = true;
							// Example without download: sets of 100 and 200 give bytesDone of 100
							// and then 300, which reaches totalSize 300.
							bytesDone += set0.getArchiveSize();
						}
						if (bNeedDoclocale) {
							registry.setString("feature.doclocale", "en_US");
						}
					} finally {
						cancelHook = null;
						mainPanel.getButton("cancel").setEnabled(false);
					}
					// Shows the last set name again with the final byte count; skipped when no set
					// was processed.
					if (!currentSet.isEmpty()) {
						updateProgress(installingString, currentSet, bytesDone);
					}
					setCurrentTask(null, true);
				} catch (UserInteraction.AbortException ex) {
					FlInstallUtil.logFatal("The installation was canceled.");
					if (newInstall) {
						FlInstallUtil.writeFailureReport(installDir, new ArrayList<String>(), null);
					}
					mainPanel.exitInstaller();
				} catch (Throwable ex) {
					FlInstallUtil.logError("Installation was interrupted.\n - " + ex.toString());
					MessageDlg.showException(mainPanel.getMainWindow(), new FlInstException(ex));
				}
				// The bar is forced to full whatever was done; the value 1 is used when totalSize
				// is 0, since progressScale is then 1.
				bytesDone = (totalSize > 0) ? totalSize : 1;
				updateProgress(installingString, "", bytesDone);
				// New installs use the new path and other modes the old one. postInstall runs
				// unless this is an update, and an update runs postUpdate only if the install
				// folder exists.
				String installPath = newInstall ? registry.getString("path.matlab")
						: registry.getString("path.old.matlab");
				if(!isUpdate){
					InstallActions.postInstall(installer, installPath, progressListener);
				}else if (FlFileUtil.isDirectory(installDir)) {
					InstallActions.postUpdate(installer);
				}
				installer.getLog().flush();
				showFinished();
				// Moves to the next panel on the event thread unless the subclass reports the
				// installation as done.
				SwingUtilities.invokeLater(() -> {
					if (!isDone()) {
						mainPanel.showPanel(mainPanel.getNextPanelName());
					}
				});
			}

		}.start();
	}

	/**
	 * Posted to the event thread because runInstall calls it from the worker thread; a negative
	 * bytesDone changes only the label.
	 */
	private void updateProgress(final String title, final String text, final long bytesDone) {
		SwingUtilities.invokeLater(() -> {
			progressLabel.setText(fitLabelText(title + text));
			if (bytesDone >= 0) {
				progressBar.setPercent(bytesDone * progressScale);
			}
		});
	}

	/**
	 * Posted to the event thread; the text always follows the detail prefix set by buildTaskList.
	 */
	private void updateDetail(final String text) {
		SwingUtilities.invokeLater(() -> {
			detailedProgressLabel.setText(fitLabelText(detailString + text));
		});
	}

	/**
	 * Text wider than 385 pixels is cut to about 375 pixels' worth by scaling the character count,
	 * and an ellipsis is added. Example: 100 characters measuring 500 pixels keep 375*100/500 = 75
	 * characters.
	 */
	private String fitLabelText(String progressLabel) {
		if (labelFontMetrics != null) {
			final int width = labelFontMetrics.stringWidth(progressLabel);
			if (width > 385) {
				int nchars = 375 * progressLabel.length() / width;
				progressLabel = progressLabel.substring(0, nchars) + "...";
			}
		}
		return progressLabel;
	}

	/**
	 * Queued after any earlier progress updates, so those run first and this final state is what
	 * remains on screen.
	 */
	private void showFinished() {
		SwingUtilities.invokeLater(() -> {
			progressLabel.setLocalizedText("Finished");
			detailedProgressLabel.setText(" ");
			progressBar.setPercent(1);
		});
	}

	/**
	 * Ensures appropriate DVD indeed inserted. Used only if the installation is distributed over multiple disks.
	 * 
	 * @param set
	 *            an install set
	 * @param forceAsk
	 *            passed on to the disc dialog
	 * @throws com.zentaria.util.installer.UserInteraction.AbortException
	 */
	private void ensureDiscInserted(final FlInstallSet set, boolean forceAsk) throws UserInteraction.AbortException {
		// Returns without asking for single-media installs, for empty sets, or when a valid marker
		// for the set's disc is already found at the current root.
		FlInstaller installer = getInstaller();
		if (!installer.isMultiDisc()) {
			return;
		}
		if (set.getArchiveSize() == 0) {
			return;
		}
		final int seqNo = set.getOrder();
		if (FlInstallUtil.getDvdMarkerStatus(installer.getCdRootDir(), seqNo).valid) {
			return;
		}
		File file = null;
		// Non-interactive mode looks up the disc root without a dialog; a null result from either
		// branch aborts the installation.
		if (InstallUtil.isNonInteractive()) {
			file = FlInstallUtil.getDvdRootDir2(seqNo);
		} else {
			file = FlDiscDlg.selectDvdRoot(installer.getMainFrame(), installer.getCdRootDir(), seqNo, forceAsk);
		}
		if (file == null) {
			throw new UserInteraction.AbortException("Invalid_ZENTARIA_DVD_path");
		}
		FlInstallUtil.logInfo("Disc " + seqNo + " inserted at " + file);
		// After a new disc root is chosen, the install sets are reset and the root is stored for
		// the sets that follow.
		installer.resetInstallSets(false);
		installer.setFlCdRootDir(file);
	}

	/**
	 * @return true if the installation is finished
	 */
	protected abstract boolean isDone();

	/**
	 * Called when a task starts, and with null when all tasks are done.
	 * 
	 * @param entry
	 *            task entry or null if completed
	 * @param done
	 *            true when all tasks are done
	 */
	protected abstract void setCurrentTask(TaskEntry entry, boolean done);

	/**
	 * called each time the task list is rebuild
	 */
	protected abstract void onTaskListReady(List<TaskEntry> taskList2);

	/**
	 * Gets the displayed name of the set.
	 * 
	 * @param set
	 *            an install set
	 * @return name human readable name of the set
	 */
	protected abstract String getSetName(FlInstallSet set);

}
