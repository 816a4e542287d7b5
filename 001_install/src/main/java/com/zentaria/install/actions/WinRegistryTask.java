/*
 * Writes and removes Windows registry entries for the installed product. These are a root key
 * holding the install directory, the uninstall entry listed by the system, and, when enabled, file
 * associations for ".mph" and ".mphphb". execute() and postInstall() both can reach
 * writeUninstallRegistry: execute passes the running build's version when a bin directory exists,
 * and postInstall passes the version stored in the install registry. postUninstall deletes the
 * root and uninstall keys. All value writes go through writeRegistryValue, which logs each value
 * and turns failures into logged errors. The platform checks sit in the private writers, so the
 * hooks return quietly off Windows.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;

public class WinRegistryTask
  implements CustomTask
{
  /**
   * Supplies the install directory, registry name, description and the selection flags read while
   * writing.
   */
  private final FlInstaller installer;

  public WinRegistryTask(FlInstaller installer)
  {
    this.installer = installer;
  }

  @Override
  public void init()
  {
  }

  @Override
  public void execute(ProgressListener progress, String instSetId)
  {
    // The bin directory decides the path. If it exists, the full uninstall entry is written with
    // the current build version. If not, only the root key is written.
    File installDir = this.installer.installDir();
    if (FlFileUtil.isDirectory(new File(installDir, "bin")))
      writeVersionRegistry();
    else {
      FlInstallUtil.logInfo("WinRegistryTask.postInstall: no bin dir");
      writeRootKeyRegistry();
    }
  }

  @Override
  public void preUninstall()
  {
  }

  @Override
  public void postUninstall()
  {
    removeFromWinRegistry();
  }

  @Override
  public void preInstall()
  {
  }

  @Override
  public void postInstall()
  {
    // Takes the version stored in the install registry, not the running code's version as execute
    // does.
    writeUninstallRegistry(FlInstallUtil.VersionInfo.fromRegistry(
        this.installer.registry()));
  }

  @Override
  public void stage()
  {
  }

  private void writeVersionRegistry() {
    writeUninstallRegistry(new FlInstallUtil.VersionInfo(
      FlVersion.currentVersion().name(), 
      FlVersion.currentVersion().major(), 
      FlVersion.currentVersion().build()));
  }

  private void writeRootKeyRegistry()
  {
    if (!SystemUtil.isWindows()) {
      return;
    }

    File installDir = this.installer.installDir();
    String registryName = this.installer.getRegistryName();
    String installDirPath = installDir.getAbsolutePath();

    // The absolute install path is stored under the product's own key, named by getRegistryName().
    setRegistryString("HKLM", "SOFTWARE\\Zentaria\\" + registryName, "COMSOLROOT", installDirPath, null);
  }

  private void writeUninstallRegistry(FlInstallUtil.VersionInfo installedVersion)
  {
    if (!SystemUtil.isWindows()) {
      return;
    }
    FlInstallUtil.logInfo("WinRegistryTask.setWinRegistry");

    File installDir = this.installer.installDir();
    String registryName = this.installer.getRegistryName();
    String installDirPath = installDir.getAbsolutePath();

    // The root key is rewritten first, so each uninstall-entry write also refreshes the stored
    // install path.
    writeRootKeyRegistry();

    String displayVersion = installedVersion.getVersionString();

    boolean isServer = this.installer.isInstallServer();
    boolean isServerRT = this.installer.isInstallRuntime();

    // The key is named by the registry name, so installs with different registry names get
    // separate uninstall entries.
    String uninstallKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + registryName;

    setRegistryString("HKLM", uninstallKey, "DisplayName", this.installer.getDescName(), null);
    setRegistryString("HKLM", uninstallKey, "DisplayVersion", displayVersion, null);
    // The three informational link values are written only when the install is not a runtime
    // install.
    if (!isServerRT) {
      setRegistryString("HKLM", uninstallKey, "URLInfoAbout", "https://www.vendor.example", null);
      setRegistryString("HKLM", uninstallKey, "HelpLink", "https://www.vendor.example/support", null);
      setRegistryString("HKLM", uninstallKey, "URLUpdateInfo", "https://www.vendor.example/product-download", null);
    }
    setRegistryString("HKLM", uninstallKey, "Publisher", "Acme", null);
    boolean isRuntimeInstall = this.installer.isInstallRuntime();
    // NoModify is 1 for a runtime install and 0 otherwise. ModifyPath below is written only in the
    // second case, so runtime installs offer uninstall only.
    int guiEnabled = isRuntimeInstall ? 1 : 0;
    setRegistryDword("HKLM", uninstallKey, "NoModify", guiEnabled, null);
    // Both paths are quoted so an install directory with spaces stays one argument. For C:\P X the
    // value is "C:\P X\bin\win64\setup.exe" -u true "C:\P X".
    setRegistryString("HKLM", uninstallKey, "UninstallString", 
      '"' + installDirPath + "\\bin\\win64\\setup.exe" + "\" -u true" + 
      " \"" + installDirPath + "\"", 
      null);
    if (!isRuntimeInstall) {
      setRegistryString("HKLM", uninstallKey, "ModifyPath", 
        '"' + installDirPath + "\\bin\\win64\\setup.exe" + "\" -modify true" + 
        " \"" + installDirPath + "\"", 
        null);
    }
    // Server installs point DisplayIcon at icon index 1 of setup.exe; the others use its default
    // icon.
    if (isServer) {
      setRegistryString("HKLM", uninstallKey, "DisplayIcon", 
        '"' + installDirPath + "\\bin\\win64\\setup.exe\",1", null);
    } else {
      setRegistryString("HKLM", uninstallKey, "DisplayIcon", 
        '"' + installDirPath + "\\bin\\win64\\setup.exe\"", null);
    }

    FlInstallRegistry registry = this.installer.registry();
    // Associations need three things at once: a multiphysics install, the "options.fileassoc.fl"
    // option set, and the MPH_ROOT install-set group selected.
    boolean isMultiphysics = (this.installer.isInstallMultiphysics()) && 
      (registry.getBoolean("options.fileassoc.fl")) && (
      this.installer.getInstallSetGroup(InstallSetType.MPH_ROOT).isSelected());

    if (isMultiphysics)
    {
      String fileType = ".mph";
      setRegistryString("HKCR", fileType, "", "MPHFile", null);
      setRegistryString("HKCR", fileType + "\\OpenWithProgIds", "MPHFile", "", 
        null);
      String programName = "Acme";
      setRegistryString("HKCR", "MPHFile", "", programName + " Application File", 
        null);
      // The same cklArgument goes into every command line below. Each line ends with a verb flag
      // and "%1", which the shell replaces with the clicked file's path.
      String cklArgument = InstallActions.getCklArgument(registry);
      String programExe = "zentaria.exe";

      setRegistryString("HKCR", "MPHFile\\Shell\\Open\\command", "", 
        '"' + installDirPath + "\\bin\\win64\\" + programExe + "\" " + 
        cklArgument + 
        " -open \"%1\"", null);
      setRegistryString("HKCR", "MPHFile\\Shell\\Run\\command", "", 
        '"' + installDirPath + "\\bin\\win64\\" + programExe + "\" " + 
        cklArgument + 
        " -run \"%1\"", null);
      setRegistryString("HKCR", "MPHFile\\Shell\\Edit\\command", "", 
        '"' + installDirPath + "\\bin\\win64\\" + programExe + "\" " + 
        cklArgument + 
        " -edit \"%1\"", null);
      // Registers the same open command under the Applications key for the executable.
      setRegistryString("HKCR", "Applications\\comsol\\win64\\" + programExe + "\\shell\\Open\\command", "", 
        '"' + installDirPath + "\\bin\\win64\\" + programExe + "\" " + 
        cklArgument + 
        " -open \"%1\"", null);

      fileType = ".mphphb";
      setRegistryString("HKCR", fileType, "", "MPHPHBFile", null);
      setRegistryString("HKCR", "MPHPHBFile\\DefaultIcon", "", 
        installDirPath + "\\bin\\win64\\comsol.exe,1", null);
      setRegistryString("HKCR", "MPHPHBFile", "", programName + " Physics Builder File", 
        null);
      setRegistryString("HKCR", "MPHPHBFile\\Shell\\Open\\command", "", 
        '"' + installDirPath + "\\bin\\win64\\comsol.exe\" " + 
        cklArgument + 
        " -open \"%1\"", null);
    }

    // Called whenever the uninstall entry is written on Windows, even when no association was
    // written.
    SystemUtil.notifyFileAssocChanged();
  }

  private static void setRegistryDword(String topKey, String regKey, String valueName, int value, File zentariaIpc)
  {
    // This overload always targets the 64-bit registry view (onView64 true).
    setRegistryDword(topKey, regKey, valueName, value, zentariaIpc, true);
  }

  public static void setRegistryDword(String topKey, String regKey, String valueName, int value, File zentariaIpc, boolean onView64)
  {
    writeRegistryValue(topKey, regKey, valueName, true, "", value, zentariaIpc, onView64);
  }

  static void setRegistryString(String topKey, String regKey, String valueName, String value, File zentariaIpc)
  {
    writeRegistryValue(topKey, regKey, valueName, false, value, 0, zentariaIpc, true);
  }

  public static void setRegistryString(String topKey, String regKey, String valueName, String value, File zentariaIpc, boolean onView64)
  {
    writeRegistryValue(topKey, regKey, valueName, false, value, 0, zentariaIpc, onView64);
  }

  /**
   * One writer for both value types: isDword selects whether newDword or newString is written.
   * Callers pass 0 or "" for the unused one.
   */
  private static void writeRegistryValue(String topKey, String path, String name, boolean isDword, String newString, int newDword, File zentariaIpc, boolean onView64)
  {
    FlInstallUtil.logInfo(
      new StringBuilder()
      .append("Creating/updating registry key").append('\n')
      .append(" - topKey: ").append(topKey).append('\n')
      .append(" - path: ").append(path).append('\n')
      .append(" - name: ").append(name).append('\n')
      .append(" - value: ").append(isDword ? Integer.toString(newDword) : newString)
      .toString());

    // Throwable is caught so a failed write is logged and the caller's remaining writes still run.
    try {
      if (isDword)
        SystemUtil.setRegKeyDWORD(topKey, path, name, newDword, onView64);
      else
        SystemUtil.setRegKey(topKey, path, name, newString, onView64);
    }
    catch (Throwable e)
    {
      FlInstallUtil.logError(
        new StringBuilder()
        .append("Unable to create/update registry key.").append('\n')
        .append(" - Error: ").append(e.toString())
        .toString());
    }
  }

  private void removeFromWinRegistry()
  {
    String registryName = this.installer.getRegistryName();
    if (!SystemUtil.isWindows()) {
      return;
    }
    FlInstallUtil.logInfo("WinRegistryTask.removeFromWinRegistry");

    // Only these two keys are removed; the file-association keys written under HKCR are not
    // touched here.
    deleteRegistryKey("HKLM", "SOFTWARE\\Zentaria\\" + registryName, true);
    deleteRegistryKey("HKLM", "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + registryName, true);
  }

  /**
   * Failures are logged, not thrown, so an uninstall goes on past a key that cannot be deleted.
   */
  public static void deleteRegistryKey(String topKey, String regKey, boolean onView64)
  {
    FlInstallUtil.logInfo(
      new StringBuilder()
      .append("Deleting registry key").append('\n')
      .append(" - topKey: ").append(topKey).append('\n')
      .append(" - path: ").append(regKey)
      .toString());
    try {
      SystemUtil.delRegKey(topKey, regKey, onView64);
    } catch (Throwable e) {
      FlInstallUtil.logError(
        new StringBuilder()
        .append("Unable to delete registry key.").append('\n')
        .append(" - Error: ").append(e.toString())
        .toString());
    }
  }

  /**
   * Removes only the root key. It calls delRegKey without a try block, so any exception from it
   * reaches the caller.
   */
  public static void removeRegistryKeys(FlInstaller installer)
  {
    if (SystemUtil.isWindows)
      SystemUtil.delRegKey("HKLM", "SOFTWARE\\Zentaria\\" + installer.getRegistryName(), true);
  }
}
