package com.zentaria.install.controls.widgets;

import com.zentaria.install.controls.components.QuestDlg;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * JFileChooser implementation with an overwrite warning and optional Metal UI.
 */
@SuppressWarnings("serial")
public class FlFileChooser extends JFileChooser implements WindowListener, PropertyChangeListener  {
    private final int dialogType;
    private boolean warnForExisting = true;  // Should we warn the user if file exists?
    /**
     * This value is static, so it is shared by every chooser. createDialog applies it when it is
     * set.
     */
    private static Point lastLocation = null;
    /**
     * This is read in setUI, which the JFileChooser constructor already calls. A static field
     * works there because instance fields are not yet initialized at that point.
     */
    private static boolean useMetalUi = false;

    public static final int OPEN_TYPE = 1000;
    public static final int SAVE_TYPE = 1010;
    public static final int CUSTOM_TYPE = 1020;

    public interface FileChooserHook {
        void handlePropertyChange(PropertyChangeEvent evt);
        JComponent getAccessoryComponent();
    }

    public FlFileChooser(File selectedFile, int dialogType, boolean showControlPanel) {
        // dialogType is stored exactly as passed in.
        super(selectedFile);
        this.dialogType = dialogType;
        // Control button panel with the the cancel and OK-button to be shown?
        setControlButtonsAreShown(showControlPanel);
        addPropertyChangeListener(this);
    }

    public void setWarnForExisting(boolean warnForExisting) {
        this.warnForExisting = warnForExisting;
    }

    @Override
    public void cancelSelection() {
        super.cancelSelection();
    }

    @Override
    public void approveSelection() {
        // The overwrite check runs only when dialogType equals one of these JFileChooser or
        // class constants. For all other values the selection is approved directly.
        if (dialogType == SAVE_DIALOG || dialogType == CUSTOM_DIALOG
                || dialogType == SAVE_TYPE || dialogType == CUSTOM_TYPE) {
            if (warnForExisting) {  // Optional warning to check that we are not overwriting any existing files carelessly
                File file = getSelectedFile();
                // When no file is selected, nothing is approved and the chooser stays open.
                if (file != null && file.exists()) {
                    // Ask before replacing an existing file.
                    QuestDlg.Answer answer;
                    String textToReplace = "The_file_already_exists._Do_you_want_to_replace_the_existing_file?";
                    Window window = SwingUtilities.getWindowAncestor(this);
                    JDialog dlgParent = window instanceof JDialog ? (JDialog)window : null;
                    if (dlgParent == null) {
                        // Without a JDialog ancestor the question is asked without a parent. "no"
                        // is the default answer.
                        answer = QuestDlg.ask(QuestDlg.QuestType.YESNOCANCEL, textToReplace, "no");
                    } else {
                        answer = QuestDlg.ask(dlgParent, QuestDlg.QuestType.YESNOCANCEL, textToReplace, "no");
                    }
                    // No keeps the chooser open so another name can be picked. Cancel closes it
                    // without approving. Any other answer approves and overwrites.
                    if (answer == QuestDlg.Answer.NO) {
                        return;  // Exit this function without firing action and without closing dialog
                    } else if (answer == QuestDlg.Answer.CANCEL){
                        cancelSelection();
                        return;
                    } else {
                        super.approveSelection();
                    }
                } else if (file != null) {
                   super.approveSelection();
                }
            } else { // no warning
                super.approveSelection();
            }
        } else {
            super.approveSelection();
        }
    }

    public static void setUseMetalUi(boolean useMetalUi) {
        FlFileChooser.useMetalUi = useMetalUi;
    }

    // Needed by the PropertyChangeListener
    @Override
    public void propertyChange(java.beans.PropertyChangeEvent evt) {
    }

    // Needed by the WindowListener
    @Override
    public void windowActivated(WindowEvent ev) {
    }

    @Override
    public void windowClosing(java.awt.event.WindowEvent evt) {
    }

    @Override
    public void windowClosed(WindowEvent ev) {
    }

    @Override
    public void windowDeactivated(WindowEvent ev) {
    }

    @Override
    public void windowDeiconified(WindowEvent ev) {
    }

    @Override
    public void windowIconified(WindowEvent ev) {
    }

    @Override
    public void windowOpened(WindowEvent ev) { }

    /**
     * Creates the dialog, placing it at the remembered location if one is set.
     */
    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException {
        JDialog dialog = super.createDialog(parent);

        // The location is applied after the Swing dialog has been created and positioned, so it
        // overrides the default placement.
        if (lastLocation != null) {
            dialog.setLocation(lastLocation);
        }

        dialog.addWindowListener(this);

        return dialog;
    }

    /** Optionally forces the Metal look and feel on the file chooser. */
    @Override
    protected void setUI(ComponentUI newUI) {
        // The flag is checked on every setUI call, so it must be set before a chooser is
        // constructed or its UI is updated.
        if (useMetalUi)
            super.setUI(new MetalFileChooserUI(this));
        else
            super.setUI(newUI);
    }
}
