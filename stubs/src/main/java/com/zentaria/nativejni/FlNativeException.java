// Stand-in for the exception of the native licence library, which is not part of this build (see
// the README, "stubs"). The stand-ins in stubs/ throw it for every call that needs that library.
package com.zentaria.nativejni;

import com.zentaria.util.exceptions.FlException;

/**
 * Error reported by the native licence library. The message is a translation key (for example
 * "License_error"); the detail lines say more and are shown below the message.
 */
public class FlNativeException extends FlException {

    private final String errorNumberMessage;
    private final String[] details;

    public FlNativeException(String message) {
        this(message, new String[0]);
    }

    public FlNativeException(String message, String... details) {
        super(message);
        this.errorNumberMessage = message == null ? "" : message;
        this.details = details == null ? new String[0] : details.clone();
    }

    /**
     * The message key of the error, without parameter pairs; never null. Licence errors start
     * with "License_error".
     */
    public String getErrorNumberMessage() {
        return errorNumberMessage;
    }

    /**
     * The detail lines of the error, most important first; empty when there are none.
     */
    public String[] getDetails() {
        return details.clone();
    }
}
