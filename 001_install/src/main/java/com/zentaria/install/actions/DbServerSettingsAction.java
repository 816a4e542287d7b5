/*
 * Writes server settings files into the install directory when a database server is being
 * installed and its settings may be changed. If the registry asks for an admin, execute stores a
 * login in tempadminlogin.properties, mapping the admin user name to the password encrypted and
 * encoded with PasswordCrypt. It then always writes dbserver.properties with the GUI language.
 * postUninstall deletes both files, and the other phases do nothing.
 */
package com.zentaria.install.actions;

import com.zentaria.dbutil.OrderedProperties;
import com.zentaria.dbutil.PasswordCrypt;
import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallLogger;
import com.zentaria.install.LocaleManager;
import com.zentaria.util.installer.ProgressListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

public class DbServerSettingsAction implements CustomTask {

    private final FlInstaller installer;
    private final InstallLogger log;

    public DbServerSettingsAction(FlInstaller installer) {
        this.installer = installer;
        log = installer.getLog();
    }

    @Override
    public void init() {
    }

    @Override
    public void execute(ProgressListener progressListener, String progressText) {
        // Both guards must pass; if either one fails, neither file is written.
        if (!installer.isInstallDbServer()) {
            return;
        }

        if (!installer.allowChangeServerSettings()) {
            return;
        }

        FlInstallRegistry registry = installer.registry();
        if (registry.getBoolean("options.service.createadmin")) {
            Properties properties = new Properties();
            PasswordCrypt crypt = new PasswordCrypt();
            // The password is read from the registry as a string and passed on as a char array.
            // The property key is the admin user name, so the file holds exactly one entry.
            char[] password = registry.getString("options.service.admin.password").toCharArray();
            String encryptAndEncode = crypt.encrypt(password).encode();
            properties.put(registry.getString("options.service.admin"), encryptAndEncode);

            // A failure to write this file is recorded as a fatal error, but execution goes on and
            // dbserver.properties is still written.
            Path tempFile = getTempLoginPath();
            storeAdminProperties(properties, tempFile);
        }

        writeDbServerSettings();
    }

    private Path getTempLoginPath() {
        return Paths.get(installer.installDir().getAbsolutePath(), "tempadminlogin.properties");
    }

    private void storeAdminProperties(Properties properties, Path tempFile) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile.toFile())) {
            // The header comment written into the file is the translated text for the default
            // local administrator.
            properties.store(fileOutputStream, LocaleManager.translate("Default_local_administrative_user"));
        } catch (IOException e) {
            log.addFatalError("Could not create file " + tempFile.getFileName());
        }
    }

    @Override
    public void preUninstall() {
    }

    @Override
    public void postUninstall() {
        // Each file is deleted on its own, so if the first fails, a warning is logged and the
        // second is still tried. A file that does not exist is skipped without an error.
        for (Path value : List.of(getTempLoginPath(), getDbServerPath())) {
            try {
                Files.deleteIfExists(value);
            } catch (IOException | RuntimeException e) {
                log.addWarning("Failed to remove file " + value.getFileName());
            }
        }
    }

    @Override
    public void preInstall() {
    }

    @Override
    public void postInstall() {
    }

    @Override
    public void stage() {
    }

    private Path getDbServerPath() {
        return installer.installDir().toPath().resolve("dbserver.properties");
    }

    private void writeDbServerSettings() {
        FlInstallRegistry registry = installer.registry();
        // The file gets a single "language" key, copied from the registry's gui.language.
        OrderedProperties dbServerProperties = new OrderedProperties();
        dbServerProperties.setProperty("language", registry.getString("gui.language"));
        Path dbServerPath = getDbServerPath();
        try (OutputStream os = Files.newOutputStream(dbServerPath)) {
            dbServerProperties.store(os, null);
        } catch (IOException | RuntimeException e) {
            log.addWarning(String.format("Default settings file '%s' is not writable. Default settings cannot be stored. Message: %s", dbServerPath, e.getMessage()));
        }
    }

}
