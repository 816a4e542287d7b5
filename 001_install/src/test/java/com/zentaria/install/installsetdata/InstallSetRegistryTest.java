package com.zentaria.install.installsetdata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.install.DvdInfo;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.InstallSetType;
import com.zentaria.install.installsetdata.FlInstallSetData.RuntimeType;
import com.zentaria.install.installsetdata.FlInstallSetData.UnpackType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Set names on the media resolve, through the registry the media selects, to types and flags. */
class InstallSetRegistryTest {

    @Test
    void plainSuffixedAndLocalizedNamesResolve(@TempDir Path dbMedia, @TempDir Path media) throws Exception {
        // Database server media use their own fixed table.
        Files.createFile(dbMedia.resolve(FlInstallUtil.DBSERVER_MARKER_FILE));
        InstallSetSourceProvider.setDvdInfo(FlInstallUtil.readDvdInfo(dbMedia.toString()));
        assertArrayEquals(new InstallSetType[] { InstallSetType.DBSERVER }, data("dbserver_glnxa64").getTypes());

        InstallSetSourceProvider.setDvdInfo(FlInstallUtil.readDvdInfo(media.toString()));
        // A plain module name: one root type, on every platform, part of a product install only.
        FlInstallSetData module = data("acdc");
        assertArrayEquals(new InstallSetType[] { InstallSetType.ACDC_ROOT }, module.getTypes());
        assertEquals(0, module.getFiles().length);
        assertTrue(module.isPreselected());
        assertFalse(module.isSigned());
        assertEquals(UnpackType.UT_MPH, module.getUnpackType());
        // Its server app set (a runtime-enabled module) is for server installs only.
        FlInstallSetData apps = data("server_uq_app");
        assertArrayEquals(new InstallSetType[] { InstallSetType.COMSOLSERVER_UQ_APPS }, apps.getTypes());
        assertTrue(apps.isVisible());

        // A platform suffix falls back to the base name's entry and limits the set to that platform.
        FlInstallSetData cad = data("cad_p_glnxa64");
        assertEquals(Arrays.asList(InstallSetType.COMSOLRUNTIME, InstallSetType.CAD_ROOT),
                Arrays.asList(cad.getTypes()).subList(0, 2));
        assertArrayEquals(new String[] { "arch.glnxa64" }, cad.getFiles());
        assertTrue(cad.isSigned() && cad.isOnEk());
        assertEquals(RuntimeType.RT_COMPILER, cad.getRuntimeType());
        assertEquals(0, data("acdc_glnxa64").getTypes().length);

        // The runtime set of the runtime media: unpacked by a runtime install, not by a server one.
        FlInstallSetData runtime = data("runtime_glnxa64");
        assertArrayEquals(new InstallSetType[] { InstallSetType.COMSOLRUNTIME }, runtime.getTypes());
        assertEquals(UnpackType.UT_RUNTIME, runtime.getUnpackType());
        assertTrue(runtime.isSigned() && runtime.isCompressed() && !runtime.isVisible());

        // Localized media name their language in locale.txt; the documentation sets carry it.
        Files.writeString(media.resolve("locale.txt"), "ja_JP\n");
        InstallSetSource localized = registryFor(FlInstallUtil.readDvdInfo(media.toString()));
        InstallSetSource.InstallSetEntry doc = localized.findEntry("ja_JP_acdc_doc");
        assertArrayEquals(new InstallSetType[] { InstallSetType.ACDC_DOC }, doc.types.getTypes());
        assertTrue(doc.documented);
        assertNull(localized.findEntry("acdc_doc"));
        assertEquals("ja_JP", localized.findEntry("ja_JP_doc").resource);
    }

    private static FlInstallSetData data(String name) {
        return new FlInstallSetData(name, 1, 100, 1000, "hash");
    }

    /** getInstance keeps the registry of the first media for the whole run: build another directly. */
    private static InstallSetSource registryFor(DvdInfo dvdInfo) throws Exception {
        Constructor<InstallSetRegistry2> constructor = InstallSetRegistry2.class.getDeclaredConstructor(DvdInfo.class);
        constructor.setAccessible(true);
        return constructor.newInstance(dvdInfo);
    }
}
