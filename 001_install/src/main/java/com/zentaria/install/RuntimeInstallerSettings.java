/*
 * Reads runtime installer settings from JVM system properties with "cs." names, through one
 * PropertyReader shared by all static getters. isRuntimeInstaller depends on the application
 * property, and isAutoModify requires it as well.
 */
package com.zentaria.install;

import com.zentaria.systemutils.PropertyReader;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class RuntimeInstallerSettings {
  
  private static PropertyReader systemSettings = new PropertyReader(System.getProperties());
  
  public static String getRuntimeInstallerApplication() {
    return systemSettings.getProperty("cs.runtimeinstallerapplication");
  }

  public static String getRuntimeInstallerExeFolder() {
    return systemSettings.getProperty("cs.runtimeinstallerexefolder");
  }

  public static String getRuntimeInstallerType() {
    return systemSettings.getProperty("cs.runtimeinstallerruntimetype");
  }

  public static Collection<String> getRuntimeInstallerLicenses() {
    String s = systemSettings.getProperty("cs.runtimeinstallerll");
    if (s == null) {
      return Collections.emptyList();
    } else {
      // Splits on commas without trimming, so "a, b" gives "a" and " b"; the returned list is
      // fixed-size.
      return Arrays.asList(s.split(","));
    }
  }
  
  public static boolean isRuntimeInstaller() {
    if (getRuntimeInstallerApplication() != null) {
      return true;
    }
    return false;
  }

  // Auto modify is off by default. It is only used by the runtime
  // installer, and only when the "cs.automodify" property is "on".
  public static boolean isAutoModify() {
    if (isRuntimeInstaller()) {
      if ("on".equals(systemSettings.getProperty("cs.automodify", "off"))) {
        return true;
      }
    }
    return false;
  }

  public static String getVmOptions() {
    // Empty when unset; InstallConfig.applyToRegistry treats empty as no VM options given.
    return systemSettings.getProperty("cs.vm", "");
  }
}
