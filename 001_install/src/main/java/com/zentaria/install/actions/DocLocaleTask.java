/*
 * Merges localized documentation into the default doc tree and then deletes the doc/locales
 * staging directory. execute and postInstall both call moveLocalizedDocs. That method walks each
 * subdirectory of doc/locales, replaces matching files under doc with the localized copies, and
 * records the locale name in feature.doclocale. A localized file is used only when a file with the
 * same relative path already exists under doc.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DocLocaleTask implements CustomTask {
  private final FlInstaller installer;

  public DocLocaleTask(FlInstaller installer) {
    this.installer = installer;
  }

  @Override
  public void init() {
    // Nothing to do
  }

  @Override
  public void execute(ProgressListener progressListener, String matlabRoot) {
    moveLocalizedDocs();
  }

  @Override
  public void preUninstall() {
    // Nothing to do
  }

  @Override
  public void postUninstall() {
    // Nothing to do
  }

  @Override
  public void preInstall() {
    // Nothing to do
  }

  @Override
  public void postInstall() {
    moveLocalizedDocs();
  }

  @Override
  public void stage() {
    // Nothing to do
  }

  private void moveLocalizedDocs() {
    File installDir = installer.installDir();
    FlInstallRegistry registry = installer.registry();
    File localesDir = new File(installDir, "doc/locales");
    String docPath = new File(installDir, "doc").getAbsolutePath();
    for (File localeDir : FlFileUtil.listDirectories(localesDir)) {
      FlInstallUtil.logInfo("Installing localized documentation for " + localeDir.getName());
      // The key is overwritten for each locale directory, so with several locales it holds the
      // name of the last one listed.
      registry.setString("feature.doclocale", localeDir.getName());
      String localeDirPath = localeDir.getAbsolutePath();
      for (String docFile : FlFileUtil.listFilePaths(localeDir, false)) {
        String targetPath = null;
        // The locale prefix is swapped for the doc path, e.g. doc/locales/ja/guide/a.html maps to
        // doc/guide/a.html; a path without that prefix gets no target.
        if (docFile.startsWith(localeDirPath)) {
          targetPath = docPath + docFile.substring(localeDirPath.length());
          if (!new File(targetPath).exists()) {
            // No matching file in the default documentation
            targetPath = null;
          }
        }
        if (targetPath != null) {
          boolean moved = false;
          File sourceFile = new File(docFile);
          File targetFile = new File(targetPath);
          try {
            // A rename is tried first; if it returns false the file is copied, and only an
            // IOException from the copy leaves moved false.
            if (!sourceFile.renameTo(targetFile)) {
              FlFileUtil.copyFile(sourceFile, targetFile);
            }
            moved = true;
          } catch (IOException e) {
            FlInstallUtil.logException(e);
          }
          if (!moved) {
            FlInstallUtil.logWarning("Cannot use documentation file: " + docFile);
          }
        }
      }
    }
    
    // Runs after all locales are processed and also removes files that had no match in doc; a
    // failed delete only logs a warning.
    if (!FlInstallUtil.deleteTree(localesDir, new ArrayList<>(), null)) {
      FlInstallUtil.logWarning("Failed to remove temporary localized documentation directory");
    }
  }
}
