/*
 * Moves installer settings between a registry, a Properties map and a "configuration.txt" file in
 * a given directory. captureDefaults snapshots the registry into a static map by running
 * readFromRegistry on a throwaway instance. loadConfiguration seeds a new map from that snapshot
 * and then overlays the file. applyToRegistry writes the recognised keys and all "options.service"
 * keys back to the registry, and saveConfiguration writes the map to the file.
 */
package com.zentaria.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class InstallConfig {
  
  private Properties properties;
  /**
   * Shared by all instances; loadConfiguration copies its entries into each new map, so edits to
   * an instance's map leave the defaults as they were.
   */
  private static Properties defaultProperties;
  
  /**
   * Must be called before loadConfiguration, since this stores a copy of the registry default settings.
   */
  public static void captureDefaults(FlInstallRegistry registry) {
    InstallConfig captureConfig = new InstallConfig();
    captureConfig.readFromRegistry(registry);
    defaultProperties = captureConfig.properties;
  }
  
  public void loadConfiguration(File directory)
  {
    properties = new Properties();
    // Initializes the properties with default values
    properties.putAll(defaultProperties);
    
    File configurationFile = new File(directory, "configuration.txt");
    if (configurationFile.exists()) {
      FileInputStream is = null;
      try {
        is = new FileInputStream(configurationFile);
        Properties fileProperties = new Properties();
        fileProperties.load(is);
        // File values win key by key: with a default appType of A and appType=B in the file, the
        // map ends up with B, while keys the file lacks keep their defaults.
        properties.putAll(fileProperties);
      } catch (IOException exc) {
        // load throws before putAll runs, so on a read error no file entry is merged and the map
        // holds only the defaults.
        FlInstallUtil.logInfo("Error reading configuration file:\n" + configurationFile.getAbsolutePath() + "\n" +
            exc.getMessage());
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException exc) {
            // Nothing to be done here.
          }
        }
      }
    }
  }
  
  public void applyToRegistry(FlInstallRegistry registry) {
    for (String key : properties.stringPropertyNames()) {
      if (key.equals("appType")) {
        try {
          // valueOf needs the exact constant name; any other text throws, and the registry keeps
          // its current type.
          registry.setAppType(FlInstallRegistry.AppType.valueOf(properties.getProperty(key)));
        } catch (IllegalArgumentException exc) {
          // Unknown application type in the configuration file; it is ignored.
        }
      } else if (key.equals("docType")) {
        try {
          registry.setDocType(FlInstallRegistry.DocType.valueOf(properties.getProperty(key)));
        } catch (IllegalArgumentException exc) {
          // Unknown doc type in the configuration file; it is ignored.
        }
      } else if (key.equals("options.llexcel.allusers")) {
       // Only the exact text "true" gives true, so "TRUE" or "yes" set the option to false rather
       // than leaving it unchanged.
       registry.setBoolean("options.llexcel.allusers", parseBoolean(properties.getProperty(key)));
      } else if (key.equals("feature.doclocale")) {
        registry.setString("feature.doclocale", properties.getProperty(key));
      } else if (key.equals("options.jre") ) {
        // Only used when no VM options are given.
        if (RuntimeInstallerSettings.getVmOptions().isEmpty()) {
          registry.setString("options.jre", properties.getProperty(key));
        }
      } else if (key.equals("options.jrechoose")) {
        // Given VM options force a custom choice.
        if (RuntimeInstallerSettings.getVmOptions().isEmpty()) {
          registry.setString("options.jrechoose", properties.getProperty(key));
        } else {
          // With "cs.vm" set, any file value is replaced by "custom".
          registry.setString("options.jrechoose", "custom");
        }
      }
    }
    
    // Apply the service settings
    applyServiceOptions(registry);
  }
  
  /**
   * Matches by prefix, so the bare "options.service" key is handled along with keys such as
   * "options.service.port". Exactly "true" or "false" become booleans and everything else a
   * string: "options.service.usewaffle=false" sets boolean false, while
   * "options.service.port=2036" sets the string "2036".
   */
  public void applyServiceOptions(FlInstallRegistry registry) {
    // Apply the service settings
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith("options.service")) {
        // This is a service key
        String stringValue = properties.getProperty(key);
        if ("true".equals(stringValue) || "false".equals(stringValue)) {
          registry.setBoolean(key, parseBoolean(stringValue));
        } else {
          registry.setString(key, stringValue);
        }
      }
    }
  }
  
  private static String booleanToString(boolean b) {
    return b ? "true" : "false";
  }
  
  /**
   * Inverse of booleanToString: parseBoolean(booleanToString(b)) equals b, so boolean settings
   * survive a save and a load.
   */
  private static boolean parseBoolean(String str) {
    return "true".equals(str);
  }
  
  public void readFromRegistry(FlInstallRegistry registry) {
    properties = new Properties();
    
    properties.setProperty("appType", registry.getAppType().toString());
    properties.setProperty("docType", registry.getDocType().toString());
    properties.setProperty("options.llexcel.allusers",
        booleanToString(registry.getBoolean("options.llexcel.allusers")));
    properties.setProperty("options.service", registry.getString("options.service"));
    
    for (String key :
      new String[] { "start", "port", "sslport", "account", "networkaccount", 
          "adminrole", "poweruserrole", "userrole", "guestrole", "admin", 
          "primary", "primaryhost", "primaryport", "prefsdir", "createadmin" }) {
      String fullKey = "options.service." + key;
      String value = registry.getString(fullKey);
      // Properties rejects null values, so a service setting the registry lacks is left out of the
      // map instead of being stored.
      if (value != null) {
        properties.setProperty(fullKey, value);
      }
    }
    
    for (String key : new String[] { "usewaffle", "allowsecondary" }) {
      String fullKey = "options.service." + key;
      boolean b = registry.getBoolean(fullKey);
      // These two are always written, as "true" or "false", so applyServiceOptions later restores
      // them as booleans.
      properties.setProperty(fullKey, booleanToString(b));
    }
    properties.setProperty("options.jre", registry.getString("options.jre"));
    properties.setProperty("options.jrechoose", registry.getString("options.jrechoose"));    
    properties.setProperty("feature.doclocale", registry.getString("feature.doclocale")); 
  }
  
  public void saveConfiguration(File directory) {
    FileOutputStream outs = null;
    try {
      File configurationFile = new File(directory, "configuration.txt");
      outs = new FileOutputStream(configurationFile);
      // Writes every key in the map, including merged defaults, and replaces any existing file of
      // the same name.
      properties.store(outs, null);
    } catch (IOException exc) {
      FlInstallUtil.logWarning("Error when creating installer configuration file");
    } finally {
      if (outs != null) {
        try {
          outs.close();
        } catch (IOException exc) {
          FlInstallUtil.logWarning("Error when closing installer configuration file");
        }
      }
    }
    
  }
}
