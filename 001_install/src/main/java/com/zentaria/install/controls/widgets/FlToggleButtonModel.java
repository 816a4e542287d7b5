package com.zentaria.install.controls.widgets;

import javax.swing.JToggleButton;

import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

/**
 * Toggle button model taking the state of the button's parents into account.
 *
 */
public class FlToggleButtonModel extends JToggleButton.ToggleButtonModel
{
    /** Button associated to this model. */ 
    private final JToggleButton button;
    
    /**
     * Constructs toggle button model.
     * @param button button
     */
    public FlToggleButtonModel(JToggleButton button)
    {
        // The model keeps the button because the parent-aware check in isEnabled needs the
        // component, not just the model state.
        this.button = button;
    }
    
    /**
     * Resolves disabled and enabled states for button due to parent container state.
     * Button should also take state of all it parent containers into account not only its own.  
     */
    @Override
    public boolean isEnabled()
    {
    	// The model's own flag is combined with the button's component state, so a button whose
    	// container is disabled reports itself disabled.
    	return LookAndFeelUtils.isEffectivelyEnabled(button, super.isEnabled());
    }
}
