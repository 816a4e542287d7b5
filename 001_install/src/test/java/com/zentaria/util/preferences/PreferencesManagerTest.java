/*
 * Writes four settings through OrderedProperties and checks in the raw file that they appear in
 * insertion order. Then checks that PreferencesManager.loadProperties reads them back equal, and
 * that it returns null for a malformed file or a missing one.
 */
package com.zentaria.util.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zentaria.util.classes.OrderedProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * A preferences file as an installation writes it (OrderedProperties.store) and as a later
 * update or modify reads it back (PreferencesManager.loadProperties).
 */
class PreferencesManagerTest {

    @Test
    void writtenPreferencesKeepTheirOrderAndReadBackUnchanged(@TempDir Path dir) throws Exception {
        Properties written = new OrderedProperties();
        // store escapes the backslashes here and the ü below, so reading back an equal set shows
        // that loadProperties undoes that escaping.
        written.setProperty("livelinks.matlab.matlabpath", "C:\\Program Files\\M R2024a");
        written.setProperty("general.language.language", "de_DE");
        written.setProperty("graphics.font.family", "Zürich Sans");
        written.setProperty("updates.update.check", "off");
        File file = dir.resolve("zentaria.prefs").toFile();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            written.store(out, null);
        }

        // store writes ISO-8859-1 and starts with a date comment line. Dropping the lines that
        // begin with # and cutting each line at its first '=' leaves the keys, because no key here
        // contains '='.
        List<String> keys = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1).stream()
                .filter(line -> !line.startsWith("#")).map(line -> line.substring(0, line.indexOf('=')))
                .collect(Collectors.toList());
        assertEquals(List.of("livelinks.matlab.matlabpath", "general.language.language", "graphics.font.family",
                "updates.update.check"), keys);
        assertEquals(written, PreferencesManager.getInstance().loadProperties(file));

        // A file that cannot be read as properties is no preferences file.
        Files.writeString(file.toPath(), "general.language.language=\\u00e");
        assertNull(PreferencesManager.getInstance().loadProperties(file));
        assertNull(PreferencesManager.getInstance().loadProperties(dir.resolve("missing.prefs").toFile()));
    }
}
