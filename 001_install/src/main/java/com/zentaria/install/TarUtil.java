package com.zentaria.install;

import com.zentaria.archiveutil.ArchiveExtractor;
import com.zentaria.archiveutil.TarExtractor;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.installer.CommandExecutor;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.installer.UserInteraction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TarUtil {

	/**
	 * Extract the tar file into the given directory.
	 *
	 * @param tarFile - The tar file to extract.
	 * @param destDir - The directory to extract into.
	 * @param monitor - Progress monitor, optional.
	 * @param errorHandler - What to do if an error occurs.
	 * @return the result of the extraction; always true when the tar program is used
	 */
	public static boolean untar(File tarFile, String destDir, ProgressListener monitor, InstallInteraction errorHandler) throws IOException, FlInstException, InterruptedException, UserInteraction.AbortException {
		// Untar the archive file
		if (destDir == null) {
			throw new IOException("FlTarUtil.untar: destDir is null.");
		}

		// Windows uses the built-in extractor and returns its result. Elsewhere the system tar
		// program is run.
		if (SystemUtil.isWindows) {
			return TarExtractor.untar(tarFile, destDir, monitor, errorHandler);
		} else {
			// Prefer the tar program in /bin or /usr/bin, else rely on the PATH
			String tarProg;
			if (Files.isExecutable(Paths.get("/bin/tar"))) {
				tarProg = "/bin/tar";
			} else if (Files.isExecutable(Paths.get("/usr/bin/tar"))) {
				tarProg = "/usr/bin/tar";
			} else {
				tarProg = "tar";
			}

			String[] cmd = new String[]
			{
				tarProg, "-xf", tarFile.getAbsolutePath()
			};
			// Repeats while the handler answers RETRY. With no handler, or any other answer, the
			// caught exception is rethrown.
			while (true) {
				try {

					// destDir is the working directory, so relative paths in the archive end up
					// under it.
					CommandExecutor.execute(cmd, new File(destDir), new String[0], true, FlInstallUtil.getLog());

					break;
				} catch (IOException | InterruptedException e) {
					if ((errorHandler != null) && (errorHandler.onWriteError("Error_when_running_the_tar_program", e, null) == UserInteraction.WriteErrorAction.RETRY)) {
						continue;
					}
					throw e;
				}
			}
			return true;
		}
	}

	/**
	 * Unlike untar, this always uses ArchiveExtractor on every platform and does not check destDir
	 * for null.
	 */
	public static void extract(File tarFile, String destDir, ProgressListener monitor, UserInteraction errHandler) throws IOException, UserInteraction.AbortException {
		ArchiveExtractor.extract(tarFile, destDir, monitor, errHandler);

	}
}
