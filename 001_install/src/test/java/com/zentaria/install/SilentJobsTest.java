/*
 * Runs the installer's answer-file jobs end to end in child JVMs. start builds the java command
 * with the test class path, points java.io.tmpdir, user.home and PATH at a temp folder holding a
 * fake id script, and passes a copy of a stubs/ answer file with its install folder replaced; job
 * waits for the child and returns its exit code and output, and install and installRuntime add the
 * usual arguments. Tests check exit code 0 with the summary lines, or 4 with the program's
 * message, plus the files left on disk; the net install test serves the archives from a local
 * HttpServer.
 */
package com.zentaria.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The silent (answer-file) jobs, each run as a user runs it: the program started in a child JVM
 * with the answer files and media of stubs/, the install folder pointed into a temp folder.
 */
class SilentJobsTest {

    /**
     * Relative paths, so the tests must run with the module folder that holds stubs/ as working
     * folder.
     */
    static final Path RUNTIME = Paths.get("stubs/media-runtime");
    static final Path PRODUCT = Paths.get("stubs/media");

    @TempDir
    Path tmp;

    /**
     * The child's exit code and its stdout and stderr merged.
     */
    record Run(int code, String out) {
    }

    /**
     * Runs the program with the answer file of stubs/ (install folder replaced, lines added), or
     * with no answer file for null.
     */
    Run job(Path answer, Path installDir, String extraLines, String... tail) throws Exception {
        // The output is read before waitFor so the child never blocks on a full pipe; reading ends
        // when the child closes its output.
        Process process = start(answer, installDir, extraLines, tail);
        String out = output(process);
        // The two-minute bound guards against a hung child, and the failure shows what it printed.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), out);
        return new Run(process.exitValue(), out);
    }

    Process start(Path answer, Path installDir, String extraLines, String... tail) throws Exception {
        // jvmtmp is the child's temp folder, home folder and the place of the fake id; a later
        // test reads the runtime marker from jvmtmp/.zentaria.
        Path tmpDir = Files.createDirectories(tmp.resolve("jvmtmp"));
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.io.tmpdir=" + tmpDir, "-Duser.home=" + tmpDir, "-cp", System.getProperty("java.class.path")));
        if (answer != null) {
            // (?m) makes ^ and $ match per line, so each line starting "installdir = " is replaced
            // with the test's install folder.
            String text = Files.readString(answer).replaceAll("(?m)^installdir = .*$", "installdir = " + installDir);
            Path answerFile = Files.createTempFile(tmp, "answer", ".txt");
            // The extra lines start on a new line after the stub's text.
            Files.writeString(answerFile, text + "\n" + extraLines);
            // System properties must come before the main class, which is why this one is added
            // ahead of tail.
            cmd.add("-Dcs.s=" + answerFile);
        }
        // tail holds further JVM options first and then the main class with its arguments, in that
        // order.
        cmd.addAll(Arrays.asList(tail));
        // Run as an ordinary user even under root: a root install writes its runtime marker to
        // /usr/lib, outside the temp folder. The program asks `id -u` on the PATH.
        Path id = tmpDir.resolve("id");
        // The script answers 1000 for "-u" and hands every other call, with all its arguments, to
        // /usr/bin/id.
        Files.writeString(id, "#!/bin/sh\n[ \"$1\" = -u ] && echo 1000 || exec /usr/bin/id \"$@\"\n");
        id.toFile().setExecutable(true);
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
        // tmpDir is put first on PATH so its id is found before the system's.
        builder.environment().put("PATH", tmpDir + File.pathSeparator + System.getenv("PATH"));
        return builder.start();
    }

    static String output(Process process) {
        try {
            return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The exception text stands in for the output so a failure message still says
            // something.
            return e.toString();
        }
    }

    Run install(Path media, Path answer, Path installDir, String extraLines) throws Exception {
        // Runs FlInstaller's main with "install" and the media folder.
        return job(answer, installDir, extraLines, FlInstaller.class.getName(), "install", media.toString());
    }

    Path installRuntime() throws Exception {
        Path inst = tmp.resolve("runtime");
        // The two added answer lines are the ones the LiveLink check of the runtime install test
        // relies on.
        Run run = install(RUNTIME, RUNTIME.resolve("install.txt"), inst, "registerll = 1\nllse = 1\n");
        assertEquals(0, run.code, run.out);
        return inst;
    }

    static void assertDone(Run run, String summary) {
        assertEquals(0, run.code, run.out);
        // The summary line and both zero error counts must all appear in the output.
        assertTrue(run.out.contains(summary) && run.out.contains("0 ERRORS") && run.out.contains("0 FATAL ERRORS"), run.out);
    }

    static void assertStopped(Run run, String message) {
        // Exit code 4 is the one these jobs end with when the program stops with a message.
        assertEquals(4, run.code, run.out);
        assertTrue(run.out.contains(message), run.out);
    }

    @Test
    void runtimeInstallWritesTheSetsAndTheInstallationRecord() throws Exception {
        Path inst = tmp.resolve("runtime");
        assertDone(install(RUNTIME, RUNTIME.resolve("install.txt"), inst, "registerll = 1\nllse = 1\n"),
                "Installation complete");
        // Program files, installer files, the sets' .isl lists, an archive kept under data/ and
        // the setup log.
        for (String file : List.of("bin/glnxa64/zentariart.txt", "lib/glnxa64/runtime.properties",
                "setup/runtime/installer.txt", "archives/runtime_glnxa64.isl", "archives/runtime_installer_base.isl",
                "data/runtime/runtime_glnxa64.isa", "comsolsetup.log")) {
            assertTrue(Files.isRegularFile(inst.resolve(file)), file);
        }
        // The installation record names the media's build.
        assertTrue(Files.readString(inst.resolve("uninstall/fl.ver")).contains("ver.build=252"));
        assertTrue(Files.readAllLines(inst.resolve("uninstall/isl/isl.dat")).containsAll(
                List.of("runtime_glnxa64", "runtime_glnxa64.runtime", "runtime_installer_base")));
        // silent.llse reaches the LiveLink list under the name the registration reads
        assertEquals(List.of("LLSOLIDEDGE"), Files.readAllLines(inst.resolve("uninstall/isl/ll.dat")));
    }

    @Test
    void answerFileWithShowGuiOpensTheWizardThatProceedsByItself() throws Exception {
        Path inst = tmp.resolve("runtime");
        // showgui = 1 opens the wizard; start is used rather than job because the finish page
        // waits for Close and the child would not exit on its own.
        Process process = start(RUNTIME.resolve("install.txt"), inst, "showgui = 1\n",
                FlInstaller.class.getName(), "install", RUNTIME.toString());
        try {
            // The install page runs the install, then the finish page waits for Close.
            Path installed = inst.resolve("bin/glnxa64/zentariart.txt");
            Path log = inst.resolve("comsolsetup.log");
            String line = "Silent installation of panel 'install'";
            // The log is written while the test polls, so it is read until the line is there.
            for (int i = 0; i < 600 && !(Files.isRegularFile(installed) && Files.isRegularFile(log)
                    && Files.readString(log).contains(line)); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.isRegularFile(installed));
            String text = Files.readString(log);
            assertTrue(text.contains(line), text);
            Thread.sleep(500);
            // After half a second the child must still be running, waiting on the finish page; the
            // message supplier, and its exitValue call, run only when the child has ended.
            assertTrue(process.isAlive(), () -> "exit " + process.exitValue() + ": " + output(process));
        } finally {
            // Killed in finally so no child stays running when an assertion fails.
            process.destroyForcibly().waitFor();
        }
    }

    @Test
    void runtimeUninstallStartedAsAnApplicationRemovesTheInstallation() throws Exception {
        Path inst = installRuntime();
        // The runtime's marker of its installations, in the user's home.
        Path marker = tmp.resolve("jvmtmp/.zentaria/" + FlInstallUtil.getRuntimeFolderName()
                + "/runtime/installations.properties");
        // The marker lists the installed version.
        assertTrue(Files.readString(marker).contains("6.1.0.252"));
        // -Dcs.installroot precedes the main class CsBaseApplication, which is given the
        // InstallerApplication class name and "uninstall".
        Run run = job(RUNTIME.resolve("uninstall.txt"), inst, "", "-Dcs.installroot=" + inst,
                "com.zentaria.util.application.CsBaseApplication", InstallerApplication.class.getName(), "uninstall");
        assertDone(run, "Uninstallation complete");
        assertFalse(Files.exists(inst.resolve("bin/glnxa64/zentariart.txt")));
        // The uninstall removes the installer's own folders as well as the program files.
        assertFalse(Files.exists(inst.resolve("uninstall")));
        assertFalse(Files.exists(inst.resolve("archives")));
        assertFalse(Files.exists(marker));
    }

    @Test
    void repairRestoresADeletedFile() throws Exception {
        Path inst = installRuntime();
        Path file = inst.resolve("bin/glnxa64/zentariart.txt");
        Files.delete(file);
        assertDone(install(RUNTIME, RUNTIME.resolve("repair.txt"), inst, ""), "Installation complete");
        // The file is back with the media's build in it.
        assertTrue(Files.readString(file).contains("build 252"));
    }

    @Test
    void runtimeModifyWithAutoModifyAppliesOnLoadAndRunsTheApplication() throws Exception {
        Path inst = installRuntime();
        // Started by the runtime application: the LiveLink page moves on by itself, the finish
        // page clicks Run, and the run ends with finishInstall's code.
        Run run = job(null, inst, "", "-Dcs.runtimeinstaller", "-Dcs.runtimeinstallerapplication=app",
                "-Dcs.automodify=on", "-Dcs.updateroot=" + inst, FlInstaller.class.getName(), "modify", inst.toString());
        assertEquals(0, run.code, run.out);
        assertFalse(run.out.contains("Exception"), run.out);
        String log = Files.readString(inst.resolve("comsolsetup.log"));
        assertTrue(log.contains("installer panel 'livelink'") && log.contains("Creating " + inst + "/uninstall/fl.ver"), log);
        // Splitting on the text and subtracting one counts its occurrences: preInstall must run
        // exactly once.
        assertEquals(1, log.split("FlInstallActions.preInstall").length - 1, log);
    }

    @Test
    void manualUpdateOfTheRuntimeStopsAtTheLicenceCheck() throws Exception {
        Path inst = installRuntime();
        String before = Files.readString(inst.resolve("uninstall/fl.ver"));
        Run run = job(RUNTIME.resolve("update.txt"), inst, "", "-Dcs.updateroot=" + inst,
                FlInstaller.class.getName(), "update", inst.toString());
        // The job stops before touching anything: old build, no patch file, fl.ver unchanged.
        assertStopped(run, "The license in the existing");
        assertTrue(Files.readString(inst.resolve("bin/glnxa64/zentariart.txt")).contains("build 252"));
        assertFalse(Files.exists(inst.resolve("lib/glnxa64/patch253.txt")));
        assertEquals(before, Files.readString(inst.resolve("uninstall/fl.ver")));
    }

    @Test
    void productJobsStopAtTheLicenceCheck() throws Exception {
        Path inst = tmp.resolve("product");
        assertStopped(install(PRODUCT, PRODUCT.resolve("install.txt"), inst, ""),
                "License does not contain any license numbers");
        // The stop comes before any program files are written.
        assertFalse(Files.exists(inst.resolve("bin")));

        // A product installation, made by hand since none can be installed here.
        Files.createDirectories(inst.resolve("license"));
        // A minimal installation: licence file, installed set list, version record and a program
        // file of build 252.
        Files.writeString(inst.resolve("license/license.dat"), "SERVER localhost ANY 1718\n");
        Files.createDirectories(inst.resolve("uninstall/isl"));
        Files.writeString(inst.resolve("uninstall/isl/isl.dat"), "flbase\n");
        Files.writeString(inst.resolve("uninstall/fl.ver"), "ver.name=ZENTARIA 6.1\nver.major=0\nver.build=252\n");
        Files.createDirectories(inst.resolve("bin"));
        Files.writeString(inst.resolve("bin/zentaria.txt"), "ZENTARIA 6.1 build 252\n");
        Run run = job(PRODUCT.resolve("update.txt"), inst, "", "-Dcs.updateroot=" + inst,
                FlInstaller.class.getName(), "update", inst.toString());
        assertStopped(run, "The license in the existing");
        // The update stopped before replacing the program file.
        assertTrue(Files.readString(inst.resolve("bin/zentaria.txt")).contains("build 252"));
    }

    @Test
    void answerFileMistakesStopWithTheProgramsMessage() throws Exception {
        assertStopped(install(PRODUCT, PRODUCT.resolve("noagree.txt"), tmp.resolve("product"), ""),
                "You need to read and accept the terms of the license agreement");

        Path full = Files.createDirectories(tmp.resolve("full"));
        Files.writeString(full.resolve("notes.txt"), "mine");
        // A non-empty install folder is refused for a new install.
        assertStopped(install(RUNTIME, RUNTIME.resolve("install.txt"), full, ""),
                "The installation folder must be empty");
        try (Stream<Path> files = Files.list(full)) {
            // The user's file is the only thing left, untouched.
            assertEquals(List.of(full.resolve("notes.txt")), files.toList());
        }
    }

    @Test
    void netInstallDownloadsVerifiesAndInstallsTheSets() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // An array so the handler lambda can see the switch flipped later.
        boolean[] tamper = {false};
        // Port 0 lets the system pick a free port; netMedia reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The request path without its leading '/' names a file in the runtime media's
            // archives.
            Path file = RUNTIME.resolve("archives").resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.readAllBytes(file);
            if (tamper[0]) {
                // Flipping the lowest bit of the middle byte makes the checksum mismatch.
                body[body.length / 2] ^= 1;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Path inst = tmp.resolve("net");
            assertDone(install(netMedia("media", server), RUNTIME.resolve("net.txt"), inst, ""), "Installation complete");
            // Two requests for the first job, one per downloaded archive.
            assertEquals(2, requests.get());
            assertTrue(Files.readString(inst.resolve("bin/glnxa64/zentariart.txt")).contains("build 252"));
            assertTrue(Files.isRegularFile(inst.resolve("setup/runtime/installer.txt")));

            // A set whose checksum does not match is fetched once more, then the job stops.
            tamper[0] = true;
            Path bad = tmp.resolve("bad");
            Run run = install(netMedia("badmedia", server), RUNTIME.resolve("net.txt"), bad, "");
            assertEquals(4, run.code, run.out);
            // Two requests beyond the first job's two, and nothing is installed.
            assertEquals(4, requests.get());
            assertFalse(Files.exists(bad.resolve("bin")));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** A copy of the runtime media without its .isa files, whose link.txt names the server. */
    Path netMedia(String name, HttpServer server) throws IOException {
        // Each call needs its own name: Files.copy without REPLACE_EXISTING fails if the files
        // already exist.
        Path media = Files.createDirectories(tmp.resolve(name).resolve("archives"));
        try (Stream<Path> files = Files.list(RUNTIME.resolve("archives"))) {
            // The .isa archives are left out so the installer has to download them.
            for (Path file : files.filter(f -> !f.toString().endsWith(".isa")).toList()) {
                Files.copy(file, media.resolve(file.getFileName().toString()));
            }
        }
        // resolveSibling places setup.runtime beside archives, at the media root.
        Files.copy(RUNTIME.resolve("setup.runtime"), media.resolveSibling("setup.runtime"));
        // The first line is the server's base URL with the picked port.
        Files.writeString(media.resolveSibling("link.txt"),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/\nmanual\n");
        // The media root, the folder that holds archives.
        return media.getParent();
    }
}
