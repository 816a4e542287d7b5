/*
 * Adds callbacks for I/O errors and aborts to the installer's user interaction.
 */
package com.zentaria.install;

import com.zentaria.util.installer.UserInteraction;

import java.io.IOException;

public interface InstallInteraction extends UserInteraction {

	boolean onIoError(IOException exception);

	void onAbort();
}
