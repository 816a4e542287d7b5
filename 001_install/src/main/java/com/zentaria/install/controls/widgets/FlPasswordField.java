package com.zentaria.install.controls.widgets;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPasswordField;
import javax.swing.JToolTip;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.zentaria.install.controls.events.TextInputListener;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

/**
 * Field for entering a password.
 * <p>Inherits attributes from JPasswordField;
 * sets default margin to (0,1,0,0).
 * </p>
 *
 */
public class FlPasswordField extends JPasswordField implements NamedWidget
{
    /** Extra small field width in columns. */
    public final static int COLUMNS_XS = 4;
    /** Small field width in columns. */
    public final static int COLUMNS_S = 6;
    /** Medium (default) field width in columns. */
    public final static int COLUMNS_M = 8;
    /** Large field width in columns. */
    public final static int COLUMNS_L = 12;
    /** Extra large field width in columns. */
    public final static int COLUMNS_XL = 16;
    /** Double extra large field width in columns. */
    public final static int COLUMNS_XXL = 20;
    /** Triple extra large field width in columns. */
    public final static int COLUMNS_XXXL = 30;

    /** Stored last logged state of password */
    private String oldText;

    /** Parameter to recognize, whether text must be completely selected if focus is gained. */
    protected boolean focusSelect = true;

    /**
     * Constructs a <code>FlPasswordField</code> with no text.
     *
     * @param columns Number of columns.
     */
    public FlPasswordField(int columns)
    {
        this(null, null, columns);
    }


    /**
     * Constructs a <code>FlPasswordField</code> with a name but no text.
     *
     * @param name    Name as string.
     * @param columns Number of columns.
     */
    public FlPasswordField(String name, int columns)
    {
        this(name, null, columns);
    }


    /**
     * Constructs a <code>FlPasswordField</code> with a text
     * and a default number of columns and name == null.
     *
     * @param text Initial text.
     */
    public FlPasswordField(String text)
    {
        this(null, text, COLUMNS_M);
    }


    /**
     * Constructs a <code>FlPasswordField</code> with a name &amp; text
     * and a default number of columns.
     *
     * @param name Name as string.
     * @param text Initial text.
     */
    public FlPasswordField(String name, String text)
    {
        this(name, text, COLUMNS_M);
    }


    /**
     * Constructs a <code>FlPasswordField</code> with a name &amp; text
     * and a given number of columns.
     *
     * @param name    Name as string.
     * @param text    Initial text.
     * @param columns Number of columns.
     */
    public FlPasswordField(String name, String text, int columns)
    {
        // A null text gives an empty field. The width is given in columns, and the COLUMNS_*
        // constants are the usual choices.
        super(text, columns);
        setName(name);
        // One pixel of left padding and none on the other sides, as stated in the class comment.
        setMargin(new Insets(0, 1, 0, 0));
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
        // The getBackground and setHighlighted methods use this combined result rather than only
        // the field's own enabled flag.
        return LookAndFeelUtils.isEffectivelyEnabled(this, super.isEnabled());
    }


    /** {@inheritDoc} */
    @Override
    public Color getBackground()
    {
        // A disabled field blends into its container. The null check covers a field that has not
        // been added to a container yet.
        if (!isEnabled() && (getParent() != null))
            return getParent().getBackground();

        return super.getBackground();
    }


    /**
     * Returns the "emptyness" of this field.
     * <p>An "empty" field contains a blank string ("  ")
     * or nothing.</p>
     *
     * @return <code>true</code> for "empty" field, otherwise <code>false</code>.
     */
    public boolean isEmpty()
    {
        // Test for blank string.
        if (new String(getPassword()).trim().length() == 0)
            return true;
        else
            return false;
    }


    /**
     * Set field contents.
     * <p>In contrast to the JPasswordField implementation the cursor is set
     * to the first position.</p>
     *
     * @param text New field contents
     *
     * @see javax.swing.text.JTextComponent#setText(java.lang.String)
     */
    @Override
    public void setText(String text)
    {
        super.setText(text);
        // The caret is moved after the text is replaced, so the start of the text is shown.
        // Position 0 is valid even when the text is null or empty.
        setCaretPosition(0);
        return;
    }


    /**
     * Get field contents as trimmed String.
     *
     * @return field contents as String
     */
    public String getTrimmedText()
    {
        // Leading and trailing whitespace is removed. A password of only blanks gives "" here, and
        // isEmpty reports true for it.
        return new String(getPassword()).trim();
    }


    /**
     * Highlight field.
     *
     * @param yes  <code>true</code> turns highlighting on, <code>false</code> turns it off.
     */
    public void setHighlighted(boolean yes)
    {
        // A field that is not effectively enabled keeps its colour. getBackground would show the
        // parent's colour for it anyway.
        if (isEnabled())
        {
            if (yes)
                setBackground(HIGHLIGHT_COLOR);
            else
                setBackground(LookAndFeelUtils.textFieldBackground);
        }
    }


    /**
     * Get information whether the contents changed since they were last logged.
     *
     * @see com.zentaria.install.controls.widgets.NamedWidget#isChanged()
     */
    @Override
    public boolean isChanged()
    {
        // Before the first markUnchanged call, the field always counts as changed. Only the
        // trimmed text is compared, so adding or removing blanks at either end is not a change.
        if (oldText == null)
            return true;
        else
            return ((new String(getPassword()).trim().equals(oldText)) ? false : true);
    }


    /**
     * Notify component parameter has been successfully logged.
     *
     * @see com.zentaria.install.controls.widgets.NamedWidget#markUnchanged()
     */
    @Override
    public void markUnchanged()
    {
        // Stores the trimmed text that isChanged compares against. After this call isChanged returns
        // false until the trimmed contents differ.
        oldText = new String(getPassword()).trim();
        return;
    }


    /** Getter for old field textual contents. */
    public String getOldText()
    {
        return oldText;
    }


    /**
     * Get the GUI string for record &amp; playback command scripting.
     *
     * @see com.zentaria.install.controls.widgets.NamedWidget#getValue()
     */
    @Override
    public String getValue()
    {
        // Returns the untrimmed contents. This differs from the trimmed text used by isChanged and
        // markUnchanged.
        return new String(getPassword());
    }


    /** {@inheritDoc} */
    @Override
    public void setValue(String value)
    {
        // Goes through the overridden setText, so playback also leaves the caret at position 0.
        setText(value);
    }


    /**
     * Focus handling.
     *
     * @param focusEvent focus event
     */
    public void handleFocusEvent(FocusEvent focusEvent)
    {
        // Public entry point for the protected focus handling, so the same select-all and restore
        // rules apply.
        processFocusEvent(focusEvent);
        return;
    }

    /**
     * Get string info about the field.
     *
     * @return text parameter string
     */
    public String toString()
    {
        return paramString();
    }


    /** {@inheritDoc} */
    @Override
    protected void processFocusEvent(FocusEvent focusEvent)
    {
        // The selection is saved before the event is handled so it can be put back after the
        // superclass has processed a focus gain.
        int oldStart = getSelectionStart();
        int oldEnd = getSelectionEnd();
        // focusSelect is false only after a mouse press. A focus gain caused by clicking therefore
        // keeps the existing selection instead of selecting everything.
        boolean retainSelection = (!focusSelect && focusEvent.getID() == FocusEvent.FOCUS_GAINED);

        // Focus gained without a preceding press, for example by keyboard, selects the whole
        // contents.
        if ((focusEvent.getID() == FocusEvent.FOCUS_GAINED) && (focusSelect))
            selectAll();

        // Resetting the flag on focus loss makes the next focus gain select all again, unless
        // another mouse press comes first.
        if (focusEvent.getID() == FocusEvent.FOCUS_LOST)
            focusSelect = true;

        super.processFocusEvent(focusEvent);

        if (retainSelection)
        {
            setSelectionStart(oldStart);
            setSelectionEnd(oldEnd);
        }
        return;
    }


    /** {@inheritDoc} */
    @Override
    protected void processMouseEvent(MouseEvent evt)
    {
        // The flag is set before the press is passed on, so the focus gain that follows the press
        // sees it.
        if (evt.getID() == MouseEvent.MOUSE_PRESSED)
            focusSelect = false;

        super.processMouseEvent(evt);
        return;
    }


    /**
     * Notifies the listener whenever the document of this field changes.
     *
     * @param listener listener to notify
     */
    public void addValueChangeListener(final TextInputListener listener)
    {
        // Every call adds another listener, and none is ever removed. A setText call on a
        // non-empty field fires a remove and then an insert, so the listener runs twice.
        getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                listener.onTextComponent(FlPasswordField.this);
            }


            @Override
            public void insertUpdate(DocumentEvent e)
            {
                listener.onTextComponent(FlPasswordField.this);
            }


            @Override
            public void changedUpdate(DocumentEvent e)
            {
                listener.onTextComponent(FlPasswordField.this);
            }

        } );
    }

    /** {@inheritDoc} */
    @Override
    public JToolTip createToolTip()
    {
        // All tooltips of this field use the word-wrapping FlToolTip.
        return new FlToolTip();
    }
}
