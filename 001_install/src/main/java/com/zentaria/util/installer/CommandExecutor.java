package com.zentaria.util.installer;

import com.zentaria.util.classes.ProcessRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs an external program for the installer: starts it, waits for it when told to, writes its
 * output lines (standard output and error together) to the installation log and returns its exit
 * code.
 */
public final class CommandExecutor {

    /** The exit code returned when the program could not be run or waited for. */
    private static final int NOT_RUN = -1;

    private CommandExecutor() {
    }

    /**
     * Runs cmd with args. The level ("error", "warning", anything else for a plain log line) says
     * how a failure is logged: a non-zero exit code, or a program that cannot be started.
     *
     * @return the exit code; 0 for a started program that is not waited for; -1 when the program
     *         could not be run
     */
    public static int execute(String cmd, String[] args, boolean wait, InstallLog log, String level) {
        return execute(cmd, args, wait, log, level, false);
    }

    /**
     * As {@link #execute(String, String[], boolean, InstallLog, String)}; with hideArgs the
     * arguments (a password, say) stay out of the log.
     */
    public static int execute(String cmd, String[] args, boolean wait, InstallLog log, String level,
            boolean hideArgs) {
        List<String> command = new ArrayList<>();
        command.add(unquote(cmd));
        if (args != null) {
            for (String arg : args) {
                if (arg != null) {
                    command.add(arg);
                }
            }
        }
        String shown = hideArgs ? command.get(0) + " (arguments not shown)" : String.join(" ", command);
        logLine(log, "Running: " + shown);
        try {
            int exitCode = run(command, null, null, wait, log);
            if (exitCode != 0) {
                report(log, level, "Command failed with exit code " + exitCode + ": " + shown);
            }
            return exitCode;
        } catch (IOException e) {
            report(log, level, "Cannot run " + shown + ": " + e.getMessage());
            return NOT_RUN;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            report(log, level, "Interrupted while waiting for " + shown);
            return NOT_RUN;
        }
    }

    /**
     * Runs the command line cmd in workingDir. Failures surface as exceptions, so that a caller
     * can offer a retry: a program that cannot be started, or one that ends with a non-zero exit
     * code, throws IOException.
     *
     * @param workingDir the working directory; null for the current one
     * @param env NAME=value settings added to the environment of this process; null or empty adds
     *        nothing
     * @return the exit code (0 when waited for; 0 also for a started program not waited for)
     */
    public static int execute(String[] cmd, File workingDir, String[] env, boolean wait, InstallLog log)
            throws IOException, InterruptedException {
        if (cmd == null || cmd.length == 0) {
            throw new IOException("No command given");
        }
        List<String> command = new ArrayList<>(Arrays.asList(cmd));
        command.set(0, unquote(command.get(0)));
        String shown = String.join(" ", command);
        logLine(log, "Running: " + shown + (workingDir != null ? "  (in " + workingDir.getPath() + ")" : ""));
        int exitCode = run(command, workingDir, env, wait, log);
        if (exitCode != 0) {
            throw new IOException(command.get(0) + " failed with exit code " + exitCode);
        }
        return exitCode;
    }

    private static int run(List<String> command, File workingDir, String[] env, boolean wait, InstallLog log)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (workingDir != null) {
            builder.directory(workingDir);
        }
        if (env != null) {
            Map<String, String> environment = builder.environment();
            for (String setting : env) {
                int eq = setting == null ? -1 : setting.indexOf('=');
                if (eq > 0) {
                    environment.put(setting.substring(0, eq), setting.substring(eq + 1));
                }
            }
        }
        builder.redirectErrorStream(true);
        // No input; the output of a program left running goes nowhere, so it never fills a pipe.
        ProcessRunner.prepare(builder);
        if (!wait) {
            builder.start();
            return 0;
        }
        builder.redirectOutput(ProcessBuilder.Redirect.PIPE);
        Process process = builder.start();
        try (BufferedReader output = new BufferedReader(
                new InputStreamReader(process.getInputStream(), ProcessRunner.outputCharset()))) {
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                logLine(log, line);
            }
            return process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            throw e;
        }
    }

    /** Drops the quotes around a program path ("C:\Program Files\x.exe"); they are not part of the name. */
    private static String unquote(String cmd) {
        if (cmd != null && cmd.length() >= 2 && cmd.startsWith("\"") && cmd.endsWith("\"")) {
            return cmd.substring(1, cmd.length() - 1);
        }
        return cmd;
    }

    private static void report(InstallLog log, String level, String message) {
        if (log == null) {
            return;
        }
        switch (level == null ? "" : level.toLowerCase(Locale.ROOT)) {
            case "error":
                log.addError(message);
                break;
            case "warning":
                log.addWarning(message);
                break;
            default:
                log.logLine(message);
                break;
        }
    }

    private static void logLine(InstallLog log, String line) {
        if (log != null) {
            log.logLine(line);
        }
    }
}
