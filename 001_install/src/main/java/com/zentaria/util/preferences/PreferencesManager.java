package com.zentaria.util.preferences;

import com.zentaria.util.classes.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the product's preferences files (Java properties files, such as an installation's
 * default preferences).
 */
public final class PreferencesManager {

    private static final PreferencesManager INSTANCE = new PreferencesManager();

    private PreferencesManager() {
    }

    public static PreferencesManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the preferences of the file, in the file's order, or null when it cannot be read
     */
    public Properties loadProperties(File file) {
        if (file == null || !file.isFile() || !file.canRead()) {
            return null;
        }
        Properties properties = new OrderedProperties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
            return properties;
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a malformed \\u escape.
            return null;
        }
    }
}
