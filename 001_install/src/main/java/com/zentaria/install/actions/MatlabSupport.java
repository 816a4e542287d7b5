package com.zentaria.install.actions;

import com.zentaria.install.FlInstaller;

import java.io.File;

/**
 * What MATLAB needs to find the functions of the installation.
 */
class MatlabSupport {

    /**
     * The pathdef.m line that adds the installation's mli folder to the MATLAB path.
     */
    static String pathdefEntry() {
        File mliDir = new File(FlInstaller.installer.installDir(), "mli");
        return "     '" + mliDir.getAbsolutePath() + ";', ...";
    }
}
