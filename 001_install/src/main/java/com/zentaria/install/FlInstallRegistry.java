/*
 * Holds every installer setting as a string in one map under dotted keys, along with four typed
 * choices kept in separate fields. populate clears the map and refills it with defaults taken from
 * the OS, the running JVM, the current version, the license types and the media kind. Booleans are
 * stored as "on"/"off" and numbers as their decimal text. The typed getters parse back and fail on
 * any key that populate did not create. fillRoles, setSecurityDefaults and updateLogFile adjust
 * groups of keys afterwards, and dump writes the whole map out sorted.
 */
package com.zentaria.install;

import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.license.LicenseFileUtil;
import com.zentaria.util.license.LicenseType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class FlInstallRegistry  {

    public static enum DocType {
        NO, SELECTED, ALL
    };
    
    /**
     * Each constant pairs a short tag with the translation key that describes it.
     */
    public static enum AppType {
        SELECTED("selectedapps", "Install_application_libraries_for_selected_products"), 
        ALL("allapps", "Install_application_libraries_for_all_products"),
        PREVIEW_SELECTED("selectedpreviews", "Install_application_library_previews_for_selected_products"),
        PREVIEW_ALL("allpreviews", "Install_application_library_previews_for_all_products"),
        NO("noapps", "Do_not_include_application_libraries");

        public final String tag;
        public final String descr;
        
        AppType(String tag_, String descr_) {
            tag=tag_;
            descr=descr_;
        }
        /**
         * getTags and getDescriptions both follow values() order, so index i in one array matches
         * index i in the other.
         */
        public static String[] getTags() {
            return Arrays.asList(AppType.values()).stream().map(a -> a.tag).toArray(String[]::new);
        }
        public static String[] getDescriptions() {
            return Arrays.asList(AppType.values()).stream().map(a -> a.descr).toArray(String[]::new);
        }
    };

    /**
     * getBoolean compares against ON_VALUE, so any other stored text, such as "true", reads back
     * as false.
     */
    public static final String ON_VALUE="on";
    public static final String OFF_VALUE="off";
    private final HashMap<String,String> values = new HashMap<>();

    /**
     * These four live outside the map, so populate does not reset them. They keep their last
     * values across repopulation.
     */
    private DocType docType = DocType.SELECTED;
    private AppType appType = AppType.SELECTED;
    private MicrosoftProductRegType msProductRegType = MicrosoftProductRegType.NOTSET;
    private MicrosoftProductRegType msProductRegTypeAlt = MicrosoftProductRegType.NOTSET;
    // Constructor
    public FlInstallRegistry(DvdInfo dvdInfo) {
        populate(dvdInfo);
    }
    /**
     * Overwrites any earlier value. A null value still counts as present for containsKey and
     * checkKey.
     */
    public void setString(String key, String value) {
        values.put(key, value);
    }
    public void setBoolean(String key, boolean value) {
        values.put(key, value ? FlInstallRegistry.ON_VALUE : FlInstallRegistry.OFF_VALUE);
    }
    public void setInt(String key, int value) {
        values.put(key, String.valueOf(value));
    }
    public void setLong(String key, long value) {
        values.put(key, String.valueOf(value));
    }
    public void setDouble(String key, double value) {
        values.put(key, String.valueOf(value));
    }
    public boolean getBoolean(String key) {
        checkKey(key);
        return values.get(key).equals(ON_VALUE);
    }

    /**
     * Parses the stored text, so a key holding "" or "on" throws NumberFormatException.
     */
    public int getInt(String key) {
        checkKey(key);
        return Integer.parseInt(values.get(key));
    }

    public long getLong(String key) {
        checkKey(key);
        return Long.parseLong(values.get(key));
    }

    public double getDouble(String key) {
        checkKey(key);
        return Double.parseDouble(values.get(key));
    }
    public String getString(String key) {
        checkKey(key);
        return values.get(key);
    }
    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /**
     * Unchecked, so a key that was never populated stops the caller. Code reading optional keys
     * tests containsKey first.
     */
    protected void checkKey(String key) {
        if (!values.containsKey(key)) throw new RuntimeException("No key '"+key+"' in registry.");
    }
    
    /**
     * Clearing first means every call resets all keys, including values stored earlier through the
     * setters, back to defaults.
     */
    public void populate(DvdInfo dvdInfo){
        values.clear();
        
        // Both the JVM's os.arch text and SystemUtil's numeric code are stored, under separate
        // keys.
        final String arch = System.getProperty("os.arch");
        final int arch_type = SystemUtil.getArch();
        // General system/environement settings
        setString("system.arch", archName());
        setInt("system.arch.type", arch_type);
        setString("system.arch.name", arch);
        setString("system.arch.datamodel", System.getProperty("sun.arch.data.model"));
        setString("system.win32.desktop", SystemUtil.getAllUsersDesktop());
        setString("system.win32.startmenu", SystemUtil.getAllUsersStartMenuPrograms());
        // Paths
        setString("path.setup", SystemUtil.getCsRoot());
        // Paths start empty. Only the setup root and the default MATLAB location are looked up
        // now.
        setString("path.installation", "");
        setString("path.old.installation", "");
        setString("path.old.installation.default", "");
        setString("path.matlab", "");
        setString("path.matlab.default", FlInstallUtil.getMatlabLocation());
        setString("path.old.matlab", "");
        setString("path.proe", "");
        setString("path.update", "");
        setBoolean("path.updatecurrent", false);
        // Version info
        final FlVersion currentVersion = FlVersion.currentVersion();
        setString("version.name", currentVersion.name());
        setInt("version.major", currentVersion.major());
        setInt("version.build", currentVersion.build());
        setString("version.old.name", "");
        // The old-version keys exist from the start, so getInt on them returns -1 until something
        // replaces them.
        setInt("version.old.major", -1);
        setInt("version.old.build", -1);
        // License info
        setBoolean("license.istrial", false);
        setString("license.paid", "");
        setString("license.trial", "");
        setString("license.user.name", System.getProperty("user.name"));
        setString("license.user.company", "");
        setString("license.licno", "");
        setString("license.lictype", "");
        setString("license.vendorstr", "");
        setString("license.old.vendorstr", "");
        setString("license.datfile", "");
        setString("license.inifile", "");
        setString("license.port", "");
        setString("license.host", "");

        // Installed products
        LicenseType[] vals=LicenseType.values();
        // One boolean per LicenseType constant, keyed "license." plus its toString, and every one
        // starts off.
        for(int i=0;i<vals.length;i++) {
            String p=vals[i].toString();
            setBoolean("license."+p, false);
        }
        // Architecture
        setBoolean("arch.glnxa64", arch_type == 9);
        setBoolean("arch.glnxarm64", arch_type == 8);
        setBoolean("arch.maci64", arch_type == 12);
        setBoolean("arch.macarm64", arch_type == 7);
        setBoolean("arch.win64", arch_type == 10);
        // Feature related
        setBoolean("feature.repair", false);
        setString("feature.doclocale", "en_US");
        // Install options
        setBoolean("options.shortcut.desktop", SystemUtil.isWindows());
        setBoolean("options.shortcut.startmenu", SystemUtil.isWindows());
        setBoolean("options.shortcut.linuxlauncher", SystemUtil.isLinux);
        setBoolean("options.shortcut.symlinks", SystemUtil.isLinuxAdmin());
        setBoolean("options.installclient", true);
        setBoolean("options.firewall", SystemUtil.isWindows());
        setBoolean("options.fileassoc.fl", SystemUtil.isWindows());
        // License manager options
        setBoolean("options.licmanager.install", false);
        setBoolean("options.licmanager.enabled", true);
        setBoolean("options.licmanager.nsl", false);
        setString("options.licmanager.username", "");
        // Non-Windows gets a /var/tmp path built from the lowercased latestVersionFolder. Windows
        // starts empty so that updateLogFile can fill it in.
        setString("options.licmanager.logfile", SystemUtil.isWindows ? "" : "/var/tmp/"+InstallConstants.latestVersionFolder.toLowerCase(Locale.ENGLISH)+".log");
        setBoolean("options.licmanager.local", false);
        setBoolean("options.licmanager.lmdown", false);
        setBoolean("options.licmanager.lmremove", false);
        setString("options.licmanager.user", "");
        setString("options.licmanager.group", "");
        // Other options
        setBoolean("options.directx", SystemUtil.isWindows() && !dvdInfo.isDbServer());
        setBoolean("options.netframework", SystemUtil.isWindows() && !dvdInfo.isDbServer());
        setBoolean("options.clearsettings", false);
        setBoolean("options.checkupdate", false);
        setBoolean("options.checkupdatepostinstall", true);
        setBoolean("options.manualupdate", false);
        setString("options.manualupdate.file", "");
        setString("options.manualupdate.installsets", "");
        setString("options.manualupdate.patchver", "");
        setBoolean("options.proxy", false);
        setString("options.proxy.port", "");
        setString("options.proxy.host", "");
        setString("options.proxy.user", "");
        setString("options.proxy.password", "");
        setString("options.jrechoose","builtin");
        setString("options.jre","");
        setString("options.jre.default",defaultJreDir());
        // Modify install
        setBoolean("options.modify.download", true);
        setString("options.modify.dvdpath", "");
        setBoolean("options.llexcel.allusers", false);
        // Server settings
        setBoolean("options.service", SystemUtil.isWindows);
        setBoolean("options.service.primary", true);
        setString("options.service.start","auto");
        setString("options.service.account", "LocalService");
        // Left empty when InstallUtil.skipNetworkServiceAccount() is true.
        setString("options.service.networkaccount", InstallUtil.skipNetworkServiceAccount() ? "" : "NetworkService");
        setString("options.service.port", dvdInfo.isDbServer() ? "8181" : "2036");
        setString("options.service.sslport", "2037");
        setString("options.service.password", "");
        setBoolean("options.service.createadmin", true);
        setBoolean("options.service.usewaffle", false);
        // The role keys start null and fillRoles replaces them.
        setString("options.service.adminrole", null);
        setString("options.service.poweruserrole", null);
        setString("options.service.userrole", null);
        setString("options.service.guestrole", null);
        setBoolean("options.setsecuritypolicy", false);
        // Security keys come from setSecurityDefaults, so that group can be reset later on its
        // own.
        setSecurityDefaults();
        // Secondary Server Settings
        setBoolean("options.service.allowsecondary", false);
        setString("options.service.prefsdir", "");
        setString("options.service.primaryport", dvdInfo.isDbServer() ? "8181" : "2036");
        String primaryHostName="localhost";
        // Uses the local canonical host name. If the host cannot be resolved it stays "localhost".
        try {
            primaryHostName=InetAddress.getLocalHost().getCanonicalHostName();
        } catch(UnknownHostException e) {
        }
        setString("options.service.primaryhost", primaryHostName);
        // Administrator's user credentials
        String localAdmin=System.getProperty("user.name");
        try {
            // Looks the account up through the default filesystem's principal service. Any failure
            // leaves the plain user.name value in place.
            localAdmin = FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(localAdmin).getName();
        } catch(Throwable t) {
        }
        if (localAdmin == null || "".equals(localAdmin) || localAdmin.contains("$")) 
            localAdmin ="administrator";
        else if(localAdmin.contains("\\")) {
            String[] segments=localAdmin.split("\\\\");
            localAdmin=segments[segments.length-1];
        }
        setString("options.service.admin", localAdmin);
        setString("options.service.admin.password", "");
        setString("options.service.admin.passwordconfirm", "");
        // GUI settings
        setString("gui.language", "en_US");
        setString("gui.defaultfont", "");
        // Runtime installer
        if (dvdInfo.isRuntime()) {
            setBoolean("registerll", LicenseInstallChecks.hasAnyLicense());
            setBoolean("ll_auto", LicenseInstallChecks.isProductInstalled(LicenseType.LLAUTOCAD));
            setBoolean("ll_inv", LicenseInstallChecks.isProductInstalled(LicenseType.LLINVENTOR));
            setBoolean("ll_creo", LicenseInstallChecks.isProductInstalled(LicenseType.LLCREOPARAMETRIC));
            setBoolean("ll_solide", LicenseInstallChecks.isProductInstalled(LicenseType.LLSOLIDEDGE));
            setBoolean("ll_soildw", LicenseInstallChecks.isProductInstalled(LicenseType.LLSOLIDWORKS));
            setBoolean("ll_revit", LicenseInstallChecks.isProductInstalled(LicenseType.LLREVIT));
            setString("autorun",RuntimeInstallerSettings.isAutoModify()?"run":"");
        }
        // These keys exist only for DB-server media.
        if (dvdInfo.isDbServer()) {
            setBoolean("postgresql",false);
            setBoolean("solr",false);
        }
    }

    /**
     * Fills only the roles that are still null, so a role already set is kept. Each value is the
     * localized local group name returned by SystemUtil for a built-in group.
     */
    public void fillRoles() {
        if (getString("options.service.adminrole")==null) setString("options.service.adminrole",SystemUtil.getLocalizedGroupName("BUILTIN\\Administrators"));
        if (getString("options.service.poweruserrole")==null) setString("options.service.poweruserrole",SystemUtil.getLocalizedGroupName("BUILTIN\\Power Users"));
        if (getString("options.service.userrole")==null) setString("options.service.userrole",SystemUtil.getLocalizedGroupName("BUILTIN\\Users"));
        if (getString("options.service.guestrole")==null) setString("options.service.guestrole",SystemUtil.getLocalizedGroupName("BUILTIN\\Guests"));
    }
    
    /**
     * Overwrites only the security.* keys and leaves every other setting alone. filepermission is
     * stored as text, not as on/off.
     */
    public void setSecurityDefaults() {
        setBoolean("security.zentaria.allowbatch", true);
        setBoolean("security.zentaria.allowexternalprocess", false);
        setBoolean("security.zentaria.allowexternallibraries", false);
        setBoolean("security.zentaria.allowexternalmatlab", false);
        setBoolean("security.zentaria.allowmethods", true);
        setBoolean("security.zentaria.allowapplications", true);
        setBoolean("security.external.enable", true);
        setBoolean("security.external.propertypermission", false);
        setBoolean("security.external.runtimepermission", false);
        setString("security.external.filepermission", "limited");
        setBoolean("security.external.socketpermission", false);
        setBoolean("security.external.netpermission", false);
        setBoolean("security.external.reflectpermission", false);
        setBoolean("security.external.securitypermission", false);
    }
    
    /**
     * Acts only on Windows and only when the log file key is still empty. Any path already set is
     * kept; otherwise the path is built under the ProgramData environment directory.
     */
    public void updateLogFile(String paths) {
        if(SystemUtil.isWindows && getString("options.licmanager.logfile").length()==0) {
            String pd=SystemUtil.getEnvironmentVariable("ProgramData");
            setString("options.licmanager.logfile", pd+"\\COMSOL\\"+InstallConstants.latestVersionFolder.toLowerCase(Locale.ENGLISH)+".log");
        }
    }

    public String identity(String key) {
        return key;
    }
    
    /**
     * True only when the stored vendor string is non-null and LicenseFileUtil accepts it. An empty
     * string depends on that check.
     */
    public boolean hasVendor() {
        String v=getString("license.vendorstr");
        if (v!=null && LicenseFileUtil.isValidVendor(v)) return true;
        return false;
    }

    /**
     * Any Throwable from SystemUtil yields "" instead of propagating.
     */
    private static final String archName() {
        try {
            return SystemUtil.getArchName().toLowerCase(Locale.ENGLISH);
        } catch(Throwable t) {
            return "";
        }
    }

    public void setDocType(DocType t) {
        docType = t;
    }

    public DocType getDocType() {
        return docType;
    }
    
    public void setAppType(AppType t) {
        appType = t;
    }

    public AppType getAppType() {
        return appType;
    }

    public void setMsProductRegType(MicrosoftProductRegType type) {
        msProductRegType = type;
    }
    public MicrosoftProductRegType getMsProductRegType() {
        return msProductRegType;
    }

    public void setMsProductRegTypeAlt(MicrosoftProductRegType type) {
        msProductRegTypeAlt = type;
    }
    public MicrosoftProductRegType getMsProductRegTypeAlt() {
        return msProductRegTypeAlt;
    }
    
    /**
     * Returns "" when no VM options are configured; otherwise the options with the JVM suffix
     * removed by JreUtil.
     */
    private String defaultJreDir() {
        String jvm=RuntimeInstallerSettings.getVmOptions();
        if(!jvm.isEmpty()) return JreUtil.stripJvmSuffix(jvm);
        return "";
    }
    
    /**
     * Keys are sorted, so the output is stable, one "key=value" line per key. Any key containing
     * ".password" prints asterisks instead of its value, and a null value prints as "null".
     */
    public String dump() {
        String[] keys=values.keySet().toArray(new String[0]);
        StringBuffer sb = new StringBuffer();
        Arrays.sort(keys);
        for(int i=0;i<keys.length;i++) {
            if(keys[i].contains(".password")) sb.append(keys[i]).append("=").append("*********").append('\n');
            else sb.append(keys[i]).append("=").append(getString(keys[i])).append('\n');
        }
        return sb.toString();
    }
    
    @Override
    public String toString() {
        return dump();
    }

}
