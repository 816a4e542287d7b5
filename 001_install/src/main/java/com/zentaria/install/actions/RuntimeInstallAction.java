/*
 * Copies two runtime archive files from the install's archives folder into data/runtime, and
 * removes them again on uninstall. It also keeps a per-user or system-wide marker properties file
 * outside Windows. That file maps each installed version to its install path. The installer passes
 * through execute, postInstall, preUninstall and postUninstall, and all of them act on the same
 * FlInstaller. Marker writing and removal are both gated on a runtime install with no logged
 * errors or fatals.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.InstallUtil;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.installer.PathValidator;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Installs and uninstalls runtime files.
 */
public class RuntimeInstallAction implements CustomTask
{
    /**
     * Source of the install directory, the selected install sets, the size file name and the
     * runtime flag used by every step below.
     */
    private final FlInstaller installer;

    public RuntimeInstallAction(FlInstaller installerIn)
    {
        installer = installerIn;
    }

    @Override
    public void init()
    {
    }

    @Override
    public void execute(ProgressListener progressListener, String phase)
    {
        // Archives are copied when the compiler install set is selected or a runtime install is
        // requested; either alone is enough.
        if (installer.getInstallSetGroup(InstallSetType.COMSOLCOMPILER).isSelected() || installer.isInstallRuntime())
        {
            copyRuntimeArchives();
        }

        // Runs whether or not anything was copied above, so data/runtime is made writable on every
        // execute.
        FlFileUtil.makeWritable(new File(installer.installDir() + "/data/runtime"), (ArrayList) null);

        // Skipped once any error or fatal has been logged, so a failed install does not register
        // its path in the marker file.
        if (installer.isInstallRuntime() && !FlInstallUtil.hasErrorsOrFatals())
        {
            writeMarkerFile();
        }
    }

    @Override
    public void preUninstall()
    {
        deleteCopiedFiles();
    }
    @Override
    public void postUninstall()
    {
        // The marker file is written in execute, so it is only
        // removed under the same conditions.
        if (installer.isInstallRuntime() && !FlInstallUtil.hasErrorsOrFatals())
        {
            removeMarkerVersion();
        }
    }

    @Override
    public void preInstall()
    {

    }

    @Override
    public void postInstall()
    {
        // Only the compiler selection triggers this second copy; a runtime-only install gets its
        // archives from execute alone.
        if (installer.getInstallSetGroup(InstallSetType.COMSOLCOMPILER).isSelected())
        {
            copyRuntimeArchives();
        }
    }

    @Override
    public void stage()
    { }

    /**
     * Copy ZENTARIA runtime files
     */
    private void copyRuntimeArchives()
    {
        // Same two names as in deleteCopiedFiles; both lists must stay in step or uninstall leaves
        // files behind.
        String[] copyArchives = {installer.getSizeFileName(), "runtime_installer_base.isl"};
        File runtimeInstallDir = new File(installer.installDir() + "/data/runtime");
        File archiveDir = new File(installer.installDir(), "archives");

        // Each archive keeps its file name, so archives/X is copied to data/runtime/X.
        for (String archiveName : copyArchives)
        {
            File sourceFile = new File(archiveDir, archiveName);
            File destFile = new File(runtimeInstallDir, archiveName);
            InstallUtil.copyFile(sourceFile, destFile);
        }
    }

    /**
     * Delete runtime files copied by the installer.
     */
    private void deleteCopiedFiles()
    {
        FlInstallUtil.logInfo("Removing compiler copied files");
        String[] copyArchives = {installer.getSizeFileName(), "runtime_installer_base.isl"};
        for (String archiveName : copyArchives)
        {
            // Built from the absolute install path, giving the same data/runtime location that
            // copyRuntimeArchives writes to.
            File f = Paths.get(installer.installDir().getAbsolutePath(), "data", "runtime", archiveName).toFile();
            // Files that are already missing are skipped, and a failed delete is not reported.
            if (f.exists())
            {
                f.delete();
            }
        }
    }

    /**
     * Returns null on Windows, which makes writeMarkerFile and removeMarkerVersion return without
     * doing anything. On Linux an admin gets a shared system directory and other users a folder in
     * their home directory; macOS uses the user's Preferences folder.
     */
    private static File getMarkerFile()
    {
        if (SystemUtil.isWindows)
        {
            return null;
        }

        File userDir = null;
        if (SystemUtil.isLinux)
        {
            if (SystemUtil.isLinuxAdmin())
            {
                userDir = new File("/usr/lib/zentaria/");
            }
            else
            {
                userDir = new File(SystemUtil.getUserHome() + "/.zentaria/" + FlInstallUtil.getRuntimeFolderName() + "/runtime");
            }
        }
        else if (SystemUtil.isMacOSX)
        {
            userDir = new File(SystemUtil.getUserHome() + "/Library/Preferences/ZENTARIA/" + FlInstallUtil.getRuntimeFolderName() + "/runtime");
        }

        String filename = PathValidator.markerFileName();
        File file = new File(userDir, filename);
        return file;
    }

    private void writeMarkerFile()
    {
        String path = installer.installDir().getAbsolutePath();
        File file = getMarkerFile();
        if (null == file)
        {
            return;
        }
        File userDir = file.getParentFile();
        FlInstallUtil.logInfo("Writing marker file to " + file.getAbsolutePath());

        Properties props = new Properties();
        try
        {
            // Existing entries are loaded first so that entries for other versions survive. Keys
            // are version strings and values are install paths, so reinstalling the same version
            // replaces only its own path.
            if (file.exists())
            {
                try (FileInputStream fis = new FileInputStream(file))
                {
                    props.load(fis);
                }
            }

            String ver = FlVersion.currentFullNumericalVersion();
            props.put(ver, path);

            // The parent folder is created only if it is missing; if that fails, the method
            // returns without writing the file.
            if(!userDir.exists() && !userDir.mkdirs()){
                FlInstallUtil.logError("Failed to create folders for marker file.");
                return;
            }

            try (FileOutputStream out = new FileOutputStream(file))
            {
                props.store(out, "");
            }
        }
        catch (IOException e)
        {
            FlInstallUtil.logError("Failed to write marker file. " + e.toString());
        }
    }

    /**
     * Removes the version of this installation from the marker file. If the marker file is
     * empty, removes it.
     */
    private void removeMarkerVersion()
    {
        File file = getMarkerFile();
        if (null == file)
        {
            return;
        }
        // A missing or read-only marker file is only warned about; nothing is removed.
        if (!file.exists() || !file.canWrite())
        {
            FlInstallUtil.logWarning("Failed to find writable marker file.");
            return;
        }

        Properties props = new Properties();
        try
        {
            try (FileInputStream in = new FileInputStream(file))
            {
                props.load(in);
            }

            String ver = FlVersion.currentFullNumericalVersion();
            // Only this version's key is removed; paths for other installed versions stay in the
            // file.
            props.remove(ver);

            // When the last entry has been removed, the file is deleted instead of being written
            // back with no entries.
            if (props.isEmpty())
            {
                FlInstallUtil.logInfo("Deleting File " + file.getAbsolutePath());
                if(!file.delete()){
                    FlInstallUtil.logError("Failed to remove marker file.");
                }
            }
            else
            {
                FlInstallUtil.logInfo("Removing entry from " + file.getAbsolutePath());
                try (FileOutputStream out = new FileOutputStream(file))
                {
                    props.store(out, "");
                }
            }
        }
        catch (IOException e)
        {
            FlInstallUtil.logError("Failed to remove version from marker file. " + e.toString());
        }
    }
}
