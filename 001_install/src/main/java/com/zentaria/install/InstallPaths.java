package com.zentaria.install;

import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Finds, records and detects the install folders of earlier versions, kept in the registry under
 * "path.installation.old.<folder name>".
 */
public class InstallPaths {
  /**
   * Finds an old installation path stored in the registry, newest version first.
   *
   * @param registry  the mode administration object
   * @param types     the installation modes, e.g. multiphysics
   * @return the path of an old installation, null if no installation is found
   */
  public static String findOldInstallPath(FlInstallRegistry registry, InstallType[] types) {
    // Candidates are collected oldest version first, and the types follow the given order within
    // each version. Reversing them later makes the newest version win. For {SERVER, other} at the
    // last index, the list gets "ZENTARIA61Server" then "ZENTARIA61", so "ZENTARIA61" is checked first.
    List<String> candidates = new ArrayList<>();
    for (int idx = 0; idx < InstallConstants.versionFolders.length; idx++) {
      for (InstallType type : types) {
        // The index runs over versionFolders but is also used on serverFolders, so both arrays
        // must have the same length.
        String versionCandidate = getVersionFolders(type)[idx];
        if (null != versionCandidate) {
          candidates.add(versionCandidate);
        }
      }
    }
    return findFirstExistingPath(registry, candidates);
  }
  
  /**
   * Same newest-first search, limited to the database server names.
   */
  public static String findOldInstallPath(FlInstallRegistry registry) {
    List<String> candidates = Arrays.stream(InstallConstants.dbServerNames)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
    return findFirstExistingPath(registry, candidates);
  }
  
  private static String findFirstExistingPath(FlInstallRegistry registry, List<String> candidates) {
    // Reverses in place. Both callers pass a freshly built list.
    Collections.reverse(candidates);
    for (String candidate : candidates) {
      if (registry.containsKey("path.installation.old." + candidate)) {
        String oldPath = registry.getString("path.installation.old." + candidate);
        // Detection stores "" when nothing was found, so an empty value falls through to the next
        // older candidate.
        if (!oldPath.isEmpty())
          return oldPath;
      }
    }
    return null;
  }
  
  /**
   * SERVER uses the server folder names. Every other type uses the main version folders.
   */
  private static String[] getVersionFolders(InstallType type) {
    switch (type) {
      case SERVER:
        return InstallConstants.serverFolders;
      default:
        return InstallConstants.versionFolders;
    }
  }
  
  public static class ProductNames {
    final static String multiphysicsName = "Multiphysics";
    final static String serverName = "Server";
    final static String modelManagerServerName = "ModelManagerServer";
    final static String runtimeName = "Runtime";
  }
  
  /**
   * Returns the default install path based on the OS.
   *
   * @param product   folder directly below the base folder
   * @param installMode  folder below the product folder
   * @param useMainInstallFolder  whether the version folder is appended
   *
   * @return application install path
   */
  public static final String defaultInstallPath(String product, String installMode, boolean useMainInstallFolder) {
    
    String retval = "";
    char sep;
    if (SystemUtil.isMacOSX) {
      sep = '/';
      retval = sep + "Applications" + sep + product + sep + installMode;
    } else if (SystemUtil.isWindows) {
      sep = '\\';
      String programroot = SystemUtil.getEnvironmentVariable("ProgramFiles");
      if (programroot != null) {
        if (programroot.endsWith((new Character(sep)).toString())) {
          // get rid of the "\" at the end (e.g. C:\Program Files\)
          programroot = programroot.substring(0, programroot.length()-1);
        }
        // Six is the length of " (x86)". For example, "C:\Program Files (x86)" becomes "C:\Program
        // Files".
        if (programroot.endsWith(" (x86)")) {
          programroot = programroot.substring(0, programroot.length()-6);
        }
      }
      
      if (programroot != null && programroot.length()!=0) {
        retval = programroot + sep + "ZENTARIA" + sep;
      } else {
        // Without ProgramFiles the fallback is "C:\<product>\<mode>", with no "ZENTARIA" folder.
        retval = "C:" + sep;
      }
      retval += product + sep + installMode;
      
    } else if (SystemUtil.isLinux) {
      sep = '/';
      // English locale keeps the lowercasing independent of the default locale.
      retval = sep + "usr" + sep + "local" + sep + product.toLowerCase(Locale.ENGLISH) + sep +
          installMode.toLowerCase(Locale.ENGLISH);
    } else {
      throw new RuntimeException("Illegal arch-type");
    }

    if (useMainInstallFolder) {
      // For example, Linux with "Multiphysics", "Full" and true gives
      // "/usr/local/multiphysics/full/<full version>".
      retval += sep + FlVersion.currentFullNumericalVersion();
      if (SystemUtil.useRosetta()) {
        retval += "_i64";
      }
    }
    
    return retval;
  }
  
  /**
   * Saves the new install paths for future reference, e.g. future updates.
   *
   * @param registry  the mode administration object
   * @param types     the installation modes, e.g. multiphysics
   * @see #saveOldPath(FlInstallRegistry, String)
   */
  public static void saveOldPathsFor(FlInstallRegistry registry, InstallType[] types) {
    // Every non-server type writes the same latest-version key, so repeats store the same value.
    for (InstallType type : types)
      saveOldPath(registry, type == InstallType.SERVER ? InstallConstants.latestServerFolder
          : InstallConstants.latestVersionFolder);
  }
  
  /**
   * Saves the new install path of the database server for future reference, e.g. future updates.
   *
   * @param registry   the mode administration object
   */
  public static void saveCurrentOldPath(FlInstallRegistry registry) {
    saveOldPath(registry, InstallConstants.latestDbServer);
  }

  /**
   * Saves an old install path for futures reference.
   *
   * @param registry          the mode administration object
   * @param latestProductName the to be stored product + version
   * @see #saveCurrentOldPath(FlInstallRegistry)
   * @see #saveOldPathsFor(FlInstallRegistry, InstallType[])
   */
  private static void saveOldPath(FlInstallRegistry registry, String latestProductName) {
    // Only when updating the current install. The update path is then recorded under the latest
    // name, so a later findOldInstallPath finds it.
    if (registry.getBoolean("path.updatecurrent")) {
      registry.setString("path.installation.old." + latestProductName,
          registry.getString("path.update"));
    }
  }
  
  /**
   * Detects the old installation.
   *
   * Searches the default installation path, or the Windows Registry on Windows, for old installations.
   *
   * @param registry  the mode administration object
   * @param types     the installation modes, e.g. multiphysics
   * @see #detectServerOldPaths(FlInstallRegistry)
   */
  public static void detectOldPaths(FlInstallRegistry registry, InstallType[] types) {
    for (InstallType type : types)
      detectOldPathsIn(registry, getVersionFolders(type), InstallType.typeName(type));
  }
  
  /**
   * Detects the older installation of the database server.
   *
   * Searches the default installation path of the database server, or the Windows Registry on Windows, for old
   * installations of the database server.
   *
   * @param registry  the mode administration object
   * @see #detectOldPaths(FlInstallRegistry, InstallType[])
   */
  public static void detectServerOldPaths(FlInstallRegistry registry) {
    detectOldPathsIn(registry, InstallConstants.dbServerNames, ProductNames.modelManagerServerName);
  }
  
  private static void detectOldPathsIn(FlInstallRegistry registry, String[] versionCandidates, String productName) {
    for (String versionCandidate : versionCandidates) {
      if (null == versionCandidate) continue;
      // Windows uses the Windows Registry value, and other systems use the default path. Either
      // way the key is always set, to "" when nothing exists, which overwrites any earlier value.
      if (SystemUtil.isWindows())
        detectWindowsRegistryPath(registry, versionCandidate);
      if (!SystemUtil.isWindows())
        detectOldPath(registry, versionCandidate, productName);
    }
  }
  
  private static void detectOldPath(FlInstallRegistry registry, String latestProductName, String installMode) {
    // The candidate name is used as the product folder, with no version folder appended. For
    // example, "ZENTARIA60DbServer" on Linux gives "/usr/local/zentaria60dbserver/modelmanagerserver".
    String installationPath = defaultInstallPath(latestProductName, installMode, false);
    if (!(new File(installationPath)).exists())
      installationPath = "";
    registry.setString("path.installation.old." + latestProductName, installationPath);
  }
  
  private static void detectWindowsRegistryPath(FlInstallRegistry registry, String latestProductName) {
    String registryPath = FlInstallUtil
        .readRegistryValue("SOFTWARE\\Zentaria\\" + latestProductName, "COMSOLROOT");
    if (registryPath == null || !FlFileUtil.exists(new File(registryPath)))
      registryPath = "";
    registry.setString("path.installation.old." + latestProductName, registryPath);
  }

}
