/*
 * Installs the runtime redistributable bundled on the install medium, as an installer task whose
 * only active hook is init(). init() decides by platform, modify mode and a system property, then
 * runs the bundled executable quietly and reads its exit code. The other lifecycle hooks are
 * empty. An exit code that asks for a restart sets the installer's restart flag instead of being
 * logged as a failure.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.installer.ProgressListener;

import java.io.File;
import java.io.IOException;

public class VCRedistTask
  implements CustomTask
{
  private final FlInstaller installer;

  public VCRedistTask(FlInstaller installer) {
    this.installer = installer;
  }

  @Override
  public void init()
  {
    // All of this task's work happens here; execute and the other hooks do nothing.
    if (shouldInstallVcRedist())
      installVcRedist();
  }

  @Override
  public void execute(ProgressListener progress, String instSetId)
  {
  }

  @Override
  public void preUninstall()
  {
  }

  @Override
  public void postUninstall()
  {
  }

  @Override
  public void preInstall()
  {
  }

  @Override
  public void postInstall()
  {
  }

  @Override
  public void stage()
  {
  }

  private boolean shouldInstallVcRedist()
  {
    // Skipped off Windows and when an existing installation is being modified.
    if (!SystemUtil.isWindows() || this.installer.isModifyMode())
    {
      return false;
    }

    // On by default. The property "cs.installvcredist" must differ from exactly "on" to skip it,
    // and the comparison is case-sensitive, so "off" and "ON" both skip.
    return System.getProperty("cs.installvcredist", "on").equals("on");
  }

  private void installVcRedist() {
    FlInstallUtil.logInfo(">>>>> VCRedistTask.installVCredist");
    // The executable is looked for at <cdRootDir>/ext/vcredist_vc142_x64.exe. If exec fails with
    // an IOException, only a warning is logged and the install goes on.
    File cdRootDir = this.installer.getCdRootDir();
    try {
      FlInstallUtil.logInfo("  Installing Microsoft Visual C++ 2015-2019 runtime components (x64)");
      runInstaller(new File(new File(cdRootDir, "ext"), "vcredist_vc142_x64.exe"), false);
    } catch (IOException e) {
      FlInstallUtil.logWarning("Failed to install Microsoft Visual C++ 2015-2019 runtime components (x64)");
    }
    FlInstallUtil.logInfo("<<<<< VCRedistTask.installVCredist");
  }
  private void runInstaller(File exeFile, boolean isHtmlLog) throws IOException {
    // Only a placeholder: waitFor either assigns the real code or throws.
    int exitCode = -1;
    FlStringList args = new FlStringList();
    args.add(exeFile.getAbsolutePath());
    args.add("/q");
    args.add("/norestart");
    String tempDir = FlInstallUtil.getSystemTempDir();
    // The /log switch is added only when a system temp directory is known, giving a path such as
    // <temp>\install_vcredist_vc142_x64.exe.log for a non-HTML log.
    if ((tempDir != null) && (!tempDir.isEmpty())) {
      args.add("/log");
      String ext = isHtmlLog ? ".html" : ".log";
      args.add(tempDir + "\\install_" + exeFile.getName() + ext);
    }
    // exec with an array passes each argument separately, so paths containing spaces need no extra
    // quoting.
    Process p = Runtime.getRuntime().exec(args.toArray());
    try {
      exitCode = p.waitFor();
    } catch (InterruptedException e1) {
      // An interrupt is turned into an IOException, so installVcRedist reports it as a failed
      // install warning.
      throw new IOException(e1.getMessage());
    }

    // 0, 5100 and 1638 are accepted as success; 3010 and 1641 mean a restart is required
    if ((exitCode != 0) && (exitCode != 5100) && (exitCode != 1638))
    {
      if ((exitCode == 3010) || (exitCode == 1641)) {
        this.installer.setNeedsRestart(true);
        FlInstallUtil.logInfo("Restart needed to complete installation");
      } else {
        // Any other non-zero code is logged as fatal in decimal and hex, e.g. 1603 gives "1603
        // (0x643)".
        FlInstallUtil.logFatal(exeFile.getName() + " exited with exit code " + String.valueOf(exitCode) + " (0x" + 
          Integer.toHexString(exitCode) + ")");
      }
    }
  }
}
