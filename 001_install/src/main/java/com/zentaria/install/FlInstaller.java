package com.zentaria.install;

import com.zentaria.install.actions.ArchivesInstallAction;
import com.zentaria.install.actions.CadRegistrationTask;
import com.zentaria.install.actions.ClientInstallTask;
import com.zentaria.install.actions.CustomTask;
import com.zentaria.install.actions.DbServerSettingsAction;
import com.zentaria.install.actions.DirectXInstallAction;
import com.zentaria.install.actions.DocLocaleTask;
import com.zentaria.install.actions.DotNetInstallAction;
import com.zentaria.install.actions.FirewallRuleTask;
import com.zentaria.install.actions.LicenseManagerInstaller;
import com.zentaria.install.actions.LocaleMarkerTask;
import com.zentaria.install.actions.MarkerFileTask;
import com.zentaria.install.actions.MatlabTask;
import com.zentaria.install.actions.PreferencesTask;
import com.zentaria.install.actions.RuntimeInstallAction;
import com.zentaria.install.actions.ServerInstallAction;
import com.zentaria.install.actions.ShortcutTask;
import com.zentaria.install.actions.VCRedistTask;
import com.zentaria.install.actions.WinRegistryTask;
import com.zentaria.install.controls.panel.FlInstallerMainPanel;
import com.zentaria.install.controls.widgets.FlFrame;
import com.zentaria.install.controls.widgets.FlImageIcon;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;
import com.zentaria.install.installsetdata.InstallSetSourceProvider;
import com.zentaria.install.installsetdata.LocaleSupport;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.application.ApplicationArgs;
import com.zentaria.util.application.StartupContributor;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.license.LicenseChecker;
import com.zentaria.util.license.LicenseFileUtil;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.PluginUtil;
import com.zentaria.util.preferences.PreferencesManager;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class FlInstaller {
	/**
	 * Set by createInstaller and replaced by a new instance on each call.
	 */
	public static FlInstaller installer = null;

	/**
	 * Static, so all instances share one list; initCustomTasks clears it before refilling it.
	 */
	private static List<CustomTask> customTasks = new ArrayList<CustomTask>();

	/**
	 * The completed configuration to use when installing.
	 */
	private FlInstallRegistry _registry;

	private FlInstallerMainPanel _mainPanel;
	private boolean _silent = false;

	/* Run the operation as soon as the GUI is created (runtime modify mode) */
	private boolean _runOnLoad = true;

	public static interface ModeChangeListener {
		public void onModeChanged();
	}

	private final ArrayList<ModeChangeListener> modeListeners = new ArrayList<ModeChangeListener>();

	public enum Mode {
		NONE,
		NEW,
		CHANGEFEATURES,
		CHANGELIC,
		UNINSTALL,
		UPDATE,
	};

	/* JFrame containing the panels of the installer programs */
	private FlFrame _mainFrame = null;

	/* Path to this FlInstaller's CD root */
	private File cdRootDir = null;

	/**
	 * Archives directory used during the last install set initialization.
	 */
	private File previousArchivesDir;

	/**
	 * Absolute path of the archives directory the install sets were loaded from.
	 */
	private String archivesPath = null;

	/**
	 * Empty means there is no temporary copy; archivesDir uses this only for downloads, and only
	 * when it is non-empty.
	 */
	private String tempArchivesDir = "";

	/* True if the installation media spans multiple discs */
	private boolean multiDisc = false;

	/**
	 * Path to the root installation directory
	 */
	private File installDir;

	/*
	 * Array of InstallSet objects representing components to be installed by
	 * this installer
	 */
	private FlInstallSet[] installSets;

	/**
	 * Are InstallSet objects currently reloaded? Setting this field to FALSE
	 * keeps getInstallSets() from reloading the install sets.
	 */
	private boolean installSetsEnabled = true;

	/** Install set groups by type */
	private HashMap<InstallSetType, FlInstallSetGroup> groupsByType;

	/**
	 * Cached group tree; null means getRootGroup rebuilds it.
	 */
	private FlInstallSetGroup rootGroup;

	/* Flag for if the client requires a system restart to apply changes */
	private boolean needsRestart = false;

	/* Type of the current installation or UNKNOWN if non-existent */
	private InstallType existingInstallType = InstallType.UNKNOWN;

	/*
	 * Type of the installation to write to. Either matches the license or the
	 * existing installation.
	 */
	private InstallType licenseInstallType = InstallType.UNKNOWN;

	/* True if the license type is ambiguous */
	private boolean ambiguousLicense = false;

	/* License data of the selected license */
	private LicenseManager.LicenseProvider licenseData = null;

	private boolean downloadFromNet = false;
	private boolean autoLicense = false;
	private String netInstallUrl = null;

	/* Flag to indicate whether we are installing, modifying, or uninstalling */
	private Mode installerMode = Mode.NONE;

	/* Flag to indicate when we are modifying */
	private boolean modifyMode = false;

	/* Logger interface */
	private final InstallLogger installerLog = new InstallLogger();

	private String runtimeBackupLogPath = null;

	/**
	 * Provides information about this CD/DVD.
	 */
	private DvdInfo dvdInfo;

	/**
	 * Runtime data location.
	 */
	public static final String runtimeData = "/data/runtime";

	/**
	 * Expects at least the mode and the install root arguments. A third argument is read only on
	 * macOS, where a non-empty value starts the test contributor with that version. cs.s holds the
	 * silent answer file, and any value of cs.runtimeinstaller marks the runtime installer.
	 */
	public static void main(String[] arguments) {
		String silentOpts = null;
		boolean runtimeInstaller = false;

		try {
			System.setProperty("cs.tclienttype", "installer");

			List argList = ApplicationArgs.processArgs(arguments);
			arguments = (String[])argList.toArray(new String[argList.size()]);

			if (System.getProperty("cs.s") != null)
				silentOpts = System.getProperty("cs.s");
			if (System.getProperty("cs.runtimeinstaller")!= null)
				runtimeInstaller = true;

			if (SystemUtil.isMacOSX) {
				// Only the install, util and systemutils plugins are accepted
				PluginUtil.loadPlugins(SystemUtil.getPluginsDir(), new FileFilter() {
					@Override
					public boolean accept(File file) {
						String name = file.getName();
						if (name.startsWith("com.zentaria.install") || name.startsWith("com.zentaria.util") || name.startsWith("com.zentaria.systemutils")) {
							return true;
						}
						return false;
					}
				});
				if (InstallUtil.isInstallerTest()) {
					// Test plugins from the test data root
					String dataRoot = SystemUtil.getTestDataRootProp();
					if (dataRoot != null) {
						// One loadPlugins call is made per test jar prefix, reading from the
						// plugins folder under the test data root.
						for (final String plugin : InstallerApplication.TEST_PLUGIN_JARS) {
							PluginUtil.loadPlugins(dataRoot+"/plugins",
									new FileFilter() {
										@Override
										public boolean accept(File file) {
											return file.getName().startsWith(plugin);
								}}, false);
						}
					}
				}
			}
		} catch(Throwable t) {
			FlInstallUtil.showFatalError(t);
		}

		createInstaller(arguments[0], arguments[1], silentOpts, runtimeInstaller);

		if (SystemUtil.isMacOSX && arguments.length >= 3) {
			String str = arguments[2];
			if (str != null && !str.equals("")) {
				startTestContributor(str);
			}
		}
	}

	public static void createInstaller(String args0, String args1, String silentOpts, boolean runtimeInstaller) {
		if (System.getenv("SystemRoot") != null && System.getProperty("fl.system_root") == null)
			System.setProperty("fl.system_root", System.getenv("SystemRoot"));
		try {
			installer = new FlInstaller();
			installer.initInstaller(args0, args1, silentOpts, runtimeInstaller);
		} catch(Throwable ex) {
			FlInstallUtil.logFatal("Fatal error when starting installer: "+ex.toString());
			FlInstallUtil.logException(ex);
			FlInstallUtil.showFatalError(ex);
		}
	}

	public FlInstallerMainPanel getMainPanel() {
		return _mainPanel;
	}

	/**
	 * args0 selects the mode: "uninstall", "update" or "modify". Anything else leaves Mode.NONE
	 * until initInstallation sets NEW for runtime DVDs. "modify" becomes CHANGEFEATURES only for
	 * the runtime installer, and args1 is the install root argument.
	 */
	private void initInstaller(String args0, String args1, String silentOpts,
			boolean runtimeInstaller) {
		// Set uninstall mode
		boolean isUninstall = args0.equals("uninstall");
		boolean isUpdate = args0.equals("update");
		modifyMode = args0.equals("modify");

		if (modifyMode && runtimeInstaller) {
			setInstallerMode(Mode.CHANGEFEATURES);
		}

		if (isUpdate)
			setInstallerMode(Mode.UPDATE);
		if (isUninstall)
			setInstallerMode(Mode.UNINSTALL);

		String updateRoot = System.getProperty("cs.updateroot", "");

		// Detect the type of installation
		dvdInfo = FlInstallUtil.readDvdInfo(isUpdate ? updateRoot : args1);

		installerLog.openLogFile();

		FlInstallUtil.logInfo(String.format(
			"Starting installer version %s with args: %s, %s, %s, %s, %s",
			FlVersion.currentFullNumericalVersion(),
			args0,
			args1,
			installerLog.getLogFilePath(),
			silentOpts,
			runtimeInstaller
				));

                logStartupInfo();

		initInstallation(isUninstall, args1, silentOpts);

		// A non-null silentOpts runs without a GUI; the frame is created and shown only otherwise.
		if (silentOpts != null)
			(new SilentInstaller(this)).runSilentInstall();
		else {
			initGuiInstaller(isUninstall, isUpdate);
			_mainFrame.setVisible(true);
		}
	}

	/**
	 * Init this installer from settings in the argument list and registry.
	 * 
	 * @param isUninstall
	 *            script is for uninstaller
	 * @param installArg
	 *            argument for root install path
	 * @param silentOpts
	 *            silent answer file, or null for a GUI install
	 */
	private void initInstallation(boolean isUninstall, String installArg, String silentOpts) {
		// Initialize the current installer and registry

		// - defaults
		InstallSetSourceProvider.setDvdInfo(dvdInfo);

                // The DVD info is handed to InstallSetSourceProvider before the registry is built
                // from it. InstallConfig captures the defaults before the answer file and old
                // install data change the registry.
                _registry = new FlInstallRegistry(dvdInfo);
		InstallConfig.captureDefaults(_registry);

		// Custom tasks are rebuilt after dvdInfo is set, because the task list depends on
		// dvdInfo.hasPath.
		initCustomTasks();

		// default installer mode if not set
		if(dvdInfo.isRuntime() && this.getInstallerMode() == Mode.NONE) {
			setInstallerMode(Mode.NEW);
		}

		// Load the silent config file
		if(silentOpts != null) {
			try {
				SilentInstaller.loadAnswerFile(_registry, silentOpts);
			} catch (FlInstException e) {
				FlInstallUtil.logInfo(e.getMessage());
				System.out.println(e);
				// An answer file that fails to load ends the installer with exit code 4.
				FlInstallUtil.exitInstaller(4);
			}

			// Update installation base path for silent install, if available.
			if(_registry.containsKey("silent.installdir")) {
				// An empty silent.installdir leaves path.installation unchanged.
				String installDir = _registry.getString("silent.installdir");
				if(installDir.length() != 0)
					_registry.setString("path.installation", installDir);
			}
		}

		String installRoot = null;
		if(!isUninstall) {
			// Check that the arch is set
			String arch = _registry.getString("system.arch.name");
			if(arch == null || arch.length() == 0)
				throw new RuntimeException("Invalid arch: " +arch);

			if(this.getInstallerMode() == Mode.UPDATE) {
				// Update mode needs a writable archives folder under the install argument, created
				// if absent; otherwise startup aborts.
				File archivesDir = new File(installArg, "archives");
				if(!archivesDir.isDirectory() && !archivesDir.mkdirs()) {
					throw new RuntimeException("Could not create archives dir: "
							+archivesDir.toString());
				}
				if(!FlFileUtil.isWritable(archivesDir)) {
					throw new RuntimeException("Archives dir not writable: "
							+archivesDir.toString());
				}
			}

			// Assign the cd root directory
			installRoot = FlInstallUtil.findInstallRoot(installArg);
			// A null or empty root is stored as null. Modify mode accepts that, and every other
			// non-uninstall mode aborts.
			this.cdRootDir = (installRoot == null || installRoot.length() == 0) ? null
					: new File(installRoot);

			if(this.cdRootDir == null && !modifyMode) {
				throw new RuntimeException("Invalid cd root dir: "
						+installArg);
			}
			if(!FlFileUtil.isDirectory(this.cdRootDir) && !modifyMode) {
				throw new RuntimeException("Invalid cd root dir: "
						+this.cdRootDir);
			}

			configureServers();

			loadOldInstallInfo();
		}
		else {
			// Uninstall skips root and server detection; here the argument is the installation to
			// remove.
			_registry.setString("path.installation", installArg);
		}
		applyExistingDefaults();

		// Reading link for download
		File urlLinkFile = new File(this.cdRootDir, "link.txt");
		if(FlFileUtil.isFile(urlLinkFile)) {
			BufferedReader linkReader = null;
			try {
				linkReader = FlFileUtil.openReader(urlLinkFile);

				// Line one is the download base, and a trailing '/' is added so file names can be
				// appended directly. Line two turns on automatic licensing unless it is "manual"
				// in any case. A missing second line reads as null and also turns it on.
				String nextLine = linkReader.readLine();
				if(nextLine != null) {
					// Add / at end
					if (!nextLine.endsWith("/")) {
						nextLine += "/";
					}
					netInstallUrl = nextLine;
					setDownloadFromNet(true);
				}
				nextLine = linkReader.readLine();
				boolean downloadLicLine = !"manual".equalsIgnoreCase(nextLine);
				setAutoLicense(downloadLicLine);
				if(downloadLicLine && isDownloadFromNet()) {
					// The license.dat next to link.txt is used only when both automatic licensing
					// and download are on.
					File licenDatFile = new File(this.cdRootDir, "license.dat");
					this._registry.setString("license.datfile", licenDatFile.getAbsolutePath());
				}
			} catch(Throwable t) {
				// Read errors are logged but do not stop the installer, and flags set before the
				// error stay set.
				FlInstallUtil.logError("Error reading url link file:\n" +
						urlLinkFile.getAbsolutePath() +"\n" +t.getMessage());
			}
			finally {
				try {
					if(linkReader != null) {
						linkReader.close();
					}
				}
				catch(Throwable t1) { 
					// Do nothing
				}
			}
		}

                // On macOS a download copies the archives to a temp dir, which archivesDir then
                // prefers over the cd root.
                if (isDownloadFromNet() && SystemUtil.isMacOSX) {
                    try {
                        tempArchivesDir = SystemUtil.getTempDir();
                        FlFileUtil.copyDirectory(new File(cdRootDir, "archives"), new File(tempArchivesDir));
                    } catch (IOException ex) {
                        throw new RuntimeException("Error copying archives directory:\n"+ex.getMessage());
                    }
               }

		// Compute multi-disc each time an FlInstaller is created
		computeIsMultiDisc(this.cdRootDir);

		// Init install set variables based on registry
		initInstallSetVariables();
	}

    	private void logStartupInfo(){
		if(dvdInfo.isDbServer()){
			FlInstallUtil.logInfo(String.format(
				"Starting installer for Model Manager Server."
				));
		}
		if(dvdInfo.isRuntime() && RuntimeInstallerSettings.isRuntimeInstaller()) {

			final String runtimeTypeString = RuntimeInstallerSettings.getRuntimeInstallerType();

			FlInstallUtil.logInfo(String.format(
				"The Runtime installer started from an executable application that was built with the RUNTIMETYPE: %s",
				runtimeTypeString
				));
		}
    	}

    	public String getInstallationLocale() {
		return (dvdInfo.getPath());
    	}

	/**
	 * Database server DVDs detect server paths, and regular DVDs detect multiphysics and server
	 * paths. Runtime DVDs detect nothing here.
	 */
	private void configureServers() {
		if(isInstallDbServer()) {
			InstallPaths.detectServerOldPaths(_registry);
			InstallPaths.saveCurrentOldPath(_registry);
		} else if(!isInstallRuntime()) {
			InstallType[] installTypes = new InstallType[] {InstallType.MULTIPHYSICS, InstallType.SERVER};

			InstallPaths.detectOldPaths(_registry, installTypes);

			// Check if previous multiphysics or server installations exist
			InstallPaths.saveOldPathsFor(_registry, installTypes);
		}
	}

	/**
	 * Populates the installer with all custom tasks.
	 *
	 */
	public void initCustomTasks() {
		// Cleared first so repeated calls do not duplicate tasks. DocLocaleTask is added only when
		// the DVD has no path.
		customTasks.clear();
		if(!dvdInfo.hasPath()) {
			customTasks.add(new DocLocaleTask(this));
		}
		customTasks.add(new VCRedistTask(this));
		customTasks.add(new MatlabTask(this));
		customTasks.add(new MarkerFileTask(this));
		customTasks.add(new LocaleMarkerTask(this));
		customTasks.add(new ShortcutTask(this));
		customTasks.add(new DirectXInstallAction(this));
		customTasks.add(new DotNetInstallAction(this));
		customTasks.add(new ClientInstallTask(this));
		customTasks.add(new WinRegistryTask(this));
		customTasks.add(new CadRegistrationTask(this));
		customTasks.add(new FirewallRuleTask(this));
		customTasks.add(new PreferencesTask(this));
		customTasks.add(new LicenseManagerInstaller(this));
		customTasks.add(new ServerInstallAction(this));
		customTasks.add(new DbServerSettingsAction(this));
		customTasks.add(new ArchivesInstallAction(this));
		customTasks.add(new RuntimeInstallAction(this));
	}

	public List<CustomTask> getCustomTasks() {
		return customTasks;
	}

	/**
	 * Determines if this installer instance is multi-disc.
	 * <p>
	 * <code>this.multiDisc</code> is true if some but not all of the disc marker
	 * files are found
	 * 
	 * @param parentDir the parent directory of <i>archives/</i> for the DVD
	 */
	public void computeIsMultiDisc(File parentDir) {
		// The flags value of each size entry is taken as a disc number. Multi-disc means at least
		// one marker is present and at least one is missing. For example, discs {1, 2} with only
		// the disc1 marker give true, while all markers present, or none, give false.
		if(!dvdInfo.isRegular() || parentDir == null
				|| this.getInstallerMode() == Mode.UPDATE || this.isDownloadFromNet()) {
			this.multiDisc = false;
			return;
		}

		File archives = new File(parentDir, "archives");
		Map<?, FlInstallUtil.SizeEntry> sizeMap = FlInstallUtil.readSizeFile(archives);

		boolean someExist = false;
		boolean anyMissing = false;
		Set<Integer> discs = new HashSet<Integer>();

		// Find the discs
		for(FlInstallUtil.SizeEntry entry : sizeMap.values()) {
			discs.add(entry.flags);
		}

		// Look for their marker files
		for(Integer integer : discs) {
			int i = integer;
			if(getDvdDiscMarkerFile(parentDir, i).exists())
				someExist = true;
			else
				anyMissing = true;
		}

		this.multiDisc = someExist && anyMissing;
	}

	/**
	 * Disc marker files are named after the latest version folder, in the form
	 * &lt;folder&gt;.disc&lt;n&gt;.
	 * 
	 * @param root the DVD folder root
	 * @param discNum the disc number
	 * @return the disc marker {@code File}.
	 */
	public static File getDvdDiscMarkerFile(File root, int discNum) {
		// For disc 2 this is <latestVersionFolder>.disc2 inside root.
		return new File(root, InstallConstants.latestVersionFolder + ".disc" + discNum);
	}

	/**
	 * @return TRUE if this installer is performing a multi-disc install
	 */
	public boolean isMultiDisc() {
		return this.multiDisc;
	}

	/**
	 * Returns TRUE if this instance of the installer will need to swap DVDs. This
	 * takes multi-disc status and install queue order into account.
	 * 
	 * @return TRUE if a disc swap is required by the installer
	 */
	public boolean willRequireDiscSwap() {
		// Only sets that need install count. Orders 1, 1, 2 need a swap, orders 2, 2 do not, and
		// no sets to install gives false.
		if(!isMultiDisc())
			return false;

		int firstOrder = -1;
		for(FlInstallSet set : getInstallSets()) {
			if(!set.needsInstall(this))
				continue;
			int order = set.getOrder();
			if(firstOrder == -1)
				firstOrder = order;
			else if(order != firstOrder) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets GUI language. Checks the silent language first, then the installation
	 * locale, then the preferences file in previous installation folders if it
	 * exists.
	 */
	private void applyExistingDefaults() {
                 // The precedence is: silent language, then the installation locale if
                 // selectLanguage accepts it, then prefs found in cs.updateroot,
                 // path.installation, the default multiphysics path and the default server path.
                 // The first source that applies ends the chain. If none applies, the current
                 // language is kept.
                 if (applySilentLanguage()) {
                    //if present, silent language takes precedence over everything else.
                } else {   
            final String installationLocale = getInstallationLocale();
		if((installationLocale!= null ) && (LocaleManager.selectLanguage(installationLocale))) {

			FlInstallUtil.logInfo(">>>>> FlInstaller.installationLanguage: "+installationLocale);
			return;
		}
               
		if(applyPrefsLanguage(System.getProperty("cs.updateroot"))) {
			return;
		}

		if(applyPrefsLanguage(registry().getString("path.installation"))) {
			return;
		}

		// Default install locations
		if(applyPrefsLanguage(InstallPaths.defaultInstallPath(
				InstallConstants.latestVersionFolder, baseFolderName(InstallType.MULTIPHYSICS), false))) {
			return;
		}

		if(applyPrefsLanguage(InstallPaths.defaultInstallPath(
				InstallConstants.latestVersionFolder, baseFolderName(InstallType.SERVER), false))) {
			return;
		}
                            }
	}

	private void migrateUpdateCheck() {
		final FlInstallRegistry reg = this.registry();
		final String[] folders = this.isInstallServer() ? InstallConstants.serverFolders
				: InstallConstants.versionFolders;
		// Folders are scanned in array order, and each prefs file found overwrites
		// options.checkupdate. The last folder holding "on" or "off" therefore wins; any other
		// value leaves the setting as it was.
		for(int i = 0; i < folders.length; i++) {
			if (folders[i] == null)
				continue;

			// Example registry key "path.installation.old.<version>", as InstallPaths stores it
			final String regKey = "path.installation.old." + folders[i];
			if(!reg.containsKey(regKey))
				continue;
			final String oldDir = reg.getString(regKey);
			if(oldDir == null || oldDir.length() <= 0)
				continue;

			final File oldPrefsFile = new File(oldDir, SystemUtil.getInstallDefaultPrefsFileName());
			if(!oldPrefsFile.exists())
				continue;

			Properties prefs = PreferencesManager.getInstance().loadProperties(oldPrefsFile);
			if(prefs == null)
				continue;

			String updateCheck = prefs.getProperty("updates.update.check");
			if("on".equals(updateCheck))
				reg.setBoolean("options.checkupdate", true);
			else if("off".equals(updateCheck))
				reg.setBoolean("options.checkupdate", false);
		}

	}

	/**
	 * Locates an existing installation preferences file in the directory and
	 * applies its language and font.
	 * 
	 * @param dir installation directory to look in
	 * @return true if language preferences were discovered and applied, false if
	 *         not
	 */
	private boolean applyPrefsLanguage(String dir) {
		// Returns true once a prefs file loads, whether or not selectLanguage accepts the
		// language, so later locations are not tried. A prefs file without a language selects
		// en_US, and one without a font family stores an empty gui.defaultfont.
		if(dir == null || dir.length() == 0)
			return false;

		File prefsFile = new File(dir, SystemUtil.getInstallDefaultPrefsFileName());
		if(!prefsFile.exists())
			return false;

		Properties prefs = PreferencesManager.getInstance().loadProperties(prefsFile);
		if(prefs == null)
			return false;

		// Load language preferences
		String language = prefs.getProperty("general.language.language", "en_US");
		LocaleManager.selectLanguage(language);

		FlInstallUtil.logInfo(">>>>> FlInstaller.setDefaultLanguage: "+language);

		// Load default font
		String font = prefs.getProperty("graphics.font.family", "");
		registry().setString("gui.defaultfont", font);

		return true;
	}
        
        /**
         * Selects and loads data for a language specified through the cs.s 
         * command line parameter.
         * @return true if silent language was found and applied.
         */
        private boolean applySilentLanguage() {
           // Only an accepted language is written to gui.language; an unknown one falls through to
           // the other sources.
           FlInstallRegistry reg = this.registry();
           
           if (!reg.containsKey("silent.language")) return false;
           
           String language = reg.getString("silent.language");
           
           if (!LocaleManager.selectLanguage(language)) return false;
           
           reg.setString("gui.language", language);
               
           return true;
                
        }

	/**
	 * An empty path.installation falls back to the default folder, which is server-named when the
	 * update root is a server install.
	 */
	private void initInstallSetVariables() {
		FlInstallUtil.logInfo(">>>>> FlInstaller.initInstallSetVariables");
		// Set install dir
		String installDir = registry().getString("path.installation");
		if(installDir.isEmpty()) {
			installDir = defaultInstallDirFor(this.isUpdateRootServer(), this.isInstallRuntime());
		}
		setInstallDir(installDir);

		FlInstallUtil.logInfo("<<<<< FlInstaller.initInstallSetVariables");
	}

	/**
	 * True only when cs.updateroot is set and detects as a server install.
	 */
	private boolean isUpdateRootServer() {
		final String updateRoot = System.getProperty("cs.updateroot", "");
		if (updateRoot.length() <= 0) {
			return false;
		}
		InstallType type = InstallType.detect(new File(updateRoot));
		return (type == InstallType.SERVER);
	}
	
	public void initGuiInstaller(boolean isUninstall, boolean isUpdate) {
		LookAndFeelUtils.applyLookAndFeelOnce("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");

		// Create the frame
		_mainFrame = new FlFrame(buildWindowTitle()) {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window is routed to the panel's cancel handling.
				if(_mainPanel != null) {
					_mainPanel.onCancel();
				}
			}
		};

		// Make the main panel, containing child panels for this installer backend. Its first page
		// is loaded below, once the panel is current, not while it is built.
		boolean runOnLoad = _runOnLoad;
		_runOnLoad = false;
		_mainPanel = new FlInstallerMainPanel(this, _mainFrame, isUninstall, isUpdate);
		_runOnLoad = runOnLoad;

		// Set the icon
		java.util.List<java.awt.Image> icons = new ArrayList<java.awt.Image>();
		icons.add((new FlImageIcon("zentaria_small", "png")).getImage());
		icons.add((new FlImageIcon("zentaria_medium", "png")).getImage());
		icons.add((new FlImageIcon("zentaria_large", "png")).getImage());
		_mainFrame.setIconImages(icons);

		// Add the installer to the frame and show
		_mainFrame.getContentPane().add(_mainPanel);

		// Resize to fit panel
		if(isInstallRuntime())
			_mainFrame.setMinimumSize(new Dimension(720, 630));
		else
			_mainFrame.setMinimumSize(new Dimension(820, 630));
		_mainFrame.pack();
		_mainFrame.centerOnScreen();
		_mainFrame.setResizable(false);

		_mainPanel.getCurrentInstallerPanel().setEnabled(true);

		// Run protocols from cs.s runtime installer
		if(isInstallRuntime() && this.shouldRunOnLoad()) {
			// The operation starts at once only for a runtime install in modify mode with
			// run-on-load left on.
			if (isModifyMode()) {
				_mainPanel.getCurrentInstallerPanel().onLoad();
			}
		}
	}

	/**
	 * Generates a new window title.
	 * 
	 * @return new window title with updated mode
	 */
	private String buildWindowTitle() {
		// The title key is chosen by mode and followed by '#' and the description name, then
		// passed to setTitleKey.
		final String modeString = this.getInstallerMode() == Mode.UNINSTALL ? "X_Uninstaller#"
				: "X_Installer#";
		return modeString + this.getDescName();
	}

	/**
	 * Updates window title to match current mode.
	 */
	public void updateWindowTitle() {
		_mainFrame.setTitleKey(this.buildWindowTitle());
	}

	/**
	 * Attempts to load information from an existing installation in this
	 * directory. Failures to read the installation are ignored.
	 */
	private void loadOldInstallInfo() {
		// Falls back to the default install path when no existing install is found, and
		// cs.updateroot overrides both for the directory that is read. A runtime install stores
		// only cs.updateroot, which may be null. force=true and checkLicense=false mean the folder
		// is always read again and license problems are ignored. Any FlInstException leaves the
		// defaults already set in place. path.old.installation.default gets the found or default
		// folder, never the update root.
		String oldDir = this.findOldInstallDir();
		if(oldDir == null)
			oldDir = this.defaultInstallDirFor(this.isUpdateRootServer(), false);

		// Loading from the update root takes precedence over existing installs
		String updateRoot = System.getProperty("cs.updateroot");
		String newInstallDir = oldDir;
		if(updateRoot != null)
			newInstallDir = updateRoot;

		// For a runtime install only the old installation path is stored.
		if(this.isInstallRuntime()) {
			_registry.setString("path.old.installation", updateRoot);
			return;
		}

		// Attempt to load existing install information if it exists
		try {
			this.setOldInstallDir(newInstallDir, false, true);

			// The existing install type is detected only when modifying or updating; a new install
			// keeps UNKNOWN.
			if((this.modifyMode || this.installerMode == Mode.UPDATE) && newInstallDir != null)
				this.setExistingInstallType(InstallType
						.detect(new File(newInstallDir)));
		} catch(FlInstException exc) {
			// Ignore, default settings have already been set up
		}
		// For displaying on the next screen if install/uninstall is clicked
		_registry.setString("path.old.installation.default", oldDir);
	}

	/**
	 * Locates any existing installation on the system. An old installation may not
	 * exist, but the location should still be evaluated for validity and
	 * persisted. Checks default locations for all installation types.
	 * 
	 * @return old install directory, or null if not found
	 */
	private String findOldInstallDir() {
		if(this.isInstallRuntime())
			return InstallPaths.defaultInstallPath(InstallConstants.latestVersionFolder, this.getCurrentBaseFolderName(),
					true);
		else {
			final InstallType[] installTypes =
				{ InstallType.MULTIPHYSICS, InstallType.SERVER };
			return (this.isInstallDbServer()) ? InstallPaths.findOldInstallPath(_registry)
					: InstallPaths.findOldInstallPath(_registry, installTypes);
		}
	}

	/**
	 * Generate the default installation directory using the currently selected
	 * license type, or the existing installation type, or multiphysics by default.
	 * 
	 * @return potential installation directory
	 */
	public String getDefaultInstallDir() {
		return defaultInstallDirFor(this.isInstallServer(), this.isInstallRuntime());
	}

	/**
	 * server selects the server base name, and runtime and database server DVDs override it
	 * through baseFolderName.
	 */
	private final String defaultInstallDirFor(boolean server, boolean runtime) {
		final InstallType type = server ? InstallType.SERVER : InstallType.MULTIPHYSICS;
		return InstallPaths.defaultInstallPath(InstallConstants.latestVersionFolder,
				baseFolderName(type), runtime);
	}

	/**
	 * Obtains the base name for the currently selected installation license type
	 * (Multiphysics, Server or Runtime) for use in application folders.
	 * 
	 * @return base installation folder name
	 */
	public String getCurrentBaseFolderName() {
		return baseFolderName(licenseInstallType);
	}

	/**
	 * Obtains the base name of the specified install type (Multiphysics,
	 * Server or Runtime) for use in application folders.
	 * 
	 * @param type installation license type to match against
	 * @return base installation folder name
	 */
	private String baseFolderName(InstallType type) {
		// The DVD kind takes precedence over the type argument.
		if(this.isInstallRuntime())
			return "Runtime";
		if (this.isInstallDbServer())
			return "ModelManagerServer";
		return InstallType.typeName(type);
	}

	/**
	 * Finds and starts a test startup contributor.
	 * <p>
	 * Called at the end of {@link #main}.
	 */
	private static void startTestContributor(String version) {
		// Starts only when exactly one contributor is registered and its toString names
		// InstallTestStartupContributor. The system properties are set before doStart.
		StartupContributor[] startups = PluginUtil.getExtensions(
				"com.zentaria.util.applicationstartupcontributor", StartupContributor.class);
		if(startups.length == 1 && startups[0].toString().contains("InstallTestStartupContributor")) {
			System.setProperty("cs.install", "true");
			System.setProperty("cs.libclient", "true");
			startups[0].doStart(null, new String[] { version });
			FlInstallUtil.logInfo("Started contributor "+startups[0].toString()+" for "+version);
		}
	}

	public Mode getInstallerMode() {
		return installerMode;
	}

	/**
	 * This notifies only when the mode value is different.
	 * 
	 * @param modeValue The new mode.
	 */
	public void setInstallerMode(Mode modeValue) {
		// Listeners run before invalidateRootGroup, so a listener that calls getRootGroup still
		// gets the tree cached for the previous mode.
		if(getInstallerMode() != modeValue) {
			installerMode = modeValue;
			notifyModeListeners();
			invalidateRootGroup();			
		}
	}

	/**
	 * Adds the listener to be notified when mode changes.
	 * 
	 * @param listener For notification.
	 */
	public void addModeChangeListener(ModeChangeListener listener) {
		modeListeners.add(listener);
	}

	/**
	 * Notify listeners
	 */
	private void notifyModeListeners() {
		// The size is read on each pass, so a listener added during notification is also called in
		// the same round.
		for(int i = 0; i < modeListeners.size(); i++) {
			modeListeners.get(i).onModeChanged();
		}
	}

	/**
	 * Server settings may be changed when uninstalling, or when the server group
	 * is selected, unless only the license is changed without repair.
	 * 
	 * @return true if the current license and options allow changing settings
	 */
	public boolean allowChangeServerSettings() {
		// Uninstall always allows the change. Otherwise the database server group or the main
		// group must be selected, and in CHANGELIC mode feature.repair must also be set.
		if(getInstallerMode() == Mode.UNINSTALL) {
			return true;
		}

		if(isInstallDbServer()) {
			if(!this.getInstallSetGroup(InstallSetType.DBSERVER).isSelected())
				return false;
		} else if(!this.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected())
			return false;

		if (!_registry.getBoolean("feature.repair") && (getInstallerMode() == Mode.CHANGELIC))
			return false;

		return true;
	}

	public FlInstallRegistry registry() {
		return _registry;
	}

	/**
	 * Without a GUI frame, a new unshown frame is made on every call so dialogs have an owner. It
	 * is not stored, so hasMainFrame stays false.
	 */
	public FlFrame getMainFrame() {
		if(_mainFrame == null) {
			final FlFrame frame = new FlFrame("");
			frame.setIconImage((new FlImageIcon("zentaria_small", "png")).getImage());
			return frame;
		} else {
			return _mainFrame;
		}
	}

	public boolean hasMainFrame() {
		if(_mainFrame != null) {
			return true;
		}
		return false;
	}

	public void setSilent(boolean silentValue) {
		FlInstallUtil.logInfo("FlInstaller.setSilent:" +
				"\n - doSilent: " +silentValue
				);
		this._silent = silentValue;
	}

	public boolean isSilent() {
		return _silent;
	}

        /**
         * If true and the installation is a runtime installation in modify mode, the operation
         * is run as soon as the GUI is created.
         * @param r true to run on load
         */               
	public void setShouldRunOnLoad(boolean r) {
		_runOnLoad = r;
	}

	public boolean shouldRunOnLoad() {
		return _runOnLoad;
	}

	public void setExistingInstallType(InstallType type) {
		existingInstallType = type;
	}

	public InstallType getExistingInstallType() {
		return existingInstallType;
	}

	public InstallType decideInstallType(String licenseNumber) {
		return decideInstallType(licenseNumber, false);
	}

	/**
	 * A server license that does not allow multiphysics always gives SERVER. A license allowing
	 * both follows the existing install type. If that type is UNKNOWN and useRegValue is set,
	 * license.lictype "server" or "mph" decides; otherwise UNKNOWN is returned. Any other license
	 * gives MULTIPHYSICS.
	 */
	public InstallType decideInstallType(String licenseNumber, boolean useRegValue) {
		// Check for Server license
		if(LicenseChecker.isLicensed(licenseNumber, LicenseType.COMSOLSERVER)) {
			if(!LicenseFileUtil.allowsMultiphysics(licenseNumber))
				return InstallType.SERVER;

			if(existingInstallType == InstallType.UNKNOWN && useRegValue) {
				final String strType = _registry.getString("license.lictype");
				if("server".equals(strType))
					return InstallType.SERVER;
				if("mph".equals(strType))
					return InstallType.MULTIPHYSICS;
			}

			return existingInstallType;
		} else {
			// Other licenses install Multiphysics
			return InstallType.MULTIPHYSICS;
		}
	}

	/*
	 * Check if the client type is different before applying install defaults.
	 */
	public void setLicenseInstallType(InstallType type) {
		// Any change of type, including the first one from UNKNOWN, clears path.installation so
		// that a default for the new type is picked later. The option defaults and the
		// update-check migration run only for a known type, which also keeps isInstallMultiphysics
		// and isInstallServer from throwing.
		if(licenseInstallType != type) {
			/*
			 * Clear the install path when the type changes
			 */
			_registry.setString("path.installation", "");
		}

		licenseInstallType = type;
		if(type != InstallType.UNKNOWN) {
			_registry.setBoolean("options.fileassoc.fl",
					isInstallMultiphysics()&& SystemUtil.isWindows());
			_registry.setBoolean("options.directx", !isInstallServer()&& SystemUtil.isWindows());
			// licenseInstallType must already be set here, because migrateUpdateCheck picks its
			// folder list through isInstallServer.
			migrateUpdateCheck();
		}		

	}

	public void setUninstallInstallType() {
		// Anything other than an existing SERVER install, UNKNOWN included, is treated as
		// MULTIPHYSICS.
		if(existingInstallType == InstallType.SERVER) {
			licenseInstallType = InstallType.SERVER;
		} else {
			licenseInstallType = InstallType.MULTIPHYSICS;
		}
	}

	/**
	 * @return type of the new installation determined by the license, may not match
	 *         existing installation type
	 */
	public InstallType getLicenseInstallType() {
		return licenseInstallType;
	}

	public void setLicenseData(LicenseManager.LicenseProvider data) {
		licenseData = data;
	}

	public LicenseManager.LicenseProvider getLicenseData() {
		return licenseData;
	}

	public void setAmbiguousLicenseType(boolean value) {
		ambiguousLicense = value;
	}

	public boolean isAmbiguousLicenseType() {
		return ambiguousLicense;
	}

	private boolean licenseNeedsNumber() {
		// True if the license data has several enabled entries
		if(licenseData != null && licenseData.hasMultipleEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * CHANGEFEATURES never shows the number screen. Otherwise an ambiguous type or several enabled
	 * license entries require it.
	 */
	public boolean needSelectLicenseNumber() {
		// Skip screen if in change features mode
		if(installerMode == Mode.CHANGEFEATURES) {
			return false;
		}

		// Show screen for ambiguous license types
		if(this.isAmbiguousLicenseType() || this.licenseNeedsNumber()) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the install type is compatible with existing install by comparing
	 * with existing, preventing MPH being installed as an update to server folder,
	 * or server update in MPH folder
	 * 
	 * @param installType type of install to check compatibility
	 * @param checkLicense if true an exception is thrown when incompatible
	 * @throws FlInstException if incompatible and checkLicense is true
	 * @return true if compatible
	 */
	public boolean checkInstallTypeCompatible(InstallType installType,
			boolean checkLicense) throws FlInstException {
		// Only the two cross cases fail; a matching type or an UNKNOWN existing type is
		// compatible.
		if((installType == InstallType.MULTIPHYSICS) && (existingInstallType == InstallType.SERVER)) {
			if(checkLicense) {
				throw new FlInstException( "A_ZENTARIA_server_license_is_required_to_update_an_existing_X_Server_installation.#Fieldsim 6.1");
			}
			return false;
		} else if((installType == InstallType.SERVER)
				&& (existingInstallType == InstallType.MULTIPHYSICS)) {
			if(checkLicense) {
				throw new FlInstException( "A_ZENTARIA_multiphysics_license_is_required_to_update_an_existing_X_Multiphysics_installation.#Fieldsim 6.1");
			}
			return false;
		} else {
			return true;
		}
	}


	public boolean isInstallServer() {
		checkInstallTypeKnown();
		return licenseInstallType.isServer();
	}

	public boolean isInstallMultiphysics() {
		checkInstallTypeKnown();
		return licenseInstallType.isMultiphysics();
	}

	public boolean isInstallRuntime() {
		return dvdInfo.isRuntime();
	}

	public boolean isInstallDbServer() {
		return dvdInfo.isDbServer();
	}

	/**
	 * Throws a RuntimeException if the installation type is not known.
	 */
        private void checkInstallTypeKnown() {
		// Runtime and database server DVDs may run with UNKNOWN; only a regular DVD requires a
		// license type before isInstallServer or isInstallMultiphysics.
		if(licenseInstallType == InstallType.UNKNOWN && dvdInfo.isRegular()) {
			throw new RuntimeException("Internal error");
		}
	}

	public DvdInfo getDvdInfo() {
		return dvdInfo;
	}

	public String getSizeFileName() {
		return isInstallDbServer()
				? "size_db"
				: "size";
	}

	/**
	 * @return the name of the registry section for this install: Model Manager
	 *         Server, Runtime, Multiphysics or Server.
	 */
	public String getRegistryName() {
		// The DVD kind wins over the license type; UNKNOWN and MULTIPHYSICS both map to
		// latestVersionFolder.
		if(isInstallDbServer())
			return InstallConstants.latestDbServer;
		if(isInstallRuntime())
			return InstallConstants.runtimeFolderName;
		switch(licenseInstallType) {
			case SERVER:
				return InstallConstants.latestServerFolder;
			default:
				return InstallConstants.latestVersionFolder;
		}
	}

	public String getDescName() {
		// Check for db server
		if(isInstallDbServer())
			return "Fieldsim Model Manager Server 6.1";
		// Check for runtime
		if(isInstallRuntime())
			return "Fieldsim Runtime 6.1";
		// Check for mph/server via license
		InstallType type = getLicenseInstallType();
		// Before a license is chosen, the existing install type names the product.
		if(type == InstallType.UNKNOWN)
			type = getExistingInstallType();
		switch(type) {
			case MULTIPHYSICS:
				return "Fieldsim Multiphysics 6.1";
			case SERVER:
				return "Fieldsim Server 6.1";
			default:
				return "Fieldsim 6.1";
		}
	}

	public boolean isSecondary() {
		return !(_registry.getBoolean("options.service.primary"));
	}

	/**
	 * For a regular DVD this throws while the license type is UNKNOWN, through isInstallServer.
	 */
	public boolean canInstallService() {
		if(isInstallServer() || isInstallDbServer())
			return true;
		return false;
	}

	public void setDownloadFromNet(boolean doDownload) {
		FlInstallUtil.logInfo("FlInstaller.setDownloadFromNet:" +
				"\n - fromNet: " +doDownload
				);

		downloadFromNet = doDownload;
	}

	public boolean isDownloadFromNet() {
		return downloadFromNet;
	}

	public void setAutoLicense(boolean autoLic) {
		FlInstallUtil.logInfo("FlInstaller.setAutoLicense:" +
				"\n - autoLic: " +autoLic
				);

		autoLicense = autoLic;
	}

	public boolean isAutoLicense() {
		return autoLicense;
	}

	public String netInstallURL() {
		return netInstallUrl;
	}

	public void setNetInstallURL(String url) {
		netInstallUrl = url;
	}

	public InstallLogger getLog() {
		return installerLog;
	}
	
        public String getRuntimeBackupLogPath() {
            return runtimeBackupLogPath;
        }
	
	public void setRuntimeBackupLogPath(String logPath) {
		runtimeBackupLogPath = logPath;
	}

	/**
	 * Restore the root group back to an uninitialized state. Overwrites as the
	 * license or other options change.
	 */
	public void invalidateRootGroup() {
		// Removing ROOT from the map makes the next tree build start with a fresh root group.
		rootGroup = null;
		if(groupsByType != null) groupsByType.remove(InstallSetType.ROOT);		
	}

	/* Shorter functions for constructing options */
	private final InstallSetTree installSetNode(InstallSetType type) {
		return this.installSetNode(type, (LicenseType) null);
	}

	private final InstallSetTree installSetNode(InstallSetType type, LicenseType lic) {
		return new InstallSetTree(type, lic, null);
	}

	private final InstallSetTree installSetNode(InstallSetType type,
			InstallSetTree... children) {
		return this.installSetNode(type, null, children);
	}

	private final InstallSetTree installSetNode(InstallSetType type, LicenseType lic,
			InstallSetTree... children) {
		return new InstallSetTree(type, lic, children);
	}

	/**
	 * Returns the database server root group for a database server DVD, else the
	 * multiphysics/server root group.
	 * 
	 * @return root group of subgroups.
	 */
	public FlInstallSetGroup getRootGroup() {
		if(dvdInfo.isDbServer()) {
			return getDbServerRootGroup();
		} else
			return getRootMultiServerGroup();
	}

	/**
	 * (Re)populates the root group with a database server only configuration.
	 * 
	 * @return root group of subgroups.
	 */
	public FlInstallSetGroup getDbServerRootGroup() {
		// Cached like the multiphysics tree; it is cleared by the same invalidateRootGroup calls.
		if(rootGroup != null)
			return rootGroup;

		InstallSetTree root = this.installSetNode(
				InstallSetType.ROOT,// Root
				// DB Server
				this.installSetNode(InstallSetType.DBSERVER,
						LicenseType.MODELMANAGERSERVER,
						// PostgreSQL
						this.installSetNode(InstallSetType.DBSERVER_POSTGRESQL,
								LicenseType.MODELMANAGERSERVER),
						// Solr
						this.installSetNode(InstallSetType.DBSERVER_SOLR,
								LicenseType.MODELMANAGERSERVER)
				),
				// License Manager
				this.installSetNode(InstallSetType.LICENSE_MANAGER,
						LicenseType.MODELMANAGERSERVER)
		);

		// invalidateRootGroup removed ROOT from groupsByType, so this creates a fresh root group
		// rather than reusing the old one.
		rootGroup = this.getInstallSetGroup(InstallSetType.ROOT);
		rootGroup.getSubGroups().clear();
		// The whole tree is reset by populateGroups before applySelection attaches anything. This
		// is needed because populateGroups clears each group's subgroups, so interleaving the two
		// would drop attachments already made.
		root.populateGroups(this);
		root.applySelection(null);
		return rootGroup;
	}

	/**
	 * (Re)populates the root group with the multiphysics/server components.
	 * 
	 * @return root group of subgroups.
	 */
	public FlInstallSetGroup getRootMultiServerGroup() {
		// Cached until invalidateRootGroup, which is called on mode changes, old-dir changes and
		// install set reloads.
		if(rootGroup != null)
			return rootGroup;

		// Child order sets the option order in the GUI. Nodes without a license type skip the
		// registry license check.
		InstallSetTree root = this.installSetNode(
				InstallSetType.ROOT,// Root
				// MPH/SERV
				this.installSetNode(InstallSetType.MPH_ROOT, LicenseType.ZENTARIA,
						this.installSetNode(InstallSetType.ACDC_ROOT, LicenseType.ACDC),
						this.installSetNode(InstallSetType.ACO_ROOT,
								LicenseType.ACOUSTICS),
						this.installSetNode(InstallSetType.BATTERY_ROOT,
								LicenseType.BATTERYDESIGN),
						this.installSetNode(InstallSetType.CFD_ROOT, LicenseType.CFD,
								this.installSetNode(InstallSetType.MIXER_ROOT,
										LicenseType.MIXER)
						),
						this.installSetNode(InstallSetType.CHEM_ROOT, LicenseType.CHEM),
						this.installSetNode(InstallSetType.CORR_ROOT, LicenseType.CORROSION),
						this.installSetNode(InstallSetType.ELECTROCHEMISTRY_ROOT, LicenseType.ELECTROCHEMISTRY),
						this.installSetNode(InstallSetType.EDECM_ROOT,
								LicenseType.ELECTRODEPOSITION),
						this.installSetNode(InstallSetType.FCE_ROOT,
								LicenseType.FUELCELLANDELECTROLYZER),
						this.installSetNode(InstallSetType.HT_ROOT, LicenseType.HEATTRANSFER),
						this.installSetNode(InstallSetType.LGP_ROOT,
								LicenseType.LIQUIDANDGASPROPERTIES),
						this.installSetNode(InstallSetType.MEMS_ROOT, LicenseType.MEMS,
								this.installSetNode(InstallSetType.COMPMAT_MEMS,
										LicenseType.COMPOSITEMATERIALS),
								this.installSetNode(InstallSetType.NSM_MEMS,
										LicenseType.NONLINEARSTRUCTMATERIALS)
						),
						this.installSetNode(InstallSetType.METPROC_ROOT,
								LicenseType.METALPROCESSING),
						this.installSetNode(InstallSetType.MFL_ROOT,
								LicenseType.MICROFLUIDICS),
						this.installSetNode(InstallSetType.MOLECULARFLOW_ROOT,
								LicenseType.MOLECULARFLOW),
						this.installSetNode(InstallSetType.MULTIBODYDYNAMICS_ROOT,
								LicenseType.MULTIBODYDYNAMICS),
						this.installSetNode(InstallSetType.PARTICLE_ROOT,
								LicenseType.PARTICLETRACING),
						this.installSetNode(InstallSetType.PIPE_ROOT, LicenseType.PIPEFLOW),
						this.installSetNode(InstallSetType.PLASMA_ROOT, LicenseType.PLASMA),
						this.installSetNode(InstallSetType.POLYMER_ROOT,
								LicenseType.POLYMERFLOW),
						this.installSetNode(InstallSetType.POROUS_ROOT,
								LicenseType.POROUSMEDIAFLOW),
						this.installSetNode(InstallSetType.RAY_OPTICS_ROOT,
								LicenseType.RAYOPTICS),
						this.installSetNode(InstallSetType.RF_ROOT, LicenseType.RF),
						this.installSetNode(InstallSetType.SEMICONDUCTOR_ROOT,
								LicenseType.SEMICONDUCTOR),
						this.installSetNode(InstallSetType.SME_ROOT,
								LicenseType.STRUCTURALMECHANICS,
								this.installSetNode(InstallSetType.COMPMAT_SME,
										LicenseType.COMPOSITEMATERIALS),
								this.installSetNode(InstallSetType.FATIGUE_ROOT,
										LicenseType.FATIGUE),
								this.installSetNode(InstallSetType.GEOMECH_ROOT,
										LicenseType.GEOMECHANICS),
								this.installSetNode(InstallSetType.NSM_SME,
										LicenseType.NONLINEARSTRUCTMATERIALS),
								this.installSetNode(InstallSetType.ROTOR_ROOT,
										LicenseType.ROTORDYNAMICS)),
						this.installSetNode(InstallSetType.SSF_ROOT,
								LicenseType.SUBSURFACEFLOW),
						this.installSetNode(InstallSetType.UQ_ROOT, LicenseType.UQ),
						this.installSetNode(InstallSetType.WAVE_OPTICS_ROOT,
								LicenseType.WAVEOPTICS),
						// CAD Import Module
						this.installSetNode(InstallSetType.CAD_ROOT,
								LicenseType.CADIMPORT,
								this.installSetNode(
										InstallSetType.TRANSL_CATIA5_CAD,
										LicenseType.CATIA5
								).requireWindows()
						),
						// Design
						this.installSetNode(InstallSetType.DESIGN_ROOT,
								LicenseType.DESIGN),
						this.installSetNode(InstallSetType.ECAD_ROOT,
								LicenseType.ECADIMPORT),
						// LiveLinks(MPH/SERV) for AutoCAD
						this.installSetNode(InstallSetType.LLAC_ROOT,
								LicenseType.LLAUTOCAD,
								this.installSetNode(InstallSetType.TRANSL_CATIA5_AC,
										LicenseType.CATIA5).requireWindows())
									.windowsOnly().excludeWithServer(),
						// LiveLinks(MPH/SERV) for Excel
						this.installSetNode(InstallSetType.LLEXCEL_ROOT,
								LicenseType.LLEXCEL),
						// LiveLinks(MPH/SERV) for Inventor
						this.installSetNode(InstallSetType.LLINV_ROOT,
								LicenseType.LLINVENTOR,
								this.installSetNode(InstallSetType.TRANSL_CATIA5_INV,
										LicenseType.CATIA5).requireWindows())
									.windowsOnly().excludeWithServer(),
						this.installSetNode(InstallSetType.MATLAB_ROOT,
								LicenseType.ZENTARIA).excludeArmLinux(),
						// LiveLinks(MPH/SERV) for Creo Parametric
						this.installSetNode(InstallSetType.LLCREOP_ROOT,
								LicenseType.LLCREOPARAMETRIC,
								this.installSetNode(InstallSetType.TRANSL_CATIA5_CP,
										LicenseType.CATIA5).requireWindows())
									.windowsOnly().excludeWithServer(),
						// LiveLinks(MPH/SERV) for Pro/ENGINEER
						this.installSetNode(InstallSetType.LLPROE_ROOT,
								LicenseType.LLPROENGINEER,
								this.installSetNode(InstallSetType.TRANSL_CATIA5_PROE,
										LicenseType.CATIA5).requireWindows())
									.windowsOnly().excludeWithServer(),
						// LiveLinks(MPH/SERV) for Revit
						this.installSetNode(InstallSetType.LLREVIT_ROOT,
								LicenseType.LLREVIT,
								this.installSetNode(InstallSetType.TRANSL_CATIA5_REVIT,
										LicenseType.CATIA5).requireWindows())
									.windowsOnly().excludeWithServer(),
						this.installSetNode(InstallSetType.LLSIMULINK_ROOT,
								LicenseType.LLSIMULINK).excludeArmLinux().excludeWithServer(),
						// LiveLinks(MPH/SERV) for Solid Edge
						this.installSetNode(InstallSetType.LLSE_ROOT,
								LicenseType.LLSOLIDEDGE,
								this.installSetNode(InstallSetType.TRANSL_CATIA5_SE,
										LicenseType.CATIA5).requireWindows())
									.windowsOnly().excludeWithServer(),
						// LiveLinks(MPH/SERV) for SolidWorks
						this.installSetNode(InstallSetType.LLSW_ROOT,
								LicenseType.LLSOLIDWORKS,
								this.installSetNode(InstallSetType.TRANSL_CATIA5_SW,
										LicenseType.CATIA5)
										.requireWindows().excludeWithServer()
						).windowsOnly(),
						// Optimization
						this.installSetNode(InstallSetType.OPTLAB_ROOT,
								LicenseType.OPTIMIZATION),
						// Material Library
						this.installSetNode(InstallSetType.MATLIB_ROOT, LicenseType.MATLIB),
						// Model Manager
						this.installSetNode(InstallSetType.MODELMANAGER_ROOT,
								LicenseType.MODELMANAGER).excludeWithServer(),
						// Cluster Computing
						this.installSetNode(InstallSetType.CLUSTER_ROOT, LicenseType.CLUSTERNODE)
								.excludeMacOS(),
						// Compiler
						this.installSetNode(InstallSetType.COMSOLCOMPILER,
								LicenseType.COMSOLCOMPILER)
								.excludeWithServer()
				),
				// License Manager
				this.installSetNode(InstallSetType.LICENSE_MANAGER)
		);

		rootGroup = this.getInstallSetGroup(InstallSetType.ROOT);
		rootGroup.getSubGroups().clear();
		// Same reset-then-attach order as the database server tree.
		root.populateGroups(this);
		root.applySelection(null);
		return rootGroup;
	}

	/*
	 * True if any install set of this group matches the arch and any install set
	 * of this group is licensed.
	 */
	private boolean hasSelectedSets(FlInstallRegistry registry, FlInstallSetGroup group) {
		// Both flags are collected across different sets, so one set with a valid arch and another
		// licensed set are enough. For example, set A (valid arch, unlicensed) and set B
		// (licensed, invalid arch) give true. An empty group gives false.
		boolean anySets = false;
		boolean anySelected = false;
		for(FlInstallSet set : group.getInstallSets()) {
			anySets |= set.isValidArch();
			anySelected |= set.isLicensed(registry, false);
		}
		return anySets && anySelected;
	}

	/**
	 * Traverse options and check if any installsets need install or uninstall with
	 * the current install settings.
	 * 
	 * @return true if any install set needs install or uninstall
	 */
	public boolean anyInstallSetChanges() {
		for(FlInstallSet installSet : this.getInstallSets()) {
			if(installSet.needsInstall(this) || installSet.needsUninstall(this))
				return true;
		}
		return false;
	}

	/**
	 * Clears the stored archive path and install directory, so that install sets
	 * are reloaded and refreshed on the next use.
	 */
	public void resetArchivePath() {
		this.archivesPath = null;
		this.installDir = null;
	}

	/**
	 * Returns a list of all installation sets for this installer instance sorted by
	 * order of installation.
	 * <p>
	 * The install sets are reloaded when the archives directory changes, so a
	 * previously returned array may be outdated.
	 * 
	 * @return Sorted array of all <code>FlInstallSet</code> objects currently
	 *         loaded.
	 */
	public FlInstallSet[] getInstallSets() {
		// A null archives dir yields a new empty array on each call and leaves the cache
		// untouched. The cache is keyed on the absolute archives path, so switching between the cd
		// root, the temporary download copy and the manual update folder reloads the sets and
		// rebuilds all groups. Arrays and groups already held by callers are then outdated. While
		// reloading is disabled the previous array is returned unchanged, which is null if nothing
		// was loaded yet.
		File currentArchives = this.archivesDir();
		if (currentArchives == null) {
			return new FlInstallSet[0];
		}
		// Check if array needs to be created for the first time or is outdated
		if(installSets == null || !currentArchives.getAbsolutePath().equals(archivesPath)) {
			// If currently enabled, load install sets

			if(installSetsEnabled) {
				archivesPath = currentArchives.getAbsolutePath();
				installSets = FlInstallSet.loadInstallSets(currentArchives, _registry);

				if(installSets == null)
					installSets = new FlInstallSet[0];
				
				// Extend installset list with locales not found in the archives
				installSets = withDefaultSets(installSets);
				
				//Rebuild groups
				invalidateRootGroup();
				// Groups are rebuilt from scratch, so selections held in the old FlInstallSetGroup
				// objects do not carry over.
				groupsByType = new HashMap<InstallSetType, FlInstallSetGroup>();
				for(int i = 0; i < installSets.length; i++) {
					installSets[i].addToGroups(this);
				}
			}
		}
		return installSets;
	}

	/**
	 * Extends the list of install sets with an install set for each supported
	 * locale that is not already present.
	 * 
	 * @param installSets loaded install sets
	 * @return extended and sorted list of install sets
	 */
	private FlInstallSet[] withDefaultSets(FlInstallSet[] installSets) {
		// A locale set is added only when no loaded set has exactly that name. The result is
		// sorted by the natural order of FlInstallSet, so loaded and added sets interleave.
		List<FlInstallSet> fullList = new ArrayList<FlInstallSet>(installSets.length);
		Set<String> found = new HashSet<String>();
		for(FlInstallSet set : installSets) {				
			found.add(set.getName());
			fullList.add(set);
		}

		for(String locale : LocaleSupport.getSupportedLocales()) {
			// Add install set if it doesn't already exist
			if(!found.contains(locale)) {
                              FlInstallSet locInstSet = new FlInstallSet(locale, 1, 0L, 0L, "", _registry);				
                              fullList.add(locInstSet);
			}
		}
		
		FlInstallSet[] extendedList = fullList.toArray(new FlInstallSet[fullList.size()]);
		Arrays.sort(extendedList);
		return extendedList;
	}

	/**
	 * groupsByType is created only in getInstallSets. This method, and everything that reaches it
	 * (getRootGroup, allowChangeServerSettings, the InstallSetTree walk), therefore needs install
	 * sets to have been loaded first. An unknown type gets a new empty group, which is stored so
	 * later calls return the same instance.
	 */
	public FlInstallSetGroup getInstallSetGroup(InstallSetType type) {
		if(!groupsByType.containsKey(type)) {
			FlInstallSetGroup group = new FlInstallSetGroup(type);
			groupsByType.put(type, group);
			return group;
		} else
			return groupsByType.get(type);
	}

	/**
	 * Returns copy of all InstallSetGroup identifiers contained in the registry
	 * 
	 * @return all registered InstallSetGroup identifiers
	 */
	public InstallSetType[] getAllGroups() {
		// Returns a new array; changing it does not change the registered groups.
		InstallSetType[] typeArray = new InstallSetType[groupsByType.keySet().size()];
		groupsByType.keySet().toArray(typeArray);
		InstallSetType[] typeArrayCopy = new InstallSetType[typeArray.length];
		for(int i = 0; i < typeArray.length; i++) {
			typeArrayCopy[i] = typeArray[i];
		}
		return typeArrayCopy;
	}

	/**
	 * Sets the path to install
	 * 
	 * @param inst Installation directory
	 */
	public void setInstallDir(String inst) {
		// A null path stores an empty path.installation and a null installDir.
		FlInstallUtil.logInfo("FlInstaller.setInstallDir\n - installDir: " +inst);

		final File installdir = (inst == null) ? null : new File(inst);
		registry().setString("path.installation",
				(installdir != null) ? installdir.getAbsolutePath() : "");

		// Init all install set info ( isInstall, needChange, etc.)
		initInstallSets(false, installdir);
	}

	/**
	 * Init the install sets, computing install set status relative to the passed
	 * install dir, which is stored as the install dir.
	 * 
	 * @param resetAll set install status info from install/old install
	 * @param installDir the installation directory
	 */
	public void initInstallSets(boolean resetAll, File installDir) {
		// Only refresh the install sets when the install dir or the archives dir changed
		final File oldInstallDir = this.installDir;
		// installDir and previousArchivesDir are always updated. Install set state is refreshed
		// only when the install dir or archives dir differs from the last call, or when
		// path.updatecurrent is set. resetArchivePath nulls installDir, so the next call always
		// refreshes. The livelink paths and security policy are reloaded on every call regardless.
		this.installDir = installDir;
		final File oldArchivesDir = this.previousArchivesDir;
		this.previousArchivesDir = archivesDir();

		if(oldInstallDir == null || !oldInstallDir.equals(installDir)
				|| _registry.getBoolean("path.updatecurrent") || oldArchivesDir == null
				|| !oldArchivesDir.equals(previousArchivesDir)) {
			// Get old version for installsets to check include
			final int oldVerMajor = registry().getInt("version.old.major");
			final int oldVerBuild = registry().getInt("version.old.build");

			// Refresh installset status and selection status
			for(FlInstallSet installSet : this.getInstallSets()) {
				installSet.refreshState(this, oldVerMajor, oldVerBuild,
						resetAll, this.archivesDir());
			}
		}
		loadLivelinkPaths();
		loadSecurityPolicy();
	}

	/**
	 * Load the livelink paths from the current installation dir, and store them in
	 * temporary properties in the registry.
	 */
	private void loadLivelinkPaths() {
		// A missing or unreadable prefs file leaves the properties empty, so the fallbacks below
		// apply. path.proe is left untouched when neither source yields a value. path.old.matlab
		// is set only in CHANGEFEATURES or CHANGELIC mode.
		Properties livelinkProps = new Properties();
		FileInputStream stream = null;
		try {
			File prefsFile =
				new File(this.installDir(), SystemUtil.getInstallDefaultPrefsFileName());

			stream = new FileInputStream(prefsFile);
			livelinkProps.load(stream);
		} catch(IOException e) {
			// Nothing, probably no old install
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch(IOException ignored) {
				}
			}
		}

		// Get property
		String proePath = livelinkProps.getProperty("livelinks.proe.proeroot");
		if(proePath == null || proePath.length() == 0) {
			// Fall back to a detected Pro/E location
			proePath = FlInstallUtil.getProeLocation();
		}
		if(proePath != null) {
			_registry.setString("path.proe", proePath);
		}

		// Keep the old MATLAB path when modifying
		if(installerMode == Mode.CHANGEFEATURES || installerMode == Mode.CHANGELIC) {

			String matlabPath = livelinkProps.getProperty("livelinks.matlab.matlabpath");
			if(matlabPath == null || matlabPath.length() == 0) {
				// Default to system
				matlabPath = _registry.getString("path.matlab.default");
			}
			_registry.setString("path.old.matlab", matlabPath);
		}
	}

	/**
	 * Load the security policy from the current installation dir, and store it in
	 * temporary properties in the registry.
	 */
	private void loadSecurityPolicy() {
		// numRead stays 0 when the file is missing or cannot be read. options.setsecuritypolicy is
		// then false, and the registry security defaults are applied instead.
		File secPrefsFile = new File(this.installDir(), SystemUtil.getInstallSecurityPrefsFileName());
		int numRead = 0;
		if(secPrefsFile.exists()) {
			try {
				numRead = FlInstallUtil.loadRegistryProperties(_registry, secPrefsFile, "");
			} catch(FlInstException e) {
				FlInstallUtil.logWarning("Error reading security preferences file: " +e.getMessage());
			}
		}

		_registry.setBoolean("options.setsecuritypolicy", numRead > 0 );

		if (numRead == 0) {
			_registry.setSecurityDefaults();
		}
	}

	/**
	 * Sets the previous installation directory, loading version information.
	 * 
	 * @param oldInstallDir the previous installation directory
	 * @param checkLicense additional checks for compatible license before setting the
	 *            directory
	 * @param force set the directory and version even if it is set already
	 */
	public void setOldInstallDir(String oldInstallDir, boolean checkLicense, boolean force)
			throws FlInstException {
		// Setting directory based on update location takes precedence
		if(_registry.getBoolean("path.updatecurrent")) {
			// When path.updatecurrent is set, path.update replaces the argument, so the passed
			// directory is ignored.
			oldInstallDir = _registry.getString("path.update");
		}

		FlInstallUtil.logInfo("FlInstaller.setOldInstallDir" +
				"\n - oldInstallDir: " +oldInstallDir +"\n" +
				" - checkLicense: " +checkLicense +"\n" +
				" - force: " +force
				);

		// Check if the old install dir is already set to this
		String oldInstallSaved = _registry.getString("path.old.installation");
		// With force false, a directory already stored as path.old.installation is not read again.
		// The comparison is on the raw string, so the same folder written differently is read
		// again.
		if(!force && oldInstallSaved.equals(oldInstallDir))
			return;

		// Check that the directory is valid
		File oldDir = new File(oldInstallDir);
		if(dvdInfo.isDbServer()) {
			// A database server DVD rejects any folder that hasInstallDir reports as holding an
			// install. Other DVDs require the folder layout checked by validateOldInstallDir.
			if(InstallType.hasInstallDir(oldDir)) {
				throw new FlInstException("#"
						+ LocaleManager.translate("Invalid_destination_folder")
						+ "\n"
						+ LocaleManager.translate( "The_folder_must_be_an_existing_X_folder#Fieldsim Model Manager Server 6.1"));
			}
		} else {
			validateOldInstallDir(oldDir);
		}

		final FlInstallUtil.VersionInfo info = FlInstallUtil.readInstallVersion(oldDir);

		// This will fail with an exception if invalid or unsupported
		String oldVendorStr = "";

		File licenseDir = new File(oldDir, "license");
		File licenseDatFile = new File(licenseDir, "license.dat");

		// Every exception while reading the license is swallowed unless checkLicense is set. In
		// that case license.licno, license.lictype and license.datfile may be missing or only
		// partly written, and license.old.vendorstr stays empty.
		try {
			LicenseManager.LicenseProvider oldInstall = new LicenseManager.PlainLicenseFile(
					licenseDatFile.getAbsolutePath());
			oldInstall.obtainLicense();

			final String licensePath = oldDir.getAbsolutePath();
			Properties licenseProps = LicenseChecker
					.readLicenseInfo(licensePath);

			final String licenseNumber =
				licenseProps.getProperty("LicenseNumber", "");
			_registry.setString("license.licno", licenseNumber);

			if(dvdInfo.isRegular()) {
				final String typeStr =
					InstallType.detect(oldDir) == InstallType.SERVER ? "server" : "mph";
				_registry.setString("license.lictype", typeStr);
			}

			oldVendorStr = oldInstall.getLicenseValue(licenseNumber);
			registry().setString("license.datfile", licenseDatFile.getAbsolutePath());
			readServerLicenseHost(licenseDatFile);

			if(checkLicense) {
				// The license provider is kept only for checked calls, so the forced call from
				// loadOldInstallInfo does not replace licenseData.
				this.setLicenseData(oldInstall);
			}
		} catch(Exception ex) {
			if(checkLicense)
				throw new FlInstException( "#"  +LocaleManager.translate( "Invalid_destination_folder")
						+"\n"  +LocaleManager.translate( "The_license_in_the_existing_X_folder_must_be_valid.#Fieldsim 6.1")
						+ "\n" +ex.getMessage());
		}

		// If current install dir has install files force update of config
		final boolean hasInstall = InstallType.hasInstallDir(oldDir);
		// The old configuration is applied when the DVD kind matches the folder. That means a
		// regular DVD with an existing install in the folder, or a non-regular DVD without one.
		if(dvdInfo.isRegular() == hasInstall) {
			// Configure data for this DVD from the old install config
			InstallConfig config = new InstallConfig();
			config.loadConfiguration(new File(oldDir, "uninstall/isl"));
			config.applyToRegistry(registry());
		}

		// Store the paid and trial license locations
		File oldPaidFile = new File(licenseDir, "license.paid");
		if(FlFileUtil.isFile(oldPaidFile))
			_registry.setString("license.paid", oldPaidFile.getAbsolutePath());
		File oldTrialFile = new File(licenseDir, "license.trial");
		if(FlFileUtil.isFile(oldTrialFile))
			_registry.setString("license.trial", oldTrialFile.getAbsolutePath());
		_registry.setString("license.old.vendorstr", oldVendorStr);

		// Finally set the version info if everything is correct
		_registry.setString("path.old.installation", oldDir.getAbsolutePath());

		// Check for update current tag
		if(_registry.getBoolean("path.updatecurrent")) {
			// path.update overwrites the absolute path just stored, matching the directory
			// substitution at the top of the method.
			_registry.setString("path.old.installation", _registry.getString("path.update"));
		}
		registry().setString("version.old.name", info.getName());
		registry().setInt("version.old.major", info.getMajor());
		registry().setInt("version.old.build", info.getBuild());

		// Now get the name and company from the license info
		final Properties prop = readLicenseInfo(oldDir.getAbsolutePath());
		if(prop.containsKey("Name"))
			registry().setString("license.user.name", prop.getProperty("Name"));
		if(prop.containsKey("Company"))
			registry().setString("license.user.company", prop.getProperty("Company"));

		// Reset install sets that will require updating, and flush installset
		// tree cache
		invalidateRootGroup();
		// resetAll is true here, so install set status is recomputed from the old install, and
		// installDir becomes the old folder.
		initInstallSets(true, oldDir);
	}

	/**
	 * Checks that the folder, its license folder (except for runtime) and its
	 * uninstall/isl folder exist.
	 * 
	 * @param dir old installation folder
	 * @throws FlInstException
	 */
	private void validateOldInstallDir(File dir) throws FlInstException {
		// The license folder is not required for runtime, while the directory itself and
		// uninstall/isl are always required.
		FlInstException ex = new FlInstException("#"
				+ LocaleManager.translate("Invalid_destination_folder")
				+ "\n"
				+ LocaleManager.translate( "The_folder_must_be_an_existing_X_Multiphysics_or_Server_folder.#Fieldsim 6.1"));
		if(!FlFileUtil.isDirectory(dir)) {
			throw ex;
		}
		File licenseDir = new File(dir, "license");
		if(!FlFileUtil.isDirectory(licenseDir) && !isInstallRuntime()) {
			throw ex;
		}
		// uninstall and isl dirs
		File uninstallDir = new File(dir, "uninstall");
		File islDir = new File(uninstallDir, "isl");
		if(!FlFileUtil.isDirectory(islDir)) {
			throw ex;
		}
	}

	/**
	 * Reads the port and host name to connect to a flexlm license server.
	 * 
	 * @param licFile the license file
	 */
	private void readServerLicenseHost(File licFile) {
		// Reads lines like "SERVER hostA 0A1B2C 1234", where field 1 becomes license.host and
		// field 3 becomes license.port. A port with any non-digit sets only the host. Every line
		// starting with SERVER is read, so the last match wins, and lines with fewer than four
		// fields are skipped.
		final String KEY = "SERVER";
		try {
			final String[] lines = FlFileUtil.readLines(licFile);
			for(final String line : lines) {
				if(line.startsWith(KEY)) {
					final String[] fields = line.split("[ \t]+");
					if(fields.length >= 4) {
						final String hostName = fields[1];
						final String port = fields[3];
						registry().setString("license.host", hostName);
						boolean validPort = true;
						for(int i = 0; i < port.length(); i++) {
							if(!Character.isDigit(port.charAt(i)))
								validPort = false;
						}
						if(validPort) {
							registry().setString("license.port", port);
						}
					}
				}
			}
		} catch(final IOException exc) {
			// Not in license file or errors
		}
	}

	/** Path to the FlInstaller's installation directory */
	public File installDir() {
		return (installDir);
	}

	/** Path to the Uninstall directory */
	public File uninstallDir() {
		File instDir = installDir();
		return (instDir == null ? null : new File(instDir, "uninstall"));
	}

	/**
	 * Getter method for the parent directory of the .isl package
	 */
	public File islDir() {
		File uninstDir = uninstallDir();
		return (uninstDir == null ? null : new File(uninstDir, "isl"));
	}

	/**
	 * Path to this CD's root directory
	 */
	public File getCdRootDir() {
		return (cdRootDir);
	}

	/**
	 * Sets the fl cd root dir.
	 * 
	 * @param cdRootDir the new fl cd root dir
	 */
	public void setFlCdRootDir(File cdRootDir) {
		this.cdRootDir = cdRootDir;
	}

	/**
	 * Return the location of the archives dir as a File used for installation or
	 * modification: the installed archives when uninstalling, the manual update
	 * folder, the downloaded archives, or the archives folder of the CD root.
	 * 
	 * @return archives dir for the current install
	 */
	public File archivesDir() {
		// Checked in this order: the installed archives for uninstall, then the manual update
		// folder, then the temp copy for downloads, then the cd root. Returns null only when
		// falling through to a null cdRootDir.
		if(getInstallerMode() == Mode.UNINSTALL)
			return new File(this.installDir(), "archives");
		if (_registry.getBoolean("options.manualupdate"))
			return new File(_registry.getString("options.manualupdate.installsets"));
		if (isDownloadFromNet() && !tempArchivesDir.isEmpty())
			return new File(tempArchivesDir);
		
		// Get the cd root directory
		return (cdRootDir == null ? null : new File(cdRootDir, "archives"));
	}

	/**
	 * Reads the license info in the folder, with information about users name and
	 * company.
	 * 
	 * @param rootPath path to the installation folder
	 * @return read properties, or empty properties on error
	 */
	private static Properties readLicenseInfo(String rootPath) {
		// A missing or unreadable licenseinfo.ini gives empty properties, so the name and company
		// keys are left unset.
		final Properties prop = new Properties();
		final File infoFile = new File(rootPath, "licenseinfo.ini");

		try(FileInputStream infoIn = new FileInputStream(infoFile)) {
			prop.load(infoIn);
		} catch(IOException e) {
			// Missing or unreadable file leaves the properties empty
		}
		return prop;
	}

	public boolean isUninstall() {
		if(getInstallerMode() == Mode.UNINSTALL) {
			return true;
		}
		return false;
	}

	public boolean isModifyMode() {
		return modifyMode;
	}

	public boolean needsRestart() {
		return needsRestart;
	}

	public void setNeedsRestart(boolean restart) {
		needsRestart = restart;
	}

	/**
	 * Sets whether install sets should be reloaded.
	 * 
	 * @param enabled FALSE to stop reloading install sets
	 */
	public void resetInstallSets(boolean enabled) {
		// Only the flag changes; install sets already loaded stay until the archives path changes
		// while reloading is enabled.
		this.installSetsEnabled = enabled;
	}

	/**
	 * Representation of a node containing install sets in a tree. The order of the
	 * children determines the layout of the GUI options.
	 */
	private final class InstallSetTree {
		/**
		 * All platforms are allowed until a modifier narrows them, and the modifiers return this
		 * so they can be chained.
		 */
		InstallSetType type;
		LicenseType licenseType;

		boolean allowedOnWindows = true;
		boolean allowedOnLinux = true;
		boolean allowedOnArmLinux = true;
		boolean allowedOnMacOS = true;
		boolean allowedOnArmMacOS = true;
		boolean excludedWithServer = false;
		boolean windowsOnlyFlag;

		InstallSetTree[] children;

		InstallSetTree(InstallSetType type, LicenseType licenseType,
				InstallSetTree[] children) {
			this.type = type;
			this.licenseType = licenseType;
			this.children = children;
			this.windowsOnlyFlag = false;
		}

		/**
		 * Allows Windows only and overwrites any earlier per-platform flags.
		 */
		InstallSetTree windowsOnly() {
			allowedOnWindows = true;
			allowedOnLinux = false;
			allowedOnArmLinux = false;
			allowedOnMacOS = false;
			allowedOnArmMacOS = false;
			return this;
		}

		InstallSetTree excludeMacOS() {
			allowedOnMacOS = false;
			return this;
		}

		InstallSetTree excludeArmMacOS() {
			allowedOnArmMacOS = false;
			return this;
		}

		InstallSetTree excludeArmLinux() {
			allowedOnArmLinux = false;
			return this;
		}

		InstallSetTree excludeWithServer() {
			excludedWithServer = true;
			return this;
		}
		
		/**
		 * Besides clearing the platform flags, this sets windowsOnlyFlag, which rejects every
		 * non-Windows system even where none of the named platform flags is true.
		 */
		public InstallSetTree requireWindows() {
			windowsOnlyFlag = true;
			return this.windowsOnly();
		}

		/**
		 * Recursively init the group tree. Clear the states of the groups, but do not
		 * attach any groups, this is done in {@link #applySelection(FlInstallSetGroup)}.
		 */
		public void populateGroups(FlInstaller installer) {
			// Each group is reset to no parent, no subgroups and deselected; attaching is left to
			// applySelection.
			FlInstallSetGroup group = getGroup();
			// Reset state
			group.getSubGroups().clear();
			group.setParent((FlInstallSetGroup) null);
			group.setSelectedRecursive(installer, false);

			if(children == null)
				return;
			for(InstallSetTree child : children) {
				child.populateGroups(installer);
			}
		}

		/**
		 * Recursively parse the tree and attach the groups that have install sets
		 * for this platform and license to their parents.
		 * 
		 * @param parent the parent group to attach this group to, or null
		 * @return true if there are any install sets in this group branch
		 */
		public boolean applySelection(FlInstallSetGroup parent) {
			// A node rejected by the platform, server or license rules drops its whole subtree.
			// Its children are not visited and nothing below it is attached. Children attach to
			// this group before this group attaches to its parent, so a branch appears only if
			// some install set in it qualifies. The root is called with a null parent, so it is
			// never attached itself.
			if(!isPlatformAllowed())
				return false;

			boolean anySelected = false;

			FlInstallSetGroup group = getGroup();
			if(children != null) {
				// Recursively parse the tree
				for(InstallSetTree child : children) {
					anySelected |= child.applySelection(group);
				}
			}
			if(parent != null) {
				if(anySelected || hasSelectedSets(_registry, group)) {
					parent.addSubGroup(group);
					anySelected = true;
				}
			}
			return anySelected;
		}

		/**
		 * Determine if options of the current platform match the platform settings for
		 * this group.
		 * 
		 * @return true if this group and its sub groups work for the platform
		 */
		private boolean isPlatformAllowed() {
			// The rules combine with AND, and any failing one hides the node. isInstallServer is
			// reached only for nodes marked excludeWithServer, and it throws for a regular DVD
			// while the license install type is still UNKNOWN. The license check reads the
			// registry boolean "license.<LicenseType>", and nodes built without a license type
			// skip it.
			if(!allowedOnWindows && SystemUtil.isWindows)
				return false;
			if(!allowedOnLinux && SystemUtil.isLinux)
				return false;
			if(!allowedOnArmLinux && SystemUtil.isARM64Linux)
				return false;
			if(!allowedOnMacOS && SystemUtil.isMacOSX)
				return false;
			if(!allowedOnArmMacOS && SystemUtil.isARM64macOS)
				return false;
			if(excludedWithServer && isInstallServer())
				return false;
			if(windowsOnlyFlag && !SystemUtil.isWindows)
				return false;

			// Check for prohibitive license setting
			if(licenseType != null
					&& !_registry.getBoolean("license." + licenseType.toString()))
				return false;
			return true;
		}

		private FlInstallSetGroup getGroup() {
			return FlInstaller.this.getInstallSetGroup(type);
		}

		@Override
		public String toString() {
			return (type.toString());
		}
	}

}
