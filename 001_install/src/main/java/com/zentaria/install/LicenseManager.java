/*
 * Builds license files for the installer and checks them through the native FlLicense library.
 * Each LicenseProvider subclass turns one kind of input (a passcode, a license file, port/host
 * pairs, a trial or an activation key) into a license file path in readLicense. obtainLicense
 * wraps that step with serial blocking, then reopens the path in a separate LicenseManager to read
 * its license numbers and vendor strings into LicenseEntry records that later lookups choose from.
 * Static helpers write server license files, filter license files, add a vendor options file for
 * user-based licenses, and pass activation requests to the library, rethrowing native errors as
 * FlInstException.
 */
package com.zentaria.install;

import com.zentaria.nativejni.FlNativeException;
import com.zentaria.nativejni.util.FlLicense;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseChecker;
import com.zentaria.util.license.LicenseFileUtil;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.CollectionUtil;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlStringUtil;
import com.zentaria.util.methods.PluginUtil;
import com.zentaria.util.installer.PathValidator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

/**
 * Load the Zentaria license library and expose some of its functionality.
 */
public class LicenseManager
{
    /**
     * Name of the options file that updateLicenseFile writes into the same directory as the
     * license file.
     */
    private static final String OPTIONS_FILE_NAME = "LMCOMSOL.opt";
    /**
     * Any license line containing this text gets an options="..." attribute pointing at the
     * options file.
     */
    private static final String VENDOR_KEYWORD = "VENDOR LMCOMSOL";
    /**
     * Plain substring marker: hasUserBasedLicense looks for it in the license file, and
     * updateLicenseFile uses it to pick the feature records that need an INCLUDE line.
     */
    private static final String USER_BASED_KEYWORD = "USER_BASED";

    /**
     * Native license object that every instance method delegates to; both constructors assign it
     * again.
     */
    private FlLicense license = FlLicense.getInstance();

    public static final String LICENSE_MANAGER_NAME = "ZENTARIA License Manager";
    public static final String LICENSE_MANAGER_ID = "lmcomsol";
    public static final String LICENSE_TYPE_TRIAL = "trial";
    public static final String LICENSE_TYPE_ACTIVATION = "activation";
    public static final String LICENSE_TYPE_THREE_SERVER = "threeserver";
    public static final String LICENSE_TYPE_PORT_AT_HOST = "port@host";
    public static final String LICENSE_TYPE_PASSCODE = "passcode";
    public static final String LICENSE_TYPE_LICENSE_FILE = "licfile";

    /**
     * Package-private; the static helpers and the providers use it to reach the object from
     * FlLicense.getInstance(), which clearLicenses can then reset.
     */
    LicenseManager()
    {
        license = FlLicense.getInstance();
    }

    /**
     * Opens the license at the given path in its own FlLicense, which is how loadEntries and
     * writeServerLicense read back the numbers of a file they just produced.
     */
    public LicenseManager(String pathname)
    {
        license = new FlLicense(pathname);
    }

    /**
     * Must run before any license entries are loaded; obtainLicense calls it as its first step.
     */
    public static void loadLibrary()
    {
        FlLicense.loadUtil();
    }

    /**
     * The providers call this on a new default manager before they verify a passcode or start an
     * activation.
     */
    public void clearLicenses()
    {
        license.clear(true);
    }

    public String getVendorString(String sLicenseID)
    {
        return license.getVendorString(sLicenseID);
    }

    public String getCompilerVendorString()
    {
        return license.getCompilerVendorString();
    }

    public String[] getAllLicenseNumbers()
    {
        return license.getAllLicenseNumbers(true);
    }

    /**
     * Returns lic when it is one of the license numbers, and otherwise the first number, so an
     * unknown hint still gives a result: numbers {"A","B"} with lic "C" give "A". With no numbers
     * the loop does nothing and the method throws.
     */
    public String findLicenseNumber(String lic) throws FlNativeException
    {
        String lic_num[] = getAllLicenseNumbers();
        for (int i = 0 ; i < lic_num.length; i++)
        {
            if (lic_num[i].equals(lic))
                return lic_num[i];
        }
        if (lic_num.length == 0)
        {
            throw new FlNativeException("License_does_not_contain_any_license_numbers.");
        }
        return lic_num[0];
    }

    /**
     * clf gets both arguments unchanged; only the native message text is carried over into the
     * FlInstException.
     */
    public boolean checkLicenseFeature(String conf, String lic_num) throws FlInstException
    {
        try
        {
            return license.clf(conf, lic_num);
        }
        catch (FlNativeException e1)
        {
            throw new FlInstException(e1.getMessage());
        }
    }

    /**
     * Template for one source of a license. Subclasses implement readLicense and may override
     * prepareLicense, validate, handleError, isAutomatic and createRequest. obtainLicense must
     * succeed before any getter below is used, because the getters read entries without a check.
     */
    public static abstract class LicenseProvider
    {
        // A license may contain several license numbers; each entry can be
        // enabled or disabled individually.

        static class LicenseEntry
        {
            /**
             * Number as returned by getAllLicenseNumbers; lookups in this class compare against it
             * with equals.
             */
            String licenseNumber;
            /**
             * Vendor string for this number, as returned by getLicenseValue.
             */
            String licenseText;
            /**
             * True when LicenseChecker reports the vendor string as licensed for
             * LicenseType.MODELMANAGERSERVER.
             */
            boolean modelManagerServer;
            /**
             * Starts as true in loadEntries and changes only through setEnabled; findEntry falls
             * back to the first entry that is still enabled.
             */
            boolean enabled;
        }

        /**
         * Null until a loadEntries call completes; a failing call leaves the previous array in
         * place.
         */
        private LicenseEntry[] entries;

        /**
         * Returns a path to a license file; obtainLicense returns this path and also passes it to
         * prepareLicense through loadEntries.
         */
        protected abstract String readLicense() throws FlInstException, IOException;

        /**
         * Steps run in a fixed order: load the library, block serials unless the source is
         * automatic, read the license, then load the entries. The finally block clears the blocked
         * list on both success and failure, so a failed attempt leaves no serials blocked.
         */
        public final String obtainLicense() throws FlInstException
        {
            // the license library is needed when the entries are loaded.
            loadLibrary();
            try
            {
                // Block known invalid serial numbers while the license is
                // read; they are unblocked again below.
                if (!isAutomatic())
                {
                    // Trial and activation sources report isAutomatic() as true and skip this
                    // step; they therefore also see no blocked serials while they read.
                    LicenseManager.blockInvalidSerials();
                }
                final String license;
                try
                {
                    license = readLicense();
                }
                catch (IOException|FlException e)
                {
                    // I/O failures and library errors from readLicense reach the caller as
                    // FlInstException.
                    throw new FlInstException(e);
                }
                try
                {
                    loadEntries(license);
                }
                catch (FlException e)
                {
                    // Errors from loading go through handleError, so a subclass can rethrow them
                    // in its own form; PasscodeLicense does this for "License_error".
                    handleError(e);
                }
                return license;
            }
            finally
            {
                // Undo the previous call to blockInvalidSerials().
                LicenseManager.setBlockedSerials(new String[0]);
            }
        }

        /**
         * Default behaviour rethrows the error unchanged.
         */
        protected void handleError(FlException e) throws FlInstException
        {
            throw e;
        }

        /**
         * Opens the prepared file in a separate LicenseManager and builds one enabled entry for
         * each license number, in the library's order. validate runs on each vendor string before
         * entries is replaced, so one rejected number leaves the old entries untouched. For
         * example, two numbers give two entries, and zero numbers throw.
         */
        private final void loadEntries(final String licenseFile) throws FlInstException
        {
            final LicenseManager licenseManager = new LicenseManager(prepareLicense(licenseFile));
            final String[] serialNumbers = licenseManager.getAllLicenseNumbers();
            final int count = serialNumbers.length;
            if (count == 0)
                throw new FlInstException("License_does_not_contain_any_license_numbers.");
            final LicenseEntry[] list = new LicenseEntry[count];
            for (int i = 0; i < count; i++)
            {
                final String serialNumber = serialNumbers[i];
                final String vendorString = licenseManager.getVendorString(serialNumber);
                validate(vendorString);
                final boolean mms = LicenseChecker.isLicensed(vendorString, LicenseType.MODELMANAGERSERVER);
                final LicenseEntry entry = new LicenseEntry();
                entry.licenseNumber = serialNumber;
                entry.licenseText = vendorString;
                entry.modelManagerServer = mms;
                entry.enabled = true;
                list[i] = entry;
            }
            entries = list;
        }

        /**
         * In the installer's NEW mode a vendor string that LicenseFileUtil reports as a passcode
         * license is rejected; PasscodeLicense reverses this and accepts only passcode licenses.
         */
        protected void validate(final String vendorString) throws FlInstException
        {
            if (FlInstaller.installer.getInstallerMode() == FlInstaller.Mode.NEW
                    && LicenseFileUtil.isPasscodeLicense(vendorString))
                throw new FlInstException("Invalid_license");
        }

        /**
         * Returns the path unchanged by default; LicenseFileSource returns a filtered temporary
         * copy instead.
         */
        protected String prepareLicense(final String licenseFile) throws FlInstException
        {
            return licenseFile;
        }

        /**
         * Keeps the order in which loadEntries stored the entries.
         */
        public final String[] getLicenseNumbers()
        {
            final String[] result = new String[entries.length];
            for (int i = 0; i < entries.length; i++)
            {
                result[i] = entries[i].licenseNumber;
            }
            return result;
        }

        public final String getLicenseNumber(final String hint)
        {
            return findEntry(hint).licenseNumber;
        }

        public final String getLicenseValue(final String hint)
        {
            return findEntry(hint).licenseText;
        }

        public final boolean isModelManagerServer(final String hint)
        {
            return findEntry(hint).modelManagerServer;
        }

        /**
         * Picks an entry in three steps: an exact number match, then the first enabled entry, then
         * the first entry even if it is disabled. With A (disabled) and B (enabled), the hint "X"
         * gives B; with both disabled it gives A. entries cannot be empty here, because
         * loadEntries throws when there are zero numbers.
         */
        private final LicenseEntry findEntry(final String hint)
        {
            for (final LicenseEntry entry : entries)
            {
                if (entry.licenseNumber.equals(hint))
                    return entry;
            }
            for (final LicenseEntry entry : entries)
            {
                if (entry.enabled)
                    return entry;
            }
            return entries[0];
        }

        /**
         * Updates every entry with an equal number; an unknown number changes nothing.
         */
        public void setEnabled(final String sn, final boolean e)
        {
            for (final LicenseEntry entry : entries)
                if (entry.licenseNumber.equals(sn))
                    entry.enabled = e;
        }

        /**
         * Returns false for a number that no entry has.
         */
        public boolean isEnabled(final String sn)
        {
            for (final LicenseEntry entry : entries)
                if (entry.licenseNumber.equals(sn))
                    return entry.enabled;

            return false;
        }

        /**
         * Stops as soon as a second enabled entry is found.
         */
        public boolean hasMultipleEnabled()
        {
            int c = 0;
            for (final LicenseEntry entry : entries) {
                if (entry.enabled) {
                    if (++c > 1)
                        return true;
                }
            }
            return false;
        }

        /**
         * Returning true makes obtainLicense skip blockInvalidSerials.
         */
        public boolean isAutomatic()
        {
            return false;
        }

        /**
         * Only ActivationLicense overrides this; every other source throws here.
         */
        public String createRequest() throws FlInstException
        {
            throw new FlInstException("Internal error. Incorrect license type");
        }

    }

    /**
     * Checks a typed passcode through the library and then loads the entries from the temporary
     * file path that was used for the check.
     */
    public static class PasscodeLicense extends LicenseProvider
    {

        private final String passcode;

        public PasscodeLicense(final String passcode)
        {
            this.passcode = passcode;
        }

        @Override
        public String readLicense() throws FlInstException, IOException
        {
            // The Latin-only check sees the raw passcode; cleanPasscode only strips characters
            // afterwards.
            if (!PathValidator.isLatinOnly(passcode))
                throw new FlInstException("The_passcode_must_not_contain_non-Latin_characters.");
            // The temporary file is removed when the JVM exits; its path and the cleaned passcode
            // go to checkLicenseFeature, and a false result throws.
            final File licFile = new File(SystemUtil.getTempFilePath("zentaria", ".dat"));
            licFile.deleteOnExit();
            final String licFileName = licFile.getAbsolutePath();
            final LicenseManager lic = new LicenseManager();
            lic.clearLicenses();
            if (!verifyLicense(lic, licFileName, cleanPasscode(passcode)))
            {
                throwInvalidPasscode();
            }
            return licFileName;
        }

        private void throwInvalidPasscode() throws FlInstException
        {
            // Builds a "#"-prefixed message from two translated keys joined by a newline, the same
            // form the other messages in this class use.
            final String message =
                    "#" + LocaleManager.translate("Invalid_passcode.")
                    + "\n" + LocaleManager.translate("A_passcode_must_be_a_series_of_characters_and_numbers_of_the_format_X_or_Y#0A1BF93C00214123-ABCD-123456-1234567-123456789#0A1BF93C00214123-ABCD-123456-12345678-123456789");

            throw new FlInstException(message);
        }

        @Override
        protected void handleError(final FlException e) throws FlInstException
        {
            // Only the message key "License_error" is logged and replaced with a message that
            // includes the current version name; any other error is rethrown unchanged.
            if ("License_error".equals(e.getMessage()))
            {
                FlInstallUtil.logException(e);
                final String verStr = FlVersion.currentVersion().name();
                FlInstallUtil.logInfo("Invalid passcode");
                throw new FlInstException("The_passcode_could_not_be_validated#"
                        + verStr);
            }
            throw e;
        }

        @Override
        protected void validate(final String vendorString) throws FlInstException
        {
            // Opposite of the base check: here every vendor string must be a passcode license,
            // whatever the installer mode.
            if (!LicenseFileUtil.isPasscodeLicense(vendorString))
                throwInvalidPasscode();
        }

        /**
         * Keeps only the characters above the space and below 0x80, so "12 34-ab\n" becomes
         * "1234-ab".
         */
        private static String cleanPasscode(String sPasscode)
        {
            // drop spaces, control characters and non-ASCII characters
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sPasscode.length(); ++i)
            {
                final char c = sPasscode.charAt(i);
                if (c > ' ' && c < 0x80)
                {
                    sb.append(c);
                }
            }
            sPasscode = sb.toString();

            return sPasscode;
        }

    }

    /**
     * Uses a license file named by the user; readLicense only checks that the file can be read,
     * and loading works on a filtered temporary copy.
     */
    public static class LicenseFileSource extends LicenseProvider
    {
        private final String licenseFile;

        public LicenseFileSource(final String licenseFile)
        {
            this.licenseFile = licenseFile;
        }

        @Override
        public String readLicense() throws FlInstException, IOException
        {
            if (!FlFileUtil.isReadableFile(new File(licenseFile)))
            {
                // The message starts with "#", followed by the two translated keys joined by
                // ".\n".
                throw new FlInstException("#"
                        + LocaleManager.translate("License_file_does_not_exist_or_is_not_readable")
                        + ".\n"
                        + LocaleManager.translate("Make_sure_the_administrator_user_has_read_access_to_the_file"));
            }
            return licenseFile;
        }

        @Override
        protected String prepareLicense(final String licenseFile) throws FlInstException
        {
            final File licFile;
            try
            {
                licFile = new File(SystemUtil.getTempFilePath("zentaria", ".dat"));
                licFile.deleteOnExit();
            }
            catch (IOException e)
            {
                throw new FlInstException(e);
            }
            // Filters this.licenseFile rather than the parameter; the two are equal, because
            // readLicense returns this.licenseFile unchanged.
            return filterLicenseFile(this.licenseFile, licFile);
        }

    }

    /**
     * Loads the user's license file as it is, without making a filtered temporary copy.
     */
    public static class PlainLicenseFile extends LicenseFileSource
    {
        PlainLicenseFile(String licenseFile)
        {
            super(licenseFile);
        }

        @Override
        protected String prepareLicense(String licenseFile) throws FlInstException
        {
            // no filtering
            return licenseFile;
        }
    }

    /**
     * Single license server: readLicense writes a one-entry SERVER file with the given port and
     * host.
     */
    public static class ServerLicense extends LicenseProvider
    {
        private final String port;
        private final String host;

        public ServerLicense(final String port, final String host)
        {
            this.port = port;
            this.host = host;
        }

        @Override
        public String readLicense() throws FlInstException, IOException
        {
            final File licFile = new File(SystemUtil.getTempFilePath("zentaria", ".dat"));
            licFile.deleteOnExit();
            // The path returned is the absolute path of the written file, with its "# SN=" header
            // already in place.
            return writeSingleServerLicense(port, host, licFile);
        }

    }

    /**
     * Trial source: writes a "# TRIAL" marker file, installs the license service, activates the
     * bundled trial_asr.xml, and returns the marker file's path for loading.
     */
    public static class TrialLicense extends LicenseProvider
    {
        private final FlInstaller installer;

        public TrialLicense(final FlInstaller installer)
        {
            this.installer = installer;
        }

        @Override
        public String readLicense() throws FlInstException, IOException
        {
            final File licFile = new File(SystemUtil.getTempFilePath("zentaria", ".dat"));
            licFile.deleteOnExit();
            final String licFileName = licFile.getAbsolutePath();
            FlFileUtil.writeLines(licFile, new String[] { "# TRIAL" });
            final LicenseManager lic = new LicenseManager();
            lic.clearLicenses();
            // Install the license service before activation
            lic.installService(installer);
            final URL xmlUrl;
            try
            {
                // A missing bundled resource is reported as FlInstException.
                xmlUrl = PluginUtil.getResource("com.zentaria.install", "trial_asr.xml");
            }
            catch (final MissingResourceException e)
            {
                throw new FlInstException(e);
            }
            final StringBuilder content = new StringBuilder();
            // Reads the resource line by line and joins the lines with '\n', so the text passed to
            // activateASR always ends with a newline.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(xmlUrl
                    .openStream()));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                content.append(line);
                content.append('\n');
            }
            reader.close();
            lic.activateASR(content.toString());
            return licFileName;
        }

        @Override
        public boolean isAutomatic()
        {
            return true;
        }

    }

    /**
     * Several license servers: ports[i] is paired with hosts[i], so hosts needs at least as many
     * elements as ports.
     */
    public static class ServerListLicense extends LicenseProvider
    {
        private final String[] ports;
        private final String[] hosts;

        public ServerListLicense(final String[] ports, final String[] hosts)
        {
            this.ports = ports;
            this.hosts = hosts;
        }

        @Override
        public String readLicense() throws FlInstException, IOException
        {
            final File licFile = new File(SystemUtil.getTempFilePath("zentaria", ".dat"));
            licFile.deleteOnExit();
            return writeServerLicense(ports, hosts, licFile);
        }

    }

    /**
     * Activation source: writes a "# ACTIVATION <key>" marker file and, unless the key is already
     * enabled, installs the service and processes the given response.
     */
    public static class ActivationLicense extends LicenseProvider
    {
        private final String activationKey;
        private final String response;
        private final FlInstaller installer;

        public ActivationLicense(final String activationKey, final String response,
                final FlInstaller installer)
        {
            this.activationKey = activationKey;
            this.response = response;
            this.installer = installer;
        }

        @Override
        public String readLicense() throws FlInstException, IOException
        {
            final File licFile = new File(SystemUtil.getTempFilePath("zentaria", ".dat"));
            licFile.deleteOnExit();
            final String licFileName = licFile.getAbsolutePath();
            FlFileUtil.writeLines(licFile, new String[] { "# ACTIVATION " + activationKey });
            // When the key is already among the enabled activation keys, the marker path is
            // returned without processing any response.
            if (CollectionUtil.contains(getTSActivationKeys(FlLicense.TSActKeyState.ENABLED, installer),
                    activationKey))
            {
                // the key is already enabled
                return licFileName;
            }
            // A response is needed only for a key that is not enabled yet.
            if (response == null)
            {
                throw new FlInstException("Internal error, no response data.");
            }
            final LicenseManager lic = new LicenseManager();
            lic.clearLicenses();
            // Install the license service before the response is processed
            lic.installService(installer);
            processResponse(response);
            return licFileName;
        }

        @Override
        public boolean isAutomatic()
        {
            return true;
        }

        @Override
        public String createRequest() throws FlInstException
        {
            // Uses a new default manager, which installs the service before asking the library for
            // the request text.
            return new LicenseManager().createActivateRequest(activationKey, installer);
        }

    }

    /**
     * If copyFiltered with "FEATURE" returns true, a second copyFiltered with "USE_SERVER" runs on
     * the same source and target; otherwise the file is copied unchanged. Either way the target's
     * absolute path is returned.
     */
    private static String filterLicenseFile(final String sSrcLic, final File filteredLicFile)
            throws FlInstException
    {
        try
        {
            if (FlFileUtil.copyFiltered(new File(sSrcLic), filteredLicFile, new String[] { "FEATURE" }))
            {
                FlFileUtil.copyFiltered(new File(sSrcLic), filteredLicFile,
                        new String[] { "USE_SERVER" });
            }
            else
            {
                FlFileUtil.copyFile(new File(sSrcLic), filteredLicFile);
            }
        }
        catch (final IOException e)
        {
            throw new FlInstException(e);
        }
        return filteredLicFile.getAbsolutePath();
    }

    private static String writeSingleServerLicense(final String sPort, final String sHost,
            final File licenseFile) throws FlInstException
    {
        return writeServerLicense(new String[] { sPort }, new String[] { sHost }, licenseFile);
    }

    /**
     * Writes the file in two passes. The first pass writes the SERVER lines and USE_SERVER. The
     * file is then loaded to read its license numbers, and the second pass rewrites it with a "#
     * SN=" header. For ports {"27000"}, hosts {"lic1"} and a number "123", the result is "#
     * SN=123", "SERVER lic1 ANY 27000", "USE_SERVER".
     */
    private static String writeServerLicense(final String[] ports, final String[] hosts,
            final File licenseFile) throws FlInstException
    {
        BufferedWriter writer = null;
        try
        {
            writer = new BufferedWriter(new FileWriter(licenseFile));
            for (int i = 0; i < ports.length; i++)
            {
                // The loop runs over ports.length, so hosts is indexed by the port count.
                writer.write("SERVER " + hosts[i] + " ANY " + ports[i]);
                writer.newLine();
            }
            writer.write("USE_SERVER");
            writer.newLine();
        }
        catch (final IOException e)
        {
            throw new FlInstException(e);
        }
        finally
        {
            try
            {
                if (writer != null)
                    writer.close();
            }
            catch (final IOException e)
            {
                throw new FlInstException(e);
            }
        }
        // The SERVER and USE_SERVER lines have been written. Read the license
        // numbers back and rewrite the file with them as a leading comment.
        BufferedWriter writer2 = null;
        try
        {
            // read serial number(s) from the license manager
            final String[] sns =
                    (new LicenseManager(licenseFile.getAbsolutePath()).getAllLicenseNumbers());
            writer2 = new BufferedWriter(new FileWriter(licenseFile));
            // Several numbers are joined with ", ", so {"1","2"} gives "# SN=1, 2".
            writer2.write("# SN=" + FlStringUtil.join(sns, ", "));
            writer2.newLine();
            for (int i = 0; i < ports.length; i++)
            {
                writer2.write("SERVER " + hosts[i] + " ANY " + ports[i]);
                writer2.newLine();
            }
            writer2.write("USE_SERVER");
            writer2.newLine();

        }
        catch (final IOException e)
        {
            throw new FlInstException(e);
        }
        finally
        {
            try
            {
                if (writer2 != null)
                    writer2.close();
            }
            catch (final IOException e)
            {
                throw new FlInstException(e);
            }
        }
        return licenseFile.getAbsolutePath();
    }

    private static boolean verifyLicense(final LicenseManager lic, final String file, final String sNumber)
            throws FlInstException
    {
        return lic.checkLicenseFeature(file, sNumber);
    }

    /**
     * Case-sensitive substring search over every line, comment lines included; it returns at the
     * first hit, and the finally block closes the reader on every path.
     */
    public static boolean hasUserBasedLicense(String licenseFilePath) throws FlInstException {
        BufferedReader licenseFileReader = null;
        try {
            licenseFileReader = new BufferedReader(new FileReader(licenseFilePath));
            String line;
            while ((line = licenseFileReader.readLine()) != null)
            {
                if (line.indexOf(USER_BASED_KEYWORD) != -1) {
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            throw new FlInstException("License file not found: " + licenseFilePath);
        } catch (IOException e) {
            throw new FlInstException("Error reading license file: " + licenseFilePath);
        } finally {
            try
            {
                if (licenseFileReader != null)
                    licenseFileReader.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }

        return false;
    }

    /**
     * For a user-based license, points the vendor line at an options file and writes that file
     * with one INCLUDE rule per user-based feature for the given user. The license is rewritten
     * through a temporary copy first, and the options file is written afterwards.
     */
    public static void updateLicenseFile(String licenseFilePath, String user) throws FlInstException {

        // A license that is not user-based is left as it is, and no options file is written.
        if (!hasUserBasedLicense(licenseFilePath)) return;

        final File floatingLic = new File(licenseFilePath);
        // The options file lives in the license file's directory, and its absolute path is what
        // goes into the vendor line.
        String optionsFilePath = new File(floatingLic.getParent(), OPTIONS_FILE_NAME).getAbsolutePath();

        ArrayList<String> featureLines = new ArrayList<>();

        try {
            File f1 = new File(SystemUtil.getTempFilePath("zentaria", ".dat"));
            BufferedWriter bw1 = new BufferedWriter(new FileWriter(f1, false));
            try {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(licenseFilePath));
                    String line;

                    StringBuilder featureLine = new StringBuilder();
                    boolean isFeatureLine = false;
                    while ((line = br.readLine()) != null)
                    {
                        // Replaces an existing quoted options value, otherwise an unquoted one,
                        // otherwise appends the attribute. For example, "VENDOR LMCOMSOL
                        // options=old.opt" becomes "VENDOR LMCOMSOL
                        // options=\"<dir>/LMCOMSOL.opt\"". The lowercase test with Locale.ENGLISH
                        // matches the (?i) patterns below.
                        if (line.indexOf(VENDOR_KEYWORD) != -1)
                        {
                            String vendorOptions = " options=\"" + optionsFilePath + "\"";
                            String lowerLine = line.toLowerCase(Locale.ENGLISH);
                            if (lowerLine.contains(" options=\""))
                            {
                                // quoteReplacement keeps any backslashes or '$' in the path
                                // literal instead of treating them as group references.
                                line = line.replaceFirst("(?i) options=\"[^\"]*\"", Matcher.quoteReplacement(vendorOptions));
                            }
                            else if (lowerLine.contains(" options="))
                            {
                                line = line.replaceFirst("(?i) options=\\S+", Matcher.quoteReplacement(vendorOptions));
                            }
                            else
                            {
                                line += vendorOptions;
                            }
                        }
                        bw1.write(line);
                        bw1.newLine();

                        // Collects whole feature records across lines. A record starts at a
                        // FEATURE or INCREMENT token and ends at the first token containing
                        // "SIGN=". Continuation tokens "\" are dropped, but a space is still added
                        // for them. featureLine lives outside the line loop, so a record can span
                        // several lines.
                        StringTokenizer st = new StringTokenizer(line, " ");
                        while (st.hasMoreTokens()) {
                            final String token = st.nextToken();
                            if (token.equals("FEATURE") || token.equals("INCREMENT")) {
                                isFeatureLine = true;
                            }

                            if (isFeatureLine) {
                                if (!token.equals("\\")) {
                                    featureLine.append(token);
                                }
                                featureLine.append(" ");

                                if (token.indexOf("SIGN=") != -1) {
                                    isFeatureLine = false;
                                    featureLines.add(featureLine.toString());
                                    featureLine.setLength(0);
                                }
                            }
                        }
                    }
                } finally {
                    if (br != null)
                    {
                        br.close();
                    }
                }
            } finally {
                bw1.close();
            }

            // The rewritten copy replaces the original license file, and the temporary copy is
            // deleted afterwards.
            SystemUtil.copyFile(f1, floatingLic);
            f1.delete();
        } catch (IOException e) {
            throw new FlInstException("Error updating license file", e);
        }

        try {
            // The options file is overwritten rather than appended to, so it holds only the rules
            // from this run.
            BufferedWriter bw = new BufferedWriter(new FileWriter(optionsFilePath, false));
            try {
                HashSet<String> featuresAdded = new HashSet<String>();
                for (String featureLine : featureLines) {
                    if (featureLine.indexOf(USER_BASED_KEYWORD) != -1) {
                        // The second space-separated token is the feature name, because every
                        // record begins with FEATURE or INCREMENT; the set ensures that a feature
                        // appearing in several records gets only one INCLUDE line.
                        String featureName = featureLine.split(" ")[1];
                        if (!featuresAdded.contains(featureName)) {
                            bw.write("INCLUDE " + featureName + " USER \"" + user + "\"");
                            bw.newLine();
                            featuresAdded.add(featureName);
                        }
                    }
                }
            } finally {
                if (bw != null) {
                    bw.close();
                }
            }
        } catch (IOException e) {
            throw new FlInstException("Error creating options file", e);
        }
    }

    /**
     * Builds a "#"-prefixed translated heading, a blank line and the translated native message;
     * reportLicenseError always ends by throwing.
     */
    public static void handleActivationError(FlNativeException e1)
            throws FlInstException
    {
        final String s =
                "#" + LocaleManager.translate("License_activation_error");
        reportLicenseError(e1, s + "\n\n"
                + LocaleManager.translate(e1.getMessage()));
    }

    /**
     * Logs the native exception, appends only the first detail string if there is one, and throws
     * the result as FlInstException.
     */
    public static void reportLicenseError(FlNativeException e1, String s)
            throws FlInstException
    {
        FlInstallUtil.logException(e1);
        final String[] details = e1.getDetails();
        if (details.length > 0)
        {
            s += "\n\n" + details[0];
        }
        throw new FlInstException(s);
    }

    /**
     * Collects the serial numbers found in the feature lines of enabled and trial-enabled
     * activation keys and passes them to setBlockedSerials. If reading the keys fails, the error
     * is logged and the blocked list is left as it was.
     */
    private static void blockInvalidSerials()
    {
        final String[] revoList;
        try
        {
            FlStringList trace = new FlStringList();
            String[] sharedActKeys = getTSActivationKeys(FlLicense.TSActKeyState.ENABLED, null);
            String[] trialActKeys = getTSActivationKeys(FlLicense.TSActKeyState.TRIAL_ENABLED, null);
            String[] activationKeys = (String[]) CollectionUtil.concat(sharedActKeys, trialActKeys);

            for (String activationKey : activationKeys)
            {
                String featureLines = getTSFeatureLines(activationKey);

                // Only the first "SN=" in each key's feature lines is used, and only the run of
                // digits right after it: "... SN=12345 X" gives "12345", while "SN=A1" is skipped.
                final int start = featureLines.indexOf("SN=");
                if (start == -1)
                    continue;
                int end;
                for (end = start + 3; end < featureLines.length(); end++)
                {
                    final char c = featureLines.charAt(end);
                    if (c < '0' || c > '9')
                    {
                        break;
                    }
                }
                if (end > start + 3)
                {
                    trace.add(featureLines.substring(start + 3, end));
                }
            }
            revoList = trace.toArray();
        }
        catch (FlInstException e1)
        {
            FlInstallUtil.logException(e1);
            return;
        }

        setBlockedSerials(revoList);
    }

    /**
     * Applies the list to the object from FlLicense.getInstance(); obtainLicense passes an empty
     * array to clear it.
     */
    public static void setBlockedSerials(final String[] revoList)
    {
        new LicenseManager().license.setBlockedSerialNumbers(revoList);
    }

    /**
     * Maps the value from SystemUtil.getArch to a platform subfolder and installs the license
     * service from that subfolder's control script under the CD root. Any value not listed throws
     * a RuntimeException rather than an FlInstException.
     */
    private void installService(FlInstaller installer) throws FlInstException
    {
        try
        {
            final File cdRoot = installer.getCdRootDir();
            final String subfolder;
            switch (SystemUtil.getArch())
            {
                case 10:
                    subfolder = "win64";
                    break;
                case 9:
                    subfolder = "glnxa64";
                    break;
                case 8:
                    subfolder = "glnxarm64";
                    break;
                case 7:
                    subfolder = "macarm64";
                    break;
                case 12:
                    subfolder = "maci64";
                    break;
                default:
                    throw new RuntimeException("Unknown architecture");
            }
            final File controlScript =
                    new File(cdRoot, "lib/" + subfolder + "/install_fnp.sh");
            license.installService(controlScript);
        }
        catch (FlNativeException e1)
        {
            handleActivationError(e1);
        }
        catch (IOException e1)
        {
            throw new FlInstException(e1);
        }
    }

    /**
     * handleActivationError always throws, so the final return null is never reached.
     */
    public static String[] getTSActivationKeys(final FlLicense.TSActKeyState activationKeyState, final FlInstaller installer)
            throws FlInstException
    {
        try
        {
            return new LicenseManager().license.getTSActivationKeys(activationKeyState);
        }
        catch (FlNativeException e1)
        {
            handleActivationError(e1);
        }
        return null;
    }

    /**
     * handleActivationError always throws, so the final return null is never reached.
     */
    public static String getTSFeatureLines(String activationKey)
            throws FlInstException
    {
        try
        {
            return new LicenseManager().license.getTSFeatureLines(activationKey);
        }
        catch (FlNativeException e1)
        {
            handleActivationError(e1);
        }
        return null;
    }

    /**
     * The service must be installed before the library can create the activation request.
     */
    private String createActivateRequest(String activationKey,
            FlInstaller installer) throws FlInstException
    {
        try
        {
            installService(installer);
            return license.createActivateRequest(activationKey);
        }
        catch (FlNativeException e1)
        {
            handleActivationError(e1);
        }
        return null;
    }

    /**
     * handleActivationError always throws, so the final return null is never reached.
     */
    public static String createReturnRequest(String activationKey)
            throws FlInstException
    {
        try
        {
            return new LicenseManager().license.createReturnRequest(activationKey);
        }
        catch (FlNativeException e1)
        {
            handleActivationError(e1);
        }
        return null;
    }

    /**
     * handleActivationError always throws, so the final return null is never reached.
     */
    public static String createRepairRequest(String activationKey)
            throws FlInstException
    {
        try
        {
            return new LicenseManager().license.createRepairRequest(activationKey);
        }
        catch (FlNativeException e1)
        {
            handleActivationError(e1);
        }
        return null;
    }

    /**
     * The response goes to a new default manager; native failures are reported through
     * handleActivationError.
     */
    public static void processResponse(String response) throws FlInstException
    {
        try
        {
            new LicenseManager().license.processResponse(response);
        }
        catch (FlNativeException e1)
        {
            handleActivationError(e1);
        }
    }

    /**
     * Passes the whole text to the library; ActivationLicense does not use this, only TrialLicense
     * calls it with the bundled trial text.
     */
    private void activateASR(String asr) throws FlInstException
    {
        try
        {
            license.activateASR(asr);
        }
        catch (FlNativeException e1)
        {
            handleActivationError(e1);
        }
    }

}
