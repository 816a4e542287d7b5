/*
 * Builds the closing page of an install or uninstall from the warning, error and fatal message
 * lists held by FlInstallUtil, placing centered labels, a View Log button and a Close hint on a
 * grid. A viewLogNeeded flag, set when an installation had errors, makes allowBack offer the log
 * once. advanceToNext closes the installer by itself when the silent.autofinish setting allows it
 * for the outcome.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public abstract class FlInstFinishPanelCommon extends FlInstallerPanel {




	public static final String PANEL_NAME = "finish";
	/**
	 * Set by populateFinishPage when an installation had errors and log viewing is enabled.
	 * Cleared by the View Log button, by allowBack and by auto-finish, so the log prompt appears
	 * at most once.
	 */
	private boolean viewLogNeeded = false;

        public FlInstFinishPanelCommon(FlInstallerMainPanel mainPanel) {
                super(PANEL_NAME, mainPanel);
        }

	/**
	 * @see FlInstallerPanel#buildContent(boolean)
	 *
	 */
	@Override 
	public boolean buildContent(boolean didInstall) {
	    // didInstall is ignored: the page is built the same way and always reports success.
	    populateFinishPage();
	    return true;
	}

	/**
	 * Warnings alone do not count; only error or fatal messages make this true.
	 */
	protected boolean hasAnyErrors() {
		if (hasErrors() || hasFatalErrors()) {
			return true; 
		}
		return false;
	}
	
	public void populateFinishPage() {

		// True for uninstallation, which switches every message to the uninstallation and
		// uninstaller wording.
		boolean isUpdate = (mainPanel.isUnInstall() || getInstallerMode() == FlInstaller.Mode.UNINSTALL);
		boolean hasWarnings = hasWarnings();
		boolean hasErrors = hasErrors();
		boolean hasFatalErrors = hasFatalErrors();
		
		setFill(GridBagConstraints.NONE);
		setAnchor(GridBagConstraints.CENTER);
		addFiller(0, 10);

		// Display the finishing note.
		int PR = 10;
		// PR is the grid row and grows in steps that leave gaps: finish note 10, success 30, fatal
		// 40, errors 50, warnings 60, log hint 61, View Log button 70, Close hint 90.
		int ind = 10;
		String updateStr = (isUpdate) ? "uninstallation" : "installation";
                // Needs no warnings and no error or fatal messages; with only warnings the finish
                // note shows but the success line does not.
                boolean wasSuccessful = (!hasWarnings) && !hasAnyErrors();
		
		String descName = getInstaller().getDescName();
		FlLabel lab;
		if (!hasAnyErrors()) {
    		    // Do not display "The installation of ... is finished."
		    // if there are any errors.
    		    String msgLabelStr = "The_" + updateStr + "_of_X_is_finished."+"#"+ descName;
    		    lab = createLabel(msgLabelStr);
    		    addComponent(lab, PR, ind);
		}
		    
		PR += 10;
		addVerticalStrut(8, PR, ind);
		PR += 10;
			if (wasSuccessful) {
				lab = createLabel("The_" + updateStr + "_was_successful.");
				addComponent(lab, PR, ind);
			}
		PR += 10;

		//
		// This part displays more information about errors.
		//

		if (hasFatalErrors) {
			lab = createLabel("Some_fatal_errors_occurred_during_the_" + updateStr + ".");
			addComponent(lab, PR, ind);
		}
		PR += 10;

		if (hasErrors) {
			lab = createLabel("Some_errors_occurred_during_the_" + updateStr + ".");
			addComponent(lab, PR, ind);
		}
		PR += 10;
		if (hasWarnings) {
			lab = createLabel("Some_warnings_occurred_during_the_" + updateStr + ".");
			addComponent(lab, PR, ind);
		}
		// An uninstallation with errors shows only the error lines, without the log hint, rerun
		// note or log prompt.
		if (!isUpdate && hasAnyErrors()) {
			
			lab = createLabel("Examine_the_installation_log_to_determine_the_cause_of_the_errors");
			addComponent(lab, PR + 1, ind);
			
			addRerunMessage();

			if (!InstallUtil.isLogViewDisabled()) {
				// Let user view the log at least once if there were errors (unless
				// disabled).
				viewLogNeeded = true;
			}
		}		
		
		// Display a button for viewing the log.
		PR += 5;
		addVerticalStrut(5, PR, ind);
		PR += 5;
		FlButton btn = new FlButton("viewlog", "View_Log");
		addComponent(btn, PR, ind);
		btn.addActionListener(this);

		// Display a note directing the user to click Close.
		PR += 10;
		addVerticalStrut(24, PR, ind);
		PR += 10;
		String product = (isUpdate) ? "uninstaller" : "installer";
		lab = createLabel("Click_Close_to_quit_the_" + product + ".");
		addComponent(lab, PR, ind);
		
		addExtraComponents();

		addVerticalStrut(5, PR+5, ind);
		addFiller(PR+20, ind);
		addFiller(PR+30, ind);
	}

        protected void addRerunMessage() {
           	FlLabel lab;
            lab = createLabel("You_may_have_to_rerun_the_installer_to_complete_the_installation_after_fixing_the_cause_of_the_errors");
            // The fixed row 62 falls after the log hint at 61 and before the button's strut at 65.
            addComponent(lab, 62, 10);           
        }




        protected abstract void addExtraComponents(); 

	/**
	 * Creates a centered label with the specified text string.
	 *
	 * @param text1 Text for the label.
	 * @return A new label.
	 */
	protected FlLabel createLabel(String text1) {
		FlLabel label = new FlLabel(text1);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		return label;
	}

	/**
	 * @see FlInstallerPanel#getPanelId()
	 *
	 */
	@Override
	public String getPanelId() {
		return PANEL_NAME;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		Component src = (Component) e.getSource();
		// Viewing the log here clears the flag, so allowBack will not ask again.
		if (src.getName().equals("viewlog")) {
			viewLogNeeded = false;
			FlInstallUtil.showLogFrame(getRegistry(), mainPanel.getMainWindow());
		} 
	}



	/**
	 * @see FlInstallerPanel#validate2()
	 *
	 */
	@Override
	public boolean validate2() {
		return true;
	}
	
	
	/**
	 * Offers to show the log once if errors occurred. Returns false if the user chose to view the log.
	 */
	@Override
	public boolean allowBack() {
		if (viewLogNeeded) {
			// Cleared before asking, so the dialog is not shown again, whatever the answer.
			viewLogNeeded = false;
			String[] msgText = {
					"Some_errors_occurred_during_the_installation.", 
					"Examine_the_installation_log_to_determine_the_cause_of_the_errors" };
			String[] buttons = { "viewlog", "close" };
			String[] names = {"View_Log", "Close"};
			String res = QuestDlg.askCustom(mainPanel.getMainWindow(), msgText, buttons, names, "viewlog"); 
			if ("viewlog".equals(res)) {
				FlInstallUtil.showLogFrame(getRegistry(), mainPanel.getMainWindow());
				return false;
			}
		}
		return true;
	}
	

	
        /**
         * @see FlInstallerPanel#advanceToNext() 
         */        
        @Override
        public void advanceToNext() {
		FlInstallRegistry reg = getRegistry();
		if (!reg.containsKey("silent.autofinish")) return;
		String autoFinish = reg.getString("silent.autofinish");
		// Each value names the worst outcome that still closes: 1 and warning stop on errors,
		// success stops on any message, and error stops only on fatal ones. always and unlisted
		// values close. For example, warning with two warnings and no errors closes.
		if (!autoFinish.equals("always")) {
			if (autoFinish.equals("0")) return;  // Do not exit automatically
			if (autoFinish.equals("1") && hasAnyErrors()) return;
			if (autoFinish.equals("success") && (hasWarnings() || hasErrors() || hasFatalErrors())) return;
			if (autoFinish.equals("warning") && hasAnyErrors()) return;
			if (autoFinish.equals("error") && hasFatalErrors()) return;	
		} 
		

		// The click is queued on the Swing event thread. The flag is cleared first so allowBack
		// does not ask about the log during the automatic close.
		SwingUtilities.invokeLater(() -> {
			viewLogNeeded = false;
			mainPanel.getButton("close").doClick(0);
		});    
    }
	/**
	 * @see FlInstallerPanel#confirmCancel()
	 */
	@Override
	public boolean confirmCancel() {
	    return true;
	}


	private boolean hasWarnings() {
		// Reads the run-wide lists kept by FlInstallUtil; an empty list means no message of that
		// kind.
		return !FlInstallUtil.getWarningMessages().isEmpty();
	}

	private boolean hasErrors() {
		return !FlInstallUtil.getErrorMessages().isEmpty();
	}
	
	private boolean hasFatalErrors() {
		return !FlInstallUtil.getFatalMessages().isEmpty();
	}
	
    

}
