/*
 * Static helpers around WindowsServiceUtil for querying, starting, stopping, deleting and creating
 * Windows services. They also pick the service name for an installer and wait until a service is
 * gone. createService maps short account names to built-in accounts. waitForService polls the
 * service manager until the service disappears or about a minute has passed.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallConstants;
import com.zentaria.install.LicenseManager;
import com.zentaria.nativejni.util.WindowsServiceUtil;
import com.zentaria.systemutils.SystemUtil;

public class WinServiceHelper
{
  /**
   * Fully qualified names of the built-in service accounts. createService produces the same
   * strings from its own literals.
   */
  public static final String localServiceAccount = "NT AUTHORITY\\LocalService";
  public static final String networkServiceAccount = "NT AUTHORITY\\NetworkService";
  public static final String localSystemAccount = "NT AUTHORITY\\System";
  public static final String authenticatedUsersAccount = "NT AUTHORITY\\Authenticated Users";

  public static WindowsServiceUtil.QueryServiceResult queryService(String serviceName)
  {
    return WindowsServiceUtil.queryService(serviceName);
  }

  public static WindowsServiceUtil.ServiceResult startService(String serviceName, String[] cmdLine) {
    return WindowsServiceUtil.startService(serviceName, cmdLine);
  }

  public static WindowsServiceUtil.ServiceResult stopService(String serviceName) {
    return WindowsServiceUtil.stopService(serviceName);
  }

  public static WindowsServiceUtil.ServiceResult deleteService(String serviceName) {
    return WindowsServiceUtil.deleteService(serviceName);
  }

  /**
   * Account mapping: "" gives a null account and null password. "NetworkService", "LocalService"
   * and "LocalSystem" map to the built-in accounts with no password. Any other string is used as
   * is, and its password is passed only when non-empty, so ("svc", "") gives account svc with a
   * null password.
   */
  public static WindowsServiceUtil.ServiceResult createService(String serviceName, String serviceDescription, String serviceAccount, String servicePassword) {
    String accountName = null;
    String accountPassword = null;
    if (!"".equals(serviceAccount)) {
      if ("NetworkService".equals(serviceAccount))
        accountName = "NT AUTHORITY\\NetworkService";
      else if ("LocalService".equals(serviceAccount))
        accountName = "NT AUTHORITY\\LocalService";
      else if ("LocalSystem".equals(serviceAccount))
        accountName = "NT AUTHORITY\\System";
      else {
        accountName = serviceAccount;
        if ((!"".equals(servicePassword)) && (!"".equals(serviceAccount))) {
          accountPassword = servicePassword;
        }
      }
    }
    // The service name doubles as the display name, and the service is created for demand (manual)
    // start.
    return WindowsServiceUtil.createService(serviceName, serviceName, WindowsServiceUtil.ServiceStartType.SERVICE_DEMAND_START, serviceDescription, accountName, accountPassword);
  }

  public static String serviceNameFor(FlInstaller installer)
  {
    // Database-server installs use the model manager service name. Otherwise the secondary flag
    // chooses between the two main service names.
    return installer.isInstallDbServer() ? InstallConstants.latestModelManagerService : serviceNameFor(installer
      .isSecondary());
  }

  public static String serviceNameFor(boolean secondary) {
    return secondary ? InstallConstants.secondaryServiceName : InstallConstants.latestServiceName;
  }

  public static void waitForService(String serviceName, String logMessage) {
    if (!SystemUtil.isWindows()) {
      return;
    }
    // Loads the native library before WindowsServiceUtil is queried.
    LicenseManager.loadLibrary();
    // With 30 tries at 2000 ms each, the wait lasts up to about 60 s, after which the method
    // returns silently.
    int retries = 30;
    int delay = 2000;
    // polls until the service no longer exists (error code 1060) or the retries run out
    for (int count = 0; (count < retries) && (WindowsServiceUtil.queryService(serviceName).errorCode != 1060); ++count) {
      // The message is skipped on the first pass and logged on each later wait; an empty message
      // keeps the wait silent.
      if ((count > 0) && (!logMessage.isEmpty()))
        FlInstallUtil.logInfo(logMessage);
      sleep(delay);
    }
  }

  private static void sleep(int delay) {
    try {
      // An interrupt is swallowed, which only cuts this sleep short, and polling continues.
      Thread.sleep(delay);
    }
    catch (InterruptedException e)
    {
    }
  }
}
