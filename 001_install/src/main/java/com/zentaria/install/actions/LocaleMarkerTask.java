/*
 * Writes the installation locale as the single line of locale.txt in the install directory during
 * execute, and deletes that file in postUninstall. Both do nothing when the installer reports no
 * installation locale, and I/O failures log a warning instead of throwing.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallLogger;
import com.zentaria.util.installer.ProgressListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

public class LocaleMarkerTask implements CustomTask {
  private final FlInstaller installer;
  /**
   * Taken from the installer once at construction and used by both execute and postUninstall.
   */
  private final InstallLogger log;

  public LocaleMarkerTask(FlInstaller installer) {
    this.installer = installer;
    log = installer.getLog();
  }

  @Override
  public void init() {
  }

  @Override
  public void execute(ProgressListener progressListener, String matlabRoot) {
    String installLocale = installer.getInstallationLocale();
    if (installLocale != null) {
      Path destDir = installer.installDir().toPath();
      Path localeFile = destDir.resolve("locale.txt");
      try {
        // An existing locale.txt is kept unchanged, so a reinstall with a different locale does
        // not rewrite it; only a newly created file gets the locale written.
        if (!Files.exists(localeFile)) {
          Files.createFile(localeFile);
          log.logLine("Created locale marker file.");

          List<String> lines = Collections.singletonList(installLocale);
          Files.write(localeFile, lines);
        } else {
          log.logLine("Kept locale marker file");
        }
      } catch (IOException io) {
        log.addWarning("Failed to create locale marker file.");
      }
    }
  }

  @Override
  public void preUninstall() {
    // Nothing to do
  }

  @Override
  public void postUninstall() {
    if (installer.getInstallationLocale() == null) {
      return;
    }
    Path destDir = installer.installDir().toPath();
    Path localeFile = destDir.resolve("locale.txt");
    try {
      // Files.delete throws when the file is absent, so an uninstall where locale.txt was never
      // created logs the removal warning.
      Files.delete(localeFile);
      log.logLine("Removed locale marker file.");
    } catch (IOException e) {
      log.addWarning("Failed to remove locale marker file.");
    }
  }

  @Override
  public void preInstall() {
    // Nothing to do
  }

  @Override
  public void postInstall() {
    // Nothing to do
  }

  @Override
  public void stage() {
    // Nothing to do
  }
}
