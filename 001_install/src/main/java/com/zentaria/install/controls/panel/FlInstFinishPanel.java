/*
 * Concrete finish page whose Next action is close, showing product information and Close buttons
 * and adding nothing to the shared finish layout.
 */
package com.zentaria.install.controls.panel;

public class FlInstFinishPanel extends FlInstFinishPanelCommon {

    public FlInstFinishPanel(FlInstallerMainPanel mainPanel) {
        super(mainPanel);
    }

    @Override
    public String getNextButtonAction() {
        return "close";
    }

    @Override
    public String[] getButtonNames() {
        return new String[]{"product_information", "close"};
    }


    @Override
    protected void addExtraComponents() {
       // Do nothing 
    }
    
    
}
