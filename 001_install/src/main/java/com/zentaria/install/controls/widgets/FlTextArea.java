package com.zentaria.install.controls.widgets;

import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.events.TextInputListener;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Multi line text editor.
 * <p>Inherits attributes from JTextArea;
 * sets default margin to (0,2,0,0).
 * </p>
 * <p>
 * Example of use:
 * <code><pre>
 * FlTextArea licensePlate = new FlTextArea("NewLicenseKey", 7, FlTextField.COLUMNS_XXXL);</pre>
 * </p>
 *
 */
public class FlTextArea extends JTextArea
{
    /**
     * Constructs a <code>FlTextArea</code> using the shared text area font.
     */
    public FlTextArea()
    {
        // The default constructor also tries to apply the shared font.
        configure(true);
    }


    /**
     * Constructs a <code>FlTextArea</code>.
     *
     * @param name    Name of component.
     * @param rows    Number of rows.
     * @param columns Number of columns.
     */
    public FlTextArea(String name, int rows, int columns)
    {
        // The name is set after construction; the compact font is always requested.
        this(rows, columns, true);
        setName(name);
    }


    /**
     * Constructs a <code>FlTextArea</code>.
     *
     * @param rows       Number of rows.
     * @param columns    Number of columns.
     * @param compactFont  If the shared text area font should be applied.
     */
    public FlTextArea(int rows, int columns, boolean compactFont)
    {
        super(rows, columns);
        configure(compactFont);
    }


    /**
     *  Configure text area margins and font.
     *
     *  @param compactFont   If the shared text area font should be applied.
     */
    private void configure(boolean compactFont)
    {
        if (compactFont)
        {
            // The shared font is applied only when it exists and LocaleManager is not unlocked.
            // Otherwise the default font stays.
            if (LookAndFeelUtils.courierFont != null)
            {
                if (!LocaleManager.isUnlocked())
                    setFont(LookAndFeelUtils.courierFont);
            }
        }

        // The margin is set whether or not the font changed.
        setMargin(new Insets(0, 2, 0, 0));
    }

    /**
     * Localize text and set it.
     *
     * @param text text to set
     */
    public void setLocalizedText(String text)
    {
        setText(LocaleManager.translate(text));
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
    } // isEnabled


    /**
     * Notifies the listener whenever the document of this area changes.
     *
     * @param listener listener to notify
     */
    public void addValueChangeListener(final TextInputListener listener)
    {
        // Each call adds another listener. setText on a non-empty area fires a remove and then an
        // insert, so the listener runs twice.
        getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent event)
            {
                listener.onTextComponent(FlTextArea.this);
            }


            @Override
            public void insertUpdate(DocumentEvent event)
            {
                listener.onTextComponent(FlTextArea.this);
            }


            @Override
            public void changedUpdate(DocumentEvent event)
            {
                listener.onTextComponent(FlTextArea.this);
            }

        } );
    }

    /** {@inheritDoc} */
    @Override
    public JToolTip createToolTip()
    {
        // Long tooltips of this area wrap through FlToolTip.
        return new FlToolTip();
    }

}
