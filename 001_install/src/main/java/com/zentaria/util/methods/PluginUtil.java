package com.zentaria.util.methods;

import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.logger.FlLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.JarFile;

/**
 * Plugins: jars (or folders) added at run time to one class loader above the installer's own
 * class path. Resources are found on the class path first, then in the plugins; extensions are the
 * {@link ServiceLoader} providers (META-INF/services) of the class path and the plugins. A plugin's
 * id is its file name up to the first '_' ("com.zentaria.testinstall_1.0.0.jar" gives
 * "com.zentaria.testinstall").
 */
public final class PluginUtil {

    private static final PluginClassLoader LOADER = new PluginClassLoader(PluginUtil.class.getClassLoader());

    /** Ids of the plugins loaded so far. */
    private static final Set<String> loaded = new LinkedHashSet<>();

    private PluginUtil() {
    }

    /**
     * @param plugin id of the plugin the resource belongs to
     * @param path path of the resource inside it, e.g. "icons/logo.png"
     * @return the resource's URL
     * @throws MissingResourceException if there is no such resource
     */
    public static URL getResource(String plugin, String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        URL url = LOADER.getResource(name);
        if (url == null) {
            throw new MissingResourceException("Resource " + name + " of " + plugin + " not found",
                    plugin, name);
        }
        return url;
    }

    /**
     * Adds the jars to the plugins' class path, each as a loaded plugin.
     *
     * @param plugin id of the plugin the jars are added for (for messages)
     * @throws FlException if a jar does not exist
     */
    public static void addPluginJars(String plugin, List<File> jars) {
        for (File jar : jars) {
            if (!jar.isFile()) {
                throw new FlException("Plugin_jar_not_found_X#" + jar.getAbsolutePath());
            }
            add(jar);
            FlLogger.log("Added " + jar.getAbsolutePath() + " for " + plugin);
        }
    }

    /**
     * Loads the plugins of the folder that the filter accepts, stopping at the first that cannot
     * be read.
     */
    public static void loadPlugins(String dir, FileFilter filter) {
        loadPlugins(dir, filter, true);
    }

    /**
     * Loads the plugins (jars or folders) of the folder that the filter accepts, in name order. A
     * missing folder loads nothing.
     *
     * @param failOnError true: a jar that cannot be read throws FlException; false: it is logged
     *        and skipped
     */
    public static void loadPlugins(String dir, FileFilter filter, boolean failOnError) {
        File folder = dir == null ? null : new File(dir);
        File[] files = folder == null ? null : folder.listFiles(filter);
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            if (file.isFile()) {
                try (JarFile jar = new JarFile(file)) {
                    // Opened only to check that it is a readable jar.
                } catch (IOException e) {
                    if (failOnError) {
                        throw new FlException("Cannot_read_plugin_X#" + file.getAbsolutePath(), e);
                    }
                    FlLogger.log("Skipped plugin " + file.getAbsolutePath() + ": " + e);
                    continue;
                }
            }
            add(file);
        }
    }

    /**
     * @param extensionPoint id of the extension point (for messages)
     * @param type the type the extensions implement
     * @return the extensions found, an empty array when there are none
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] getExtensions(String extensionPoint, Class<T> type) {
        List<T> found = new ArrayList<>();
        Iterator<T> providers = ServiceLoader.load(type, LOADER).iterator();
        while (true) {
            try {
                if (!providers.hasNext()) {
                    break;
                }
                found.add(providers.next());
            } catch (ServiceConfigurationError e) {
                // A broken provider is left out; the others still count.
                FlLogger.log("Skipped an extension of " + extensionPoint + ": " + e.getMessage());
            }
        }
        return found.toArray((T[]) Array.newInstance(type, found.size()));
    }

    public static boolean isPluginLoaded(String plugin) {
        synchronized (loaded) {
            return loaded.contains(plugin);
        }
    }

    private static void add(File file) {
        try {
            LOADER.addURL(file.toURI().toURL());
        } catch (MalformedURLException e) {
            throw new FlException("Cannot_read_plugin_X#" + file.getAbsolutePath(), e);
        }
        synchronized (loaded) {
            loaded.add(pluginId(file));
        }
    }

    private static String pluginId(File file) {
        String name = file.getName();
        if (name.endsWith(".jar")) {
            name = name.substring(0, name.length() - 4);
        }
        int underscore = name.indexOf('_');
        return underscore < 0 ? name : name.substring(0, underscore);
    }

    /**
     * The class loader of the plugins; it opens addURL to this class.
     */
    private static final class PluginClassLoader extends URLClassLoader {

        static {
            ClassLoader.registerAsParallelCapable();
        }

        PluginClassLoader(ClassLoader parent) {
            super(new URL[0], parent);
        }

        @Override
        protected void addURL(URL url) {
            if (!Arrays.asList(getURLs()).contains(url)) {
                super.addURL(url);
            }
        }
    }
}
