package com.zentaria.archiveutil;

import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.installer.UserInteraction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks an installation-media archive (a zip file, ".isa", that holds the install set as
 * "&lt;set&gt;.tar") into a target folder.
 * <p>
 * A file that cannot be written is put to the user interaction: RETRY writes the entry again,
 * SKIP, IGNORE and CONTINUE go on without it, ABORT stops with an AbortException. Without an
 * interaction the write error is thrown. An archive that cannot be read throws IOException, and
 * so does an entry that would land outside the target folder.
 */
public final class ArchiveExtractor {

    /** Shortest time between two progress reports, in milliseconds. */
    static final long REPORT_INTERVAL = 100;

    private static final String WRITE_ERROR_KEY = "Error_when_writing_file";

    private ArchiveExtractor() {
    }

    /**
     * Unpacks the archive into targetDir (created when missing).
     *
     * @param progress told the entry being written and the share done; may be null
     * @param interaction asked about write errors and, between entries, about a requested cancel;
     *        may be null
     */
    public static void extract(File archive, String targetDir, ProgressListener progress,
            UserInteraction interaction) throws IOException, UserInteraction.AbortException {
        Path root = targetRoot(targetDir);
        try (ZipFile zip = new ZipFile(archive, StandardCharsets.UTF_8)) {
            List<ZipEntry> entries = new ArrayList<>();
            long total = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                entries.add(entry);
                total += Math.max(entry.getSize(), 0);
            }
            Progress report = new Progress(progress, total);
            for (ZipEntry entry : entries) {
                if (interaction != null) {
                    interaction.confirmCancel();
                }
                File target = checkedTarget(root, new File(root.toFile(), entry.getName()));
                if (entry.isDirectory()) {
                    makeDirectory(target, interaction);
                    continue;
                }
                report.entry(entry.getName());
                writeEntry(() -> zip.getInputStream(entry), target, interaction, report);
            }
            report.done();
        }
    }

    // ---------------------------------------------------------------- shared with TarExtractor

    /** The file with its "." and ".." steps resolved; throws when it lies outside root. */
    static File checkedTarget(Path root, File file) throws IOException {
        try {
            Path path = file.toPath().toAbsolutePath().normalize();
            if (path.startsWith(root)) {
                return path.toFile();
            }
        } catch (InvalidPathException e) {
            // An invalid name is refused like one outside the folder.
        }
        throw new IOException("Entry outside the target folder: " + file);
    }

    /** Opens the data of one archive entry; called again for each retry. */
    interface EntrySource {
        InputStream open() throws IOException;
    }

    /** The target folder, created when missing, as an absolute path without links. */
    static Path targetRoot(String targetDir) throws IOException {
        if (targetDir == null) {
            throw new IOException("No target folder given");
        }
        try {
            Path root = Paths.get(targetDir).toAbsolutePath().normalize();
            Files.createDirectories(root);
            return root.toRealPath();
        } catch (InvalidPathException e) {
            throw new IOException("Invalid target folder: " + targetDir, e);
        }
    }

    /** Creates a directory of the archive; a failure goes to the interaction like a write error. */
    static boolean makeDirectory(File dir, UserInteraction interaction)
            throws IOException, UserInteraction.AbortException {
        while (true) {
            if (dir.isDirectory() || dir.mkdirs() || dir.isDirectory()) {
                return true;
            }
            if (!retry(new IOException("Cannot create folder " + dir), dir, interaction)) {
                return false;
            }
        }
    }

    /**
     * Writes one entry to target. Returns false when a write error was skipped on the answer of
     * the interaction; read errors are thrown.
     */
    static boolean writeEntry(EntrySource source, File target, UserInteraction interaction,
            Progress progress) throws IOException, UserInteraction.AbortException {
        while (true) {
            try {
                copy(source, target, progress);
                return true;
            } catch (WriteFailure e) {
                progress.rewind(e.written);
                if (!retry(e.getCause(), target, interaction)) {
                    return false;
                }
            }
        }
    }

    /** Asks the interaction about a write error: true for RETRY, false to go on, throws to stop. */
    static boolean retry(IOException error, File file, UserInteraction interaction)
            throws IOException, UserInteraction.AbortException {
        if (interaction == null) {
            throw error;
        }
        UserInteraction.WriteErrorAction action = interaction.onWriteError(WRITE_ERROR_KEY, error, file);
        if (action == null) {
            throw error;
        }
        switch (action) {
            case RETRY:
                return true;
            case SKIP:
            case IGNORE:
            case CONTINUE:
                return false;
            case ABORT:
            default:
                throw new UserInteraction.AbortException(error.getMessage());
        }
    }

    private static void copy(EntrySource source, File target, Progress progress) throws IOException {
        File parent = target.getParentFile();
        try {
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Cannot create folder " + parent);
            }
        } catch (IOException e) {
            throw new WriteFailure(e, 0);
        }
        try (InputStream in = source.open()) {
            OutputStream out;
            try {
                if (target.exists() && !target.canWrite()) {
                    target.setWritable(true);
                }
                out = new FileOutputStream(target);
            } catch (IOException e) {
                throw new WriteFailure(e, 0);
            }
            long written = 0;
            boolean complete = false;
            try {
                byte[] buffer = new byte[64 * 1024];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    try {
                        out.write(buffer, 0, n);
                    } catch (IOException e) {
                        throw new WriteFailure(e, written);
                    }
                    written += n;
                    progress.add(n);
                }
                try {
                    out.close();
                } catch (IOException e) {
                    throw new WriteFailure(e, written);
                }
                complete = true;
            } finally {
                if (!complete) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // Already failing.
                    }
                    // A half-written file is worse than none.
                    target.delete();
                }
            }
        }
    }

    /** A failure on the writing side, as opposed to one reading the archive. */
    private static final class WriteFailure extends IOException {
        private static final long serialVersionUID = 1L;
        final long written;

        WriteFailure(IOException cause, long written) {
            super(cause.getMessage(), cause);
            this.written = written;
        }

        @Override
        public synchronized IOException getCause() {
            return (IOException) super.getCause();
        }
    }

    /** Reports the entry being written and the share done, at most every REPORT_INTERVAL ms. */
    static final class Progress {
        private final ProgressListener listener;
        private final long total;
        private long done;
        private String entry = "";
        private long lastReport;

        Progress(ProgressListener listener, long total) {
            this.listener = listener;
            this.total = total;
        }

        void entry(String name) {
            entry = name;
            report(false);
        }

        void add(long bytes) {
            done += bytes;
            report(false);
        }

        void rewind(long bytes) {
            done -= bytes;
        }

        void done() {
            done = total;
            report(true);
        }

        private void report(boolean force) {
            if (listener == null) {
                return;
            }
            long now = System.currentTimeMillis();
            if (!force && now - lastReport < REPORT_INTERVAL) {
                return;
            }
            lastReport = now;
            int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
            // A leading '#' marks text that is shown as it is, not translated.
            listener.setDetail("#" + entry + (percent >= 0 ? " (" + percent + "%)" : ""));
        }
    }
}
