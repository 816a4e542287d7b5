/*
 * Answers install-time questions about licenses and about which host programs are present on the
 * machine, using static checks that keep no state. Product detection hands each license type to
 * the matching probe on the InstallUtil singleton. The license checks first ask whether
 * RuntimeInstallerSettings reports a runtime installer; if it does, only the license names it
 * lists count.
 */
package com.zentaria.install;

import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.license.LicenseType;

import java.util.Collection;

public class LicenseInstallChecks {

    /**
     * License types with no case of their own fall to default and report not installed. LLMATLAB
     * counts as installed whenever matlabLocation returns a non-null path.
     */
    public static boolean isProductInstalled(LicenseType licenseType) {
        switch (licenseType) {
            case LLMATLAB:
                return InstallUtil.getInstance().matlabLocation() != null;
            case LLAUTOCAD:
                return InstallUtil.getInstance().isAutoCadInstalled();
            case LLINVENTOR:
                return InstallUtil.getInstance().isInventorInstalled();
            case LLPROENGINEER:
                return InstallUtil.getInstance().isProEInstalled();
            case LLSOLIDEDGE:
                return InstallUtil.getInstance().isSolidEdgeInstalled();
            case LLSOLIDWORKS:
                return InstallUtil.getInstance().isSolidWorkInstalled();
            case LLCREOPARAMETRIC:
                return InstallUtil.getInstance().isCreoPInstalled();
            case LLREVIT:
                return InstallUtil.getInstance().isRevitInstalled();
            default:
                return false;
        }
    }

    /**
     * Inside a runtime installer the enum name must be listed, for example "LLREVIT". Outside one,
     * every type is available on Windows, and on other platforms only LLMATLAB is.
     */
    public static boolean isLicenseAvailable(LicenseType licenseType) {
        boolean licensed = true;
        if (RuntimeInstallerSettings.isRuntimeInstaller()) {
            Collection<String> availableLicenses = RuntimeInstallerSettings.getRuntimeInstallerLicenses();
            licensed = availableLicenses.contains(licenseType.name());
        } else if (SystemUtil.isWindows()) {
            licensed = true;
        } else if (licenseType == LicenseType.LLMATLAB) {
            licensed = true;
        } else {
            licensed = false;
        }
        return licensed;
    }

    /**
     * Returns true outside a runtime installer. Inside one, at least one of the two names must be
     * listed.
     */
    public static boolean isProEOrMatlabLicensed() {
        boolean licensed = true;
        if (RuntimeInstallerSettings.isRuntimeInstaller()) {
            Collection<String> availableLicenses = RuntimeInstallerSettings.getRuntimeInstallerLicenses();
            licensed = availableLicenses.contains(LicenseType.LLPROENGINEER.name()) || availableLicenses.contains(LicenseType.LLMATLAB.name());
        }
        return licensed;
    }

    /**
     * Outside a runtime installer this returns false, although the other checks treat that case as
     * licensed.
     */
    public static boolean hasAnyLicense() {
        boolean licensed = false;
        if (RuntimeInstallerSettings.isRuntimeInstaller()) {
            licensed = !RuntimeInstallerSettings.getRuntimeInstallerLicenses().isEmpty();
        }
        return licensed;
    }
}
