/*
 * Tests three InstallUtil helpers: parsePort for a port field, parseRoles for sorting typed role
 * names into three RoleAssignments lists, and editPathdef for putting an entry at the head of a
 * pathdef.m path list.
 */
package com.zentaria.install;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentaria.systemutils.SystemUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallUtilTest {

    @Test
    void parsePortTakesOnlyAPortNumber() {
        // Surrounding blanks are ignored; 65535 is the largest accepted port.
        assertEquals(2036, InstallUtil.parsePort(" 2036 "));
        assertEquals(65535, InstallUtil.parsePort("65535"));
        // Null, empty, zero, above 65535, negative, with a letter or too many digits: each gives
        // -1.
        for (String bad : new String[] { null, "", "0", "65536", "-1", "20a6", "123456" }) {
            assertEquals(-1, InstallUtil.parsePort(bad), bad);
        }
    }

    @Test
    void parseRolesOffWindowsFindsNoGroupAndNamesThoseOfOtherRoles() {
        // Skipped on Windows, where the group lookup can find groups.
        assumeFalse(SystemUtil.isWindows);
        InstallUtil.RoleAssignments assigned = new InstallUtil.RoleAssignments();
        InstallUtil.RoleAssignments elsewhere = new InstallUtil.RoleAssignments();
        InstallUtil.RoleAssignments notFound = new InstallUtil.RoleAssignments();
        // Input is split on ';', empty pieces are dropped and "ADMINS" counts as a repeat of
        // "Admins", keeping the first spelling; "users" matches "Users" of another role, case
        // ignored, so it also goes to elsewhere; the null role entry is accepted.
        InstallUtil.parseRoles(" Admins;users;;ADMINS ", new String[] { "Users;Guests", null },
                assigned, elsewhere, notFound);
        assertEquals(List.of(), assigned.roles);
        assertEquals(List.of("Admins", "users"), notFound.roles);
        assertEquals(List.of("users"), elsewhere.roles);
        // The not-found names joined with ';' in their input order.
        assertEquals("Admins;users", notFound.toRoleString());

        // Nothing typed: nothing is sorted anywhere.
        InstallUtil.parseRoles(null, null, assigned, elsewhere, notFound);
        // The 2 is the earlier result: a null input adds nothing and the lists are not cleared.
        assertEquals(2, notFound.roles.size());
    }

    @Test
    void editPathdefPutsTheEntryFirstInThePathList(@TempDir Path dir) throws Exception {
        String entry = "     '/opt/zentaria/mli;', ...";
        // Marker, Windows line ends, a Latin-1 byte and an old copy of the entry.
        Path marked = dir.resolve("pathdef.m");
        // Written as ISO-8859-1 so the ö is one byte, checking that the file is read and written
        // back in the same encoding.
        Files.write(marked, ("p = [...\r\n%%% BEGIN ENTRIES %%%\r\n     '/home/j\u00f6rg;', ...\r\n" + entry
                + "\r\n%%% END ENTRIES %%%\r\n];\r\n").getBytes(ISO_8859_1));
        InstallUtil.editPathdef(entry, marked.toFile());
        // The old copy of the entry is removed, the entry now follows the BEGIN marker, and the
        // CRLF line ends are kept.
        assertEquals("p = [...\r\n%%% BEGIN ENTRIES %%%\r\n" + entry + "\r\n     '/home/j\u00f6rg;', ...\r\n"
                + "%%% END ENTRIES %%%\r\n];\r\n", new String(Files.readAllBytes(marked), ISO_8859_1));

        // Without the marker the entry goes right after "p = [".
        Path plain = Files.writeString(dir.resolve("plain.m"), "p = [...\n     '/a;', ...\n];\n");
        InstallUtil.editPathdef(entry, plain.toFile());
        // A file with LF line ends keeps LF.
        assertEquals("p = [...\n" + entry + "\n     '/a;', ...\n];\n", Files.readString(plain));

        // No path list: an error, and the file stays as it was.
        Path broken = Files.writeString(dir.resolve("broken.m"), "function p = pathdef\n");
        // Throws IOException when no path list is found.
        assertThrows(IOException.class, () -> InstallUtil.editPathdef(entry, broken.toFile()));
        assertEquals("function p = pathdef\n", Files.readString(broken));
    }
}
