package com.zentaria.util.installer;

import java.io.File;

/**
 * Callbacks through which a running installation asks the user (or a silent policy) what to do.
 */
public interface UserInteraction {

    /** The answer to a failed write. */
    enum WriteErrorAction {
        RETRY,
        SKIP,
        IGNORE,
        CONTINUE,
        ABORT
    }

    /** Thrown to stop an installation that the user or the policy aborted. */
    class AbortException extends Exception {
        public AbortException(String message) {
            super(message);
        }
    }

    default void onStart() {
    }

    default void onSuccess() {
    }

    default void onFinish() {
    }

    /** Notes that the user asked to cancel; confirmCancel decides later. */
    default void requestCancel() {
    }

    /** Throws AbortException when a requested cancel is confirmed. */
    default void confirmCancel() throws AbortException {
    }

    WriteErrorAction onWriteError(String message, Exception error, File file) throws AbortException;
}
