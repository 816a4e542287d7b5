// Stand-in for the native licence library (licence files, licence server, trusted storage and
// activation), which is not part of this build (see the README, "stubs"). It always refuses: it
// knows no licence numbers and no vendor string, every licence check answers false, and every
// activation, request, response, host-id and service call throws FlNativeException.
package com.zentaria.nativejni.util;

import com.zentaria.nativejni.FlNativeException;

import java.io.File;
import java.io.IOException;

/**
 * Access to the licence library: the licences of one licence file (or of the default licence
 * search path for the shared instance), the trusted storage of activated licences and the licence
 * service. In this build no licence can be read, checked or activated.
 */
public class FlLicense {

    /**
     * States of an activation key in trusted storage.
     */
    public enum TSActKeyState {
        ENABLED,
        TRIAL_ENABLED,
        DISABLED,
        BROKEN
    }

    // Detail line of every refusal, shown below the translated message.
    private static final String NO_LIBRARY = "The native license library is not part of this build.";

    private static final FlLicense instance = new FlLicense(null);

    // Licence file this instance reads; null for the shared instance.
    private final String pathname;

    /**
     * An instance for the licences of the given licence file.
     */
    public FlLicense(String pathname) {
        this.pathname = pathname;
    }

    /**
     * The shared instance, for the default licence search path and trusted storage.
     */
    public static FlLicense getInstance() {
        return instance;
    }

    /**
     * Loads the native part of the library. The stand-in has none, so there is nothing to load;
     * the calls that would need it throw FlNativeException.
     */
    public static void loadUtil() {
        // nothing to load
    }

    /**
     * Forgets the licences read so far. The stand-in never holds any.
     */
    public void clear(boolean all) {
        // no licences are ever read, so there is nothing to forget
    }

    /**
     * Serial numbers whose licences are to be skipped while licences are read. No licence is ever
     * read here, so no serial number can be used whatever the list holds.
     */
    public void setBlockedSerialNumbers(String[] serialNumbers) {
        // nothing is read, so nothing is to be skipped
    }

    /**
     * The licence numbers of the licence file: none, as no licence can be read here.
     */
    public String[] getAllLicenseNumbers(boolean enabledOnly) {
        return new String[0];
    }

    /**
     * The vendor string of a licence number. No licence number is known, so this always fails.
     */
    public String getVendorString(String licenseNumber) throws FlNativeException {
        throw refusal("License number " + licenseNumber + " not found in " + source() + ".");
    }

    /**
     * The vendor string of the compiler licence. No licence is known, so this always fails.
     */
    public String getCompilerVendorString() throws FlNativeException {
        throw refusal("No compiler license found in " + source() + ".");
    }

    /**
     * Checks a licence feature of a licence number against a licence configuration: never
     * licensed here.
     */
    public boolean clf(String configuration, String licenseNumber) throws FlNativeException {
        return false;
    }

    /**
     * The host id of this machine, as licences are bound to it. Not available here.
     */
    public String getHostID() throws FlNativeException {
        throw refusal();
    }

    /**
     * The activation keys in trusted storage with the given state. Not available here.
     */
    public String[] getTSActivationKeys(TSActKeyState state) throws FlNativeException {
        throw refusal();
    }

    /**
     * The licence feature lines stored in trusted storage for an activation key. Not available
     * here.
     */
    public String getTSFeatureLines(String activationKey) throws FlNativeException {
        throw refusal();
    }

    /**
     * Installs the licence service with the given control script. Not available here.
     */
    public void installService(File controlScript) throws FlNativeException, IOException {
        throw refusal();
    }

    /**
     * Activates the licence described by an activation request document. Not available here.
     */
    public void activateASR(String asr) throws FlNativeException {
        throw refusal();
    }

    /**
     * Creates the activation request for an activation key. Not available here.
     */
    public String createActivateRequest(String activationKey) throws FlNativeException {
        throw refusal();
    }

    /**
     * Creates the request that returns (deactivates) an activation key. Not available here.
     */
    public String createReturnRequest(String activationKey) throws FlNativeException {
        throw refusal();
    }

    /**
     * Creates the request that repairs a broken activation key. Not available here.
     */
    public String createRepairRequest(String activationKey) throws FlNativeException {
        throw refusal();
    }

    /**
     * Processes the response to an activation, return or repair request. Not available here.
     */
    public void processResponse(String response) throws FlNativeException {
        throw refusal();
    }

    private String source() {
        return pathname == null ? "the default license path" : pathname;
    }

    private static FlNativeException refusal(String... details) {
        final String[] lines = new String[details.length + 1];
        System.arraycopy(details, 0, lines, 0, details.length);
        lines[details.length] = NO_LIBRARY;
        return new FlNativeException("License_error", lines);
    }
}
