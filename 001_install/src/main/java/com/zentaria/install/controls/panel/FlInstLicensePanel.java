/*
 * Runs the license page of an installer wizard. The page shows the license agreement with accept
 * and decline buttons and, outside update mode, a form for choosing a license source and entering
 * user name and company. buildContent builds the widgets and attaches listeners. After that, each
 * widget event runs onActivate to copy widget values into fields and the registry, then
 * updateFieldStates to switch card-layout cards and enable editing, then updateNextButton to
 * enable Next and Check. On Next, validate2 either builds a LicenseProvider and checks it against
 * the install type, or, in update mode, starts a worker thread that downloads updates and moves on
 * to the install panel.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstException;
import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.FlInstaller.Mode;
import com.zentaria.install.InstallInteraction;
import com.zentaria.install.InstallType;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LicenseManager;
import com.zentaria.install.LicenseManager.LicenseProvider;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.UpdateInstaller;
import com.zentaria.install.controls.ExtensionFileFilter;
import com.zentaria.install.controls.components.FlInfoDlg;
import com.zentaria.install.controls.components.MessageDlg;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlComboBox;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlModalDialog;
import com.zentaria.install.controls.widgets.FlPanel;
import com.zentaria.install.controls.widgets.FlProgressBar;
import com.zentaria.install.controls.widgets.FlTextArea;
import com.zentaria.install.controls.widgets.FlTextField;
import com.zentaria.nativejni.FlNativeException;
import com.zentaria.nativejni.util.FlLicense;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.installer.PathValidator;
import com.zentaria.util.installer.UserInteraction;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlLocale;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Keeps the user's license choices in plain fields between widget events, so rebuilding the
 * widgets can prefill them. updateNextButton, buildLicense and isNslFile read only these fields,
 * never the widgets, so onActivate must run first.
 */
public class FlInstLicensePanel extends FlInstLicensePanelCommon
{
    /**
     * Panel identifier returned by getPanelId and used as the name by the one-argument
     * constructor.
     */
    public static final String PANEL_NAME = "license";

    public static final boolean DEFAULT_FLAG = false;

    private boolean accepted = false; // Has the user accepted the license?
    /**
     * Set once the automatic license file has been fetched, so later Browse, Check or Next presses
     * do not download it again.
     */
    private boolean licenseFileDownloaded = false; // Have we downloaded the cd-based (auto) dat file yet?

    // These things hold the licensing info
    private String passcode = "";
    /**
     * Initial values come from the registry. onActivate writes port and host back to the registry
     * on every event, while licFile goes back only through validateLicense storing license.datfile
     * and reloadLicFile reading it.
     */
    private String licFile = getRegistry().getString("license.datfile");
    private String port = getRegistry().getString("license.port");
    private String host = getRegistry().getString("license.host");
    /**
     * Index i pairs with the text fields named "port"+i and "host"+i. buildLicense passes both
     * arrays as they are to ServerListLicense.
     */
    private final String[] threeport = {"", "", ""};
    private final String[] threehost = {"", "", ""};
    /**
     * Read only through getActivationKey, which trims it.
     */
    private String activationKey = "";
    /**
     * Lets loadDefaultActivationKey fill the activation key field at most once per build;
     * buildContent clears it only when it rebuilds the widgets.
     */
    private boolean activationKeyDefaultSet = false;

    // This stores the choice the user makes in the Use_License dropdown
    private String useLicense = null;
    // This stores the choice the user makes in the License_Format dropdown
    private String licenseFormat = null;

    // Cached activation keys (enabled/disabled/broken)
    private String[] installedTSActKeys = null;
    /**
     * A null value means the list has not been queried yet. Each getter fills its own cache
     * lazily, and buildContent resets all three caches.
     */
    private String[] disabledTSActKeys = null;
    private String[] brokenTSActKeys = null;

    // The field entry subpanels (this is a card layout)
    private final FlPanel[] textCardPanel = new FlPanel[3];
    // The label subpanels (a second card layout)
    private final FlPanel[] labelCardPanel = new FlPanel[3];

    // Stores old vendor string to determine whether license has been changed
    private String oldVendorString = null;

    /**
     * Shown only during an automatic (non-manual) update, and passed to
     * UpdateInstaller.downloadUpdates together with progressLabel to report download progress.
     */
    private FlProgressBar progressBar;

    private FlLabel progressLabel;

    /**
     * Uses PANEL_NAME as the panel name.
     */
    public FlInstLicensePanel(FlInstallerMainPanel parent)
    {
        this(PANEL_NAME, parent);
    }

    public FlInstLicensePanel(String name, FlInstallerMainPanel parent)
    {
        super(name, parent);
    }

    /**
     * Clears the TS activation key caches first, so keys are read again each time the page is
     * built. With build true it also recreates the layout and listeners. Card and button states
     * are then refreshed from the current fields. In update mode without a manual update, the
     * agreement text comes from the server on a worker thread, and the accept, decline and Back
     * buttons stay disabled until it arrives. Always returns true.
     */
    @Override
    public boolean buildContent(boolean build)
    {
        brokenTSActKeys = null;
        disabledTSActKeys = null;
        installedTSActKeys = null;
        if (build)
        {
            activationKeyDefaultSet = false;
            buildLayout();
            addListeners();
        }

        updateFieldStates();
        updateNextButton();

        // Modes other than NEW and UPDATE fill the "changelic" combo with reuse choices. In NEW
        // mode the combo stays hidden and useLicense stays null, which buildLicense tolerates
        // because it tests isNewinstall first.
        if (getInstallerMode() != Mode.NEW &&
            getInstallerMode() != Mode.UPDATE)
        {
            populateLicenseChoices();
        }

        FlTextArea textArea = (FlTextArea) getControl("lictext");
        // Collapses any selection to the start so the agreement is shown from its top.
        textArea.select(0, 0);

        FlInstallRegistry reg = getRegistry();

        if (getInstallerMode() == Mode.UPDATE &&
            !reg.getBoolean("options.manualupdate"))
        {
            FlTextArea licTextArea = (FlTextArea) getControl("lictext");
            licTextArea.setText("Loading license agreement...");

            getRadioButton("accept").setEnabled(false);
            getRadioButton("notaccept").setEnabled(false);

            mainPanel.getButton("back").setEnabled(false);

            // The runnable is queued on the event thread and only starts a separate thread, so the
            // network fetch never blocks the UI. The Back button is re-enabled through invokeLater
            // once the fetch returns.
            Runnable task = () -> {
                new Thread() {
                    @Override
                    public void run() {
                        fetchLicenseText();

                        getRadioButton("accept").setEnabled(true);
                        getRadioButton("notaccept").setEnabled(true);

                        SwingUtilities.invokeLater(() -> {
                            mainPanel.getButton("back").setEnabled(true);
                        });
                    }
                }.start();
            };

            SwingUtilities.invokeLater(task);
        }

        return true;
    }

    /**
     * Asks UpdateInstaller for the version of the available update and downloads that version's
     * agreement into license_en_US.txt under the CD root. Server installs fetch
     * license_server_en_US.txt but save it under the same local name. Any I/O, installer or abort
     * failure shows a one-button dialog, logs the exception and exits with code 4. Otherwise the
     * text area is filled on the event thread from readLicenseText, given the English file name
     * and the current-language file name.
     */
    private void fetchLicenseText() {
        FlInstallRegistry reg = getRegistry();
        FlTextArea licTextArea = getTextArea("lictext");
        String licenseFileName = "license_en_US.txt";
        File licenseTxtFile = new File(Paths.get(getInstaller().getCdRootDir().getAbsolutePath().toString(), licenseFileName).toString());

        try {
            FlInstInstallPanelCommon.InstallErrorHandler errorHandler = new FlInstInstallPanelCommon.InstallErrorHandler(mainPanel);

            // createNewFile makes sure the target file exists before the download, and
            // deleteOnExit removes it when the JVM ends.
            licenseTxtFile.createNewFile();
            licenseTxtFile.deleteOnExit();

            String url = UpdateInstaller.getModelUpdateUrl();
            
            String datFile = reg.getString("license.datfile");
            LicenseManager mgr = new LicenseManager(datFile);
            // The license number comes from the installed dat file via LicenseManager, as in
            // validate2, and findUpdateVersion needs it together with the vendor string, current
            // version and architecture.
            String licNo = mgr.findLicenseNumber(reg.getString("license.licno"));
            String vendorString = FlInstallUtil.getVendorString(reg);
            FlInstallUtil.VersionInfo baseVersion = UpdateInstaller.getCurrentVersion();
            FlInstallUtil.VersionInfo availableUpdateVersion = UpdateInstaller.findUpdateVersion(baseVersion, licNo, vendorString, UpdateInstaller.getInstalledArch(), errorHandler);

            String availableLicFileName = "license_en_US.txt";

            if (getInstaller().getExistingInstallType() == InstallType.SERVER) {
                availableLicFileName = "license_server_en_US.txt";
            }

            String downloadUrl = String.format("%s/update/software/download/%s/%s", 
                url, availableUpdateVersion.getVersionString(), availableLicFileName);

            UpdateInstaller.downloadToFile(downloadUrl, null, licenseTxtFile, errorHandler, true);
        } catch (IOException | FlInstException | UserInteraction.AbortException ex) {
            final String EXIT_OPTION = "ok";

            QuestDlg.askCustom(mainPanel.getMainWindow(), 
                new String[]{ "Connection_to_server_failed" }, 
                new String[] { EXIT_OPTION },
                new String[] { "OK" }, 
                EXIT_OPTION);

            FlInstallUtil.logError("Failed to fetch license agreement");
            FlInstallUtil.logException(ex);

            FlInstallUtil.exitInstaller(4);
        }

        // A gui.language of de_DE, for example, gives license_de_DE.txt.
        String curLangLicenseFileName = getRegistry().getString("gui.language");
        curLangLicenseFileName = "license_" + curLangLicenseFileName + ".txt";

        String curLicenseFileName = curLangLicenseFileName;
        
        Runnable displayTextTask = () -> {
           licTextArea.setText(readLicenseText(licenseFileName, curLicenseFileName));
           licTextArea.select(0, 0);
        };

        SwingUtilities.invokeLater(displayTextTask);

    }

    /**
     * A weight of 1e9 on both axes gives the agreement text nearly all extra space. Weights are
     * reset before the remaining rows. The license info form is added only outside update mode.
     * The progress bar and label are created for every mode but stay hidden until validate2 shows
     * them.
     */
    public void buildLayout()
    {
        setWeights(1e9f, 1e9f);

        FlGridBagPanel licPanel = createLicenseTextPanel();
        addComponent(licPanel, 2, 0, 1);

        resetWeights();
        addVerticalStrut(3, 0);
        if (getInstallerMode() != Mode.UPDATE) {
            addComponent(createLicenseInfoPanel(), 4, 0, 2);
        }

        progressLabel = new FlLabel("# ");
        progressBar = new FlProgressBar(0.0, 1.0);

        progressBar.setValue(0);
        addComponent(progressBar, 3, 0, 2);
        addComponent(progressLabel, 4, 0, 0);
        progressBar.setVisible(false);
        progressLabel.setVisible(false);


        // Runs after every named control on the page has been created.
        registerControls();
    }

    /**
     * Builds the agreement panel from the current-language file name, for example
     * license_fr_FR.txt, and the English license_en_US.txt name.
     */
    private FlGridBagPanel createLicenseTextPanel()
    {
        String curLangLicenseFileName = getRegistry().getString("gui.language");
        curLangLicenseFileName = "license_" + curLangLicenseFileName + ".txt";

        String curLicenseFileName = curLangLicenseFileName;
        String licenseFileName = "license_en_US.txt";

        return buildLicensePanel(curLicenseFileName, licenseFileName);
    }

    /**
     * Grid of the form: row 0 holds the reuse-license combo, row 1 the format combo, and rows 3 to
     * 5 each pair a label card panel (column 0) with a field card panel (column 1, spanning 10
     * columns). The Check button sits at row 3, column 16, after a spacer at column 12 and a strut
     * at column 14. Name and company go in a separate row below, and everything sits inside a
     * titled border.
     */
    private FlGridBagPanel createLicenseInfoPanel()
    {
        FlGridBagPanel infoPanel = new FlGridBagPanel("licpanel");
        infoPanel.setTransparent(true);

        FlGridBagPanel leftPanel = new FlGridBagPanel();
        leftPanel.setTransparent(true);
        leftPanel.setFill(GridBagConstraints.HORIZONTAL);

        // Create the dropdown list(s)
        leftPanel.addComponent(new FlLabel("changeliclabel", "License:"), 0, 0);
        leftPanel.addComponent(new FlComboBox("changelic"), 0, 1);
        leftPanel.addHorizontalSpacer(0, 2);

        // The license format combo box
        ArrayList<String> licFormatLabels = new ArrayList<String>();
        ArrayList<String> licFormatShortnames = new ArrayList<String>();
        licFormatLabels.add("Passcode");
        licFormatShortnames.add("passcode");
        licFormatLabels.add("License_file");
        licFormatShortnames.add("licfile");
        // Combines two translated words into a single label for the port@host entry, while the
        // other entries are plain keys.
        licFormatLabels.add("#<" + LocaleManager.translate("port_number")
                            + ">@<" + LocaleManager.translate("host_name") + ">");
        // These shortnames are also the card names used in both card layouts, so updateFieldStates
        // can show a card by licenseFormat directly.
        licFormatShortnames.add("port@host");
        licFormatLabels.add("Three-server_redundancy");
        licFormatShortnames.add("threeserver");

        leftPanel.addComponent(new FlLabel("License_format:"), 1, 0);
        leftPanel.addComponent(new FlComboBox("licformat",
                                licFormatLabels.toArray(new String[0]),
                                licFormatShortnames.toArray(new String[0])), 1, 1);
        leftPanel.addHorizontalSpacer(1, 2);

        // Fill the label subpanels (this is a card layout)
        String labels[][] = {{"Passcode:", "License_file:", "Port_number:", "Port_number:", "Activation_key:", ""},
                             {"", "", "", "Port_number:", "", ""},
                             {"", "", "", "Port_number:", "", ""}};

        // Each label card panel gets one card per format, named exactly like the format
        // shortnames. CardLayout.show in updateFieldStates depends on that naming.
        for (int i=0; i<3; i++)
        {
            labelCardPanel[i] = new FlPanel();
            labelCardPanel[i].setTransparent(true); 

            labelCardPanel[i].setLayout(new CardLayout());
            labelCardPanel[i].add((new FlLabel(labels[i][0])), "passcode");
            labelCardPanel[i].add((new FlLabel(labels[i][1])), "licfile");
            labelCardPanel[i].add((new FlLabel(labels[i][2])), "port@host");
            labelCardPanel[i].add((new FlLabel(labels[i][3])), "threeserver");
        }

        leftPanel.setFill(GridBagConstraints.BOTH);
        leftPanel.addComponent(labelCardPanel[0], 3, 0);
        leftPanel.addComponent(labelCardPanel[1], 4, 0);
        leftPanel.addComponent(labelCardPanel[2], 5, 0);
        leftPanel.setFill(GridBagConstraints.HORIZONTAL);

        // Fill the field entry subpanels (this is a card layout)
        for (int i=0; i<3; i++)
        {
            textCardPanel[i] = new FlPanel();
            textCardPanel[i].setTransparent(true); 

            textCardPanel[i].setLayout(new CardLayout());
            // Only row 0 holds the real passcode, license file and port/host editors. Rows 1 and 2
            // get empty panels for those formats, so only threeserver fills three rows.
            textCardPanel[i].add((i == 0 ? createPasscodePanel() : new FlGridBagPanel()), "passcode");
            textCardPanel[i].add((i == 0 ? createLicFilePanel() : new FlGridBagPanel()), "licfile");
            textCardPanel[i].add((i == 0 ? createPortHostPanel() : new FlGridBagPanel()), "port@host");

            // Row 0 gets an empty panel under "dummy", and rows 1 and 2 get a placeholder with an
            // unnamed text field and Browse button laid out like the licfile panel.
            textCardPanel[i].add((i == 0 ? new FlGridBagPanel() : createBrowsePlaceholderPanel()), "dummy");

            // Every row gets its own three-server panel, so the fields port0/host0 through
            // port2/host2 exist whatever format is selected. addListeners and updateFieldStates
            // look all six up by name.
            textCardPanel[i].add(createThreeServerPanel(i), "threeserver");
        }

        leftPanel.setFill(GridBagConstraints.HORIZONTAL);
        leftPanel.setWeightX(1e9f);

        // A weight of 1e9 lets the field column take the spare width, and the 10-column span keeps
        // all three rows aligned with the Check button to their right.
        leftPanel.addComponent(textCardPanel[0], 3, 1, 1, 10);
        leftPanel.addComponent(textCardPanel[1], 4, 1, 1, 10);
        leftPanel.addComponent(textCardPanel[2], 5, 1, 1, 10);
        leftPanel.resetWeights();

        // The license check button
        leftPanel.setFill(GridBagConstraints.NONE);

        leftPanel.addHorizontalSpacer(3, 12);
        leftPanel.setFill(GridBagConstraints.NONE);
        leftPanel.addHorizontalStrut(3, 14);
        leftPanel.addComponent(new FlButton("check", "Check"), 3, 16);

        // Create the user info panel
        FlGridBagPanel userInfoPanel = new FlGridBagPanel();
        userInfoPanel.setTransparent(true);
        userInfoPanel.setFill(GridBagConstraints.NONE);

        userInfoPanel.addComponent(new FlLabel("Name:"), 0, 0);
        // Name and company are prefilled from the registry. onActivate writes them back on each
        // event, so the values survive a rebuild.
        String curLicenseName = getRegistry().getString("license.user.name");
        userInfoPanel.addComponent(new FlTextField("name", curLicenseName, 24), 0, 1);
        userInfoPanel.addHorizontalStrut(0, 2);
        userInfoPanel.addComponent(new FlLabel("Company:"), 0, 3);
        userInfoPanel.setFill(GridBagConstraints.HORIZONTAL);
        userInfoPanel.setWeightX(1e9f);
        String curLicenseCompany = getRegistry().getString("license.user.company");
        userInfoPanel.addComponent(new FlTextField("company", curLicenseCompany, 12), 0, 4);
        userInfoPanel.resetWeights();

        // Lay out the info panel
        infoPanel.setFill(GridBagConstraints.HORIZONTAL);
        infoPanel.addComponent(leftPanel, 0, 0);
        infoPanel.addVerticalStrut(1, 0);
        infoPanel.addComponent(userInfoPanel, 2, 0);

        infoPanel.setTitledBorder("License_information");

        return infoPanel;
    }

    /**
     * Prefilled from the passcode field, which is empty on the first build and holds the last
     * captured value on later builds.
     */
    private FlGridBagPanel createPasscodePanel()
    {
        // The passcode panel
        FlGridBagPanel passcodePanel = new FlGridBagPanel();
        passcodePanel.setTransparent(true);

        passcodePanel.addComponent(new FlTextField("passcode", passcode, 24),
                                           0, 1, 2);

        return passcodePanel;
    }

    /**
     * Port keeps weight 0 and host gets weight 1, so extra width goes to the host name.
     */
    private FlGridBagPanel createPortHostPanel()
    {
        // The port/host panel
        FlGridBagPanel portHostPanel = new FlGridBagPanel();
        portHostPanel.setTransparent(true);

        portHostPanel.setWeightX(0.0f);
        portHostPanel.addComponent(new FlTextField("port", port, 12), 0, 1);
        portHostPanel.addHorizontalStrut(0, 2);
        portHostPanel.addComponent(new FlLabel("Host_name:"), 0, 3);
        portHostPanel.setWeightX(1.0f);
        portHostPanel.addComponent(new FlTextField("host", host, 6), 0, 5, 2);
        portHostPanel.setWeightX(0.0f); // Just to reset value

        return portHostPanel;
    }
    
    /**
     * The text field takes the spare width and the named "browse" button keeps its natural size;
     * actionPerformed handles that button.
     */
    private FlGridBagPanel createLicFilePanel()
    {
        // The licfile panel
        FlGridBagPanel licFilePanel = new FlGridBagPanel();
        licFilePanel.setTransparent(true);

        licFilePanel.setWeightX(1.0f); // Let this one shrink/expand
        licFilePanel.addComponent(new FlTextField("licfile", licFile, 24), 0, 1, 2);
        licFilePanel.setWeightX(0.0f); // Just to reset value
        licFilePanel.addComponent(new FlButton("browse", "Browse..."), 0, 3);

        return licFilePanel;
    }


    /**
     * Builds a field named "activationkey" prefilled with the trimmed activationKey.
     */
    private FlGridBagPanel createActivationKeyPanel()
    {
        // The activation key panel
        FlGridBagPanel activationKeyPanel = new FlGridBagPanel();
        activationKeyPanel.setTransparent(true);

        activationKeyPanel.addComponent(new FlTextField("activationkey", 
                getActivationKey(), 24), 0, 1, 2);

        return activationKeyPanel;
    }

    /**
     * The weights copy the licfile panel so this placeholder takes the same size. Its field and
     * button have no names, so no listener or lookup reaches them.
     */
    private FlGridBagPanel createBrowsePlaceholderPanel()
    {
        // The dummy panel
        FlGridBagPanel dummyPanel = new FlGridBagPanel();
        dummyPanel.setTransparent(true);

        dummyPanel.setWeightX(1.0f); // So that it has equal size with licfile panel
        dummyPanel.addComponent(new FlTextField(24), 0, 1, 2);
        dummyPanel.setWeightX(0.0f); // Just to reset value
        dummyPanel.addComponent(new FlButton("Browse..."), 0, 3);

        return dummyPanel;
    }
    
    /**
     * Creates the editors for server i of the redundant trio, named "port"+i and "host"+i (for
     * example port1 and host1), and prefills them from threeport[i] and threehost[i].
     */
    private FlGridBagPanel createThreeServerPanel(int i)
    {
        // Separate panel for three-server redundancy
        FlGridBagPanel threeServerPanel = new FlGridBagPanel();
        threeServerPanel.setInset(18);
        threeServerPanel.setTransparent(true);

        threeServerPanel.setWeightX(0.0f);
        threeServerPanel.addComponent(new FlTextField(("port" + i), threeport[i], 12), 0, 1);
        threeServerPanel.addHorizontalStrut(0, 2);
        threeServerPanel.addComponent(new FlLabel("Host_name:"), 0, 3);
        threeServerPanel.setWeightX(1.0f);
        threeServerPanel.setFill(GridBagConstraints.HORIZONTAL);
        threeServerPanel.addComponent(new FlTextField(("host" + i), threehost[i], 6), 0, 5);

        return threeServerPanel;
    }

    /**
     * In update mode only the accept and decline buttons get listeners, because the info form was
     * never built. Otherwise this panel listens to Check, Browse, the format combo and every text
     * field. In modes other than NEW it also listens to the reuse combo.
     */
    private void addListeners()
    {
        boolean isNewinstall = (getInstallerMode() == Mode.NEW);

        if (getInstallerMode() != Mode.UPDATE)
        {
            getButton("check").addActionListener(this);
            getButton("browse").addActionListener(this);

            if (!isNewinstall)
                getComboBox("changelic").addActionListener(this);

            // Default licensing format: license file for autolicense,
            // otherwise the first entry of the format list.
            if (licenseFormat == null) {
                if (getInstaller().isAutoLicense()) {
                    licenseFormat = "licfile";
                } else {
                    licenseFormat = getComboBox("licformat").getShortnames()[0];
                }
            }

            // The stored format is selected before the listener is attached, so this programmatic
            // selection does not reach actionPerformed.
            getComboBox("licformat").selectShortname(licenseFormat);
            getComboBox("licformat").addActionListener(this);

            getTextField("passcode").addValueChangeListener(this);
            getTextField("passcode").addActionListener(this);

            getTextField("licfile").addValueChangeListener(this);
            getTextField("licfile").addActionListener(this);

            getTextField("port").addValueChangeListener(this);
            getTextField("port").addActionListener(this);
            getTextField("host").addValueChangeListener(this);
            getTextField("host").addActionListener(this);

            for (int i=0; i<3; i++)
            {
                getTextField("port" + i).addValueChangeListener(this);
                getTextField("port" + i).addActionListener(this);
                getTextField("host" + i).addValueChangeListener(this);
                getTextField("host" + i).addActionListener(this);
            }
        }

        getRadioButton("accept").addActionListener(this);
        getRadioButton("notaccept").addActionListener(this);
        // Restores the accept state, which is false on the first build, so Next starts disabled.
        getRadioButton("accept").setSelected(accepted);
        getRadioButton("notaccept").setSelected(!accepted);
    }

    @Override
    public String getPanelId()
    {
        return PANEL_NAME;
    }

    /**
     * Button names the wizard shows for this page.
     */
    @Override
    public String[] getButtonNames()
    {
        return new String[] { "product_information", "back", "next", "cancel" };
    }

    /**
     * Outside update mode: fetches the automatic license if needed, captures the form, logs the
     * format and returns the result of validateLicense. In update mode it disables the radios,
     * Next and Back, starts a worker thread and returns false. The worker later calls
     * showPanel("install") itself, so the wizard never advances through this return value.
     */
    @Override
    public boolean validate2()
    {
        if (getInstallerMode() != Mode.UPDATE) {
            downloadLicenseIfNeeded();
            onActivate();
            logLicenseFormat();
            return validateLicense(false, null);
        }

        FlInstallRegistry reg = getRegistry();

        getRadioButton("accept").setEnabled(false);
        getRadioButton("notaccept").setEnabled(false);

        mainPanel.getButton("next").setEnabled(false);
        mainPanel.getButton("back").setEnabled(false);
        
        if (!reg.getBoolean("options.manualupdate")) {
            progressBar.setVisible(true);
            progressLabel.setVisible(true);
        }
        
        // Queued on the event thread but doing its work on a new thread, so the license lookup and
        // downloads do not freeze the UI.
        Runnable task = () -> {
            new Thread() {
                @Override
                public void run() {
                    String updatePath = UpdateInstaller.getUpdatePath();
                    FlInstallRegistry reg = getRegistry();
                    String manualUpdateFilePath;
            
                    String licNo = "";
                    String compilerVendorString = "";
            
                    try
                    {
                        // Reads the license number and compiler vendor string from the installed
                        // dat file. A native failure shows a message and exits the installer.
                        String datFile = reg.getString("license.datfile");
                        LicenseManager mgr = new LicenseManager(datFile);
                        licNo = mgr.findLicenseNumber(reg.getString("license.licno"));
                        compilerVendorString = mgr.getCompilerVendorString();
                    } catch(FlNativeException e) {
                        FlInstallUtil.logError("Could not determine license number for the installation");
                        MessageDlg.showMessage(mainPanel.getMainWindow(),
                                               "Could_not_determine_license_number_for_the_installation");

                        mainPanel.exitInstaller();
                    }
            
                    // The update needs write access to <updatePath>/uninstall/automatic_updates,
                    // and the installer exits if it cannot write there.
                    File f = new File(updatePath + File.separator + "uninstall" + File.separator + "automatic_updates");
            
                    if (!FlFileUtil.isWritable(f)) {
                        MessageDlg.showMessage(mainPanel.getMainWindow(), 
                                               "Cannot_write_to_X#" + updatePath);
            
                        mainPanel.exitInstaller();
                    }
            
                    String vendorString = FlInstallUtil.getVendorString(reg);
                    FlInstaller installer = getInstaller();
            
                    // For a regular DVD the existing install type is detected from the update
                    // path, the license install type is decided from the vendor string and marked
                    // unambiguous, and the banner icon is refreshed to match.
                    if (installer.getDvdInfo().isRegular()) {
                        installer.setExistingInstallType(InstallType.detect(new File(updatePath)));
                        InstallType tp = installer.decideInstallType(vendorString);
                        installer.setAmbiguousLicenseType(false);
                        installer.setLicenseInstallType(tp);
                        mainPanel.updateBannerIcon();
                    } 
            
                    // Sleep stays blocked during the update work. The finally block re-enables it
                    // even when a branch throws.
                    SystemUtil.allowComputerSleep(false);
            
                    try {
                        // A manual update takes its version from options.manualupdate.patchver and
                        // only configures the registry for it. An automatic update downloads into
                        // the archives directory and reports progress through the shared bar and
                        // label.
                        if (reg.getBoolean("options.manualupdate")) {
                            manualUpdateFilePath = null;
                            try {
                                manualUpdateFilePath = reg.getString("options.manualupdate.patchver");
            
                                UpdateInstaller.configureUpdateRegistry(UpdateInstaller.parseVersion(manualUpdateFilePath), updatePath);
                            } catch (Exception ex) {
                                FlInstallUtil.logError("Failed to read update file: " + ex.getMessage());
                                FlInstallUtil.logException(ex);
            
                                MessageDlg.showMessage(mainPanel.getMainWindow(), 
                                                 "Failed_to_read_manual_update_file");
            
                                mainPanel.exitInstaller();
                            }
                        } else { // Automatic update from file server
                            try {
                                FlInstallUtil.VersionInfo baseVersion = UpdateInstaller.getCurrentVersion();
                                FlInstInstallPanelCommon.InstallErrorHandler errorHandler = new FlInstInstallPanelCommon.InstallErrorHandler(mainPanel);
                                UpdateInstaller.downloadUpdates(installer.archivesDir(), baseVersion, licNo, 
                                        vendorString, compilerVendorString, errorHandler, progressLabel, progressBar, updatePath);
                            } catch(UserInteraction.AbortException ex) {
                                FlInstallUtil.exitInstaller(4);
                            } catch (Exception ex) {
                                FlInstallUtil.logError("Failed to download update: " + ex.getMessage());
                                FlInstallUtil.logException(ex);
            
                                MessageDlg.showMessage(mainPanel.getMainWindow(), 
                                                       "Failed_to_download_update");
            
                                mainPanel.exitInstaller();
                            }
                        }
                    } finally {
                        SystemUtil.allowComputerSleep(true);
                    }

                    // Switching panels is done on the event thread once the worker has finished.
                    SwingUtilities.invokeLater(() -> {
                        mainPanel.showPanel("install");
                    });
                }   
            }.start();
        };

        SwingUtilities.invokeLater(task);

        return false;
    }

    /**
     * Logs "licfile" as "licensefile" and other formats unchanged, and logs nothing when no format
     * has been captured.
     */
    private void logLicenseFormat()
    {
        if (this.licenseFormat != null)
        {
            String licenseFormat = this.licenseFormat;
            if ("licfile".equals(licenseFormat)) {
                licenseFormat = "licensefile";
            }
            FlInstallUtil.logInfo("Using license format " + licenseFormat);
        }
    }

    /**
     * Builds the provider, registers it with the installer, obtains the license and checks
     * install-type compatibility, then stores the license types and dat file path in the registry.
     * Any FlInstException is shown and makes the result false. If the chosen license file is
     * user-based, a username dialog follows: cancelling it returns false, and a name stores it and
     * sets the NSL flag.
     */
    public boolean validateLicense(boolean checkByExtraParameters, String extraParameters)
    {
        FlInstallRegistry reg = getRegistry();
        FlInstaller installer = getInstaller();

        // Cleared on every check so an NSL choice from an earlier attempt does not survive a
        // switch to another license.
        reg.setBoolean("options.licmanager.nsl", false); // may be set true if NSL license selected

        FlInstallUtil.logInfo("Checking license in license panel.");

        try
        {
            LicenseProvider active = buildLicense(extraParameters);
            // The installer receives the provider before obtainLicense runs.
            installer.setLicenseData(active);

            String datFile = null;
            try {
                datFile = active.obtainLicense();
            } catch (FlNativeException e) {
                // Passes the native error to reportLicenseError with a translated message. An
                // FlInstException from it lands in the catch below.
                rethrowLicenseError(e);
            }

            // Disables license numbers whose products do not fit the install, and throws if none
            // fit.
            verifyInstallTypes(active);

            String licNo = reg.getString("license.licno");
            String vString = active.getLicenseValue(licNo);

            FlInstallUtil.storeLicenseTypes(reg, vString);
            reg.setString("license.datfile", datFile);

            // oldVendorString starts as null, so the first successful check always invalidates the
            // root group, and later checks do so only when the vendor string changes.
            if (!vString.equals(oldVendorString))
            {
                installer.invalidateRootGroup();
                oldVendorString = vString;
            }

            String serverType;
            // serverType is used only for the log line below. An UNKNOWN type marks the license
            // type as ambiguous and is logged as "mph".
            if (installer.getDvdInfo().isRegular())
            {
                InstallType tp = installer.decideInstallType(vString, checkByExtraParameters);
                installer.setAmbiguousLicenseType(tp == InstallType.UNKNOWN);
                installer.setLicenseInstallType(tp);
                serverType = (tp == InstallType.SERVER ? "server" : "mph");

                mainPanel.updateBannerIcon(); // May have changed the install type
            }
            else
            {
                serverType = "modelmanagerserver";
            }

            // The license number page is enabled only when the installer says a choice is needed.
            // With a single possible number, that number is logged instead.
            if ((getInstallerMode() != Mode.UPDATE) && !checkByExtraParameters)
            {
                boolean enableLicenseNumber = installer.needSelectLicenseNumber();
                mainPanel.getInstallerPanel("licensenumber").setEnabled(enableLicenseNumber);
                mainPanel.updateProgressLabelVisibility();

                if (!enableLicenseNumber) // this means there is only one possible license number
                {
                    String usedLicNo = active.getLicenseNumber(licNo);
                    FlInstallUtil.logInfo("Using license number " + usedLicNo + " of type " + serverType);
                }
            }
        }
        catch(FlInstException ex) {
            MessageDlg.showException(mainPanel.getMainWindow(), ex);
            return false;
        }

        // The NSL step applies only to a license file that LicenseManager reports as user-based;
        // see isNslFile.
        if (!isNslFile()) {
            return true;
        }

        // The constructor already shows the dialog. For a non-modal dialog, isOkAllowed has
        // written the registry itself, so true is returned at once.
        UserNameDialog dialog = new UserNameDialog(mainPanel.getMainWindow());

        if (!dialog.isModal()) {
            return true;
        }

        String user = dialog.getUsername();

        // A null username means the dialog closed without an accepted OK.
        if (user == null) {
            return false;
        }

        reg.setString("options.licmanager.username", user);
        reg.setBoolean("options.licmanager.nsl", true);

        return true;
    }

    /**
     * The page appears only in NEW, CHANGELIC and UPDATE modes, never in a silent install, and
     * only when the base class also enables it.
     */
    @Override
    public boolean isEnabled()
    {
        Mode mode = getInstallerMode();
        if (super.isEnabled() && (mode == Mode.NEW ||
                                  mode == Mode.CHANGELIC ||
                                  mode == Mode.UPDATE) &&
            !getInstaller().isSilent())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The trigger is the source component's name, for example "browse" or "check". Fields are
     * captured first, then cards and editability are updated, a default activation key is filled
     * if needed and Next is re-evaluated, all before the button action runs, so Browse and Check
     * see current values. Check errors are shown in a dialog rather than thrown.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        String trigger = ((Component) event.getSource()).getName();

        onActivate();
        updateFieldStates();

        loadDefaultActivationKey();
        updateNextButton();

        if (trigger.equals("browse"))
        {
            downloadLicenseIfNeeded();
            browseLicenseFile();
        } else if (trigger.equals("check")) {
            try {
                downloadLicenseIfNeeded();
                checkLicense();
            } catch (FlInstException ex) {
                MessageDlg.showException(mainPanel.getMainWindow(), ex);
            }
        }
    }

    /**
     * Typing only recaptures the fields and re-evaluates Next. updateFieldStates is not run, so
     * cards and editability stay as they are while the user types.
     */
    @Override
    public void onTextComponent(JTextComponent source)
    {
        onActivate();
        updateNextButton();
    }

    /**
     * Copies the accept state in every mode. The rest of the form is read only outside update
     * mode, because its widgets exist only then. Port, host, name and company also go into the
     * registry, so other pages and later rebuilds see them.
     */
    @Override
    public void onActivate()
    {
        Mode mode = getInstallerMode();
        boolean isNewinstall = mode == Mode.NEW;

        accepted = getRadioButton("accept").isSelected();
        if (getInstallerMode() != Mode.UPDATE)
        {
            // In NEW mode useLicense is left untouched, so it stays null.
            if (!isNewinstall)
                useLicense = getComboBox("changelic").getSelectedShortname();

            licenseFormat = getComboBox("licformat").getSelectedShortname();

            passcode = getTextField("passcode").getText();
            licFile = getTextField("licfile").getText();
            port = getTextField("port").getText();

            host = getTextField("host").getText();
            getRegistry().setString("license.port", port);
            getRegistry().setString("license.host", host);

            // Three server redundancy
            for (int i=0; i<3; i++)
            {
                threeport[i] = getTextField("port" + i).getText();
                threehost[i] = getTextField("host" + i).getText();
            }

            getRegistry().setString("license.user.name", getTextField("name").getText());
            getRegistry().setString("license.user.company", getTextField("company").getText());
        }
    }

    /**
     * Offers "paid" and "trial" only when the matching registry path is non-empty, and always
     * offers "new". For example, a paid path with an empty trial path gives the choices paid and
     * new. "new" is the default.
     */
    private void populateLicenseChoices()
    {
        String paidLicFile = getRegistry().getString("license.paid");
        String trialLicFile = getRegistry().getString("license.trial");

        // Fill the local data structures
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<String> shortnames = new ArrayList<String>();
        if (paidLicFile != null && paidLicFile.length() > 0)
        {
            labels.add("Use_current_paid_license");
            shortnames.add("paid");
        }
        if (trialLicFile != null && trialLicFile.length() > 0)
        {
            labels.add("Use_current_trial_license");
            shortnames.add("trial");
        }
        labels.add("Specify_new_license");
        shortnames.add("new");

        getComboBox("changelic").updateItems(labels.toArray(new String[0]),
                              shortnames.toArray(new String[0]));

        // Choose in the pull-down menu what will be the default choice
        useLicense = "new";

        // Now put the default choice into the widget
        getComboBox("changelic").selectShortname(useLicense);

        // To assure 'useLicense' and the actual display are in sync
        useLicense = getComboBox("changelic").getSelectedShortname();
    }

    /**
     * Next is enabled only after acceptance. When specifying a new license, the current format's
     * fields must be non-blank. For example, threeserver with ports 1 and 2 and hosts 1 and 2
     * filled but host 3 blank gives false. Reusing a paid or trial license needs only acceptance.
     * Check is also limited to a valid new license whose format is neither activation nor trial.
     */
    private boolean updateNextButton()
    {
        boolean validForm = false;
        boolean isNewinstall = (getInstallerMode() == Mode.NEW);
        boolean skipCheckbutton = false;

        if (isNewinstall || (useLicense == null) || useLicense.equals("new"))
        {
            if (accepted)
            {
                if (getInstallerMode() == Mode.UPDATE) {
                    validForm = true;
                } else if ("passcode".equals(licenseFormat)) {
                    validForm = passcode.trim().length() > 0;
                } else if ("port@host".equals(licenseFormat)) {
                    validForm = (port.trim().length() > 0) && (host.trim().length() > 0);
                } else if ("threeserver".equals(licenseFormat)) {
                    validForm = (threeport[0].trim().length() > 0) &&
                                (threehost[0].trim().length() > 0) &&
                                (threeport[1].trim().length() > 0) &&
                                (threehost[1].trim().length() > 0) &&
                                (threeport[2].trim().length() > 0) &&
                                (threehost[2].trim().length() > 0);
                } else if ("licfile".equals(licenseFormat)) {
                    validForm = licFile.trim().length() > 0;
                } else if ("activation".equals(licenseFormat)) {
                    skipCheckbutton = true;
                    validForm = getActivationKey().length() > 0;
                } else if ("trial".equals(licenseFormat)) {
                    skipCheckbutton = true;
                    validForm = true;
                } else {
                    // A format outside the known shortnames throws at once rather than leaving
                    // Next in a stale state.
                    throw new RuntimeException(FlLocale.getString("Invalid_license_type"));
                }
            }
        }
        else // Reuse a license: if accepted, that's all we need
        {
            if (accepted)
                validForm = true;
        }

        mainPanel.getButton("next").setEnabled(validForm);
        if (getInstallerMode() != Mode.UPDATE) {
            getButton("check").setEnabled(validForm &&
                              !skipCheckbutton &&
                              ((useLicense == null) || useLicense.equals("new")));
        }
        return validForm;
    }

    /**
     * Does nothing in update mode, because the form was never built. Otherwise it shows the card
     * for licenseFormat in all six card panels. Fields are editable only when the user accepted
     * and is in NEW mode or specifying a new license. The agreement scroll area needs the
     * new-license condition but not acceptance.
     */
    private void updateFieldStates()
    {
        if (getInstallerMode() != Mode.UPDATE)
        {
        boolean isNewinstall = (getInstallerMode() == Mode.NEW);
        boolean enableDialogs = isNewinstall || 
            ((useLicense != null) && useLicense.equals("new"));

        for (int i=0; i<3; i++)
        {
            CardLayout card1 = (CardLayout) labelCardPanel[i].getLayout();
            CardLayout card2 = (CardLayout) textCardPanel[i].getLayout();
            // CardLayout.show does nothing for a name with no card, so activation and trial leave
            // the previously shown card in place.
            card1.show(labelCardPanel[i], licenseFormat);
            card2.show(textCardPanel[i], licenseFormat);
        }

        getControl("licscroll").setEnabled(enableDialogs);
        enableDialogs = enableDialogs && accepted;

        getComboBox("licformat").setEnabled(enableDialogs);
        getTextField("port").setEditable(enableDialogs);
        getTextField("port0").setEditable(enableDialogs);
        getTextField("port1").setEditable(enableDialogs);
        getTextField("port2").setEditable(enableDialogs);
        getTextField("host").setEditable(enableDialogs);
        getTextField("host0").setEditable(enableDialogs);
        getTextField("host1").setEditable(enableDialogs);
        getTextField("host2").setEditable(enableDialogs);
        getTextField("name").setEditable(enableDialogs);
        getTextField("company").setEditable(enableDialogs);
        getTextField("passcode").setEditable(enableDialogs);
        getTextField("licfile").setEditable(enableDialogs);

        getComboBox("changelic").setEnabled(!isNewinstall && accepted);
        getComboBox("changelic").setVisible(!isNewinstall);
        getLabel("changeliclabel").setVisible(!isNewinstall);

        getTextField("licfile").setEnabled(enableDialogs);
        getButton("browse").setEnabled(enableDialogs);

        // Make sure the fields reflect the user's current choices
        getTextField("name").setText(getRegistry().getString("license.user.name"));
        getTextField("company").setText(getRegistry().getString("license.user.company"));

        getComboBox("licformat").selectShortname(licenseFormat);
        }
    }

    /**
     * Only for the activation format, and only once per build. The first enabled TS activation
     * key, if any, is put in the field, captured and checked for Next. A lookup failure is ignored
     * and, because the flag is already set, not retried.
     */
    private void loadDefaultActivationKey()
    {
        if (!("activation".equals(licenseFormat)) || activationKeyDefaultSet) {
            return;
        }
        activationKeyDefaultSet = true;
        try {
            String[] installed = getInstalledTSActKeys();
            if (installed.length > 0) {
                getTextField("activationkey").setText(installed[0]);
                onActivate();
                updateNextButton();
            }
        }
        catch (FlInstException ex) {
        }
    }

    /**
     * Leaving this page disables the activation, deactivation and repair pages.
     */
    @Override
    public void onHide()
    {
        handleState(false, false, false);
    }

    private void handleState(boolean activation, boolean deactivation, boolean repair)
    {
        // Enables the trusted-storage pages that follow this page. Leaving it backwards disables
        // them all, so they are entered only through a new check of this page.
        String[] pages = {"activation", "deactivation", "repair"};
        boolean[] enabled = {activation, deactivation, repair};
        for (int i = 0; i < pages.length; i++) {
            // Pages that are not registered are skipped, so a null lookup never breaks the loop.
            if (mainPanel.getInstallerPanel(pages[i]) != null) {
                mainPanel.getInstallerPanel(pages[i]).setEnabled(enabled[i]);
            }
        }
        mainPanel.updateProgressLabelVisibility();
    }

    private void downloadLicenseIfNeeded()
    {
        // Only automatic licensing downloads a file, and the flag limits it to one successful call
        // per panel instance.
        if (getInstaller().isAutoLicense() && !licenseFileDownloaded)
        {
            downloadLicenseFile();
            licenseFileDownloaded = true;
        }
    }

    /**
     * This downloads the dat file for the CD-based install.
     */
    private void downloadLicenseFile()
    {
        // The provider is built only so that an invalid format selection fails early; its result
        // is discarded. Any exception other than an abort is caught below, shown and ends the
        // installer with code 4.
        try
        {
            buildLicense(null);
            // On an I/O error the user chooses Resume or Exit, and the handler returns true unless
            // Exit was picked. Write errors are ignored and the remaining callbacks do nothing.
            InstallInteraction errorHandler = new InstallInteraction() {
                @Override
                public boolean onIoError(IOException error) {
                    return !"exit".equals(QuestDlg.askCustom(
                                              mainPanel.getMainWindow(),
                                              new String[] {"Error_downloading_license_file", "#" + error.toString()},
                                              new String[] {"retry", "exit"},
                                              new String[] {"Resume", "Exit"},
                                              "retry"));
                }
                @Override
                public void onAbort() {}
                @Override
                public void onStart() {}
                @Override
                public void onFinish() {}
                @Override
                public UserInteraction.WriteErrorAction onWriteError(String message, Exception error, File f)
                    throws UserInteraction.AbortException { return UserInteraction.WriteErrorAction.IGNORE; }
            };
            FlInstallUtil.downloadLicense(getInstaller(), errorHandler);
        }
        catch(UserInteraction.AbortException ex) {
            FlInstallUtil.exitInstaller(4);
        }
        catch(Throwable ex) {
            String msg = "#" + LocaleManager.translate("Error_downloading_license_file") + "\n" +
                ex.getMessage();
            FlInstallUtil.logError(msg);
            MessageDlg.showMessage(mainPanel.getMainWindow(), msg);

            // Can't proceed anyway, exiting
            FlInstallUtil.exitInstaller(4);
        }
    }

    private void browseLicenseFile()
    {
        // The lic/dat filter is preselected, and "All files" is offered as a second choice.
        ExtensionFileFilter filters[] =
            {
                new ExtensionFileFilter(new String[] {"lic", "dat"}, "License_file"),
                new ExtensionFileFilter(new String[] {"*"}, "All_files")
            };

        FlInstallUtil.logInfo("Browsing for license file.");
        // The chooser starts from the current licFile and allows files only. Cancelling returns
        // null and leaves the field unchanged.
        File f = InstallUtil.chooseFile(mainPanel.getMainWindow(),
                                                "Select_License_File",
                                                filters, filters[0],
                                                JFileChooser.FILES_ONLY,
                                                licFile);
        if (f != null)
        {
            String abs = f.getAbsolutePath();
            getTextField("licfile").setText(abs);

            onActivate();
            updateNextButton();
        }
    }

    /**
     * Maps the captured format to a LicenseProvider when in NEW mode or specifying a new license.
     * Port, host and license file path are trimmed, but the passcode and the three-server arrays
     * are passed as typed. When reusing, "paid" reads license.paid and any other value reads
     * license.trial. Outside NEW mode, useLicense must be non-null here.
     */
    public LicenseProvider buildLicense(String extraParameters) throws FlInstException
    {
        boolean isNewinstall = (getInstallerMode() == Mode.NEW);
        LicenseProvider active;

        if (isNewinstall || useLicense.equals("new"))
        {
            if ("passcode".equals(licenseFormat)) {
                active = new LicenseManager.PasscodeLicense(passcode);
            } else if ("port@host".equals(licenseFormat)) {
                active = new LicenseManager.ServerLicense(port.trim(), host.trim());
            } else if ("threeserver".equals(licenseFormat)) {
                active = new LicenseManager.ServerListLicense(threeport, threehost);
            } else if ("licfile".equals(licenseFormat)) {
                active = new LicenseManager.LicenseFileSource(licFile.trim());
            } else if ("activation".equals(licenseFormat)) {
                // An activation key with non-Latin characters is rejected before any provider is
                // built.
                if (!PathValidator.isLatinOnly(getActivationKey())) {
                    throw new FlInstException("The_activation_key_must_not_contain_non-Latin_characters.");
                }
                active = new LicenseManager.ActivationLicense(getActivationKey(), extraParameters, getInstaller());
            } else if ("trial".equals(licenseFormat)) {
                active = new LicenseManager.TrialLicense(getInstaller());
            } else {
                throw new RuntimeException(FlLocale.getString("Invalid_license_type"));
            }
        }
        else
        {
            if (useLicense.equals("paid")) {
                String licFile = getRegistry().getString("license.paid");
                active = new LicenseManager.LicenseFileSource(licFile);
            } else {
                String licFile = getRegistry().getString("license.trial");
                active = new LicenseManager.LicenseFileSource(licFile);
            }
        }

        return active;
    }

    /**
     * Package-visible so other classes can report license failures with the same translated
     * message.
     */
    static void rethrowLicenseError(FlNativeException e) throws FlInstException
    {
        LicenseManager.reportLicenseError(e, "#" + LocaleManager.translate("The_license_could_not_be_validated"));
    }

    /**
     * Runs the same obtain and type checks as validateLicense but stores nothing in the registry.
     * It then lists every license number of the provider in an information dialog.
     */
    private void checkLicense() throws FlInstException
    {
        LicenseProvider active = buildLicense(null);
        try {
            active.obtainLicense();
        } catch (FlNativeException e) {
            rethrowLicenseError(e);
        }

        verifyInstallTypes(active);

        StringBuilder sb = new StringBuilder();
        sb.append(LocaleManager.translate("License_is_valid.") + "\n");

        String[] allNums = active.getLicenseNumbers();

        for (int i=0; i < allNums.length; i++)
        {
            sb.append(describeLicense(active, allNums[i], getInstaller().isInstallDbServer()));
        }
        new FlInfoDlg(mainPanel.getMainWindow(), "licinfodlg", "License_Information", sb.toString(), false);
    }

    /**
     * Returns text of the form "License number: <n> [trial mark]", then " Licensed products:" and
     * one "  - <description>" line per product. With checkForServer true, the product descriptions
     * come from the server description lookup; otherwise the general license descriptions are
     * used.
     */
    public static String describeLicense(LicenseProvider active, String licNo, boolean checkForServer) throws FlInstException
    {
        String vString = active.getLicenseValue(licNo);

        String trialLicense = "";
        if (FlInstallUtil.isTrialVendorString(vString))
            trialLicense = LocaleManager.translate("(Trial_license)");

        StringBuilder sb = new StringBuilder();

        sb.append(LocaleManager.translate("License_number") + ": ");
        sb.append(licNo + " " + trialLicense + "\n");

        sb.append(" " + LocaleManager.translate("Licensed_products:") +"\n");
        String[] descriptions =
          checkForServer ?
          FlInstallUtil.getModelManagerServerDescriptions(vString) :
          FlInstallUtil.getLicenseDescriptions(vString);
        for (int i = 0; i < descriptions.length; i++)
        {
            sb.append("  - " + descriptions[i] + "\n");
        }

        return sb.toString();
    }

    /**
     * Enables or disables each license number in the provider. With a database-server install a
     * number must be a server license; otherwise its install type must pass
     * checkInstallTypeCompatible. If none pass, a database-server install throws. Otherwise the
     * first number is checked again with the second argument set to true, and the outcome is left
     * to that call.
     */
    private void verifyInstallTypes(LicenseProvider active) throws FlInstException
    {
        boolean anySelected = false;
        String[] allNums = active.getLicenseNumbers();
        for (int i = 0; i < allNums.length; i++)
        {
            String licNo = allNums[i];
            boolean allowedType;
            if (getInstaller().isInstallDbServer())
            {
                allowedType = active.isModelManagerServer(licNo);
            }
            else
            {
                String vString = active.getLicenseValue(licNo);
                InstallType tp = getInstaller().decideInstallType(vString);
                allowedType = getInstaller().checkInstallTypeCompatible(tp, false);
            }
            active.setEnabled(licNo, allowedType);
            anySelected |= allowedType;
        } // for

        if (!anySelected)
        {
            if (getInstaller().isInstallDbServer())
            {
                throw new FlInstException("A_Model_Manager_Server_license_is_required_to_install_X#Example Model Manager Server 6.1");
            }
            else
            {
                String vString = active.getLicenseValue(allNums[0]);
                InstallType tp = getInstaller().decideInstallType(vString);
                getInstaller().checkInstallTypeCompatible(tp, true);
            }
        }
    }

    /**
     * True only for a license file, in NEW mode or when specifying a new license, that
     * LicenseManager reports as user-based. Lookup errors count as false here because validation
     * reports them later.
     */
    private boolean isNslFile()
    {
        if (getInstallerMode() == Mode.NEW || useLicense.equals("new"))
        {
            if (licenseFormat.equals("licfile"))
            {
                String licFile = this.licFile.trim();
                try
                {
                    if (LicenseManager.hasUserBasedLicense(licFile)) {
                        return true;
                    }
                } catch(FlInstException e) {
                    // Errors will be detected and reported later
                }
            }
        }
        return false;
    }

    /**
     * Asks for the username of a user-based license. Its constructor builds the content and shows
     * the dialog, so callers can read getUsername right after construction.
     */
    class UserNameDialog extends FlModalDialog
    {
        private String username = null;

        public UserNameDialog(JFrame parent)
        {
            super(parent, "usernamedlg", "Enter_Username");
            addLinuxResizeFix();
            refreshControls();

            showCentered();
        }

        /**
         * Builds the dialog body: each line of the translated message becomes a label spanning two
         * columns, followed by a strut, the username row and the button panel. row advances after
         * each so nothing overlaps.
         */
        public void addLinuxResizeFix()
        {
            FlGridBagPanel leftPanel = getMainPanel();
            String lines[] = LocaleManager.translate("The_selected_license_is_a_NSL_file._Please_enter_username").split("\n");
            int row=0;
            for (int i=0; i<lines.length; i++)
                leftPanel.addComponent(new FlLabel("#" + lines[i]), row++, 0, 1, 2);
            leftPanel.setWeightX(0.0f);

            leftPanel.addVerticalStrut(row++, 0);

            leftPanel.addComponent(new FlLabel("Username:"), row, 0);
            leftPanel.setWeightX(1.0f);
            leftPanel.addComponent(new FlTextField("username", ""), row, 1, 2);
            row++;

            leftPanel.setInset(13);
            leftPanel.addComponent(createButtonPanel(0), row++, 0, 1, 2);
        }

        /**
         * Prefills from the registry, so a name entered earlier is offered again.
         */
        @Override
        protected void onShow()
        {
            FlInstallRegistry registry = getRegistry();
            getTextField("username").setText(registry.getString("options.licmanager.username"));
        }

        /**
         * Accepts only a trimmed, non-empty, Latin-only name. A non-Latin name shows a message,
         * while an empty one is refused without one. A non-modal dialog writes the username and
         * NSL flag to the registry itself, because its caller does not wait for it to close.
         */
        @Override
        protected boolean isOkAllowed(ActionEvent e)
        {
            String username = getTextField("username").getTrimmedText();

            if (!PathValidator.isLatinOnly(username)) {
                MessageDlg.showMessage(mainPanel.getMainWindow(),
                    "The_user_name_must_not_contain_non-Latin_characters");
                return false;
            }

            if (username.length() == 0) {
                return false;
            }
            this.username = username;
            if (!isModal()) {
                getRegistry().setString("options.licmanager.username", username);
                getRegistry().setBoolean("options.licmanager.nsl", true);
            }

            return true; // OK
        }

        public String getUsername()
        {
            return username;
        }
    }

    /**
     * Picks up the dat file path that validateLicense stored, for a later rebuild of the license
     * file field.
     */
    public void reloadLicFile() {
        licFile = getRegistry().getString("license.datfile");
    }

    public boolean isActivationFormat() {
        return "activation".equals(licenseFormat);
    }

    public String getActivationKey() {
        return activationKey.trim();
    }

    /**
     * Loads the native library before the first query. Later calls return the cached array until
     * buildContent clears it.
     */
    private String[] getInstalledTSActKeys() throws FlInstException {
        if (installedTSActKeys == null) {
            LicenseManager.loadLibrary();
            installedTSActKeys = LicenseManager.getTSActivationKeys(FlLicense.TSActKeyState.ENABLED, getInstaller());
        }
        return installedTSActKeys;
    }

    /**
     * Same lazy caching as getInstalledTSActKeys, for keys in the DISABLED state.
     */
    private String[] getDisabledTSActKeys() throws FlInstException {
        if (disabledTSActKeys == null) {
            LicenseManager.loadLibrary();
            disabledTSActKeys = LicenseManager.getTSActivationKeys(FlLicense.TSActKeyState.DISABLED, getInstaller());
        }
        return disabledTSActKeys;
    }

    /**
     * Same lazy caching, for keys in the BROKEN state.
     */
    private String[] getBrokenTSActKeys() throws FlInstException {
        if (brokenTSActKeys == null) {
            LicenseManager.loadLibrary();
            brokenTSActKeys = LicenseManager.getTSActivationKeys(FlLicense.TSActKeyState.BROKEN, getInstaller());
        }
        return brokenTSActKeys;
    }
}
