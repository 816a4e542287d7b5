package com.zentaria.install.controls.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.install.FlInstaller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wizard as the program starts it on the stub media: the page chain per media and mode, with
 * Next and Back skipping disabled pages, and pages that refuse to move on with a message.
 * A start that fails shows the program's fatal-error dialog, so the time limit turns that wait
 * into a failure.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FlInstallerMainPanelTest {

    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    void runtimeMediaChainAndEmptyInstallFolder() throws Exception {
        FlInstaller.createInstaller("install", "stubs/media-runtime", null, false);
        FlInstallerMainPanel main = FlInstaller.installer.getMainPanel();

        assertEquals("runtimelicense", onEdt(() -> current(main)));
        onEdt(() -> {
            main.getInstallerPanel("runtimelicense").getRadioButton("accept").doClick();
            main.getButton("next").doClick();
            return null;
        });
        assertEquals("feature_runtime", onEdt(() -> current(main)));
        // The LiveLink page is skipped until its registration is chosen.
        assertEquals("install", onEdt(main::getNextPanelName));
        assertEquals("livelink", onEdt(() -> {
            main.getCurrentInstallerPanel().getCheckBox("livelinkpanel").doClick();
            return main.getNextPanelName();
        }));
        assertEquals("runtimelicense", onEdt(main::getPreviousPanelName));

        onEdt(() -> {
            main.getCurrentInstallerPanel().getCheckBox("livelinkpanel").doClick();
            main.getCurrentInstallerPanel().getTextField("flroot").setText("");
            return null;
        });
        String message = clickAndCloseDialog(main, "install");
        assertTrue(message.contains("The path must not be empty"), message);
        assertEquals("feature_runtime", onEdt(() -> current(main)));

        onEdt(() -> {
            main.getButton("back").doClick();
            return null;
        });
        assertEquals("runtimelicense", onEdt(() -> current(main)));
    }

    @Test
    void runtimeUpdateStartsOnItsFirstPage(@TempDir Path installation) throws Exception {
        Files.createFile(installation.resolve("setup.runtime"));
        System.setProperty("cs.updateroot", installation.toString());
        try {
            FlInstaller.createInstaller("update", installation.toString(), null, false);
        } finally {
            System.clearProperty("cs.updateroot");
        }
        FlInstallerMainPanel main = FlInstaller.installer.getMainPanel();

        assertEquals("livelink", onEdt(() -> current(main)));
        assertEquals("install", onEdt(main::getNextPanelName));
    }

    @Test
    void productMediaChainStopsAtLicence() throws Exception {
        FlInstaller.createInstaller("install", "stubs/media", null, false);
        FlInstallerMainPanel main = FlInstaller.installer.getMainPanel();

        assertEquals("lang", onEdt(() -> current(main)));
        onEdt(() -> {
            main.getButton("next").doClick();
            return null;
        });
        assertEquals("intro", onEdt(() -> current(main)));
        // The intro page picks the mode; the uninstall mode skips the licence pages.
        assertEquals("uninstall", onEdt(() -> {
            main.installer.setInstallerMode(FlInstaller.Mode.UNINSTALL);
            return main.getNextPanelName();
        }));
        onEdt(() -> {
            main.getInstallerPanel("intro").getButton("new").doClick();
            return null;
        });
        assertEquals("license", onEdt(() -> current(main)));
        // Past the licence, the disabled trusted-storage, uninstall and licence-number pages are
        // skipped.
        assertEquals("feature", onEdt(main::getNextPanelName));
        assertEquals("intro", onEdt(main::getPreviousPanelName));

        // No licence is valid: Next shows the licence check's refusal and stays on the page.
        onEdt(() -> {
            main.getLicensePanel().getRadioButton("accept").doClick();
            main.getLicensePanel().getTextField("passcode")
                    .setText("0A1BF93C00214123-ABCD-123456-1234567-123456789");
            return null;
        });
        String refusal = clickAndCloseDialog(main, "next");
        assertTrue(refusal.contains("Invalid passcode"), refusal);
        assertEquals("license", onEdt(() -> current(main)));
    }

    private static String current(FlInstallerMainPanel main) {
        return main.getCurrentInstallerPanel().getName();
    }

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

    /** Clicks a wizard button that opens a modal dialog, and returns the dialog's text once closed. */
    private static String clickAndCloseDialog(FlInstallerMainPanel main, String button) throws Exception {
        SwingUtilities.invokeLater(() -> main.getButton(button).doClick());
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            String text = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        StringBuilder sb = new StringBuilder();
                        collectText(w, sb);
                        w.dispose();
                        return sb.toString();
                    }
                }
                return null;
            });
            if (text != null) {
                onEdt(() -> null);
                return text;
            }
        }
        throw new AssertionError("No dialog after clicking " + button);
    }

    private static void collectText(Component c, StringBuilder sb) {
        if (c instanceof JTextComponent) {
            sb.append(((JTextComponent) c).getText()).append('\n');
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collectText(child, sb);
            }
        }
    }
}
