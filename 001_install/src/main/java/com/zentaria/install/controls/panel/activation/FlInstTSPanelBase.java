/*
 * Serves as the shared base for the trusted-storage panels. It lays out a read-only activation key
 * field, a read-only request area with a Save button, and an editable response area with a Load
 * button. Subclasses fill these through abstract hooks. On the first show the layout is built and
 * listeners are registered; on every show the key and request are recomputed and the response is
 * cleared. Save writes the request text to a chosen XML file and Load reads a file into the
 * response area. The main panel's next button is enabled only while the response holds
 * non-whitespace text.
 */
package com.zentaria.install.controls.panel.activation;

import com.zentaria.install.InstallUtil;
import com.zentaria.install.controls.ExtensionFileFilter;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.panel.FlInstallerMainPanel;
import com.zentaria.install.controls.panel.FlInstallerPanel;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlTextArea;
import com.zentaria.install.controls.widgets.FlTextField;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.JTextComponent;

public abstract class FlInstTSPanelBase extends FlInstallerPanel {
    public FlInstTSPanelBase(final String panelName, final FlInstallerMainPanel parent) {
        super(panelName, parent);
    }

    @Override
    public boolean buildContent(final boolean firstShow) {
        // Layout and listener registration run only on the first show, so controls are not added
        // twice. The field refresh and next-button update run on every show, so the request always
        // reflects the current key.
        if (firstShow) {
            buildLayout();
            registerListeners();
        }

        updateFields();
        updateNextButton();

        return true;
    }

    /**
     * Subclass hooks supply the help and label texts, the key to display and the request text.
     * updateFields calls getActivationKey before createRequestData.
     */
    protected abstract String getHelpText();

    protected abstract String getDataLabel();

    protected abstract String getSaveLabel();

    protected abstract String getLoadLabel();

    protected abstract String getActivationKey();

    protected abstract String createRequestData(String activationKey);

    private void buildLayout() {
        // row counts grid rows. Each section increments it after its last component in a row, so
        // the Save and Load buttons share a row with their text areas.
        int row = 0;

        // Help text
        {
            // The help label spans three columns, the full width of the grid.
            addComponent(new FlLabel(getHelpText()), row++, 0, 1, 3);
        }

        // Activation key
        {
            addComponent(new FlLabel("Activation_key:"), row, 0, 1, 1);
            // The key given here at build time is overwritten by updateFields on every show.
            final FlTextField pad = new FlTextField("activationkey", getActivationKey(),
                    24);
            pad.setEditable(false);
            // Weights are set for the next component only and reset straight after, so they do not
            // carry over to later rows.
            setWeights(1E09F, 1E09F);
            addComponent(pad, row++, 1, 1, 1, 2);
            resetWeights();
        }

        // Request data
        {
            {
                addComponent(new FlLabel(this.getDataLabel()), row++, 0);
                final FlTextArea textAreaComponent = new FlTextArea(
                        "reqdata", 8, 1);
                // This placeholder text stays only until updateFields replaces it with the real
                // request.
                textAreaComponent.setText("empty");
                textAreaComponent.setEditable(false);
                final JScrollPane textAreaScroll = new JScrollPane(
                        textAreaComponent, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                textAreaScroll.setName("reqdatascroll");
                // Setting the minimum size to the preferred size keeps the scroll pane from
                // collapsing when the layout is short of space.
                textAreaScroll.setMinimumSize(textAreaScroll.getPreferredSize());

                setWeights(1E09F, 1E09F);
                addComponent(textAreaScroll, row, 0, 1, 2, 1);
                resetWeights();

                addComponent(new FlButton("save", "Save..."), row++, 2);
            }
        }

        // Response data
        {
            {
                addComponent(new FlLabel("Response_data:"), row++, 0);
                final FlTextArea textAreaComponent = new FlTextArea(
                        "responsedata", 8, 1);
                textAreaComponent.setEditable(true);
                textAreaComponent.setText("");
                final JScrollPane textAreaScroll = new JScrollPane(
                        textAreaComponent, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                textAreaScroll.setName("responsedatascroll");
                textAreaScroll.setMinimumSize(textAreaScroll.getPreferredSize());
                setWeights(1E09F, 1E09F);
                addComponent(textAreaScroll, row, 0, 1, 2, 1);
                resetWeights();

                addComponent(new FlButton("load", "Load..."), row++, 2);
            }
        }

        // This runs before registerListeners, which fetches these controls by name.
        registerControls();
    }

    private void registerListeners() {
        getButton("save").addActionListener(this);
        getButton("load").addActionListener(this);

        getTextArea("responsedata").addValueChangeListener(this);
    }

    private void updateFields() {
        getTextField("activationkey").setText(getActivationKey());

        final FlTextArea request = getTextArea("reqdata");
        // The argument is the license panel's key. The deactivation and repair subclasses look up
        // their own key instead.
        request.setText(createRequestData(mainPanel.getLicensePanel().getActivationKey()));
        // Selecting from 0 to 0 puts the caret at the start, so long request text is shown from
        // its top.
        request.select(0, 0);

        final FlTextArea response = getTextArea("responsedata");
        // Clearing the response on every show means an earlier response must be supplied again,
        // and the following updateNextButton then disables next.
        response.setText("");
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        // Controls are told apart by their component names. Anything other than save and load goes
        // to the superclass handler.
        final String componentName = ((JComponent) actionEvent.getSource()).getName();
        if (componentName.equals("save")) {
            saveRequestFile();
        } else if (componentName.equals("load")) {
            loadResponseFile();
        } else {
            super.actionPerformed(actionEvent);
        }
    }

    private void saveRequestFile() {
        final ExtensionFileFilter[] fileFilters = new ExtensionFileFilter[]{
                new ExtensionFileFilter(new String[]{"xml"},
                        "XML_file")};
        // The dialog offers one XML filter, used as both the filter list and the default. A null
        // file ends the save without writing anything.
        final File saveFile = InstallUtil.chooseFile(
                this.mainPanel.getMainWindow(), this.getSaveLabel(),
                fileFilters, fileFilters[0], JFileChooser.SAVE_DIALOG, "");
        if (saveFile == null) {
            return;
        }
        final String context = getTextArea("reqdata").getText();
        try {
            // The whole request text is written as a single entry. A write failure only shows a
            // message.
            FlFileUtil.writeLines(saveFile, new String[]{context});
        } catch (final FlException ex) {
            MessageDlg.showMessage(this.mainPanel.getMainWindow(),
                    "Failed_to_save_file");
        }
    }

    private void loadResponseFile() {
        final ExtensionFileFilter[] fileFilters = new ExtensionFileFilter[]{
                new ExtensionFileFilter(new String[]{"xml"},
                        "XML_file")};
        final File loadFile = InstallUtil.chooseFile(
                mainPanel.getMainWindow(), getLoadLabel(),
                fileFilters, fileFilters[0], JFileChooser.OPEN_DIALOG, "");
        if (loadFile == null) {
            return;
        }

        String responseData;
        try {
            // Lines read from the file are joined with newline characters, so multi-line responses
            // keep their line breaks.
            responseData = FlStringUtil.join(FlFileUtil.readLines(loadFile), "\n");
            getTextArea("responsedata").setText(responseData);
            getTextArea("responsedata").select(0, 0);
            // Text set by code is followed by an explicit next-button update, so a loaded response
            // enables next at once.
            this.updateNextButton();
        } catch (final IOException ex) {
            MessageDlg.showMessage(mainPanel.getMainWindow(),
                    "Failed_to_load_file");
        }
    }

    @Override
    public void onTextComponent(final JTextComponent component) {
        onActivate();
        updateNextButton();
    }

    private void updateNextButton() {
        // Example: a response of only spaces and newlines trims to length 0 and leaves next
        // disabled, while any visible character enables it.
        final boolean enableNext = getTextArea("responsedata").getText().trim().length() > 0;
        this.mainPanel.getButton("next").setEnabled(enableNext);
    }

    @Override
    public String[] getButtonNames() {
        // Every subclass shares this button set.
        return new String[]{"product_information", "back", "next", "cancel"};
    }
}
