package com.zentaria.systemutils;

import java.util.Properties;

/**
 * Read access to a set of properties, for example the JVM system properties. The properties are
 * read when asked, so a value set after the reader was made is seen. Values come back as they
 * stand: not trimmed, and an empty value stays empty (it is not taken as missing).
 */
public class PropertyReader {

    private final Properties properties;

    public PropertyReader(Properties properties) {
        this.properties = properties;
    }

    /**
     * @return the value of the key, or null if the key is not set
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * @return the value of the key, or defaultValue if the key is not set
     */
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
