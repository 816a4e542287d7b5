/*
 * Hooks an installer step implements: init, staging, callbacks before and after install and
 * uninstall, and execute with a progress listener.
 */
package com.zentaria.install.actions;

import com.zentaria.util.installer.ProgressListener;

public interface CustomTask {
	
	public void init();

	public void execute(ProgressListener pl, String databinding);
	
	public void preUninstall();
	
	public void postUninstall();
	
	public void preInstall();
	
	public void postInstall();
	
	public void stage();

}
