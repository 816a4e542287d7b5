package com.zentaria.install.controls.widgets;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.zentaria.install.controls.events.TextInputListener;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;

/**
 * Simple text field.
 * <p>Inherits all attributes from JTextField;
 * sets default margin to (0,1,0,0).
 * </p>
 *
 */
public class FlTextField extends JTextField implements NamedWidget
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
    /** Stored last logged state of text */
    private String oldText;

    /** Parameter to recognize, whether text must be completely selected if focus is gained. */
    protected boolean focusSelect = true;

    /**
     * Constructs a <code>FlTextField</code> with no text.
     *
     * @param columns Number of columns.
     */
    public FlTextField(int columns)
    {
        this(null, null, columns);
    }

    /**
     * Constructs a <code>FlTextField</code> with a name but no text.
     *
     * @param name    Name as string.
     * @param columns Number of columns.
     */
    public FlTextField(String name, int columns)
    {
        this(name, null, columns);
    }

    /**
     * Constructs a <code>FlTextField</code> with a text but no name.
     *
     * @param text    Initial text.
     */
    public FlTextField(String text)
    {
        this(null, text, COLUMNS_M);
    }

    /**
     * Constructs a <code>FlTextField</code> with a name &amp; text
     * and a default number of columns.
     *
     * @param name    Name as string.
     * @param text    Initial text.
     */
    public FlTextField(String name, String text)
    {
        this(name, text, COLUMNS_M);
    }


    /**
     * Constructs a <code>FlTextField</code> with a name &amp; text
     * and a given number of columns.
     *
     * @param name    Name as string.
     * @param text    Initial text.
     * @param columns Number of columns.
     */
    public FlTextField(String name, String text, int columns)
    {
        // A null text gives an empty field. Use the COLUMNS_* constants for the width.
        super(text, columns);
        setName(name);
        // One pixel of left padding and none on the other sides.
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
        // getBackground and setHighlighted depend on this combined enabled state, not just on the
        // field's own flag.
        return LookAndFeelUtils.isEffectivelyEnabled(this, super.isEnabled());
    }

    /** {@inheritDoc} */
    @Override
    public Color getBackground()
    {
        // A disabled field shows its container's colour. A field not yet added to a container
        // keeps its own background.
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
        if (getText().trim().length() == 0)
            return true;
        else
            return false;
    }


    /**
     * Set field contents.
     * <p>In contrast to the JTextField implementation the cursor is set
     * to the first position. Useful for displaying content of long paths.</p>
     *
     * @param iText New field contents
     *
     * @see javax.swing.text.JTextComponent#setText(java.lang.String)
     */
    @Override
    public void setText(String iText)
    {
        super.setText(iText);
        // Set after the text so the caret lands at the start of the new contents. Position 0 is
        // valid for null or empty text too.
        setCaretPosition(0);
    }


    /**
     * Get field contents as trimmed string.
     *
     * @return trimmed string
     */
    public String getTrimmedText()
    {
        // A whitespace-only text gives "", which is what isEmpty tests for.
        return getText().trim();
    }


    /**
     * Highlight field.
     *
     * @param yes  <code>true</code> turns highlighting on, <code>false</code> turns it off.
     */
    public void setHighlighted(boolean yes)
    {
        // Nothing changes while the field is not effectively enabled.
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
     * @return <code>true</code>, when the trimmed contents differ from the logged ones.
     */
    public boolean isChanged()
    {
        // A field that was never logged always counts as changed. Blanks added or removed at
        // either end do not count as a change.
        if (oldText == null)
            return true;
        else
            return ((getText().trim().equals(oldText)) ? false : true);
    }


    /**
     * Notify component parameter has been successfully logged.
     *
     * @see com.zentaria.install.controls.widgets.NamedWidget#markUnchanged()
     */
    public void markUnchanged()
    {
        // The trimmed text stored here is what isChanged compares against until the next logging.
        oldText = getText().trim();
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
        // Unlike the change check, this returns the text untrimmed.
        return getText();
    }


    /** {@inheritDoc} */
    @Override
    public void setValue(String value)
    {
        // Uses the overridden setText, so replayed values also show from their start.
        setText(value);
    }



    /**
     * Focus handling.
     *
     * @param e focus event
     */
    public void handleFocusEvent(FocusEvent e)
    {
        // Gives outside callers the same select-all and restore behaviour as real focus events.
        processFocusEvent(e);
        return;
    }


    /**
     * Get string info about text field.
     *
     * @return text parameter string
     */
    @Override
    public String toString()
    {
        return paramString();
    }


    /** {@inheritDoc} */
    @Override
    protected void processFocusEvent(FocusEvent e)
    {
        // The selection is saved first so it can be restored after the superclass has handled a
        // focus gain.
        int oldStart = getSelectionStart();
        int oldEnd = getSelectionEnd();
        // Only a focus gain that follows a mouse press keeps the old selection.
        boolean retainSelection = (!focusSelect && e.getID() == FocusEvent.FOCUS_GAINED);

        // A focus gain without a prior press, such as tabbing in, selects the whole text.
        if ((e.getID() == FocusEvent.FOCUS_GAINED) && (focusSelect))
            selectAll();

        // Re-arms select-all for the next focus gain.
        if (e.getID() == FocusEvent.FOCUS_LOST)
            focusSelect = true;

        super.processFocusEvent(e);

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
        // Set before passing the press on, so the focus gain the press triggers sees the flag
        // cleared.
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
        // Insert, remove and attribute changes all notify. A setText on a non-empty field notifies
        // twice (remove, then insert).
        getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                listener.onTextComponent(FlTextField.this);
            }


            @Override
            public void insertUpdate(DocumentEvent e)
            {
                listener.onTextComponent(FlTextField.this);
            }


            @Override
            public void changedUpdate(DocumentEvent e)
            {
                listener.onTextComponent(FlTextField.this);
            }

        } );
    }

    /** {@inheritDoc} */
    @Override
    public JToolTip createToolTip()
    {
        // Long tooltips of this field wrap through FlToolTip.
        return new FlToolTip();
    }
}
