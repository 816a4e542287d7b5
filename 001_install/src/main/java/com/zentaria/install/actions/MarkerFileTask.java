/*
 * Creates an empty marker file in the install directory during execute and deletes it in
 * postUninstall, naming it after the installation type. markerFileName picks setup.dbserver for
 * database server installs, otherwise setup.runtime for runtime installs, and null for any other
 * type; on null both methods do nothing. I/O failures only log warnings.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallLogger;
import com.zentaria.util.installer.ProgressListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class MarkerFileTask implements CustomTask {
  private final FlInstaller installer;
  private final InstallLogger log;

  public MarkerFileTask(FlInstaller installer) {
    this.installer = installer;
    log = installer.getLog();
  }

  @Override
  public void init() {
  }

  @Override
  public void execute(ProgressListener progressListener, String matlabRoot) {
    String markerFile = markerFileName();
    if (markerFile != null) {
      Path destDir = installer.installDir().toPath();
      Path markerFilePath = destDir.resolve(markerFile);
      try {
        // An existing marker is left alone, because Files.createFile would throw
        // FileAlreadyExistsException and be reported as a failure.
        if (!Files.exists(markerFilePath)) {
          Files.createFile(markerFilePath);
          log.logLine("Created " + markerFile + " marker file.");
        } else {
          log.logLine("Kept " + markerFile + " marker file");
        }
      } catch (IOException io) {
        log.addWarning("Failed to create " + markerFile + " marker file.");
      }
    }
  }

  @Override
  public void preUninstall() {
  }

  @Override
  public void postUninstall() {
    String markerFile = markerFileName();
    if (markerFile != null) {
      Path destDir = installer.installDir().toPath();
      Path markerFilePath = destDir.resolve(markerFile);
      try {
        // Deletion throws when the marker is missing, which is logged as a warning, not
        // propagated.
        Files.delete(markerFilePath);
        log.logLine("Removed " + markerFile + " marker file.");
      } catch (IOException e) {
        log.addWarning("Failed to remove " + markerFile + " marker file.");
      }
    }
  }

  @Override
  public void preInstall() {
  }

  @Override
  public void postInstall() {
  }

  @Override
  public void stage() {
  }

  private String markerFileName() {
    String markerFile = null;
    // The database server check comes first, so an installation reporting both types gets
    // setup.dbserver.
    if (installer.isInstallDbServer()) {
      markerFile = "setup.dbserver";
    } else if (installer.isInstallRuntime()) {
      markerFile = "setup.runtime";
    }
    return markerFile;
  }
}
