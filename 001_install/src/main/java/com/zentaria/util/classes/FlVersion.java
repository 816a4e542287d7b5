package com.zentaria.util.classes;

/**
 * A product version: its name (e.g. "ZENTARIA 6.1"), its major (patch) number and its build number.
 * The current version, the one this installer installs, is set here and nowhere else.
 * <p>
 * The full numerical version is the short name, major and build joined by dots, e.g. "6.1.0.252".
 * It is what the media carry as the first line of archives/size and in the disc markers.
 */
public final class FlVersion {

    /** The version this installer installs. */
    private static final FlVersion CURRENT = new FlVersion("ZENTARIA 6.1", 0, 252, "release-6.1");

    private final String name;
    private final int major;
    private final int build;
    private final String branch;

    private FlVersion(String name, int major, int build, String branch) {
        this.name = name;
        this.major = major;
        this.build = build;
        this.branch = branch;
    }

    public static FlVersion currentVersion() {
        return CURRENT;
    }

    /**
     * @return the current version as "shortname.major.build", e.g. "6.1.0.252"
     */
    public static String currentFullNumericalVersion() {
        return CURRENT.shortName() + "." + CURRENT.major + "." + CURRENT.build;
    }

    /**
     * @return the current version as people read it, e.g. "ZENTARIA 6.1" or "ZENTARIA 6.1a"
     */
    public static String currentVersionString() {
        return CURRENT.name + CURRENT.ext();
    }

    /**
     * The short name is the last word of a version name: "ZENTARIA 6.1" gives "6.1".
     */
    public static String nameToShortName(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        return trimmed.substring(trimmed.lastIndexOf(' ') + 1);
    }

    /**
     * @return the version name, e.g. "ZENTARIA 6.1"
     */
    public String name() {
        return name;
    }

    public int major() {
        return major;
    }

    public int build() {
        return build;
    }

    /**
     * @return the development branch the version was built from
     */
    public String branch() {
        return branch;
    }

    /**
     * The letter of a patch release: major 1 gives "a", major 2 gives "b", any other nothing.
     */
    public String ext() {
        if (major == 1) {
            return "a";
        } else if (major == 2) {
            return "b";
        }
        return "";
    }

    /**
     * @return the short name, e.g. "6.1"
     */
    public String shortName() {
        return nameToShortName(name);
    }

    /**
     * @return the short name with the patch letter, e.g. "6.1" or "6.1a"
     */
    public String shortNameWithExt() {
        return shortName() + ext();
    }

    /**
     * The name with patch letter, without spaces and dots: "ZENTARIA 6.1" gives "ZENTARIA61".
     */
    public String compressedName() {
        return (name + ext()).replace(" ", "").replace(".", "");
    }
}
