/*
 * Tests ArchiveExtractor.extract, which unpacks a media archive into a target folder and reports
 * progress, and TarExtractor.untar, which unpacks the set files from the resulting tar. Both
 * archives are built by the zip and tar helpers, which write into the shared temp folder tmp. The
 * second test places a folder where extract must write a file, so the write fails and the
 * UserInteraction callback's answer (RETRY, SKIP or ABORT) decides what happens next; with no
 * callback the IOException reaches the caller.
 */
package com.zentaria.archiveutil;

import static java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.installer.UserInteraction;
import com.zentaria.util.installer.UserInteraction.WriteErrorAction;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Unpacking a media archive (.isa: a zip holding the set's tar) and the tar itself. */
class ArchiveExtractorTest {

    /**
     * JUnit makes a new folder for each test; zip writes archives here, and each test extracts
     * into a subfolder of it.
     */
    @TempDir
    Path tmp;

    @Test
    void isaUnpacksToItsTarAndTheTarToTheSetFiles() throws Exception {
        // addFile gives bin/run.sh mode 0100755, which makes the OWNER_EXECUTE check at the end
        // meaningful.
        byte[] tar = tar("bin/run.sh", "#!/bin/sh\n", "data/a.txt", "alpha");
        File isa = zip("set.isa", "set.tar", tar);
        List<String> details = new ArrayList<>();
        // Only setDetail is overridden; every detail string is kept so the last one reported can
        // be checked.
        ProgressListener progress = new ProgressListener() {
            @Override
            public void setDetail(String detail) {
                details.add(detail);
            }
        };

        // A null UserInteraction is passed because no write error is expected here.
        ArchiveExtractor.extract(isa, tmp.resolve("inst").toString(), progress, null);
        Path tarFile = tmp.resolve("inst/set.tar");
        assertArrayEquals(tar, Files.readAllBytes(tarFile));
        // The final detail is the entry name after a '#' with the 100% figure, so the copy ran to
        // its end.
        assertEquals("#set.tar (100%)", details.get(details.size() - 1));

        // untar returns true here because every entry could be written; the two nulls are the
        // progress listener and the interaction.
        assertTrue(TarExtractor.untar(tarFile.toFile(), tmp.resolve("inst").toString(), null, null));
        assertEquals("alpha", Files.readString(tmp.resolve("inst/data/a.txt")));
        // getPosixFilePermissions needs a POSIX file system and throws
        // UnsupportedOperationException elsewhere.
        assertTrue(Files.getPosixFilePermissions(tmp.resolve("inst/bin/run.sh")).contains(OWNER_EXECUTE));
    }

    /** A file that cannot be written (a folder stands in its way) goes to onWriteError. */
    @Test
    void writeErrorIsRetriedSkippedOrAbortedAsAnswered() throws Exception {
        // These bytes are not a tar; extract only copies the entry out, so any content will do.
        File isa = zip("set.isa", "set.tar", "content".getBytes(StandardCharsets.UTF_8));
        // A folder at tmp/t/set.tar sits where extract writes the entry, so opening the output
        // file fails.
        Path blocked = Files.createDirectories(tmp.resolve("t/set.tar"));
        String target = tmp.resolve("t").toString();

        // RETRY: the interaction clears the way, the second try writes the file.
        List<File> asked = new ArrayList<>();
        // The callback receives the message, the error and the file; deleting the empty folder
        // lets the retry succeed, and asserting the delete makes sure it really did.
        ArchiveExtractor.extract(isa, target, null, (message, error, file) -> {
            asked.add(file);
            assertTrue(blocked.toFile().delete());
            return WriteErrorAction.RETRY;
        });
        // Exactly one call, naming the blocked path: the first retry already succeeded.
        assertEquals(List.of(blocked.toFile()), asked);
        assertEquals("content", Files.readString(blocked));

        // SKIP: the zip goes on without the file; the tar extractor reports the gap.
        Files.delete(blocked);
        // The folder is put back so the following runs hit the same write error.
        Files.createDirectories(blocked);
        // With SKIP, extract returns normally instead of throwing.
        ArchiveExtractor.extract(isa, target, null, answering(WriteErrorAction.SKIP));
        // The path is still a folder, so nothing was written over it.
        assertTrue(Files.isDirectory(blocked));
        // A separate tar, outside the target, whose one entry is named set.tar, so untar runs into
        // the same folder.
        File tar = tmp.resolve("set.tar").toFile();
        Files.write(tar.toPath(), tar("set.tar", "x"));
        // With SKIP, untar goes on and returns false instead of throwing.
        assertFalse(TarExtractor.untar(tar, target, null, answering(WriteErrorAction.SKIP)));

        // ABORT stops the installation; without an interaction the write error itself is thrown.
        assertThrows(UserInteraction.AbortException.class,
                () -> ArchiveExtractor.extract(isa, target, null, answering(WriteErrorAction.ABORT)));
        // The second extract has no callback, so the IOException from the failed write propagates.
        assertThrows(IOException.class, () -> ArchiveExtractor.extract(isa, target, null, null));
    }

    /**
     * Gives a callback that returns the same answer whatever message, error or file it receives.
     */
    private static UserInteraction answering(WriteErrorAction action) {
        return (message, error, file) -> action;
    }

    /**
     * Builds a zip with one entry; closing the stream in try-with-resources writes the zip's
     * directory before the file is returned.
     */
    private File zip(String name, String entry, byte[] content) throws IOException {
        File file = tmp.resolve(name).toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content);
            out.closeEntry();
        }
        return file;
    }

    /** A tar of text files, given as name, content pairs; files under bin/ are executable. */
    private static byte[] tar(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
            // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException
            // at i + 1.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                addFile(out, namesAndContents[i], namesAndContents[i + 1]);
            }
        }
        // Read after the try: closing the TarArchiveOutputStream writes the tar's end records into
        // bytes.
        return bytes.toByteArray();
    }

    private static void addFile(TarArchiveOutputStream out, String name, String content) throws IOException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size goes into the entry header, so it must be set before putArchiveEntry and match
        // the bytes written.
        entry.setSize(data.length);
        // Octal modes: 0100000 marks a regular file, and 755 or 644 are the permission bits, so
        // only bin/ files get the owner execute bit.
        entry.setMode(name.startsWith("bin/") ? 0100755 : 0100644);
        out.putArchiveEntry(entry);
        out.write(data);
        out.closeArchiveEntry();
    }
}
