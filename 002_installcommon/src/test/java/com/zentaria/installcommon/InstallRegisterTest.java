/*
 * Builds minimal 256-byte executables and checks that isApplication64Bit answers true for a PE
 * signature followed by the x64 machine code 0x8664. It must answer false for the x86 code, for
 * another signature and for a missing file.
 */
package com.zentaria.installcommon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallRegisterTest {

    /** A file with a DOS header pointing at a PE signature and the machine field after it. */
    private static File exe(Path dir, String name, String signature, int machine) throws Exception {
        ByteBuffer bytes = ByteBuffer.allocate(0x100).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 0x3c of the DOS header holds the file offset of the PE signature, here 0x80. The
        // two-byte machine field follows the four-byte signature at 0x84.
        bytes.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3c, 0x80);
        bytes.put(0x80, signature.getBytes("US-ASCII")).putShort(0x84, (short) machine);
        return Files.write(dir.resolve(name), bytes.array()).toFile();
    }

    @Test
    void isApplication64BitReadsTheMachineOfThePeHeader(@TempDir Path dir) throws Exception {
        InstallRegister register = new InstallRegister();
        assertTrue(register.isApplication64Bit(exe(dir, "x64.exe", "PE\0\0", 0x8664)));
        assertFalse(register.isApplication64Bit(exe(dir, "x86.exe", "PE\0\0", 0x014c)));
        assertFalse(register.isApplication64Bit(exe(dir, "old.exe", "NE\0\0", 0x8664)));
        assertFalse(register.isApplication64Bit(dir.resolve("missing.exe").toFile()));
    }
}
