/*
 * Starts the installer. doStart reads the install root, the runtime-installer flag and the source
 * from system properties, picks a verb from the first argument and passes all four to
 * FlInstaller.createInstaller. Only in installer test runs where the test install plugin is not
 * yet loaded does it then add the jars in TEST_PLUGIN_JARS from the test data plugins directory,
 * and after that it calls additionalStartup.
 */
package com.zentaria.install;

import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.application.CsBaseApplication;
import com.zentaria.util.logger.FlLogger;
import com.zentaria.util.methods.PluginUtil;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;

public class InstallerApplication extends CsBaseApplication {
	
	/** No help text is written. */
	public void doDisplayHelp(StringWriter out) {
	}

	/** Starts the application. */
	public Object doStart(String[] args) throws Exception {
		String installRoot;

		if (System.getProperty("cs.installroot") != null)
			installRoot = System.getProperty("cs.installroot");
		else
			installRoot = SystemUtil.getCsRoot();

		boolean runtimeInstaller = false;
		// Only the property's presence counts, so any value, even "false" or an empty one, turns
		// the runtime installer on.
		if (System.getProperty("cs.runtimeinstaller") != null)
			runtimeInstaller = true;

		String source = null;
		if (System.getProperty("cs.s") != null)
			source = System.getProperty("cs.s");

		// Process arguments
		String verb = "install";
		// A first argument that is unknown or differs in case, such as "Update", keeps the default
		// install verb, and no argument after the first is read.
		if (args != null && args.length > 0)
		{
			if (args[0].equals("update"))
				verb = "update";
			else if (args[0].equals("uninstall"))
				verb = "uninstall";
			else if (args[0].equals("modify"))
				verb = "modify";
		}
		
		FlInstaller.createInstaller(verb, installRoot, source, runtimeInstaller);
		
		setUpTestPlugins();
		
		additionalStartup(args);
		
		return 0;
	}
	
	protected void doStop() {
	}
	
	private boolean hasTestInstallPlugin() {
		return PluginUtil.isPluginLoaded("com.zentaria.testinstall");
	}
	
    private void setUpTestPlugins() {
    	// Test plugins are added only during installer tests and only when
    	// com.zentaria.testinstall is not already loaded.
    	if (!InstallUtil.isInstallerTest() || hasTestInstallPlugin())
    		return;
    	String testDataRoot = SystemUtil.getTestDataRootProp();
    	if (testDataRoot == null) {
    		FlLogger.log("'cs.testdata.root' needs to be set to run installer tests.");
    		return;
    	}
    	File pluginsDir = new File(testDataRoot, "plugins");
    	// A missing directory throws here, but the single jars inside it are not checked for
    	// existence before they are passed on.
    	if (!pluginsDir.exists())
    		throw new RuntimeException("Found no test plugins directory " + pluginsDir.getAbsolutePath());
    	ArrayList<File> testPluginJars = new ArrayList<File>();
    	for (String testJar : TEST_PLUGIN_JARS) {
    		testPluginJars.add(new File(pluginsDir.getAbsolutePath(), testJar));
    	}
    	PluginUtil.addPluginJars("com.zentaria.install", testPluginJars);
    }

    static final String[] TEST_PLUGIN_JARS = {
    	"com.zentaria.extjar_1.0.0.jar",
    	"com.sun.mail.javax.mail.jar",
    	"com.zentaria.nativeutil_1.0.0.jar",
    	"com.zentaria.nativebasicutil_1.0.0.jar",
    	"com.zentaria.nativemph_1.0.0.jar",
    	"com.zentaria.testcore_1.0.0.jar",
    	"com.zentaria.testinstall_1.0.0.jar"
	};
}
