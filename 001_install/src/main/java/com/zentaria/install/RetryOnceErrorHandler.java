/*
 * Returns true for one I/O error after each onAbort call and returns SKIP for every write error.
 */
package com.zentaria.install;

import com.zentaria.util.installer.UserInteraction;

import java.io.File;
import java.io.IOException;

// Retries a single I/O error after each abort request
public class RetryOnceErrorHandler implements InstallInteraction {
	private boolean retryPending = false;
	@Override
	public boolean onIoError(IOException e) {
		// The flag is cleared on use, so a second error before the next onAbort returns false.
		if (retryPending) {
			retryPending = false;
			return true;
		}
		return false;
	}

	@Override
	public void onSuccess() {}
	
	@Override
	public void onAbort() {
		retryPending = true;
	}
	
	@Override
	public void onFinish() {}
	@Override
	public UserInteraction.WriteErrorAction onWriteError(String message, Exception exception, File file)
			throws UserInteraction.AbortException {
		return UserInteraction.WriteErrorAction.SKIP;
	}
}
