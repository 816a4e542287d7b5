/*
 * Holds the installer's fixed names. Product names and labels are built by appending
 * versionNumber, so changing that field renames them all, while runtimeFolderName follows
 * FlVersion instead. Five arrays are indexed in step by release, oldest first, each with 22
 * entries; a null means that release has no such folder or service. The latest* constants read the
 * last entry of each array, so a new release needs one entry appended to every array.
 */
package com.zentaria.install;

import com.zentaria.util.classes.FlVersion;

public final class InstallConstants {
  public final static String installerTitle = "Install ZENTARIA Update";
  /**
   * For example, clientProductName becomes "ZENTARIA Multiphysics Client 6.1".
   */
  public final static String versionNumber = "6.1";
  public final static String executableName = "zentaria.exe";

  public static final String multiphysicsProductName = "ZENTARIA Multiphysics " + versionNumber;
  public static final String clientProductName = "ZENTARIA Multiphysics Client " + versionNumber;
  public static final String multiphysicsServerProductName = "ZENTARIA Multiphysics Server " + versionNumber;
  public static final String modelManagerServerProductName = "ZENTARIA Model Manager Server " + versionNumber;
  /**
   * Uses the build's full numerical version from FlVersion rather than versionNumber, so it does
   * not change when versionNumber does.
   */
  public static final String runtimeFolderName = "ZENTARIARuntime" + FlVersion.currentFullNumericalVersion();
  public static final String runtimeProductName = "ZENTARIA Runtime " + versionNumber;
  /**
   * The dot is dropped, so "6.1" gives "ZENTARIA61SecondaryService".
   */
  public static final String secondaryServiceName = "ZENTARIA" + versionNumber.replace(".", "") + "SecondaryService";
  public static final String zentariaProductName = "ZENTARIA " + versionNumber;

  /**
   * Same text as multiphysicsProductName but a separate constant; changing one leaves the other as
   * it is.
   */
  public static final String multiphysicsLabel = "ZENTARIA Multiphysics " + versionNumber;
  public static final String serverLabel = "ZENTARIA Server " + versionNumber;
  public static final String modelManagerLabel = "ZENTARIA Model Manager Server " + versionNumber;
  
  /**
   * Index 0 is the oldest release and index 21, "ZENTARIA61", the newest.
   * InstallPaths.findOldInstallPath loops over this array's length and reads serverFolders at each
   * index, so the other arrays must be at least as long as this one.
   */
  public static final String[] versionFolders = new String[] {
               "COMSOL40Beta1", "COMSOL40Beta2",
               "ZENTARIA40", "ZENTARIA40a",
               "ZENTARIA41",
               "ZENTARIA42", "ZENTARIA42a",
               "ZENTARIA43", "ZENTARIA43a", "ZENTARIA43b",
               "ZENTARIA44",
               "ZENTARIA50",
               "ZENTARIA51",
               "ZENTARIA52",
               "ZENTARIA52a",
               "ZENTARIA53",
               "ZENTARIA53a",
               "ZENTARIA54",
               "ZENTARIA55",
               "ZENTARIA56",
               "ZENTARIA60",
               "ZENTARIA61" };

  /**
   * A null marks a version with no server folder. Index 11, "ZENTARIA50Server", lines up with
   * "ZENTARIA50".
   */
  public static final String[] serverFolders = new String[] {
               null, null,
               null, null,
               null,
               null, null,
               null, null, null,
               null,
               "COMSOL50Server",
               "COMSOL51Server",
               "COMSOL52Server",
               "COMSOL52aServer",
               "COMSOL53Server",
               "COMSOL53aServer",
               "COMSOL54Server",
               "COMSOL55Server",
               "COMSOL56Server",
               "COMSOL60Server",
               "COMSOL61Server" };

  public static final String serverProductName = "ZENTARIA Server " + versionNumber;
  public static final String secondaryServerProductName = "ZENTARIA Server " + versionNumber + " (Secondary)";
  public static final String classkitProductName = "(Classkit License) ZENTARIA Multiphysics " + versionNumber;
  public static final String multiphysicsMatlabProductName = "ZENTARIA Multiphysics " + versionNumber + " with MATLAB";
  public static final String serverMatlabProductName = "ZENTARIA Server " + versionNumber + " with MATLAB";
  public static final String multiphysicsSimulinkProductName = "ZENTARIA Multiphysics " + versionNumber + " with Simulink";
  public static final String clientLabel = "ZENTARIA Multiphysics Client " + versionNumber;
  public static final String multiphysicsServerLabel = "ZENTARIA Multiphysics Server " + versionNumber;
  public static final String documentationName = "ZENTARIA Documentation";
  /**
   * Gives "ZENTARIA 6.1 Documentation", unlike documentationName, which has no version.
   */
  public static final String versionedDocumentationName = "ZENTARIA " + versionNumber + " Documentation";
  public static final String launchersName = "ZENTARIA Launchers";
  public static final String pdfDocumentationName = "PDF Documentation";
  /**
   * Indices 11 and 12 share the name "ZENTARIAService".
   */
  public static final String[] serviceNames = new String[] {
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "ZENTARIAService",
            "ZENTARIAService",
            "COMSOL52Service",
            "COMSOL52aService",
            "COMSOL53Service",
            "COMSOL53aService",
            "COMSOL54Service",
            "COMSOL55Service",
            "COMSOL56Service",
            "COMSOL60Service",
            "COMSOL61Service" };
  /**
   * Only indices 20 and 21, matching "ZENTARIA60" and "ZENTARIA61", name a database server;
   * InstallPaths keeps only the non-null entries when looking for old server installations.
   */
  public static final String[] dbServerNames = new String[] {
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "COMSOL60DbServer",
            "COMSOL61DbServer" };
  /**
   * Same text as launchersName.
   */
  public static final String launchersFolderName = "ZENTARIA Launchers";
  public static final String serverShortName = "ZENTARIA Server";
  /**
   * Same layout as dbServerNames: entries only at indices 20 and 21.
   */
  public static final String[] modelManagerServiceNames = new String[] {
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "COMSOL60ModelManagerService",
            "COMSOL61ModelManagerService" };
  public static final String modelManagerShortName = "Model Manager Server";
  /**
   * Static fields initialize in textual order, so these must stay below the arrays they read;
   * moved above them, the qualified reference would read a null array and class initialization
   * would fail.
   */
  public static final String latestVersionFolder = InstallConstants.versionFolders[InstallConstants.versionFolders.length-1];
  /**
   * Gives "COMSOL61Server", which saveOldPathsFor uses for SERVER installs.
   */
  public static final String latestServerFolder  = InstallConstants.serverFolders[InstallConstants.serverFolders.length-1];
  public static final String latestDbServer = InstallConstants.dbServerNames[InstallConstants.dbServerNames.length-1];
  public static final String latestServiceName  = InstallConstants.serviceNames[InstallConstants.serviceNames.length-1];
  public static final String latestModelManagerService = InstallConstants.modelManagerServiceNames[InstallConstants.modelManagerServiceNames.length-1];
  
  /**
   * Private, so the class is never instantiated; all members are static.
   */
  private InstallConstants() {}
}
