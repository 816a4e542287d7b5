package com.zentaria.util.application;

import com.zentaria.util.methods.PluginUtil;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

/**
 * Base of an application: a subclass starts in {@link #doStart(String[])}, stops in
 * {@link #doStop()} and writes its help in {@link #doDisplayHelp(StringWriter)}. The launcher
 * {@link #main(String[])} takes the application's class name and its arguments.
 */
public abstract class CsBaseApplication {

    /** The extension point of the {@link StartupContributor}s. */
    private static final String STARTUP_CONTRIBUTORS = "com.zentaria.util.applicationstartupcontributor";

    /**
     * Starts the application.
     *
     * @return the application's result
     */
    public abstract Object doStart(String[] args) throws Exception;

    /** Stops the application; called when the program ends. */
    protected abstract void doStop();

    /** Writes the application's help text. */
    public abstract void doDisplayHelp(StringWriter out);

    /**
     * Starts every {@link StartupContributor} that the plugins provide, with this application
     * and its arguments.
     */
    protected void additionalStartup(String[] args) {
        for (StartupContributor contributor : PluginUtil.getExtensions(STARTUP_CONTRIBUTORS,
                StartupContributor.class)) {
            contributor.doStart(this, args);
        }
    }

    /**
     * Launches an application: "-Dkey=value" arguments set system properties, the first other
     * argument names the application class (a subclass with a no-argument constructor) and the
     * rest are its arguments. With "-help" its help is printed instead.
     */
    public static void main(String[] args) throws Exception {
        List<String> positional = ApplicationArgs.processArgs(args);
        if (positional.isEmpty()) {
            System.err.println("Usage: CsBaseApplication [-Dkey=value ...] <application class> [arguments]");
            System.exit(2);
            return;
        }
        Class<?> type = Class.forName(positional.get(0));
        CsBaseApplication application =
                type.asSubclass(CsBaseApplication.class).getDeclaredConstructor().newInstance();
        String[] appArgs = positional.subList(1, positional.size()).toArray(new String[0]);

        if (Arrays.asList(appArgs).contains("-help")) {
            StringWriter help = new StringWriter();
            application.doDisplayHelp(help);
            System.out.print(help);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(application::doStop, "application stop"));
        application.doStart(appArgs);
    }
}
