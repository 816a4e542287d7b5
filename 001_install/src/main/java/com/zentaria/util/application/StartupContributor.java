package com.zentaria.util.application;

/**
 * An extension that starts along with an application: plugins provide it as a
 * {@link java.util.ServiceLoader} provider (META-INF/services), and
 * {@link CsBaseApplication#additionalStartup(String[])} starts each one after the application.
 */
public interface StartupContributor {

    /**
     * Starts the contribution.
     *
     * @param application the application being started, or null when started on its own
     * @param args the application's arguments
     */
    void doStart(CsBaseApplication application, String[] args);
}
