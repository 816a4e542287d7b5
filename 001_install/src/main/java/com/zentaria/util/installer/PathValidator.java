package com.zentaria.util.installer;

import java.io.File;

/**
 * Checks on names and paths the installer hands to the product: text must be in Latin script,
 * plus the naming of the runtime marker file and of the platforms an install set is meant for.
 */
public final class PathValidator {

    /** Registry keys of the platforms, by the platform suffix of an install set name. */
    private static final String[][] PLATFORM_KEYS = {
        { "win64", "arch.win64" },
        { "glnxa64", "arch.glnxa64" },
        { "glnxarm64", "arch.glnxarm64" },
        { "maci64", "arch.maci64" },
        { "macarm64", "arch.macarm64" },
        { "macosx", "arch.maci64", "arch.macarm64" },
        { "linux", "arch.glnxa64", "arch.glnxarm64" },
        { "maclnx", "arch.glnxa64", "arch.glnxarm64", "arch.maci64", "arch.macarm64" },
    };

    private PathValidator() {
    }

    /**
     * True when every character is Latin: ASCII, the Latin-1 and Latin Extended letters and signs,
     * any other letter of the Latin script, combining accents and general punctuation (dashes,
     * quotes). Cyrillic, Greek, CJK and other scripts make it false. Null counts as Latin.
     */
    public static boolean isLatinOnly(String text) {
        if (text == null) {
            return true;
        }
        return text.codePoints().allMatch(PathValidator::isLatin);
    }

    /**
     * True when the path, made absolute, is Latin only; a relative path is resolved against the
     * working directory, whose name counts as well.
     */
    public static boolean isLatinPath(String path) {
        if (path == null) {
            return true;
        }
        return isLatinOnly(new File(path).getAbsolutePath());
    }

    /** The name of the file that lists the installed runtime versions and their folders. */
    public static String markerFileName() {
        return "installations.properties";
    }

    /**
     * The registry keys ("arch.win64" ...) of the platforms an install set is for, from the
     * platform suffix of its name ("mph_win64", "runtime_maclnx"). A name without a platform
     * suffix gives none: the set is for every platform.
     */
    public static String[] pathsFor(String setName) {
        int underscore = setName == null ? -1 : setName.lastIndexOf('_');
        if (underscore >= 0) {
            String suffix = setName.substring(underscore + 1);
            for (String[] platform : PLATFORM_KEYS) {
                if (platform[0].equals(suffix)) {
                    String[] keys = new String[platform.length - 1];
                    System.arraycopy(platform, 1, keys, 0, keys.length);
                    return keys;
                }
            }
        }
        return new String[0];
    }

    private static boolean isLatin(int codePoint) {
        if (codePoint <= 0x024F) {
            // Basic Latin, Latin-1 Supplement, Latin Extended-A and -B
            return true;
        }
        if (codePoint >= 0x2000 && codePoint <= 0x206F) {
            // General Punctuation
            return true;
        }
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.LATIN || script == Character.UnicodeScript.INHERITED;
    }
}
