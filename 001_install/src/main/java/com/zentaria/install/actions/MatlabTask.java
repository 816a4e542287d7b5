/*
 * Sets up MATLAB integration: execute adds the product's entry to MATLAB's pathdef.m on Windows
 * and then sets timestamps on the files in the install's mli directory, while postInstall only
 * redoes the timestamps. The matlabRoot passed to execute locates pathdef.m under toolbox/local.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallUtil;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;

public class MatlabTask implements CustomTask {
  private final FlInstaller installer;

  public MatlabTask(FlInstaller installer) {
    this.installer = installer;
  }

  @Override
  public void init() {
    // Nothing to do
  }

  @Override
  public void execute(ProgressListener progressListener, String matlabRoot) {
    editMatlabPathdef(matlabRoot);
    setMliTimestamps();
  }

  @Override
  public void preUninstall() {
    // Nothing to do
  }

  @Override
  public void postUninstall() {

  }

  @Override
  public void preInstall() {
    // Nothing to do
  }

  @Override
  public void postInstall() {
    setMliTimestamps();
  }

  @Override
  public void stage() {
    // Nothing to do
  }

  /**
   * Does nothing off Windows or when pathdef.m is not a file; otherwise it edits the file only
   * when FlFileUtil.needsUpdate returns true for the MatlabSupport entry and the listed name
   * patterns.
   */
  private static void editMatlabPathdef(String matlabRoot) {
    if (!SystemUtil.isWindows()) { // nothing to do if not Windows
      return;
    }

    FlInstallUtil.logInfo("MatlabTask.editMLPathdef");
    File toolboxDir = new File(matlabRoot, "toolbox");
    File localDir = new File(toolboxDir, "local");
    File pathdef = new File(localDir, "pathdef.m");
    if (FlFileUtil.isFile(pathdef)) {
      final String[] patterns = new String[]{"FEMLAB", "femlab", "Femlab",
        "ZENTARIA", "zentaria", "Zentaria"};
      try {
        if (FlFileUtil.needsUpdate(pathdef, MatlabSupport.pathdefEntry(), patterns)) {
          InstallUtil.editPathdef(MatlabSupport.pathdefEntry(), pathdef);
        }
      } catch (Throwable t) {
        FlInstallUtil.logError("Failed to update " + pathdef
                + "\n" + " - " + t.toString());
      }
    }
  }

  // Give .p files a timestamp one second newer than the .m files.
  private void setMliTimestamps() {
    final File installDir = installer.installDir();
    final File mliDir = new File(installDir, "mli");
    final File[] mliFiles = mliDir.listFiles();
    // listFiles returns null when mli is missing or not a directory, so the method returns without
    // a warning.
    if (mliFiles == null) {
      return;
    }

    // One timestamp serves all files, so each .p file ends exactly 1000 ms after each .m file,
    // e.g. .m at T and .p at T+1000.
    final long currentTime = System.currentTimeMillis();
    boolean ok = true;
    for (int i = 0; i < mliFiles.length; i++) {
      String filename = mliFiles[i].getName();
      if (filename.endsWith(".m")) { // Set timestamp to now
        // ok is ANDed with each result, so one failed setLastModified gives a single warning after
        // the loop while the loop still handles the rest.
        ok &= mliFiles[i].setLastModified(currentTime);
      } else if (filename.endsWith(".p")) { // Set timestamp to one second in the future
        ok &= mliFiles[i].setLastModified(currentTime + 1000L);
      }
    }
    if (!ok) {
      FlInstallUtil.logWarning("Failed to set MATLAB file timestamp");
    }
  }
}
