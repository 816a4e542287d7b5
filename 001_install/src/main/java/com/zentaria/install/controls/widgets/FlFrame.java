package com.zentaria.install.controls.widgets;

import com.zentaria.install.LocaleManager;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Application frame whose title is a localization key. Closing the window calls windowClosing,
 * which subclasses override to route the close to their own cancel handling.
 */
public class FlFrame extends JFrame {

    private String titleKey;

    /**
     * @param localizationKey The title shown in the title bar
     */
    public FlFrame(String localizationKey) {
        super();
        setTitleKey(localizationKey);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                FlFrame.this.windowClosing(e);
            }
        });
    }

    /** Called when the user closes the window; by default the frame is disposed. */
    public void windowClosing(WindowEvent e) {
        dispose();
    }

    /** Sets the title from a localization key. */
    public void setTitleKey(String localizationKey) {
        titleKey = localizationKey;
        setTitle(LocaleManager.translate(localizationKey));
    }

    /** Centers the frame on the screen, using its current size. */
    public void centerOnScreen() {
        Dimension dd = getSize();
        Dimension dt = getToolkit().getScreenSize();
        setLocation((dt.width - dd.width) / 2, (dt.height - dd.height) / 2);
    }

    /** Translates the title again and repaints, after a language change. */
    public void updateFrame() {
        setTitleKey(titleKey);
        getContentPane().revalidate();
        repaint();
    }
}
