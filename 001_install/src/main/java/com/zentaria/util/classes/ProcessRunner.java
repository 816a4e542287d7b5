package com.zentaria.util.classes;

import com.zentaria.util.exceptions.FlException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs an external program and collects what it prints (standard output and standard error
 * together), with a time limit.
 */
public final class ProcessRunner {

    private ProcessRunner() {
    }

    /**
     * Runs the command with the arguments and waits for it to end.
     *
     * @param command program to run (a path or a name looked up in PATH)
     * @param timeoutSeconds time allowed; past it the program is killed
     * @param args arguments of the program
     * @return what the program printed
     * @throws TimeoutException if the program has not ended within the time allowed
     * @throws FlException if the program cannot be started or the wait is interrupted
     */
    public static Result run(String command, int timeoutSeconds, String... args)
            throws TimeoutException {
        List<String> cmd = new ArrayList<>();
        cmd.add(command);
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        prepare(pb);
        // Output is read here, errors included (java -version prints to standard error).
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE);

        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            FlException ex = new FlException("Failed_to_run_X#" + command, e);
            ex.addParameterPair("Command", String.join(" ", cmd));
            throw ex;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> copy(process.getInputStream(), output), "ProcessRunner output");
        reader.setDaemon(true);
        reader.start();
        try {
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new TimeoutException(command + " did not end within " + timeoutSeconds + " s");
            }
            // The program has ended: its output ends soon, unless a child it left keeps the pipe.
            reader.join(TimeUnit.SECONDS.toMillis(5));
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new FlException("Interrupted_while_running_X#" + command, e);
        }
        synchronized (output) {
            return new Result(output.toString(outputCharset()));
        }
    }

    /**
     * Prepares a builder for a program that is started and left running: it reads no input and
     * its output goes nowhere, so it never waits on a pipe that nobody reads.
     */
    public static void prepare(ProcessBuilder pb) {
        pb.redirectInput(ProcessBuilder.Redirect.from(nullDevice()));
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
    }

    private static File nullDevice() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH)
                .startsWith("windows");
        return new File(windows ? "NUL" : "/dev/null");
    }

    /** The charset in which programs print: the platform's own encoding. */
    public static Charset outputCharset() {
        String name = System.getProperty("native.encoding");
        try {
            return name != null ? Charset.forName(name) : Charset.defaultCharset();
        } catch (RuntimeException e) {
            return Charset.defaultCharset();
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[8192];
        try (InputStream input = in) {
            int n;
            while ((n = input.read(buffer)) > 0) {
                synchronized (out) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // The program ended or was killed: keep what was read.
        }
    }

    /**
     * The outcome of a run.
     */
    public static final class Result {

        private final String output;

        private Result(String output) {
            this.output = output;
        }

        /**
         * @return what the program printed, standard error included
         */
        public String getOutput() {
            return output;
        }
    }
}
