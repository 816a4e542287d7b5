package com.zentaria.util.logger;

import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;

/**
 * Logging for the library classes: lines go to the installer's log (to standard output while no
 * installer exists yet).
 */
public final class FlLogger {

    private FlLogger() {
    }

    public static void log(String message) {
        FlInstallUtil.logInfo(message);
    }

    /**
     * Logs the message with the exception; its stack trace goes to the log file.
     */
    public static void log(String message, Exception e) {
        FlInstallUtil.logInfo(message + "\n - " + e);
        if (FlInstaller.installer != null) {
            FlInstallUtil.logException(e);
        } else {
            e.printStackTrace(System.out);
        }
    }
}
