/*
 * Collects the settings for one Windows shell link through chained setters and writes it in
 * create(), which logs the request, checks preconditions, removes any existing link file and then
 * hands everything to SystemUtil.createShortcut. The setters only store values and return the
 * builder, and nothing is checked until create(). Failures are logged as warnings rather than
 * thrown, so a caller cannot tell from the call whether a link was made.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.systemutils.SystemUtil;

import java.io.File;

public class ShortcutBuilder
{
  /**
   * Read only in create(), to check the boolean flag "license.<licenseName>" when a license name
   * is set.
   */
  private final FlInstallRegistry registry;
  private File shortcutDir = null;
  private String shortcutName = null;
  private File targetFile = null;
  private File startDir = null;
  /**
   * Defaults to an empty string, so createShortcut gets "" rather than null unless
   * setArguments(null) is called.
   */
  private String arguments = "";
  private String licenseName = null;
  private File requiredFile = null;
  private File iconFile = null;
  /**
   * Passed through unchanged to createShortcut; 0 is sent when it is never set.
   */
  private int windowStyle = 0;
  private boolean noHighlight = false;
  private boolean noPin = false;
  private boolean forAllUsers = false;

  public ShortcutBuilder(FlInstallRegistry registry)
  {
    this.registry = registry;
  }
  public ShortcutBuilder setShortcutDir(File shortcutDir) {
    this.shortcutDir = shortcutDir;
    return this;
  }
  public ShortcutBuilder setShortcutName(String shortcutName) {
    this.shortcutName = shortcutName;
    return this;
  }
  public ShortcutBuilder setTargetFile(File targetFile) {
    this.targetFile = targetFile;
    return this;
  }
  public ShortcutBuilder setStartDir(File startDir) {
    this.startDir = startDir;
    return this;
  }
  public ShortcutBuilder setArguments(String arguments) {
    this.arguments = arguments;
    return this;
  }
  public ShortcutBuilder setLicenseName(String licenseName) {
    this.licenseName = licenseName;
    return this;
  }
  public ShortcutBuilder setRequiredFile(File requiredFile) {
    this.requiredFile = requiredFile;
    return this;
  }
  public ShortcutBuilder setIconFile(File iconFile) {
    this.iconFile = iconFile;
    return this;
  }
  public ShortcutBuilder setWindowStyle(int windowStyle) {
    this.windowStyle = windowStyle;
    return this;
  }
  public ShortcutBuilder setNoHighlight(boolean noHighlight) {
    this.noHighlight = noHighlight;
    return this;
  }
  public ShortcutBuilder setNoPin(boolean noPin) {
    this.noPin = noPin;
    return this;
  }
  public ShortcutBuilder setForAllUsers(boolean forAllUsers) {
    this.forAllUsers = forAllUsers;
    return this;
  }
  public void create() {
    // The requested flags are masked by platform: noPin takes effect only on Windows 8 or later,
    // so noPin=true on an earlier Windows is logged and passed as false.
    boolean noHighlightReally = (this.noHighlight) && (SystemUtil.isWindows);
    boolean noPinReally = (this.noPin) && (SystemUtil.isWindows8OrLater);
    // The ".lnk" suffix is added here, so the name is given without an extension: directory D and
    // name "App" give D/App.lnk.
    File shortcutFile = new File(this.shortcutDir, this.shortcutName + ".lnk");
    FlInstallUtil.logInfo(
      new StringBuilder()
      .append("Updating shortcut ").append(shortcutFile).append("\n")
      .append(" - target: ").append(this.targetFile).append("\n")
      .append(" - startDir: ").append(this.startDir).append("\n")
      .append(" - args: ").append(this.arguments).append("\n")
      .append(" - noHighLight: ").append(noHighlightReally).append("\n")
      .append(" - noPin: ").append(noPinReally).toString());
    // A missing target stops before anything on disk is touched, so an existing old link stays in
    // place.
    if ((this.targetFile == null) || (!this.targetFile.exists())) {
      FlInstallUtil.logWarning(
        new StringBuilder()
        .append("Failed creating shortcut ").append(shortcutFile).append("\n")
        .append(" - Error: target does not exist")
        .toString());
      return;
    }
    if (!this.shortcutDir.exists()) {
      FlInstallUtil.logWarning(
        new StringBuilder()
        .append("Failed creating shortcut ").append(shortcutFile).append("\n")
        .append(" - Error: shortcut directory does not exist")
        .toString());
      return;
    }

    // The old link is deleted before the license and required-file check below. When that check
    // fails, the previous shortcut is gone and no new one is written. A failed delete is only
    // logged, and creation still goes on.
    if ((shortcutFile.exists()) && 
      (!shortcutFile.delete())) {
      FlInstallUtil.logWarning(
        new StringBuilder()
        .append("Failed to delete old shortcut ").append(shortcutFile).toString());
    }

    // This return writes no log entry. It happens when the required file is not a regular file, or
    // when the license flag for licenseName is false.
    if (((this.requiredFile != null) && (!this.requiredFile.isFile())) || ((this.licenseName != null) && (!this.registry.getBoolean("license." + this.licenseName))))
    {
      return;
    }
    try {
      // Without an explicit icon file, the icon is taken from the target file itself.
      String icon = this.iconFile != null ? this.iconFile.getAbsolutePath() : this.targetFile.getAbsolutePath();

      SystemUtil.createShortcut(this.targetFile.getAbsolutePath(), this.arguments, this.startDir.getAbsolutePath(), icon, this.windowStyle, shortcutFile.getAbsolutePath(), noHighlightReally, noPinReally, this.forAllUsers);
    }
    catch (Throwable ex)
    {
      // Catching Throwable keeps errors from the native shortcut call, including one raised by a
      // null startDir, from aborting the install; they become a warning.
      FlInstallUtil.logWarning(
        new StringBuilder()
        .append("Failed creating shortcut ").append(shortcutFile).append("\n")
        .append(" - ").append(ex.toString())
        .toString());
    }
  }
}
