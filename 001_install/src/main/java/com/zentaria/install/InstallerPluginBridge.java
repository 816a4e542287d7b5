/*
 * Declares the operations an installer uses to register and unregister its add-ins for a range of
 * external desktop applications, to check whether each application is installed, and to find and
 * check two tools' installation folders for the setup widgets. Each application has an optional
 * installed check plus a register and unregister pair, so an implementation can be called in that
 * order.
 */
package com.zentaria.install;

import java.io.File;

/**
 * Registers and unregisters the interfaces to external applications and
 * locates MATLAB and Pro/ENGINEER installations.
 */
public interface InstallerPluginBridge {

    // CapeOpen
    public void registerCapeOpenBridge(File dir);
    public void unregisterCapeOpenBridge(File dir);

    // Inventor
    public boolean isInventorInstalled();
    public void registerInventorInterface(File dir);
    public void unregisterInventorInterface(File dir);

    // SolidWork
    public boolean isSolidWorkInstalled();
    public void registerSolidWorksPlugin(File dir);
    public void unregisterSolidWorksPlugin(File dir);

    // Autocad
    public boolean isAutoCadInstalled();
    public void registerAutoCADPlugin(File dir);
    public void unregisterAutoCADInterface(File dir);

    // Pro/EngineerPlugin
    public boolean isProEInstalled();
    /**
     * This pair takes a second File, uniqueId, alongside the directory; most other register
     * methods take only one of the two.
     */
    public void registerProEPlugin(File dir, File uniqueId);
    public void unregisterProEPlugin(File dir, File uniqueId);

    // Creo Parametric plugin
    public boolean isCreoPInstalled();
    public void registerCreoPPlugin(File uniqueId);
    public void unregisterCreoPPlugin(File uniqueId);

    // Solid Edge
    public boolean isSolidEdgeInstalled();
    public void registerSolidEdgeInterface(File dir);
    public void unregisterSolidEdgeInterface(File dir);

    // Microsoft Excel
    public void registerExcelInterface(File uniqueId, boolean is64bit);
    public void unregisterExcelInterface(File uniqueId);

    // Autodesk Revit
    public boolean isRevitInstalled();
    public void registerRevitInterface(File uniqueId);
    public void unregisterRevitInterface(File uniqueId);

    // Microsoft PowerPoint
    public void registerPowerPointInterface(File uniqueId, boolean is64bit);
    public void unregisterPowerPointInterface(File uniqueId);

    // Microsoft Word
    public void registerMsWordInterface(File uniqueId, boolean is64bit);
    public void unregisterMsWordInterface(File uniqueId);

    // support for setup widgets
    public String matlabLocation();
    public boolean verifyMatlabLocation(String str);
    public String proeLocation();
    public boolean verifyProeLocation(String str);
}
