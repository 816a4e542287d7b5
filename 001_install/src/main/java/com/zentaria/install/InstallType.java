package com.zentaria.install;

import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.IOException;

public enum InstallType {
    UNKNOWN, MULTIPHYSICS, SERVER;
    public boolean isServer() {
        return (this==InstallType.SERVER);
    }
    public boolean isMultiphysics() {
        return (this==InstallType.MULTIPHYSICS);
    }
    /**
     * UNKNOWN also maps to Multiphysics.
     */
    static String typeName(InstallType it) {
        return (it==SERVER)?"Server":"Multiphysics";
    }
    /**
     * The server check runs first, so a root with both subfolders is detected as SERVER.
     */
    public static InstallType detect(File zentariaRoot) {
        // a 'server' subfolder marks a server installation
        if(FlFileUtil.isDirectory(new File(zentariaRoot,"server"))) return SERVER;
        // a 'plugins' subfolder marks a Multiphysics installation
        if(FlFileUtil.isDirectory(new File(zentariaRoot,"plugins"))) return MULTIPHYSICS;
        // otherwise look for a 'server_' set in isl.dat
        try {
            String[] lines=FlFileUtil.readLines(new File(zentariaRoot,"uninstall/isl/isl.dat"));            
            for(String l:lines) {
                if(l.startsWith("server_")) return SERVER;
            }
        } catch(IOException ex) {
            // unreadable set list: fall back to Multiphysics
        }
        // neither 'plugins' subfolder nor 'server_' set
        return MULTIPHYSICS;
    } 
    public static boolean hasInstallDir(File zentariaRoot) {
        // True only when the DVD info read from this path has the regular type.
        String path=zentariaRoot.getAbsolutePath();
        return FlInstallUtil.readDvdInfo(path).isRegular();
    }
}
