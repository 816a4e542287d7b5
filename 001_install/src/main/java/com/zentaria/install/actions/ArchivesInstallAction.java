/*
 * Manages the archives folder under the install directory across installer phases. For a new
 * installation, init creates the folder and copies archive list files and the size file from the
 * media's archives folder. postInstall creates the folder again and copies size_full under the
 * installer's size file name, and postUninstall deletes the whole tree. Each helper rebuilds the
 * same installDir/archives path instead of sharing a field.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallUtil;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.util.ArrayList;

public class ArchivesInstallAction implements CustomTask {

    private final FlInstaller installer;

    public ArchivesInstallAction(FlInstaller installer) {
        this.installer = installer;
    }

    @Override
    public void init() {
        // Only Mode.NEW copies files at init; other modes get the folder only through postInstall.
        if (installer.getInstallerMode() == FlInstaller.Mode.NEW) {
            createArchivesDir();
            copyArchiveFiles();
        }
    }

    @Override
    public void execute(ProgressListener progressListener, String progressText) {
    }

    @Override
    public void preUninstall() {
    }

    @Override
    public void postUninstall() {
        removeArchivesDir();
    }

    @Override
    public void preInstall() {
    }

    @Override
    public void postInstall() {
        // The folder is created first so the copy has a target. A failure to create it is only
        // logged, so the copy is still attempted.
        createArchivesDir();
        copySizeFile();
    }

    @Override
    public void stage() {
    }

    private void createArchivesDir() {
        File archivesDir = new File(installer.installDir(), "archives");
        if (!FlFileUtil.createDirectories(archivesDir)) {
            FlInstallUtil.logWarning("Failed to create archives directory: " + archivesDir.getAbsolutePath());
        }
    }

    private void copyArchiveFiles() {
        File cdArchivesDir = installer.archivesDir();
        File archivesDir = new File(installer.installDir(), "archives");
        File[] nonInstalledArchivesFiles = cdArchivesDir.listFiles();
        if (nonInstalledArchivesFiles != null) {
            for (File f : nonInstalledArchivesFiles) {
                // Matching uses contains, so any name that holds ".isl" anywhere is copied, such
                // as "base.isl" or "x.isl.old". The one file whose name equals getSizeFileName is
                // copied as well.
                if (f.getName().contains(".isl") || f.getName().equals(installer.getSizeFileName())) {
                    InstallUtil.copyFile(f, new File(archivesDir, f.getName()));
                }
            }
        }
    }

    private void copySizeFile() {
        File cdArchivesDir = installer.archivesDir();
        File archivesDir = new File(installer.installDir(), "archives");
        // When size_full is absent, nothing is copied and nothing is logged.
        File sizeFullFile = new File(cdArchivesDir, "size_full");
        if (sizeFullFile.exists()) {
            InstallUtil.copyFile(sizeFullFile, new File(archivesDir, installer.getSizeFileName()));
        }
    }

    public void removeArchivesDir() {
        FlInstallUtil.logInfo("FlUninstallActions.removeArchivesDir");
        File archivesDir = new File(installer.installDir(), "archives");
        ArrayList<String> removeFailed = new ArrayList<>();
        // Paths that could not be deleted are collected in removeFailed and reported together in
        // one failure report.
        if (!FlInstallUtil.deleteTree(archivesDir, removeFailed, null)) {
            UninstallActions.reportFailures("Unable to remove the following files in archives directory:", "files", removeFailed);
        }
    }
}
