// Stand-in for the native Windows service control of the licence library (the Windows service
// control manager), which is not part of this build (see the README, "stubs"). It answers as a
// machine without service control: no service exists, and none can be started, stopped, deleted
// or created.
package com.zentaria.nativejni.util;

/**
 * Windows service control: query, start, stop, delete and create services. Each call answers with
 * a result that holds the Windows error code of the call (0 on success).
 */
public class WindowsServiceUtil {

    // Windows error codes of the answers.
    private static final int ERROR_CALL_NOT_IMPLEMENTED = 120;
    private static final int ERROR_SERVICE_DOES_NOT_EXIST = 1060;

    /**
     * Start types of a created service.
     */
    public enum ServiceStartType {
        SERVICE_DEMAND_START
    }

    /**
     * Result of a service call: the Windows error code, 0 on success.
     */
    public static class ServiceResult {
        public final int errorCode;

        ServiceResult(int errorCode) {
            this.errorCode = errorCode;
        }

        public boolean success() {
            return errorCode == 0;
        }
    }

    /**
     * Result of a service query: the error code and, on success, the current state of the
     * service (1 stopped, 2 start pending, 3 stop pending, 4 running, 5 continue pending, 6 pause
     * pending, 7 paused).
     */
    public static class QueryServiceResult extends ServiceResult {
        public final int currentState;

        QueryServiceResult(int errorCode, int currentState) {
            super(errorCode);
            this.currentState = currentState;
        }
    }

    /**
     * Queries the state of a service. No service exists here.
     */
    public static QueryServiceResult queryService(String serviceName) {
        return new QueryServiceResult(ERROR_SERVICE_DOES_NOT_EXIST, 0);
    }

    /**
     * Starts a service with the given arguments. No service exists here.
     */
    public static ServiceResult startService(String serviceName, String[] arguments) {
        return new ServiceResult(ERROR_SERVICE_DOES_NOT_EXIST);
    }

    /**
     * Stops a service. No service exists here.
     */
    public static ServiceResult stopService(String serviceName) {
        return new ServiceResult(ERROR_SERVICE_DOES_NOT_EXIST);
    }

    /**
     * Deletes a service. No service exists here.
     */
    public static ServiceResult deleteService(String serviceName) {
        return new ServiceResult(ERROR_SERVICE_DOES_NOT_EXIST);
    }

    /**
     * Creates a service running as the given account (null for the local system account). Service
     * control is not available here, so no service can be created.
     */
    public static ServiceResult createService(String serviceName, String displayName,
            ServiceStartType startType, String description, String accountName, String accountPassword) {
        return new ServiceResult(ERROR_CALL_NOT_IMPLEMENTED);
    }
}
