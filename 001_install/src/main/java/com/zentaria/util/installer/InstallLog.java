package com.zentaria.util.installer;

import com.zentaria.install.FlInstallRegistry;

import java.util.ArrayList;

import javax.swing.JFrame;

/**
 * The installation log: every line, plus the warnings, errors and fatal errors on their own.
 */
public interface InstallLog {

    ArrayList<String> getMessages();

    ArrayList<String> getWarnings();

    ArrayList<String> getErrors();

    ArrayList<String> getFatalErrors();

    void addWarning(String warning);

    void addError(String error);

    void addFatalError(String fatalError);

    void logException(Throwable throwable);

    void logLine(String line);

    void showLog(FlInstallRegistry registry, JFrame parent);
}
