package com.zentaria.install.controls.widgets;

import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;
import com.zentaria.systemutils.SystemUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventPostProcessor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Base class for Swing dialogs. It provides modal/modeless switching,
 * a named-component API and centralized event handling.
 *
 * @see FlButton
 * @see FlButtonPanel
 * @see FlGridBagPanel
 */
public class FlDialog extends JDialog implements ActionListener, KeyListener, WindowListener  {
    // Dialog controls (buttons and fields)
    private final HashMap<String, Component> controls = new HashMap<String, Component>(50);

    // Default main panel, with a resize grip in the bottom corner
    private final FlGridBagPanel mainPanel = new FlGridBagPanel() {
        // Draws a resize grip when the dialog is resizable.
        @Override
        protected void paintChildren(Graphics g) {
            // The grip is drawn after the children so it lies on top of them.
            super.paintChildren(g);
            if (FlDialog.this.isResizable()) {
                int x = getWidth();
                int y = getHeight();
                int inset = 2;

                Color saveColor = g.getColor();
                g.setColor(new Color(172, 168, 153));
                // Each line runs diagonally from the bottom edge to the right edge, 2 px in from
                // the corner. For a 100x50 panel the first one is the single point (98,48). Dark
                // lines sit at offsets 0,1,4,5,8,9.
                g.drawLine(x-inset,    y-inset,           x-inset,           y-inset);
                g.drawLine(x-inset-1,  y-inset,           x-inset,           y-inset-1);
                g.drawLine(x-inset-4,  y-inset,           x-inset,           y-inset-4);
                g.drawLine(x-inset-5,  y-inset,           x-inset,           y-inset-5);
                g.drawLine(x-inset-8,  y-inset,           x-inset,           y-inset-8);
                g.drawLine(x-inset-9,  y-inset,           x-inset,           y-inset-9);

                g.setColor(Color.white);
                // White lines at offsets 2,6,10 follow each dark pair, giving three ridged
                // strokes.
                g.drawLine(x-inset-2,  y-inset,           x-inset,           y-inset-2);
                g.drawLine(x-inset-6,  y-inset,           x-inset,           y-inset-6);
                g.drawLine(x-inset-10, y-inset,           x-inset,           y-inset-10);

                // The original color is restored because the same Graphics continues to be used
                // after this method.
                g.setColor(saveColor);
            }
        }
    };

    // Application frame that dialog is associated with is stored in this
    protected FlFrame frame;
    private boolean cancelOnEscape = true;              // Press escape to get Cancel functionality
    /**
     * This flag is ignored while cancelOnEscape is true, because the key handler checks cancel
     * first.
     */
    private boolean okOnEscape = false;                 // Press escape to get OK functionality
    /**
     * Becomes true only when showInternal actually shows the dialog, not on a prepare-only call.
     */
    private boolean windowActivateEnable = false;       // Set once the dialog has been shown
    private boolean firstShow = true;
    private KeyDispatcher keyDispatcher;                // Escape handling, registered while the dialog is shown

    private static boolean modalEnabled = true;         // Allow modal dialogs or force modeless ones

    /**
     * Constructs a default dialog without any parent or title.
     */
    public FlDialog() {
        super();
    }

    /**
     * Constructs a dialog with the specified parent and title.
     *
     * @param parent The parent frame.
     * @param localizationKey The title shown in the title bar
     */
    public FlDialog(JFrame parent, String localizationKey) {
        this(parent, null, localizationKey);
    }

    /**
     * Constructs a dialog with the specified parent, name, and title.
     *
     * @param parent The parent frame.
     * @param name The name of the dialog.
     * @param localizationKey The title shown in the title bar
     */
    public FlDialog(JFrame parent, String name, String localizationKey) {
        super(parent, LocaleManager.translate(localizationKey), false);
        initDialog(name);
    }

    /**
     * Constructs a dialog box with the specified parent, name, and title.
     *
     * @param parent JDialog The parent dialog.
     * @param name The name of the dialog.
     * @param localizationKey The title shown in the title bar
     */
    public FlDialog(JDialog parent, String name, String localizationKey) {
        super(parent, LocaleManager.translate(localizationKey), false);
        initDialog(name);
    }

    /** Sets the dialog title */
    public void setDialogTitle(String localizationKey) {
        super.setTitle(LocaleManager.translate(localizationKey));
    }

    /**
     * Shows the dialog centered over the owner using the size determined by layout.
     *
     * @see #pack()
     * @see #show()
     */
    public void showCentered() {
        // The dialog is packed first so that centering uses its final size.
        pack();
        setLocationRelativeTo(getOwner());
        show();

        addLinuxResizeFix();
    }

    /**
     * Shows the dialog at the specified position using the specified size or the one
     * determined by layout if size is {@code null}.
     *
     * @param position The dialog position, or {@code null} to center over the parent.
     * @param preferredSize The preferred dialog size, or {@code null} for layout size.
     * @see #pack()
     * @see #show()
     */
    public void showAt(Point position, Dimension preferredSize) {
        // The location is set before show so the dialog does not appear at a default position
        // first.
        pack();
        if (position != null) {
            setLocation(position);
        } else {
            setLocationRelativeTo(getOwner());
        }
        show();

        addLinuxResizeFix();

        // Apply the preferred size if available.
        if (preferredSize != null) {
            // The size is applied after show, because the pack done on first show would otherwise
            // replace it.
            setSize(preferredSize);
        }
    }

    // Show the dialog and call back on the onShow() hook before showing
    @Override
    public void show() {
        showInternal(true);
    }

    // Prepares the dialog and optionally shows it.
    final protected void showInternal(boolean doShow) {
        // Set default OK button
        if (controls.containsKey("ok")) {
            // This cast assumes the control named "ok" is an FlButton.
            rootPane.setDefaultButton(getButton("ok"));
        }

        // onShow and packing run only when the dialog is not already visible, so repeated show
        // calls do not repopulate the fields.
        if (!isShowing()) {

            // Set up dialog before being shown, populate the fields
            onShow();

            // Subclasses may decide to add more components every time dialog is opened
            if (firstShow || !isResizable()) {
                // A resizable dialog is packed only on its first show, so a size the user chose is
                // kept afterwards. A fixed-size dialog is repacked every time.
                pack();
            }

            // Make sure that pack is only called once if the show is called multiple times
            firstShow = false;
        }

        if (doShow) {
            windowActivateEnable = true;
            if (keyDispatcher != null) {
                // Removed first, so a dialog shown again is registered once.
                DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyDispatcher);
                DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(keyDispatcher);
            }
            super.show();
        }
    }

    /** This method centers the dialog on the screen. */
    public void centerOnScreen() {
        Dimension dd = getSize();
        Dimension dt = getToolkit().getScreenSize();
        // Integer division. Example: a 1920x1080 screen and a 400x300 dialog give (760,390). Call
        // this after pack, since it uses the current size.
        setLocation((dt.width-dd.width)/2, (dt.height-dd.height)/2);
    }

    @Override
    public boolean isActive(){

        // With an associated frame, activity is taken from the frame. The escape-key handler
        // relies on this.
        if (frame==null)
            return super.isActive();
        else
            return frame.isActive();
    }

    // Disposes the associated frame if there is one, otherwise the dialog itself.
    @Override
    public void dispose() {
        // With a frame set, only the frame is disposed and the reference is cleared. A second call
        // then disposes the dialog itself.
        if (frame != null) {
            frame.dispose();
            frame = null;
        } else {
            if (keyDispatcher != null) {
                DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyDispatcher);
            }
            super.dispose();
        }
    }

    // Hook method allows complex UI functionality;
    // it is called before a dialog is made visible
    protected void onShow() {
    }

    @Override
    public void setModal(boolean modal) {
        // Modal dialogs can be turned off globally with setModalEnabled().
        if (!modal) {
            super.setModal(false);
            return;
        }
        // A modal request becomes modeless while setModalEnabled(false) is in effect. The static
        // flag is read only at the time of this call.
        super.setModal(modalEnabled);
    }

    /**
     * Cancel this dialog when esc is entered in it?
     *
     * @see #cancel()
     */
    public void setCancelOnEscape(boolean sce) {
        cancelOnEscape = sce;
    }

    /**
     * Cause this dialog to execute its OK button when esc is entered in it? If
     * escape-cancel is enabled, this setting has no effect.
     */
    public void setOkOnEscape(boolean oe) {
        okOnEscape = oe;
    }

    /**
     * Returns the labels of buttons that do not make this dialog close when
     * passed to closeUnlessExcluded().
     *
     * @return The list of button labels.
     * @see #closeUnlessExcluded(String)
     */
    public String[] getNonClosingButtons() {
        return new String[0];
    }

    /**
     * Returns whether the dialog can be canceled.
     *
     * @return True if the dialog can be canceled.
     */
    public boolean allowsCancel() {
        return false;
    }

    /**
     * Cancels this dialog if it is showing, unless the given label is in the
     * list returned by getNonClosingButtons().
     *
     * @param label The label of the button the user pressed.
     * @see #getNonClosingButtons()
     */
    public final void closeUnlessExcluded(String label) {
        if (isShowing()) {
            String[] exclusionList = getNonClosingButtons();
            boolean close = true;
            // Labels are compared exactly with equals, so case must match the exclusion list.
            for (int i=0; i<exclusionList.length; i++) {
                if (exclusionList[i].equals(label)) {
                    close = false;
                }
            }
            if (close) {
                cancel();
            }
        }
    }

    /**
     * Cancel this dialog as if the cancel button had been pressed.
     *
     * @see #handleCancel(ActionEvent)
     */
    protected void cancel() {
        // A synthetic event with id 0 and an empty command stands in for a button press.
        handleCancel(new ActionEvent(this, 0, ""));
    }

    /**
     * Returns the dialog's main panel to which custom dialog controls
     * should be added.
     *
     * @return The dialogs main panel.
     */
    public FlGridBagPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Adds this component to controls map (registers).
     *
     * @param comp The component to add.
     * @see #getNamedComponent(String)
     */
    public void addControl(Component comp) {
        // Controls are keyed by component name, so a second control with the same name replaces
        // the first one.
        controls.put(comp.getName(), comp);
    }

    /**
     * Collects again all named components under the dialog's content pane.
     */
    public void refreshControls() {
        LookAndFeelUtils.collectNamedComponents(this.getContentPane(), controls, false);
    }

    /**
     * Takes the current values of the controls as their unchanged state.
     */
    public void markControlsUnchanged() {
        LookAndFeelUtils.markWidgetsUnchanged(controls);
    }

    /**
     * Returns the names of the controls changed since they were last marked unchanged.
     *
     * @return The names of the changed controls.
     * @see #addControl(Component)
     */
    public String[] getChangedControlNames() {
        return LookAndFeelUtils.getChangedWidgetNames(controls);
    }

    /**
     * Uses the name of the button as the key.
     *
     * @return The button reference.
     * @see #getNamedComponent(String)
     */
    public AbstractButton getAbstractButton(String name) {
        // All typed getters return null for an unknown name and throw ClassCastException if the
        // registered control has another type.
        return (AbstractButton) controls.get(name);
    }

    /**
     * Uses the name of the button as the key.
     *
     * @return The button reference.
     * @see #getNamedComponent(String)
     */
    public FlButton getButton(String name) {
        return (FlButton) controls.get(name);
    }

    /**
     * Uses the name of the checkbox as the key.
     *
     * @return The checkbox reference.
     * @see #getNamedComponent(String)
     */
    public FlCheckBox getCheckBox(String name) {
        return (FlCheckBox) controls.get(name);
    }

    /**
     * Uses the name of the combo box as the key.
     *
     * @return The combo box reference.
     * @see #getNamedComponent(String)
     */
    public FlComboBox getComboBox(String name) {
        return (FlComboBox) controls.get(name);
    }

    /**
     * Uses the name of the control as the key. Returns a non-typed Component instance.
     *
     * @return The control reference.
     */
    public Component getNamedComponent(String name) {
        return controls.get(name);
    }

    /**
     * Uses the name of the control as the key.
     *
     * @return The control reference.
     * @see #getNamedComponent(String)
     */
    public NamedWidget getCustomControl(String name) {
        return (NamedWidget) controls.get(name);
    }

    /**
     * Uses the name of the panel as the key to return the specific
     * FlGridBagPanel instance.
     *
     * @param name The name of the child panel.
     * @return A FlGridBagPanel instance.
     */
    public FlGridBagPanel getPanel(String name) {
        return (FlGridBagPanel) controls.get(name);
    }

    /**
     * Uses the name of the label as the key.
     *
     * @return The label reference.
     * @see #getNamedComponent(String)
     */
    public FlLabel getLabel(String name) {
        return (FlLabel) controls.get(name);
    }

    /**
     * Uses the name of the radio button as the key.
     *
     * @return The radio button reference.
     * @see #getNamedComponent(String)
     */
    public FlRadioButton getRadioButton(String name) {
        return (FlRadioButton) controls.get(name);
    }

    /**
     * Uses the name of the text box as the key.
     *
     * @return The text box reference.
     * @see #getNamedComponent(String)
     */
    public FlTextField getTextField(String name) {
        return (FlTextField) controls.get(name);
    }

    /**
     * Get all text fields present in this dialog.
     *
     * @return The list of all widgets that are instances of FlTextField.
     */
    public ArrayList<FlTextField> getTextFields() {
        ArrayList<FlTextField> textFields = new ArrayList<FlTextField>();
        // Loop through all the widgets and look for instances of FlTextField.
        Set<Entry<String, Component>> widgets = controls.entrySet();
        for (Entry<String, Component> tag : widgets) {
            Object widget = tag.getValue();
            if (widget instanceof FlTextField) {
                textFields.add((FlTextField)widget);
            }
        }
        return textFields;
    }

    /**
     * Returns the associated frame, or this dialog if there is none.
     *
     * @return The window representing this dialog.
     */
    public Window getWindow() {
        return frame==null ? this : frame;
    }

    /**
     * Create a button panel with the provided labels and names and the passed
     * alignment setting. All buttons get this dialog as action listener.
     *
     * @param labels The labels used for showing the buttons.
     * @param names The names of the buttons.
     * @param horizontalAlignment The type of alignment among LEFT, RIGHT and CENTER.
     */
    public FlButtonPanel addButtonPanel(String[] labels, String[] names, int horizontalAlignment) {
        // Create button panel and add listener to all buttons
        // so that we don't need to add them individually
        FlButtonPanel controlPanel = new FlButtonPanel(labels, names, horizontalAlignment);
        FlButton[] buttons = controlPanel.getButtons();
        for (int j=0; j<buttons.length; j++) {
            buttons[j].addActionListener(this);
        }

        // Set the border based on the alignment setting
        if (horizontalAlignment == SwingConstants.CENTER) {
            // A centered panel gets 8 px of space above it. Other alignments get 4 px on the left.
            controlPanel.setBorder(BorderFactory.createEmptyBorder(8,0,0,0));
        } else {
            controlPanel.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));
        }

        return controlPanel;
    }

    /**
     * Create an OK/Cancel button panel with the passed alignment setting.
     * On Mac OS X with centered alignment, Cancel comes first.
     *
     * @param horizontalAlignment The type of alignment among LEFT, RIGHT and CENTER.
     */
    public FlButtonPanel createButtonPanel(int horizontalAlignment) {
        boolean macOSCancelOk = SystemUtil.isMacOSX && horizontalAlignment==SwingConstants.CENTER;
        // The names stay lowercase "ok"/"cancel" in either order, because actionPerformed, the
        // escape handler and the default-button lookup all use these exact names.
        return addButtonPanel(macOSCancelOk ? new String[]{"Cancel", "OK"}  : new String[]{"OK", "Cancel"},
                              macOSCancelOk ? new String[]{"cancel", "ok"}  : new String[]{"ok", "cancel"},
                              horizontalAlignment);
    }

    /**
     * Processes the event object and calls one of the handle methods.
     */
    @Override
    public final void actionPerformed(ActionEvent ev) {
        if (ev.getSource() instanceof FlButton) {
            // Locale.ENGLISH keeps the lowercasing independent of the default locale, so names
            // such as "OK" still match.
            String callback = ((FlButton)ev.getSource()).getName().toLowerCase(Locale.ENGLISH);
            if (callback.equals("ok")) {
                handleOk(ev);
            } else if (callback.equals("cancel")) {
                handleCancel(ev);
            } else if (callback.equals("apply")) {
                // Apply only runs validation. The result is ignored and the dialog stays open.
                isOkAllowed(ev);
            } else {
                handleOther(ev);
            }
        } else {
            handleOther(ev);
        }
    }

    /**
     * Closes the dialog through handleCancel() if isOkAllowed() returns true.
     *
     * @see #isOkAllowed(ActionEvent)
     */
    public void handleOk(ActionEvent ev) {
        // If we are happy then close this dialog
        if (isOkAllowed(ev)) {
            // OK closes through handleCancel, so a subclass overriding handleCancel changes the OK
            // path too.
            handleCancel(ev);
        }
    }

    /**
     * By default, cancel closes the dialog.
     */
    protected void handleCancel(ActionEvent ev) {
        dispose();
    }

    /**
     * Returns true if all dialog fields contain correct information.
     *
     * @return <code>true</code> if all fields contain correct information and <code>false</code>
     * otherwise.
     */
    protected boolean isOkAllowed(ActionEvent ev) {
        return true;
    }

    // Default behavior is to do nothing unless subclass implements it
    protected void handleOther(ActionEvent ev) {
    }

    /**
     * Key post-processors are global, so every dialog's dispatcher sees keys from all windows. The
     * checks below limit it to this dialog.
     */
    private class KeyDispatcher implements KeyEventPostProcessor {
        @Override
        public boolean postProcessKeyEvent(KeyEvent e) {
            // Only handle unconsumed key presses while active, coming from
            // the same window as our content pane.
            if (! e.isConsumed() && isActive() && e.getID() == KeyEvent.KEY_PRESSED && SwingUtilities.getWindowAncestor(e.getComponent()) == SwingUtilities.getWindowAncestor(getContentPane())) {
                switch (e.getKeyCode()) {
                case KeyEvent.VK_ESCAPE:
                    break;
                case KeyEvent.VK_PERIOD:
                    // CMD-Period acts like escape on a Mac
                    if (SystemUtil.isMacOSX && e.isMetaDown()) {
                        break;
                    }
                    return false;
                default:
                    return false;
                }
                if (cancelOnEscape) {
                    if (controls.containsKey("cancel")) {
                        // The button is clicked rather than handleCancel being called, so the
                        // event goes through actionPerformed with the button as its source.
                        getButton("cancel").doClick(0);
                    } else {
                        handleCancel(new ActionEvent(FlDialog.this, 0, ""));
                    }
                } else if (okOnEscape) {
                    if (controls.containsKey("ok")) {
                        getButton("ok").doClick(0);
                    } else {
                        handleOk(new ActionEvent(FlDialog.this, 0, ""));
                    }
                }
            }
            // Always returns false, so the key event continues through normal processing.
            return false;
        }
    }

    // Needed by the KeyListener; nothing registers the dialog as one.
    @Override
    public void keyPressed(KeyEvent ev) {}

    @Override
    public void keyReleased(KeyEvent ev) {}

    @Override
    public void keyTyped(KeyEvent ev) {}

    // Adds the given focus listener to all controls in this dialog.
    public void addFocusListenerToControls(FocusListener focusListener) {
        Set<Entry<String, Component>> widgets = controls.entrySet();
        for (Entry<String, Component> tag : widgets) {
            Component widget = tag.getValue();
            widget.addFocusListener(focusListener);
        }
    }

    // Adds the given action listener to all text fields, check boxes,
    // radio buttons and combo boxes in this dialog.
    public void addActionListenerToControls(ActionListener actionHandler) {
        Set<Entry<String, Component>> widgets = controls.entrySet();
        for (Entry<String, Component> tag : widgets) {
            Component widget = tag.getValue();
            if (widget instanceof FlTextField) {
                FlTextField textField = (FlTextField) widget;
                textField.addActionListener(actionHandler);
            }
            if (widget instanceof FlCheckBox) {
                FlCheckBox cb = (FlCheckBox) widget;
                cb.addActionListener(actionHandler);
            }
            if (widget instanceof FlRadioButton) {
                FlRadioButton rb = (FlRadioButton) widget;
                rb.addActionListener(actionHandler);
            }
            if (widget instanceof FlComboBox) {
                FlComboBox rb = (FlComboBox) widget;
                rb.addActionListener(actionHandler);
            }
        }
    }

    private void initDialog(String name) {
        // Assign name to this component
        setName(name);

        // By default, all dialogs use the padded border
        getMainPanel().setPaddedBorder();
        getContentPane().add(getMainPanel());
        // DO_NOTHING_ON_CLOSE sends the close box through windowClosing and handleCancel.
        // setResizable(false) hides the grip and makes every show repack.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);

        // We will handle window events for disposing
        addWindowListener(this);

        // Catch key presses for escape handling; registered while the dialog is shown
        keyDispatcher = new KeyDispatcher();
    }

    /**
     * On Linux, moves the dialog up by one pixel and packs it again
     * on the first resize.
     */
    private void addLinuxResizeFix() {
        // Each call adds another listener with its own first-resize flag.
        if (SystemUtil.isLinux) {
            addComponentListener(new ComponentAdapter() {
               private boolean firstResize = true;
               @Override
               public void componentResized(ComponentEvent evt) {
                   if (firstResize) {
                       firstResize = false;
                       // On the first resize only, the dialog moves up one pixel and is repacked.
                       // Later resizes are left alone.
                       setLocation(getLocation().x, getLocation().y-1);
                       pack();
                   }
               }
           });
        }
    }

    public static void setModalEnabled(boolean enable) {
        modalEnabled = enable;
    }

    // Default returns null which means help not available
    public String getHelpTopic() {
        return null;
    }

    /**
     * Returns {@code true} if the dialog has a help button and {@code false} if
     * it does not.
     *
     * @return Whether or not a help button is found on this dialog.
     */
    public boolean hasHelp() {
        return false;
    }

    // Needed by the WindowListener
    @Override
    public void windowActivated(WindowEvent ev) {
        if (!windowActivateEnable) {
            return;
        }
    }

    @Override
    public void windowDeactivated(WindowEvent ev) {}

    @Override
    public void windowClosing(WindowEvent ev) {
        // When a cancel button exists it becomes the event source, so handleCancel sees the same
        // source as for a real click.
        FlButton cancel = getButton("cancel");
        if (cancel != null) {
            handleCancel(new ActionEvent(cancel, 0, ""));
        } else {
            dispose();
        }
    }

    @Override
    public void windowClosed(WindowEvent ev) {
    }

    @Override
    public void windowOpened(WindowEvent ev) {
        // Set default OK button
        if (controls.containsKey("ok")) {
            // The default button is set again here as well as in showInternal.
            rootPane.setDefaultButton(getButton("ok"));
        }
    }

    @Override
    public void windowIconified(WindowEvent ev) { }

    @Override
    public void windowDeiconified(WindowEvent ev) { }

    /**
     * Hook method for subclasses; does nothing by default.
     */
    public void onReady() {
        return;
    }

    /**
     * Returns true once the dialog has been shown.
     */
    public boolean isWindowActivateEnabled() {
        return windowActivateEnable;
    }
}
