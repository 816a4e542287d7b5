/*
 * Drives the installer wizard through its Swing main panel on stub media, as a user would, and
 * checks the pages, dialogs and files each job produces. `start` creates the installer for a verb
 * and returns its main panel; the test thread then reaches Swing only through `onEdt`, using
 * `click` for plain buttons and `later` for buttons that open modal dialogs. `awaitDialog`,
 * `answer` and `choose` then find and answer those dialogs. `awaitPanel` polls until the wizard
 * reaches a page, and `find` looks up components by name in the component trees. Tests share the
 * static `FlInstaller.installer`, JVM-wide system properties and every open window, so
 * `closeWindows` resets the properties and disposes every window after each test.
 */
package com.zentaria.install.controls.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.actions.RuntimeInstallAction;
import com.zentaria.install.controls.widgets.FlCheckBorderPanel;
import com.zentaria.systemutils.SystemUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wizard jobs, each driven through the main panel that FlInstaller creates, on the stub media.
 * A start that fails shows the program's fatal-error dialog, so the time limit turns that wait
 * into a failure. Close and the licence stops end the process, so they are left out here.
 */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FlInstallerMainPanelTest {

    /**
     * Captured before any `start` call redirects `user.home`, so `closeWindows` can restore it.
     */
    private static final String HOME = System.getProperty("user.home");
    /**
     * Relative paths, so the tests need the module folder as the working directory.
     */
    private static final Path PRODUCT = Paths.get("stubs/media");
    private static final Path RUNTIME = Paths.get("stubs/media-runtime");

    @TempDir
    Path tmp;

    @AfterEach
    void closeWindows() throws Exception {
        System.setProperty("user.home", HOME);
        System.clearProperty("cs.updateroot");
        System.clearProperty("cs.runtimeinstallerapplication");
        System.clearProperty("cs.runtimeinstallerll");
        // Every window is disposed on the EDT so that a dialog left by one test cannot be picked
        // up by `awaitDialog` in the next.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    void productInstallStopsAtTheLicence() throws Exception {
        FlInstallerMainPanel main = start("install", PRODUCT, false);
        // The wizard for a product install opens on the language page.
        assertEquals("lang", onEdt(() -> current(main)));
        click(main.getButton("next"));
        assertEquals("intro", onEdt(() -> current(main)));
        click(main.getInstallerPanel("intro").getButton("new"));
        assertEquals("license", onEdt(() -> current(main)));
        // The licence text is read on the EDT like every other Swing access from the test thread.
        assertTrue(onEdt(() -> main.getLicensePanel().getTextArea("lictext").getText()).contains("SOFTWARE LICENSE AGREEMENT"));
        // Past the licence, the disabled trusted-storage, uninstall and licence-number pages are skipped.
        assertEquals("feature", onEdt(main::getNextPanelName));

        // No licence is valid: Next shows the licence check's refusal and stays on the page.
        onEdt(() -> {
            main.getLicensePanel().getRadioButton("accept").doClick();
            // Any passcode is refused here, since no licence is valid on the stub media.
            main.getLicensePanel().getTextField("passcode").setText("0A1BF93C00214123-ABCD-123456-1234567-123456789");
            return null;
        });
        // Clicked with `later` because the refusal appears in a modal dialog; `answer(null)` then
        // waits for it, collects its text and closes it.
        later(main.getButton("next"));
        assertTrue(answer(null).contains("Invalid passcode"));
        assertEquals("license", onEdt(() -> current(main)));
    }

    @Test
    void runtimeInstallRunsToTheFinishPage() throws Exception {
        Path inst = installRuntime();
        for (String file : new String[] {"bin/glnxa64/zentariart.txt", "uninstall/fl.ver", "uninstall/isl/isl.dat"}) {
            assertTrue(Files.isRegularFile(inst.resolve(file)), file);
        }
        FlInstallerMainPanel main = FlInstaller.installer.getMainPanel();
        // The view-log button opens a modal dialog, so it is clicked with `later` and the log is
        // read through `answer`.
        later(find(main.getCurrentInstallerPanel(), AbstractButton.class, "viewlog"));
        assertTrue(answer(null).contains("Installation was successful."));
    }

    @Test
    void runtimeUninstallRemovesTheInstallation() throws Exception {
        Path inst = installRuntime();
        // Starting with "uninstall" on the installation folder opens the wizard directly on the
        // uninstall page.
        FlInstallerMainPanel main = start("uninstall", inst, false);
        assertEquals("uninstall", onEdt(() -> current(main)));
        click(main.getButton("uninstall"));
        // The page changes some time after the click returns, so the test polls for the finish
        // page.
        awaitPanel(main, "finish");
        assertFalse(Files.exists(inst.resolve("bin/glnxa64/zentariart.txt")));
        assertFalse(Files.exists(inst.resolve("uninstall")));
    }

    @Test
    void runtimeModifyOpensOnLiveLinkAndTheLogFindsItsWarning() throws Exception {
        Path inst = installRuntime();
        // LiveLink registration writes uninstall/isl/ll.dat; a folder in its place is reported.
        Files.deleteIfExists(inst.resolve("uninstall/isl/ll.dat"));
        // A folder named ll.dat makes writing the LiveLink registration fail, producing the
        // warning that the log viewer should find.
        Files.createDirectory(inst.resolve("uninstall/isl/ll.dat"));
        System.setProperty("cs.updateroot", inst.toString());
        // `true` starts it as the runtime installer, which opens the modify job on the LiveLink
        // page with Back hidden.
        FlInstallerMainPanel main = start("modify", inst, true);
        assertEquals("livelink", onEdt(() -> current(main)));
        assertFalse(onEdt(() -> main.getButton("back").isVisible()));
        click(main.getButton("install"));
        awaitPanel(main, "finish");

        later(find(main.getCurrentInstallerPanel(), AbstractButton.class, "viewlog"));
        JDialog log = awaitDialog();
        // The log dialog's "gotonext" button selects the next warning in the log text, and the
        // first text component in the dialog then holds that selection.
        click(find(log, AbstractButton.class, "gotonext"));
        String selected = onEdt(() -> find(log, JTextComponent.class, null).getSelectedText());
        assertTrue(selected != null && selected.contains("Unable to write ll.dat"), selected);
    }

    @Test
    void runtimeModifyKeepsTheEnteredMatlabFolder() throws Exception {
        Path inst = installRuntime();
        // `createDirectories` returns matlab/bin, so the parent is the MATLAB folder, and
        // bin/matlab is created inside it as the file the page looks for.
        Path matlab = Files.createDirectories(tmp.resolve("matlab/bin")).getParent();
        Files.createFile(matlab.resolve("bin/matlab"));
        System.setProperty("cs.updateroot", inst.toString());
        // Started by the runtime application, which hands in its LiveLink licences.
        System.setProperty("cs.runtimeinstallerapplication", "app");
        System.setProperty("cs.runtimeinstallerll", "LLMATLAB");
        FlInstallerMainPanel main = start("modify", inst, true);
        onEdt(() -> {
            find(main.getCurrentInstallerPanel(), FlCheckBorderPanel.class, "mlpanel").setChecked(true);
            find(main.getCurrentInstallerPanel(), JTextComponent.class, "mlroot").setText(matlab.toString());
            return null;
        });
        click(main.getButton("install"));
        awaitPanel(main, "finish");
        // The MATLAB folder typed into the page is written to the installation's preferences.
        assertTrue(Files.readString(inst.resolve("zentaria.prefs")).contains("livelinks.matlab.matlabpath=" + matlab));
        assertEquals("LLMATLAB", Files.readString(inst.resolve("uninstall/isl/ll.dat")).trim());
    }

    @Test
    void runtimeUpdateWorksOnTheInstallation() throws Exception {
        Path inst = installRuntime();
        // The sets the update installs from stand in the installation's archives folder.
        for (String set : new String[] {"runtime_glnxa64.isa", "runtime_installer_base.isa"}) {
            Files.copy(RUNTIME.resolve("archives").resolve(set), inst.resolve("archives").resolve(set));
        }
        System.setProperty("cs.updateroot", inst.toString());
        FlInstallerMainPanel main = start("update", inst, false);
        assertEquals("livelink", onEdt(() -> current(main)));
        click(main.getButton("install"));
        awaitPanel(main, "finish");
        // The update works in place: the installer's folder is the installation itself.
        assertEquals(inst.toFile(), FlInstaller.installer.installDir());
        assertTrue(Files.isRegularFile(inst.resolve("bin/glnxa64/zentariart.txt")));
        later(find(main.getCurrentInstallerPanel(), AbstractButton.class, "viewlog"));
        assertTrue(answer(null).contains("Installation was successful."));
    }

    @Test
    void introTilesCheckTheChosenInstallation() throws Exception {
        Path product = productInstallation();
        FlInstallerMainPanel main = start("install", PRODUCT, false);
        click(main.getButton("next"));
        FlInstallerPanel intro = main.getInstallerPanel("intro");

        // Update: the installation's licence must be valid; the chooser asks again until cancelled.
        later(intro.getButton("update"));
        // The installation's licence points at a licence server that is not running, so the check
        // refuses it; after the message closes, the chooser opens again and is cancelled.
        choose(product);
        assertTrue(answer(null).contains("The license in the existing"));
        choose(null);
        assertEquals("intro", onEdt(() -> current(main)));

        // Uninstall: a folder that holds no installation is refused, the next choice is taken.
        later(intro.getButton("uninstall"));
        // An empty folder holds no installation, so it is refused; choosing the product
        // installation afterwards then opens the uninstall page.
        choose(Files.createDirectories(tmp.resolve("none")));
        assertTrue(answer(null).contains("The folder must be an existing"));
        choose(product);
        awaitPanel(main, "uninstall");

        // Change licence: on to the licence page.
        click(main.getButton("back"));
        later(intro.getButton("license"));
        choose(product);
        awaitPanel(main, "license");
    }

    @Test
    void mistakesOnThePagesAreRefused() throws Exception {
        FlInstallerMainPanel main = start("install", RUNTIME, false);
        // Next stays disabled until the runtime licence is accepted.
        assertFalse(onEdt(() -> main.getButton("next").isEnabled()));
        click(main.getInstallerPanel("runtimelicense").getRadioButton("accept"));
        click(main.getButton("next"));
        assertEquals("feature_runtime", onEdt(() -> current(main)));
        Path full = Files.createDirectories(tmp.resolve("full"));
        // One file is enough to make the folder non-empty, which the feature page refuses.
        Files.writeString(full.resolve("notes.txt"), "mine");
        onEdt(() -> {
            main.getCurrentInstallerPanel().getTextField("flroot").setText(full.toString());
            return null;
        });
        later(main.getButton("install"));
        assertTrue(answer(null).contains("Installation folder must be empty"));
        assertEquals("feature_runtime", onEdt(() -> current(main)));
    }

    @Test
    void updateTakesAManualUpdateFile() throws Exception {
        Path product = productInstallation();
        System.setProperty("cs.updateroot", product.toString());
        FlInstallerMainPanel main = start("update", product, false);
        assertEquals("updateoptions", onEdt(() -> current(main)));
        FlInstallerPanel options = main.getCurrentInstallerPanel();
        click(options.getRadioButton("manualdownload"));
        onEdt(() -> {
            // A path to a file that does not exist is refused, and the page stays put so a valid
            // file can be entered.
            options.getTextField("updatefilefield").setText(tmp.resolve("missing.zip").toString());
            return null;
        });
        later(main.getButton("next"));
        assertTrue(answer(null).contains("Update file does not exist or is not readable"));

        onEdt(() -> {
            options.getTextField("updatefilefield").setText(PRODUCT.resolve("update-6.1.0.253.zip").toAbsolutePath().toString());
            return null;
        });
        click(main.getButton("next"));
        assertEquals("relnotes", onEdt(() -> current(main)));
        // The release notes of the update load, and Next leads to the update's licence agreement.
        for (int i = 0; i < 200 && !onEdt(() -> main.getButton("next").isEnabled()); i++) {
            Thread.sleep(50);
        }
        click(main.getButton("next"));
        assertEquals("license", onEdt(() -> current(main)));
        assertTrue(onEdt(() -> main.getLicensePanel().getTextArea("lictext").getText()).contains("SOFTWARE LICENSE AGREEMENT"));
    }

    @Test
    void updateThroughTheProxySendsTheProxyLoginToTheProxyAlone() throws Exception {
        // One local server stands in for the proxy, which asks for its login, and for the update
        // server behind it, which asks for a login of its own.
        List<String> serverLogins = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is then used both as the proxy port and
        // in the update URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request without proxy credentials gets a 407 with a Basic challenge, the way a
            // proxy asks for its login.
            if (exchange.getRequestHeaders().getFirst("Proxy-Authorization") == null) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
            } else {
                // `String.valueOf` turns a missing Authorization header into the text "null", so
                // the list records whether any server login was sent.
                serverLogins.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                // Once past the proxy, the server asks for a login of its own with a 401, so the
                // connection fails and the failure message appears.
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"updates\"");
                exchange.sendResponseHeaders(401, -1);
            }
            exchange.close();
        });
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        // Points update downloads at the local server.
        System.setProperty("cs.modelupdateurl", "http://127.0.0.1:" + port + "/");
        try {
            Path product = productInstallation();
            System.setProperty("cs.updateroot", product.toString());
            FlInstallerMainPanel main = start("update", product, false);
            FlInstallerPanel options = main.getCurrentInstallerPanel();
            onEdt(() -> {
                options.getRadioButton("proxydownload").doClick();
                options.getTextField("proxyhost").setText("127.0.0.1");
                options.getTextField("proxyport").setText(port);
                options.getTextField("proxyuser").setText("user");
                options.getPasswordField("proxypassword").setText("secret");
                return null;
            });
            click(main.getButton("next"));
            // The first dialog after Next is answered with its button named "exit"; the next
            // dialog should report the failed connection.
            answer("exit");
            assertTrue(answer(null).contains("Connection to server failed"));
            assertFalse(serverLogins.isEmpty());
            // Requests did reach the server side, and none of them carried an Authorization
            // header, so the proxy login was never sent to the update server.
            assertEquals(List.of("null"), serverLogins.stream().distinct().toList());
        } finally {
            server.stop(0);
            System.clearProperty("cs.modelupdateurl");
            // The default Authenticator is JVM-wide; it is cleared so that no proxy login carries
            // into later tests.
            Authenticator.setDefault(null);
        }
    }

    @Test
    void f12ShowsTheLogAndCancelAsks() throws Exception {
        FlInstallerMainPanel main = start("install", PRODUCT, false);
        // The F12 key press is dispatched through the keyboard focus manager with the main panel
        // as its source.
        SwingUtilities.invokeLater(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(
                new KeyEvent(main, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED)));
        assertTrue(answer(null).contains("SUMMARY"));
        // Every main panel made in this JVM listens for F12; close the logs of the earlier ones.
        while (answerIfShown()) {
        }
        later(main.getButton("cancel"));
        // Answering "no" keeps the installer open, so the wizard is still on the language page.
        assertTrue(answer("no").contains("Do you want to cancel installation and exit the installer"));
        assertEquals("lang", onEdt(() -> current(main)));
    }

    /** Starts the program as main does, keeping the runtime marker of a root run out of /usr/lib. */
    private FlInstallerMainPanel start(String verb, Path arg, boolean runtimeInstaller) {
        System.setProperty("user.home", tmp.resolve("home").toString());
        FlInstaller.createInstaller(verb, arg.toString(), null, runtimeInstaller);
        // The runtime task has to be removed before any page runs, or a root run would write its
        // marker outside the temp folder.
        if (SystemUtil.isLinuxAdmin()) {
            FlInstaller.installer.getCustomTasks().removeIf(task -> task instanceof RuntimeInstallAction);
        }
        return FlInstaller.installer.getMainPanel();
    }

    /** The runtime wizard from its licence page to the finish page, LiveLink page included. */
    private Path installRuntime() throws Exception {
        Path inst = tmp.resolve("runtime");
        FlInstallerMainPanel main = start("install", RUNTIME, false);
        assertEquals("runtimelicense", onEdt(() -> current(main)));
        click(main.getInstallerPanel("runtimelicense").getRadioButton("accept"));
        click(main.getButton("next"));
        assertEquals("feature_runtime", onEdt(() -> current(main)));
        onEdt(() -> {
            main.getCurrentInstallerPanel().getTextField("flroot").setText(inst.toString());
            // `doClick` toggles the LiveLink checkbox, which makes Next lead to the LiveLink page
            // before the install.
            main.getCurrentInstallerPanel().getCheckBox("livelinkpanel").doClick();
            return null;
        });
        click(main.getButton("next"));
        assertEquals("livelink", onEdt(() -> current(main)));
        click(main.getButton("install"));
        awaitPanel(main, "finish");
        return inst;
    }

    /** A product installation, made by hand since none can be installed here. */
    private Path productInstallation() throws Exception {
        // Holds just the files that the intro tiles and the update check look for: a licence
        // naming a server on localhost, the installed-sets list and a version file at build 252.
        Path inst = tmp.resolve("product");
        Files.createDirectories(inst.resolve("license"));
        Files.writeString(inst.resolve("license/license.dat"), "SERVER localhost ANY 1718\n");
        Files.createDirectories(inst.resolve("uninstall/isl"));
        Files.writeString(inst.resolve("uninstall/isl/isl.dat"), "flbase\n");
        Files.writeString(inst.resolve("uninstall/fl.ver"), "ver.name=ZENTARIA 6.1\nver.major=0\nver.build=252\n");
        return inst;
    }

    /**
     * Pages are identified by their component name, such as "license" or "finish".
     */
    private static String current(FlInstallerMainPanel main) {
        return main.getCurrentInstallerPanel().getName();
    }

    /**
     * Polls for up to 600 × 50 ms = 30 s, then asserts, so a page that never comes shows up as a
     * failure message naming the expected and actual page.
     */
    private static void awaitPanel(FlInstallerMainPanel main, String name) throws Exception {
        for (int i = 0; i < 600 && !name.equals(onEdt(() -> current(main))); i++) {
            Thread.sleep(50);
        }
        assertEquals(name, onEdt(() -> current(main)));
    }

    /**
     * Runs the call on the EDT and waits for it to finish. A checked or runtime exception is
     * caught there and rethrown on the test thread, so assertions and Swing errors surface in the
     * test instead of inside `invokeAndWait`.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * The click finishes before this returns, so it must not be used for a button that opens a
     * modal dialog, which would block the EDT call and so the test thread.
     */
    private static void click(AbstractButton button) throws Exception {
        onEdt(() -> {
            button.doClick();
            return null;
        });
    }

    /** Clicks a button that opens a modal dialog, so the click runs after this call returns. */
    private static void later(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Returns the first showing dialog in the order `Window.getWindows` gives, or null when none
     * is showing.
     */
    private static JDialog shownDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /**
     * Polls for up to 200 × 50 ms = 10 s before failing with "No dialog".
     */
    private static JDialog awaitDialog() throws Exception {
        for (int i = 0; i < 200; i++) {
            JDialog dialog = onEdt(FlInstallerMainPanelTest::shownDialog);
            if (dialog != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog");
    }

    /** Waits for a dialog, answers it with the named button (or closes it) and returns its text. */
    private static String answer(String button) throws Exception {
        // The text is collected before the dialog is closed or its button clicked. If no button
        // has the given name, the resulting exception is rethrown through `onEdt`.
        JDialog dialog = awaitDialog();
        return onEdt(() -> {
            StringBuilder sb = new StringBuilder();
            collectText(dialog, sb);
            if (button == null) {
                dialog.dispose();
            } else {
                find(dialog, AbstractButton.class, button).doClick();
            }
            return sb.toString();
        });
    }

    private static boolean answerIfShown() throws Exception {
        // The pause gives a dialog that is about to open time to appear; if none is showing after
        // it, this returns false.
        Thread.sleep(300);
        if (onEdt(FlInstallerMainPanelTest::shownDialog) == null) {
            return false;
        }
        answer(null);
        return true;
    }

    /** Picks a folder in the program's folder chooser, or cancels it for null. */
    private static void choose(Path folder) throws Exception {
        JDialog dialog = awaitDialog();
        onEdt(() -> {
            // The chooser is found inside the dialog; `approveSelection` or `cancelSelection` then
            // closes it as a user's choice would.
            JFileChooser chooser = find(dialog, JFileChooser.class, null);
            if (folder == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(folder.toFile());
                chooser.approveSelection();
            }
            return null;
        });
        // Waits up to 100 × 50 ms = 5 s for the chooser dialog to close before the caller goes on.
        for (int i = 0; i < 100 && onEdt(dialog::isShowing); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Searches the tree depth-first, checking each component before its children, and returns the
     * first match. A null name matches any component of the type; null is returned when nothing
     * matches.
     */
    private static <T extends Component> T find(Component c, Class<T> type, String name) {
        if (type.isInstance(c) && (name == null || name.equals(c.getName()))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the text of text components and labels anywhere in the tree, one per line; button
     * captions are not collected, since buttons are neither.
     */
    private static void collectText(Component c, StringBuilder sb) {
        if (c instanceof JTextComponent) {
            sb.append(((JTextComponent) c).getText()).append('\n');
        } else if (c instanceof JLabel) {
            sb.append(((JLabel) c).getText()).append('\n');
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collectText(child, sb);
            }
        }
    }
}
