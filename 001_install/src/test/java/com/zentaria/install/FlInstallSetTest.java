package com.zentaria.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.install.FlInstallSet.ActionType;
import com.zentaria.install.installsetdata.InstallSetSourceProvider;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlVersion;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Install sets on small media. With the licence stand-ins every licence is refused: licensed sets
 * stay out even when their feature is selected, while a runtime install, which needs no licence,
 * still unpacks its sets.
 */
class FlInstallSetTest {

    private final FlInstaller previous = FlInstaller.installer;

    @AfterEach
    void restoreInstaller() {
        FlInstaller.installer = previous;
    }

    @Test
    void refusedLicenceLeavesModulesOutAndRuntimeSetsIn(@TempDir Path product, @TempDir Path runtime)
            throws Exception {
        FlInstaller installer = installerFor(product, 10240, "acdc", "flbase");
        installer.setLicenseInstallType(installer.decideInstallType("", false));
        installer.getInstallSetGroup(InstallSetType.ACDC_ROOT).setSelected(installer, true);
        FlInstallSet module = set(installer, "acdc");
        assertFalse(module.isLicensed(installer.registry(), true));
        assertEquals(ActionType.LEAVENOTINSTALLED, module.getActionType(installer));
        assertTrue(installer.getInstallSetGroup(InstallSetType.ACDC_ROOT).hasMissingLicenses());

        Files.createFile(runtime.resolve(FlInstallUtil.RUNTIME_MARKER_FILE));
        String runtimeSet = "runtime_" + SystemUtil.getArchName();
        installer = installerFor(runtime, 10240, runtimeSet, "runtime_installer_base");
        // The runtime feature panel selects the whole runtime group.
        installer.getInstallSetGroup(InstallSetType.COMSOLRUNTIME).setSelectedRecursive(installer, true);
        for (String name : new String[] { runtimeSet, "runtime_installer_base" }) {
            assertFalse(set(installer, name).isLicensed(installer.registry(), false), name);
            assertEquals(ActionType.ADD, set(installer, name).getActionType(installer), name);
        }
    }

    @Test
    void downloadSpaceCountsSetsOfSeveralGigabytes(@TempDir Path runtime) throws Exception {
        Files.createFile(runtime.resolve(FlInstallUtil.RUNTIME_MARKER_FILE));
        String runtimeSet = "runtime_" + SystemUtil.getArchName();
        FlInstaller installer = installerFor(runtime, 3_000_000_000L, runtimeSet, "runtime_installer_base");
        installer.getInstallSetGroup(InstallSetType.COMSOLRUNTIME).setSelectedRecursive(installer, true);
        // Neither archive is on the media yet, so both are downloaded and unpacked.
        assertEquals(6_000_000_000L, FlInstallSet.computeDownloadSpace(installer, installer.getInstallSets()));
    }

    /**
     * An installer on media holding the named sets (archives/size, giving each the unpacked size,
     * and an .isl each), set up as initInstallation does before it reads the answer file: the
     * media's DvdInfo, a new registry from it, every licence type stored from a (refused) licence,
     * and a new installation.
     */
    private static FlInstaller installerFor(Path media, long unpackedSize, String... sets) throws Exception {
        Path archives = Files.createDirectories(media.resolve("archives"));
        StringBuilder size = new StringBuilder(FlVersion.currentFullNumericalVersion()).append('\n');
        for (String name : sets) {
            Files.createFile(archives.resolve(name + ".isl"));
            size.append(name).append(" 1 300 ").append(unpackedSize).append('\n');
        }
        Files.writeString(archives.resolve("size"), size);

        DvdInfo dvdInfo = FlInstallUtil.readDvdInfo(media.toString());
        InstallSetSourceProvider.setDvdInfo(dvdInfo);
        FlInstaller installer = new FlInstaller();
        setField(installer, "dvdInfo", dvdInfo);
        setField(installer, "_registry", new FlInstallRegistry(dvdInfo));
        FlInstaller.installer = installer;
        FlInstallSetGroup.setPanel(null);
        FlInstallUtil.storeLicenseTypes(installer.registry(), "1,refused");
        installer.setInstallerMode(FlInstaller.Mode.NEW);
        installer.setFlCdRootDir(media.toFile());
        installer.getInstallSets();
        return installer;
    }

    private static FlInstallSet set(FlInstaller installer, String name) {
        return Arrays.stream(installer.getInstallSets()).filter(s -> s.getName().equals(name)).findFirst()
                .orElseThrow();
    }

    private static void setField(FlInstaller installer, String name, Object value) throws Exception {
        Field field = FlInstaller.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(installer, value);
    }
}
