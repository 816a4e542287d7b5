package com.zentaria.install;

/**
 * NOTSET means no choice was made yet, which differs from NONE.
 */
public enum MicrosoftProductRegType {
	NOTSET,      // No value set
	NONE,        // Don't register with Microsoft
	ALLUSERS,    // Register for all users
	CURRENTUSER; // Register for the current user
}
