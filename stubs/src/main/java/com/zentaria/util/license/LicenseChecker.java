// Stand-in for the licence checks of the licence library, which are not part of this build (see
// the README, "stubs"). Every check answers "not licensed": no vendor string enables a licence
// type here, and no setting, file or date can change that. Reading the licence info file of an
// installation (licenseinfo.ini) is plain file reading and is done for real.
package com.zentaria.util.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Checks which licence types a vendor string enables, names the product of each vendor-string
 * flag, and reads the licence info file of an installation.
 */
public class LicenseChecker {

    /** Name of the licence info file in the root folder of an installation. */
    private static final String LICENSE_INFO_FILE = "licenseinfo.ini";

    /**
     * The licence type of each product flag of a vendor string, indexed by version (the character
     * after the two-character prefix) and group (bit 1 << group of that character), as
     * FlInstallUtil.buildVendorString sets the flags. Null where a flag names no licence type.
     */
    private static final LicenseType[][] PRODUCT_FLAGS = {
        { LicenseType.ZENTARIA, null, LicenseType.CLUSTERNODE, LicenseType.OPTIMIZATION },
        { LicenseType.CHEM, LicenseType.STRUCTURALMECHANICS, LicenseType.HEATTRANSFER, LicenseType.SUBSURFACEFLOW },
        { LicenseType.MEMS, LicenseType.ACOUSTICS, LicenseType.ACDC, LicenseType.RF },
        { LicenseType.CFD, LicenseType.PLASMA, LicenseType.MATLIB, null },
        { LicenseType.CADIMPORT, LicenseType.LLAUTOCAD, LicenseType.CATIA5, null },
        { LicenseType.PARTICLETRACING, LicenseType.GEOMECHANICS, LicenseType.MICROFLUIDICS, LicenseType.ELECTRODEPOSITION },
        { LicenseType.LLSOLIDWORKS, LicenseType.LLPROENGINEER, LicenseType.LLINVENTOR, LicenseType.LLMATLAB },
        { LicenseType.NONLINEARSTRUCTMATERIALS, LicenseType.CORROSION, LicenseType.PIPEFLOW, LicenseType.LLCREOPARAMETRIC },
        { LicenseType.FATIGUE, LicenseType.LLEXCEL, LicenseType.MIXER, LicenseType.RAYOPTICS },
        { LicenseType.LLSOLIDEDGE, LicenseType.DESIGN, LicenseType.MULTIBODYDYNAMICS, null },
        { LicenseType.SEMICONDUCTOR, LicenseType.ECADIMPORT, LicenseType.WAVEOPTICS, LicenseType.MOLECULARFLOW },
        { LicenseType.ELECTROCHEMISTRY, null, LicenseType.LLREVIT, null },
        { LicenseType.ROTORDYNAMICS, LicenseType.COMPOSITEMATERIALS, LicenseType.LLSIMULINK, LicenseType.COMSOLCOMPILER },
        { LicenseType.POROUSMEDIAFLOW, LicenseType.METALPROCESSING, LicenseType.BATTERYDESIGN, LicenseType.FUELCELLANDELECTROLYZER },
        { LicenseType.LIQUIDANDGASPROPERTIES, LicenseType.POLYMERFLOW, null, LicenseType.MODELMANAGERSERVER },
        { LicenseType.MODELMANAGER, null, LicenseType.UQ, null },
    };

    /** The licence type that the CAPE-OPEN bridge requires. */
    public static final LicenseType CAPE_OPEN = LicenseType.CHEM;

    private LicenseChecker() {
    }

    /**
     * True when the vendor string enables the licence type. No vendor string does here.
     */
    public static boolean isLicensed(String vendorString, LicenseType type) {
        return false;
    }

    /**
     * Sets the vendor string of the installed products for the licence checks of this process.
     * The checks here answer "not licensed" for any vendor string, so it is not kept.
     */
    public static void setVendorString(String vendorString) {
        // the checks do not depend on it
    }

    /**
     * The product key of a vendor-string flag (see PRODUCT_FLAGS), or null when the flag names no
     * product. A product key is the name of its licence type (LicenseType.getLicenseType).
     */
    public static String getProductKey(int version, int group) {
        if (version < 0 || version >= PRODUCT_FLAGS.length
                || group < 0 || group >= PRODUCT_FLAGS[version].length) {
            return null;
        }
        final LicenseType type = PRODUCT_FLAGS[version][group];
        return type == null ? null : type.name();
    }

    /**
     * Reads the licence info of an installation (Name, Company, LicenseNumber, Vendorstring): the
     * properties file licenseinfo.ini in the given installation folder, or the given file itself
     * when the path names a file. A missing or unreadable file gives empty properties.
     */
    public static Properties readLicenseInfo(String path) {
        final Properties properties = new Properties();
        if (path == null) {
            return properties;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            file = new File(file, LICENSE_INFO_FILE);
        }
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException e) {
            // missing, unreadable or malformed: no licence info
            properties.clear();
        }
        return properties;
    }
}
