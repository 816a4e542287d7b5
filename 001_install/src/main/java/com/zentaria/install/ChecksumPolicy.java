package com.zentaria.install;

/**
 * Whether downloaded archives are checked against the checksums of the media. The check is on
 * unless the system property cs.skipchecksum is true.
 */
public class ChecksumPolicy {

    public static boolean isVerificationDisabled() {
        return Boolean.getBoolean("cs.skipchecksum");
    }
}
