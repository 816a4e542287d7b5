package com.zentaria.archiveutil;

import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.installer.UserInteraction;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unpacks a tar file into a folder without an external tar program (the installer uses it on
 * Windows). Files get the modification time of the archive, and their permission bits where the
 * file system keeps them; links are made where the system allows.
 * <p>
 * Errors are handled as in {@link ArchiveExtractor}: a write error goes to the interaction
 * (RETRY, SKIP/IGNORE/CONTINUE, ABORT), a read error or an entry or link outside the folder throws.
 */
public final class TarExtractor {

    private static final PosixFilePermission[] PERMISSION_BITS = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ,
    };

    private TarExtractor() {
    }

    /**
     * Unpacks the tar file into destDir (created when missing).
     *
     * @param progress told the entry being written and the share done; may be null
     * @param interaction asked about write errors and, between entries, about a requested cancel;
     *        may be null
     * @return true when every entry was unpacked, false when some were skipped after a write error
     */
    public static boolean untar(File tarFile, String destDir, ProgressListener progress,
            UserInteraction interaction) throws IOException, UserInteraction.AbortException {
        Path root = ArchiveExtractor.targetRoot(destDir);
        boolean complete = true;
        // Folder times are set at the end: writing into a folder changes its time.
        Map<File, FileTime> folderTimes = new LinkedHashMap<>();
        try (TarFile tar = new TarFile(tarFile)) {
            List<TarArchiveEntry> entries = new ArrayList<>(tar.getEntries());
            long total = 0;
            for (TarArchiveEntry entry : entries) {
                if (!entry.isDirectory() && !entry.isSymbolicLink() && !entry.isLink()) {
                    total += Math.max(entry.getSize(), 0);
                }
            }
            ArchiveExtractor.Progress report = new ArchiveExtractor.Progress(progress, total);
            for (TarArchiveEntry entry : entries) {
                if (interaction != null) {
                    interaction.confirmCancel();
                }
                File target = ArchiveExtractor.checkedTarget(root, new File(root.toFile(), entry.getName()));
                if (entry.isDirectory()) {
                    if (ArchiveExtractor.makeDirectory(target, interaction)) {
                        setMode(target, entry);
                        folderTimes.put(target, entry.getLastModifiedTime());
                    } else {
                        complete = false;
                    }
                    continue;
                }
                report.entry(entry.getName());
                boolean written;
                if (entry.isSymbolicLink()) {
                    ArchiveExtractor.checkedTarget(root, target.getParentFile().toPath().resolve(entry.getLinkName()).toFile());
                    written = makeLink(target, entry.getLinkName(), interaction);
                } else if (entry.isLink()) {
                    File linked = ArchiveExtractor.checkedTarget(root, new File(root.toFile(), entry.getLinkName()));
                    written = ArchiveExtractor.writeEntry(() -> Files.newInputStream(linked.toPath()), target,
                            interaction, report);
                } else if (entry.isCharacterDevice() || entry.isBlockDevice() || entry.isFIFO()) {
                    // Devices and pipes have no place in an installation.
                    continue;
                } else {
                    written = ArchiveExtractor.writeEntry(() -> tar.getInputStream(entry), target,
                            interaction, report);
                }
                if (written && !entry.isSymbolicLink()) {
                    setMode(target, entry);
                    setTime(target, entry.getLastModifiedTime());
                }
                complete &= written;
            }
            for (Map.Entry<File, FileTime> folder : folderTimes.entrySet()) {
                setTime(folder.getKey(), folder.getValue());
            }
            report.done();
        }
        return complete;
    }

    /** Makes a symbolic link; where the system refuses, the failure goes to the interaction. */
    private static boolean makeLink(File link, String linkTarget, UserInteraction interaction)
            throws IOException, UserInteraction.AbortException {
        while (true) {
            try {
                File parent = link.getParentFile();
                if (parent != null) {
                    Files.createDirectories(parent.toPath());
                }
                Files.deleteIfExists(link.toPath());
                Files.createSymbolicLink(link.toPath(), Paths.get(linkTarget));
                return true;
            } catch (IOException | UnsupportedOperationException | SecurityException e) {
                IOException error = e instanceof IOException ? (IOException) e
                        : new IOException("Cannot create link " + link + ": " + e.getMessage(), e);
                if (!ArchiveExtractor.retry(error, link, interaction)) {
                    return false;
                }
            }
        }
    }

    /** Applies the permission bits where the file system keeps them (not on Windows). */
    private static void setMode(File file, TarArchiveEntry entry) {
        PosixFileAttributeView view = Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS);
        if (view == null) {
            return;
        }
        int mode = entry.getMode();
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int bit = 0; bit < PERMISSION_BITS.length; bit++) {
            if ((mode & (1 << bit)) != 0) {
                permissions.add(PERMISSION_BITS[bit]);
            }
        }
        // The installing user must keep access to what it unpacked.
        permissions.add(PosixFilePermission.OWNER_READ);
        permissions.add(PosixFilePermission.OWNER_WRITE);
        if (entry.isDirectory()) {
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
        }
        try {
            view.setPermissions(permissions);
        } catch (IOException | SecurityException e) {
            // The file stays with the default permissions.
        }
    }

    private static void setTime(File file, FileTime time) {
        if (time == null) {
            return;
        }
        try {
            Files.setLastModifiedTime(file.toPath(), time);
        } catch (IOException | SecurityException e) {
            // The file keeps the time of unpacking.
        }
    }
}
