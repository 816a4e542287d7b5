// Stand-in for the licence checks of the licence library, which are not part of this build (see
// the README, "stubs"). Every check answers "not licensed" / "not valid": no vendor string is
// valid here, and no setting, file or date can change that.
package com.zentaria.util.license;

/**
 * Checks on the vendor string of a licence: whether it is valid, a trial, a passcode licence, and
 * whether it allows a multiphysics installation.
 */
public class LicenseFileUtil {

    private LicenseFileUtil() {
    }

    /**
     * True when the vendor string is a valid one. Never here.
     */
    public static boolean isValidVendor(String vendorString) {
        return false;
    }

    /**
     * True when the vendor string is that of a valid trial licence. Never here.
     */
    public static boolean isTrial(String vendorString) {
        return false;
    }

    /**
     * True when the vendor string is that of a valid passcode licence. Never here.
     */
    public static boolean isPasscodeLicense(String vendorString) {
        return false;
    }

    /**
     * True when the vendor string is that of a valid licence that allows a multiphysics
     * installation. Never here.
     */
    public static boolean allowsMultiphysics(String vendorString) {
        return false;
    }
}
