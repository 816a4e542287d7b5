package com.zentaria.install.controls.widgets;

import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

/**
 * Radiobutton with logging for recording.
 *
 */
public class FlRadioButton extends JRadioButton implements NamedWidget, ItemListener
{
    /** List of enabling components. */
    private ArrayList<JComponent> enableComponents;
    /** List of disabling components. */
    private ArrayList<JComponent> disableComponents;
    /** List of showing components. */
    private ArrayList<JComponent> visibleComponents;
    /** List of hiding components. */
    private ArrayList<JComponent> hideComponents;
    /** List of copying components. */
    private ArrayList<JComponent> copyComponents;

    /** Record history toggle. */
    private boolean doRecord = true;

    /** Item listener bound? */
    private boolean gotItemListener = false;

    /** Old path status. */
    private boolean oldIsSelected;


    public FlRadioButton()
    {
        initComponents();
    }


    public FlRadioButton(String text)
    {
        // Only the label is translated. The component name set in the two-argument constructor is
        // kept as given.
        super(LocaleManager.translate(text));
        initComponents();
    }


    public FlRadioButton(String name, String text)
    {
        super(LocaleManager.translate(text));
        setName(name);
        initComponents();
    }


    public FlRadioButton(Action action)
    {
        super(action);
        initComponents();
    }


    private void initComponents()
    {
        // Every constructor ends here, so all buttons start with a white background.
        setBackground(new Color(255, 255, 255));
    } // initComponents()


    /**
     * Localize button label and set it.
     *
     * @param text text to set
     */
    public void setLocalizedText(String text)
    {
        super.setText(LocaleManager.translate(text));
    }

    /**
     * Checks whether this <code>Component</code> is "effectively" enabled,
     * taking the state of its parents into account.
     *
     * @return <code>true</code> if the <code>Component</code> is
     * "effectively" enabled, <code>false</code> otherwise.
     */
    @Override
    public boolean isEnabled()
    {
        return LookAndFeelUtils.isEffectivelyEnabled(this, super.isEnabled());
    }


    /**
     * Couple enabling of component with radiobutton.
     *
     * @param comp   Component to be coupled.
     * @param enable <code>true</code> = enabled when selected, <code>false</code> = disabled
     * when selected.
     */
    public void linkEnabled(JComponent comp, boolean enable)
    {
        // Must run before the lists are used, because they stay null until the first link call.
        ensureListeners();
        if (enable)
            enableComponents.add(comp);
        else
            disableComponents.add(comp);

        return;
    }


    /**
     * Couple visibility of component with radiobutton.
     *
     * @param comp   Component to be coupled.
     * @param visible <code>true</code> =  visible when selected, <code>false</code> = invisible
     * when selected.
     */
    public void linkVisible(JComponent comp, boolean visible)
    {
        ensureListeners();
        if (visible)
            visibleComponents.add(comp);
        else
            hideComponents.add(comp);

        return;
    }


    /**
     * Couple radio button.
     *
     * @param bud   Radio button to be coupled.
     * @param copy  <code>true</code>   coupling both ways,
     *              <code>false</code>  coupling only from this button to <code>bud</code>.
     */
    public void linkButton(FlRadioButton bud, boolean copy)
    {
        ensureListeners();
        // Linking the same button twice adds it twice.
        copyComponents.add(bud);

        // The reverse link is made with false, so the two buttons do not keep linking each other
        // without end.
        if (copy)
            bud.linkButton(this, false);

        return;
    }


    /**
     * Handle item state changes.
     *
     * @param itemEvent  item event
     */
    @Override
    public void itemStateChanged(ItemEvent itemEvent)
    {
        // The listener is only ever added to this button itself (see ensureListeners), so the
        // source is this button.
        FlRadioButton source = (FlRadioButton) itemEvent.getSource();
        FlRadioButton cumpa;

        // Copy content also to linked radiobuttons.
        for (int i = 0; i < copyComponents.size(); i++)
        {
            cumpa = (FlRadioButton) copyComponents.get(i);
            // The equality check ends the echo between two-way linked buttons. When the partner's
            // listener copies the state back, both states already match and nothing more is fired.
            if (source.isSelected() != cumpa.isSelected())
                cumpa.setSelected(source.isSelected()); // WARNING: this implicitly calls the listeners of the cumpa as well!
        }

        // Components in the enable list follow the selection; components in the disable list get
        // the opposite. The visibility lists below work the same way.
        for (int i = 0; i < enableComponents.size(); i++)
            enableComponents.get(i).setEnabled(source.isSelected());

        for (int i = 0; i < disableComponents.size(); i++)
            disableComponents.get(i).setEnabled(!source.isSelected());

        for (int i = 0; i < visibleComponents.size(); i++)
            visibleComponents.get(i).setVisible(source.isSelected());

        for (int i = 0; i < hideComponents.size(); i++)
            hideComponents.get(i).setVisible(!source.isSelected());

        return;
    }


    /**
     * Prepares lists needed for linking other buttons and components to this radio button.
     * Registers ItemListener to itself when called for the first time.
     */
    private void ensureListeners()
    {
    	// The listener and all five lists are created together. itemStateChanged can therefore
    	// rely on every list being non-null.
    	if (!gotItemListener)
    	{
    		// ItemListener not yet bound to this radio button.
    		gotItemListener = true;

    		addItemListener(this);

    		disableComponents = new ArrayList<JComponent>();
    		enableComponents = new ArrayList<JComponent>();
    		visibleComponents = new ArrayList<JComponent>();
    		hideComponents = new ArrayList<JComponent>();
    		copyComponents = new ArrayList<JComponent>();
    	}
    }


    /**
     * Highlight field.
     *
     * @param isHighlighted <code>true</code> turns highlighting on, <code>false</code> turns it off.
     */
    public void setHighlighted(boolean isHighlighted)
    {
        if (isEnabled())
        {
            // Highlighting shows only on a selected button. In every other case the button takes
            // its parent's background, so the button must already be in a container.
            if (isHighlighted && isSelected())
                setBackground(HIGHLIGHT_COLOR);
            else
                setBackground(getParent().getBackground());
        }
        else
            setBackground(getParent().getBackground());

    }


    /** {@inheritDoc} */
    @Override
    public boolean isChanged()
    {
        // True when the selection differs from the last logged state. oldIsSelected starts false,
        // so a button that starts selected counts as changed.
        return (isSelected() ^ oldIsSelected);
    }


    /** {@inheritDoc} */
    @Override
    public void markUnchanged()
    {
        oldIsSelected = isSelected();
    }


    /** {@inheritDoc} */
    public String getValue()
    {
        // The same "on"/"off" strings are read back by setValue.
        return (isSelected() ? "on" : "off");
    }


    /** {@inheritDoc} */
    @Override
    public void setValue(String value)
    {
        // Any value other than "on" deselects the button. A null value throws a
        // NullPointerException.
        setSelected(value.equals("on"));
    }


    /** Field information in instructive form. */
    @Override
    public String toString()
    {
        return paramString();
    }


    /** Enable or disable recording of actions. */
    public void setRecordEnabled(boolean flag)
    {
        doRecord = flag;
    }


    /**
     *  Shall actions of this button be recorded?
     *
     *  @return must record, or not
     */
    protected boolean canRecord()
    {
        // Recording needs both the flag and an active window ancestor. A button not shown in any
        // window never records.
        if (doRecord)
        {
            Window window = SwingUtilities.getWindowAncestor(this);
            if ((window != null) && window.isActive())
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Notifies the look and feel utilities before firing the action.
     *
     * @param e action event
     */
    @Override
    protected void fireActionPerformed(ActionEvent e)
    {
        // Runs before the action listeners are called.
        LookAndFeelUtils.notifyFocusEvent(this);
        super.fireActionPerformed(e);
    }

     @Override
     public JToolTip createToolTip()
     {
         return new FlToolTip();
     }
}
