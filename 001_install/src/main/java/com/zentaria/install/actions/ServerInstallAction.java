/*
 * Configures a server install and manages its Windows service. When server settings may be
 * changed, execute writes secondary INI files and a primary.properties file. For a primary server
 * install it also writes the admin login and roles files and a JAAS login.config. It then
 * recreates and optionally starts the service with sc.exe. preInstall stops a running service
 * through servicectrl.exe, and postInstall restarts it only if it had been running. preUninstall
 * stops and deletes the service.
 */
package com.zentaria.install.actions;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.nativejni.util.WindowsServiceUtil;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.installer.CommandExecutor;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.usermanager.security.PasswordHasher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Action for installs and uninstalling ZENTARIA server
 */
public class ServerInstallAction implements CustomTask
{
    private final FlInstaller installer;
    /**
     * Shared between preInstall and postInstall, so preInstall must run first on the same instance
     * for the restart to happen.
     */
    private boolean serviceWasRunning = false;

    public ServerInstallAction(FlInstaller installerIn)
    {
        installer = installerIn;
    }

    @Override
    public void init()
    {
    }

    @Override
    public void execute(ProgressListener progressListener, String phase)
    {
        FlInstallRegistry registry = installer.registry();
        File serverDir = installer.installDir();

        // Three cases: if allowsecondary and primary are both true, secondary INI files and
        // primary.properties are written. A non-primary install gets only the INI files. A primary
        // install without allowsecondary gets neither.
        if (installer.allowChangeServerSettings())
        {
            if (registry.getBoolean("options.service.allowsecondary") && registry.getBoolean("options.service.primary"))
            {
                IniFileUpdater.createSecondaryIniFiles(installer, serverDir);
            
                // Write the primary.properties file in the prefs directory
                Properties p = new Properties();
                p.setProperty("primaryserveruri", "ws://" + registry.getString("options.service.primaryhost") + ":" + registry.getString("options.service.port"));
                p.setProperty("serviceaccount", registry.getString("options.service.networkaccount"));
                try
                {
                    // The prefs directory is created first so the output stream below can open the
                    // file inside it.
                    FlFileUtil.createDirectories(new File(registry.getString("options.service.prefsdir")));
                    try (FileOutputStream out = new FileOutputStream(registry.getString("options.service.prefsdir") + File.separator + "primary.properties"))
                    {
                        p.store(out, new Date().toString());
                    }
                }
                catch (IOException e)
                {
                    // A write failure is only warned about and does not stop the service setup
                    // that follows.
                    FlInstallUtil.logWarning("FlInstallActions.postInstall: failed to write primary properties");
                }
            }
            else if (!registry.getBoolean("options.service.primary"))
            {
                IniFileUpdater.createSecondaryIniFiles(installer, serverDir);
            }
        }

        if (installer.allowChangeServerSettings())
        {
            // Login and roles files are written only for a primary server install, not for
            // secondaries.
            if (installer.isInstallServer() && registry.getBoolean("options.service.primary"))
            {
                writeAdminLogin();
                writeLoginConfig();
            }

            // The service is installed only on Windows, when the installer allows it and the
            // service option is on.
            if (installer.canInstallService() && registry.getBoolean("options.service") && SystemUtil.isWindows())
            {
                installWindowsService();
            }
        }
    }

    @Override
    public void preUninstall()
    {
        // Without permission to change server settings, the service is left in place.
        if (! installer.allowChangeServerSettings())
        {
            return;
        }
        FlInstallRegistry dataReposity = installer.registry();
        
        // Same conditions under which execute installs the service, so only a service this
        // installer could have created is removed.
        if (SystemUtil.isWindows() && installer.canInstallService()
            && dataReposity.getBoolean("options.service"))
        {
            uninstallService(installer);
        }
    }

    @Override
    public void postUninstall()
    { }

    @Override
    public void preInstall()
    {
        // Records whether the service was running before it was stopped, for postInstall to read.
        this.serviceWasRunning = controlService(installer, false);
    }

    @Override
    public void postInstall()
    {
        // A service that was stopped or absent before install is not started here.
        if (serviceWasRunning)
        {
            controlService(installer, true);
        }
    }

    @Override
    public void stage()
    { }

    private void writeAdminLogin()
    {
        File serverDirectory = installer.installDir();
        FlInstallRegistry dataRepository = installer.registry();
        String serverDir = serverDirectory.getAbsolutePath();
        // Each block writes one properties file keyed by the admin user name. login.properties
        // holds the hashed password and roles.properties holds the administrator role. Any
        // existing file is replaced, because the stream opens it without appending.
        if (dataRepository.getBoolean("options.service.createadmin"))
        {
            {
                Path loginFile = new File(serverDir + "/bin/tomcat/conf/login.properties").toPath();
                Properties loginProps = new Properties();
                loginProps.put(dataRepository.getString("options.service.admin"),
                        new String(PasswordHasher.hash(dataRepository.getString("options.service.admin.password").toCharArray())));
                storeProperties(loginProps, loginFile);
            }

            {
                Path rolesFile = new File(serverDir + "/bin/tomcat/conf/roles.properties").toPath();
                Properties rolesProps = new Properties();
                rolesProps.put(dataRepository.getString("options.service.admin"), "ZentariaServerAdministrator");
                storeProperties(rolesProps, rolesFile);
            }
        }
    }

    private void writeLoginConfig()
    {

        File serverDirectory = installer.installDir();
        FlInstallRegistry dataRepository = installer.registry();
        String serverDir = serverDirectory.getAbsolutePath();
        // On other platforms no login.config is written.
        if (SystemUtil.isWindows())
        {
            Path loginFile = new File(serverDir + "\\bin\\tomcat\\conf\\login.config").toPath();
            ArrayList<String> lines = new ArrayList<>();
            // With this option, two optional login modules are stacked and Windows group names are
            // mapped to server roles. Without it, a single required module is written.
            if (dataRepository.getBoolean("options.service.usewaffle"))
            {
                // Called before any role setting is read below.
                dataRepository.fillRoles();

                lines.add("ZentariaServerLogin {");
                lines.add("  waffle.jaas.WindowsLoginModule optional");
                lines.add("           principalFormat=both");
                lines.add("           roleFormat=fqn;");
                lines.add("  com.zentaria.jaas.ZentariaServiceLoginModule optional");
                lines.add("                             authenticate=true");

                // Role lists are separated by semicolons, and empty pieces such as those from ";;"
                // or an empty setting are skipped. Backslashes are doubled for the config syntax,
                // so DOMAIN\Admins becomes "DOMAIN\\Admins"=ZentariaServerAdministrator.
                String[] adminRoles = dataRepository.getString("options.service.adminrole").split(";");
                for (String role : adminRoles)
                {
                    if (!"".equals(role))
                    {
                        lines.add("\"" + role.replace("\\", "\\\\") + "\"=" + "ZentariaServerAdministrator");
                    }
                }
                // Power user, user and guest lists follow the same splitting, skipping and
                // escaping as the admin list, each mapped to its own role name.
                String[] poweruserRoles = dataRepository.getString("options.service.poweruserrole").split(";");
                for (String role : poweruserRoles)
                {
                    if (!"".equals(role))
                    {
                        lines.add("\"" + role.replace("\\", "\\\\") + "\"=" + "ZentariaServerPowerUser");
                    }
                }
                String[] userRoles = dataRepository.getString("options.service.userrole").split(";");
                for (String role : userRoles)
                {
                    if (!"".equals(role))
                    {
                        lines.add("\"" + role.replace("\\", "\\\\") + "\"=" + "ZentariaServerUser");
                    }
                }

                String[] guestRoles = dataRepository.getString("options.service.guestrole").split(";");
                for (String role : guestRoles)
                {
                    if (!"".equals(role))
                    {
                        lines.add("\"" + role.replace("\\", "\\\\") + "\"=" + "ZentariaServerGuest");
                    }
                }

                // The ";" ends the option list of the second login module, and "};" closes the
                // ZentariaServerLogin block.
                lines.add(";");
                lines.add("};");
            }
            else
            {
                // The whole configuration fits on one line, with one module marked required.
                lines.add("ZentariaServerLogin { com.zentaria.jaas.ZentariaServiceLoginModule required; };");
            }

            writeLines(lines, loginFile);
        }
    }

    private static void storeProperties(Properties props, Path outFile)
    {
        // Overwrites the target file; on failure only a warning with the file name is logged.
        try (FileOutputStream out = new FileOutputStream(outFile.toFile()))
        {
            props.store(out, "");
        }
        catch (IOException e)
        {
            FlInstallUtil.logWarning("Could not create file " + outFile.getFileName());
        }
    }

    private static void writeLines(ArrayList<String> lines, Path outFile)
    {
        // Every line ends with "\n" whatever the platform's line separator is.
        try (FileWriter writer = new FileWriter(outFile.toFile()))
        {
            for (String line : lines)
            {
                writer.write(line + "\n");
            }
        }
        catch (IOException e)
        {
            FlInstallUtil.logWarning("Could not create file " + outFile.getFileName());
        }
    }

    /**
     * Installs and starts a Windows service for Zentaria Server
     */
    private void installWindowsService()
    {
        FlInstallRegistry repository = installer.registry();
        String sc_exe = FlInstallUtil.getSystemRoot() + "\\System32\\sc.exe";
        String service_exe = getServiceExecutable(installer);
        String start_mode = repository.getString("options.service.start");
        String port = repository.getString("options.service.port");
        // With allowsecondary, the network account is used as the service account; otherwise the
        // plain service account is used.
        String user = repository.getBoolean("options.service.allowsecondary")
                ? repository.getString("options.service.networkaccount")
                : repository.getString("options.service.account");
        String password = repository.getString("options.service.password");

        // If sc.exe or the service executable is missing, nothing is run and an error is logged.
        if (new File(sc_exe).exists() && new File(service_exe).exists())
        {
            FlStringList args = new FlStringList();
            String serviceName = WinServiceHelper.serviceNameFor(installer);

            // Stop and delete run first so that create can replace an existing service of the same
            // name; their exit codes are not checked.
            args.add("stop");
            args.add(serviceName);
            CommandExecutor.execute(sc_exe, args.toArray(), true, installer.getLog(), "warning");

            args.clear();
            args.add("delete");
            args.add(serviceName);
            CommandExecutor.execute(sc_exe, args.toArray(), true, installer.getLog(), "warning");

            args.clear();
            args.add("create");
            args.add(serviceName);
            args.add("binPath=");
            // A path with spaces is wrapped in backslash-escaped quotes; for example, C:\Program
            // Files\a.exe becomes \"C:\Program Files\a.exe\". A path without spaces is passed
            // unchanged.
            args.add(service_exe.contains(" ") ? "\\\"" + service_exe + "\\\"" : service_exe);
            args.add("DisplayName=");
            args.add(getServiceDisplayName(installer));
            // A demand start mode adds no start= option, which leaves sc.exe at its default start
            // type.
            if (!"demand".equals(start_mode))
            {
                args.add("start=");
                args.add(start_mode);
            }

            boolean setPassword = false;
            // LocalSystem adds no obj= option. NetworkService and LocalService are prefixed with
            // NT AUTHORITY\, and any other account name is passed as given.
            if (!"LocalSystem".equals(user))
            {
                if ("NetworkService".equals(user) || "LocalService".equals(user))
                {
                    user = "NT AUTHORITY\\" + user;
                }
                args.add("obj=");
                args.add(user);

                setPassword = password.length() > 0;

                args.add("password=");
                if (setPassword)
                {
                    args.add(password);
                }
                else
                {
                    args.add(" unknown");
                }
            }

            int result = 0;
            // At most three attempts are made, with a one-second wait before the second and third.
            // A retry happens only when create returns 1072, which means the service deleted just
            // above is still pending removal.
            for (int retries = 0; retries < 3; ++retries)
            {
                if (retries > 0)
                {
                    try
                    {
                        FlInstallUtil.logInfo("Waiting for windows service to shut down");
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    { }
                }
                result = CommandExecutor.execute(sc_exe, args.toArray(), true, installer.getLog(), "warning", setPassword);
                if (result != 1072/*ERROR_SERVICE_MARKED_FOR_DELETE*/)
                {
                    break;
                }
            }
            // A failed create is logged, but the description command below still runs.
            if (result != 0)
            {
                FlInstallUtil.logError("Failed to create service, exit value: " + result);
            }

            args.clear();
            args.add("description");
            args.add(serviceName);
            // The description names the port for a primary server and the primary host for a
            // secondary one.
            if (!installer.isSecondary())
            {
                args.add("This service operates a web server on port " + port);
            }
            else
            {
                args.add("This service operates a secondary ZENTARIA Server connected to " + repository.getString("options.service.primaryhost"));
            }
            CommandExecutor.execute(sc_exe, args.toArray(), true, installer.getLog(), "warning");

            // The service is started only after a successful create, and only for the auto and
            // delayed-auto start modes.
            if ((result == 0) && ("auto".equals(start_mode) || "delayed-auto".equals(start_mode)))
            {
                args.clear();
                args.add("start");
                args.add(serviceName);
                result = CommandExecutor.execute(sc_exe, args.toArray(), true, installer.getLog(), "warning");
                if (result != 0)
                {
                    FlInstallUtil.logWarning("Failed to start service, exit value: " + result);
                }
            }
        }
        else
        {
            FlInstallUtil.logError("Failed to install service, sc.exe not found.");
        }
    }

    /**
     * A server install selects the secondary or primary service executable; any other install
     * selects the model manager service executable.
     */
    private static String getServiceExecutable(FlInstaller data)
    {
        File installDir = data.installDir();
        String path = installDir.getAbsolutePath();
        if (data.isInstallServer())
        {
            if (data.isSecondary())
            {
                return path + "\\bin\\win64\\comsolservicesecondary.exe";
            }
            else
            {
                return path + "\\bin\\win64\\comsolservice.exe";
            }
        }
        else
        {
            return path + "\\bin\\win64\\comsolmodelmanagerservice.exe";
        }
    }

    /**
     * The database server check comes first, so a database server install gets the model manager
     * name whatever its secondary flag is.
     */
    protected static String getServiceDisplayName(FlInstaller data)
    {
        if (data.isInstallDbServer())
        {
            return "ZENTARIA Model Manager Server " + "6.1" + " Service";
        }
        else
        {
            return "ZENTARIA Server " + "6.1" + (data.isSecondary() ? " Secondary Service" : " Service");
        }
    }

    private static void uninstallService(FlInstaller installerData)
    {
        // Runs stop and then delete without checking their results, then waits for the service to
        // shut down.
        String serviceName = WinServiceHelper.serviceNameFor(installerData);
        FlInstallUtil.logInfo("ServerTask.uninstallService");
        String sc_exe = FlInstallUtil.getSystemRoot() + "\\System32\\sc.exe";
        CommandExecutor.execute(sc_exe, new String[]{ "stop", serviceName }, true, installerData.getLog(), "warning");
        CommandExecutor.execute(sc_exe, new String[]{ "delete", serviceName }, true, installerData.getLog(), "warning");

        WinServiceHelper.waitForService(serviceName, "Waiting for ZENTARIA Server to shut down");
    }

    /**
     * Starts or stops a native Windows service using servicectrl.exe
     *
     * @param start if true the service will be started
     * @return true if the service was running before it was stopped and servicectrl succeeded
     */
    private static boolean controlService(FlInstaller installer, boolean start)
    {
        // Returns false without running anything when the service cannot be installed, on
        // non-Windows systems, or when the service option is off.
        if (!installer.canInstallService())
        {
            return false;
        }

        boolean success;
        FlInstallRegistry dataRepository = installer.registry();
        if (!SystemUtil.isWindows() || !dataRepository.getBoolean("options.service"))
        {
            return false;
        }
        success = true;

        String serviceName = WinServiceHelper.serviceNameFor(installer);
        boolean isRunning = false;
        if (!start)
        {
            try
            {
                WindowsServiceUtil.QueryServiceResult r = WinServiceHelper.queryService(serviceName);
                // Only states 2, 4 and 5 count as running; any other state, or a failed query,
                // leaves isRunning false.
                if (r.success()) switch (r.currentState)
                {
                    case 2: // start pending
                    case 4: // running
                    case 5: // continue pending
                        isRunning = true;
                        break;
                }
            }
            catch (RuntimeException e)
            {
                // A failed query is ignored.
            }
        }

        String action = start ? "start" : "stop";

        File installDir = installer.installDir();
        File servicectrl = new File(installDir, "bin/win64/servicectrl.exe");

        // servicectrl.exe receives the action, the service name, and "1" or "0" flags for
        // secondary and database server installs.
        int result = CommandExecutor.execute(servicectrl.getAbsolutePath(), new String[]{ action, serviceName, installer.isSecondary() ? "1" : "0",
            installer.isInstallDbServer() ? "1" : "0" }, true, installer.getLog(), "warning");
        if (result != 0)
        {
            success = false;
        }

        // True only when stopping a service that was running and servicectrl.exe returned 0; a
        // start call always returns false, because isRunning is never set on that path.
        return success && isRunning;
    }
}
