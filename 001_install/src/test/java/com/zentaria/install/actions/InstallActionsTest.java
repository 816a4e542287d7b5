/*
 * Checks the installer's custom install, update and uninstall actions by starting `FlInstaller`
 * for each phase on stub media and a temporary folder, then calling `InstallActions` and
 * `UninstallActions` directly and inspecting the files left behind. `start` creates the installer
 * for a verb, redirects the home folder into the temp folder and, as root, drops the runtime task,
 * while `startProduct` adds what the licence and feature pages would have set. The tests share the
 * static `FlInstaller.installer` and JVM-wide system properties, so each phase calls `start`
 * before its actions, and `restoreProperties` resets the properties after every test.
 */
package com.zentaria.install.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.install.FlInstallSet;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.InstallType;
import com.zentaria.install.RetryOnceErrorHandler;
import com.zentaria.install.UpdateInstaller;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The custom tasks of FlInstaller.initCustomTasks, run by InstallActions and UninstallActions on a
 * temporary installation folder, with the installer started as the program starts it for each
 * phase. Product media and manual updates stop at the licence check, so those tests set what the
 * check and the feature pages would have set and call the install actions behind them directly.
 */
class InstallActionsTest {

    /**
     * Captured once at class load, before any `start` call redirects `user.home`, so
     * `restoreProperties` can put the real home back.
     */
    private static final String HOME = System.getProperty("user.home");
    /**
     * Evaluated once; it decides whether the runtime task is dropped, whether the Linux launcher
     * option is on and whether the desktop entry is expected to exist.
     */
    private static final boolean ROOT = SystemUtil.isLinuxAdmin();

    @TempDir
    Path tmp;

    /**
     * System properties are JVM-wide, so a `user.home` or `cs.updateroot` set by one test would
     * otherwise leak into the next.
     */
    @AfterEach
    void restoreProperties() {
        System.setProperty("user.home", HOME);
        System.clearProperty("cs.updateroot");
    }

    /** Starts the installer for a phase as main does it (the wizard window is not needed). */
    private FlInstaller start(String verb, Path arg) {
        // Set before `createInstaller` so that files written under the home folder land in the
        // temp folder, such as the desktop entry the multiphysics test looks for under
        // home/.local/share/applications.
        System.setProperty("user.home", tmp.resolve("home").toString());
        FlInstaller.createInstaller(verb, arg.toString(), null, false);
        // `createInstaller` does not return the installer; it is read back from the static field
        // after the call.
        FlInstaller installer = FlInstaller.installer;
        installer.getMainFrame().dispose();
        // The task has to be removed here, before any action runs, or a root run would write
        // outside the temp folder.
        if (ROOT && installer.isInstallRuntime()) {
            // As root the runtime marker goes to /usr/lib/zentaria, outside the temp folders.
            installer.getCustomTasks().removeIf(task -> task instanceof RuntimeInstallAction);
        }
        return installer;
    }

    /** A NEW product install past the licence and feature pages. */
    private FlInstaller startProduct(Path media, InstallType type, Path inst, InstallSetType... features) {
        FlInstaller installer = start("install", media);
        installer.setInstallerMode(FlInstaller.Mode.NEW);
        installer.setLicenseInstallType(type);
        // Stores the licence types as the licence check would, since the check itself cannot be
        // passed here.
        FlInstallUtil.storeLicenseTypes(installer.registry(), "1,0123456789abcdef");
        installer.setInstallDir(inst.toString());
        // With no features passed, nothing beyond the installer's defaults is selected.
        for (InstallSetType feature : features) {
            installer.getInstallSetGroup(feature).setSelectedRecursive(installer, true);
        }
        // Links in /usr/local/bin, and as root the desktop entry in /usr/share, lie outside tmp.
        installer.registry().setBoolean("options.shortcut.symlinks", false);
        // The launcher is only enabled for a non-root run, which is why the multiphysics test
        // expects the desktop file to exist exactly when `ROOT` is false.
        installer.registry().setBoolean("options.shortcut.linuxlauncher", !ROOT);
        return installer;
    }

    /**
     * Creates the parent folders first and returns the written path, so a caller can use the
     * result inline, as the licence file does.
     */
    private static Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * Lists only regular files, as relative paths in sorted order, so empty folders left behind do
     * not count and the result compares with a fixed list whatever order the walk takes.
     */
    private static List<String> remaining(Path dir) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString()).sorted()
                    .collect(Collectors.toList());
        }
    }

    /**
     * Runs the uninstall phases in the order the program uses: the pre-step, then each set that
     * reports it needs uninstalling, then the post-step.
     */
    private static void uninstall(FlInstaller installer) {
        UninstallActions.preUninstall(installer);
        for (FlInstallSet set : installer.getInstallSets()) {
            if (set.needsUninstall(installer)) {
                set.uninstall(installer, null);
            }
        }
        UninstallActions.postUninstall(installer, true);
    }

    /**
     * Installs each set that reports it needs installing, retrying a failing step once through
     * `RetryOnceErrorHandler`.
     */
    private static void installSets(FlInstaller installer) throws Exception {
        for (FlInstallSet set : installer.getInstallSets()) {
            if (set.needsInstall(installer)) {
                set.install(installer, null, new RetryOnceErrorHandler());
            }
        }
    }

    @Test
    void runtimeManualUpdateBehindTheLicenceCheck() throws Exception {
        Path inst = tmp.resolve("inst");
        // Stub media paths are relative, so the tests must run with the module folder as the
        // working directory.
        FlInstaller installer = start("install", Paths.get("stubs/media-runtime"));
        installer.setInstallDir(inst.toString());
        installer.getInstallSetGroup(InstallSetType.COMSOLRUNTIME).setSelectedRecursive(installer, true);
        InstallActions.preInstall(installer, false);
        installSets(installer);
        InstallActions.postInstall(installer, "", null);

        // The silent update: the update archive unpacked, then what configureUpdateRegistry sets
        // once the installation's licence is found valid, and the runtime group selected.
        System.setProperty("cs.updateroot", inst.toString());
        installer = start("update", inst);
        UpdateInstaller.installManualUpdate(new File("stubs/media-runtime/update-6.1.0.253.zip"));
        // Reads the patch version that the manual update left in the registry, then copies its
        // name, major and build into the version keys as `configureUpdateRegistry` would.
        FlInstallUtil.VersionInfo version =
                UpdateInstaller.parseVersion(installer.registry().getString("options.manualupdate.patchver"));
        installer.resetArchivePath();
        installer.setOldInstallDir(inst.toString(), false, true);
        installer.registry().setString("version.name", version.getName());
        installer.registry().setInt("version.major", version.getMajor());
        installer.registry().setInt("version.build", version.getBuild());
        installer.getInstallSetGroup(InstallSetType.COMSOLRUNTIME).setSelectedRecursive(installer, true);
        // `true` starts the update flavour of the pre-install step, which is followed by
        // `postUpdate` rather than `postInstall`.
        InstallActions.preInstall(installer, true);
        installSets(installer);
        InstallActions.postUpdate(installer);

        assertTrue(Files.readString(inst.resolve("bin/glnxa64/zentariart.txt")).contains("build 253"));
        assertTrue(Files.isRegularFile(inst.resolve("lib/glnxa64/patch253.txt")));
        String versionFile = Files.readString(inst.resolve("uninstall/fl.ver"));
        // `fl.ver` now names build 253, while `fl_old.ver` keeps build 252 from the first install.
        assertTrue(versionFile.contains("ver.name=ZENTARIA 6.1") && versionFile.contains("ver.build=253"), versionFile);
        assertTrue(Files.readString(inst.resolve("uninstall/fl_old.ver")).contains("ver.build=252"));
        // The runtime copy of the set is the update's, of the size its size file gives.
        assertEquals(410, Files.size(inst.resolve("data/runtime/runtime_glnxa64.isa")));
    }

    @Test
    void multiphysicsInstallAndUninstall() throws Exception {
        Path inst = tmp.resolve("inst");
        // The media path is made absolute; the installer later runs with a different phase
        // argument and may resolve paths from it.
        FlInstaller installer = startProduct(Paths.get("stubs/media").toAbsolutePath(),
                InstallType.MULTIPHYSICS, inst, InstallSetType.MPH_ROOT, InstallSetType.LICENSE_MANAGER,
                InstallSetType.COMSOLCOMPILER);
        Path license = write(tmp.resolve("license.dat"), "SERVER host ANY 1718\n");
        installer.registry().setString("license.datfile", license.toString());
        // What the install sets would have put there.
        write(inst.resolve("bin/glnxa64/zentaria"), "");
        write(inst.resolve("setup"), "");
        write(inst.resolve("doc/a.txt"), "en");
        write(inst.resolve("doc/locales/de/a.txt"), "de");
        write(inst.resolve("mli/a.m"), "");
        write(inst.resolve("mli/a.p"), "");

        InstallActions.preInstall(installer, false);
        InstallActions.postInstall(installer, "", null);

        assertTrue(Files.isRegularFile(inst.resolve("archives/flbase.isl")));                    // archives
        String prefs = Files.readString(inst.resolve("zentaria.prefs"));                        // preferences
        assertTrue(prefs.contains("general.language.language=en_US"));
        assertTrue(Files.isRegularFile(inst.resolve("zentaria_security.prefs")));
        assertEquals(inst.resolve("setup"), Files.readSymbolicLink(inst.resolve("update")));    // shortcuts
        Path desktop = tmp.resolve("home/.local/share/applications/zentaria-multiphysics-6.1.desktop");
        assertEquals(!ROOT, Files.isRegularFile(desktop));
        assertEquals("de", Files.readString(inst.resolve("doc/a.txt")));                        // doc locale
        assertFalse(Files.exists(inst.resolve("doc/locales")));
        // After install, the .p file is exactly 1000 ms newer than the .m file.
        assertEquals(inst.resolve("mli/a.m").toFile().lastModified() + 1000,
                inst.resolve("mli/a.p").toFile().lastModified());                              // MATLAB
        assertEquals(Files.readString(license), Files.readString(inst.resolve("license/license.dat")));
        assertTrue(Files.isRegularFile(inst.resolve("license/license.paid")));                 // licence
        assertTrue(Files.isRegularFile(inst.resolve("data/runtime/runtime_installer_base.isl"))); // compiler

        // An update from the installation's own archives folder, where it leaves size_full.
        write(inst.resolve("archives/size_full"), "6.1.0.253\n");
        // The .p timestamp is reset to 0 so that the assertion below can only pass if the update
        // step sets it again.
        inst.resolve("mli/a.p").toFile().setLastModified(0);
        System.setProperty("cs.updateroot", inst.toString());
        installer = start("update", inst);
        installer.setLicenseInstallType(InstallType.MULTIPHYSICS); // what the licence check decides
        installer.setOldInstallDir(inst.toString(), false, true);
        InstallActions.preInstall(installer, true);
        InstallActions.postUpdate(installer);
        assertEquals("6.1.0.253", Files.readString(inst.resolve("archives/size")).trim());     // archives
        assertEquals(inst.resolve("mli/a.m").toFile().lastModified() + 1000,
                inst.resolve("mli/a.p").toFile().lastModified());                              // MATLAB
        // The update leaves a file whose name begins with "comsolupdate_" in the installation; the
        // uninstall removes it along with the other files the actions made.
        assertTrue(remaining(inst).stream().anyMatch(f -> f.startsWith("comsolupdate_")));

        uninstall(start("uninstall", inst));
        assertEquals(List.of("bin/glnxa64/zentaria", "doc/a.txt", "mli/a.m", "mli/a.p", "setup"),
                remaining(inst));
        assertFalse(Files.exists(desktop));
    }

    @Test
    void serverSettingsAreWrittenAndRemoved() throws Exception {
        Path inst = tmp.resolve("inst");
        Path shared = tmp.resolve("shared");
        FlInstaller installer = startProduct(Paths.get("stubs/media").toAbsolutePath(), InstallType.SERVER,
                inst, InstallSetType.MPH_ROOT);
        // These registry values stand in for the server pages: secondary servers allowed, a shared
        // preferences folder and an administrator login.
        installer.registry().setBoolean("options.service.allowsecondary", true);
        installer.registry().setString("options.service.prefsdir", shared.toString());
        installer.registry().setString("options.service.admin", "admin");
        installer.registry().setString("options.service.admin.password", "secret");
        // An old primary-server URI in the ini file; the secondary ini is expected to carry the
        // new URI and not this one.
        write(inst.resolve("bin/glnxa64/comsolserver.ini"), "-Dcs.primaryserveruri=old\n");
        // The conf and server folders are created first so that the login and role files can be
        // written into them.
        Files.createDirectories(inst.resolve("bin/tomcat/conf"));
        Files.createDirectories(inst.resolve("server"));

        InstallActions.preInstall(installer, false);
        InstallActions.postInstall(installer, "", null);

        // The primary host is read back after the install because the install actions fill it in.
        String uri = "ws://" + installer.registry().getString("options.service.primaryhost") + ":2036";
        List<String> secondary = Files.readAllLines(inst.resolve("bin/glnxa64/comsolserversecondary.ini"));
        assertTrue(secondary.contains("-Dcs.primaryserveruri=" + uri));
        assertFalse(secondary.contains("-Dcs.primaryserveruri=old"));
        // In a Java properties file a colon in a value is escaped with a backslash, so the URI
        // appears with ":" written as "\:".
        assertTrue(Files.readString(shared.resolve("primary.properties")).contains(uri.replace(":", "\\:")));
        String login = Files.readString(inst.resolve("bin/tomcat/conf/login.properties"));
        // The admin entry is present but the password does not appear in plain text.
        assertTrue(login.contains("admin=") && !login.contains("secret"));
        assertTrue(Files.readString(inst.resolve("bin/tomcat/conf/roles.properties"))
                .contains("admin=ZentariaServerAdministrator"));

        uninstall(start("uninstall", inst));
        assertFalse(Files.exists(inst.resolve("bin/tomcat/conf/login.properties")));
        assertFalse(Files.exists(inst.resolve("bin/tomcat/conf/roles.properties")));
        assertFalse(Files.exists(inst.resolve("bin/glnxa64/comsolserversecondary.ini")));
    }

    @Test
    void dbServerSettingsAreWrittenAndRemoved() throws Exception {
        Path media = tmp.resolve("media");
        // The shared stub media is copied before it is changed, so the other tests still see the
        // original.
        FlFileUtil.copyDirectory(new File("stubs/media"), media.toFile());
        write(media.resolve("setup.dbserver"), "");
        // A database server media names its size file size_db.
        Files.copy(media.resolve("archives/size"), media.resolve("archives/size_db"));
        Path inst = tmp.resolve("inst");
        FlInstaller installer = start("install", media);
        installer.setInstallerMode(FlInstaller.Mode.NEW);
        installer.setInstallDir(inst.toString());
        installer.getInstallSetGroup(InstallSetType.DBSERVER).setSelectedRecursive(installer, true);

        InstallActions.preInstall(installer, false);
        InstallActions.postInstall(installer, "", null);

        assertTrue(Files.isRegularFile(inst.resolve("setup.dbserver")));
        // Only the second line is checked; the first line of the file is not.
        assertEquals("language=en_US", Files.readAllLines(inst.resolve("dbserver.properties")).get(1));
        assertTrue(Files.readString(inst.resolve("tempadminlogin.properties"))
                .contains(installer.registry().getString("options.service.admin") + "="));

        uninstall(start("uninstall", inst));
        // For the database server the uninstall removes the whole installation folder.
        assertFalse(Files.exists(inst));
    }
}
