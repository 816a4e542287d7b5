package com.zentaria.textrenderer;

import java.awt.GraphicsEnvironment;

/**
 * The fonts text can be drawn with. With the system property cs.systemfonts set to "on" these are
 * all font families of the system; otherwise only the JDK's logical fonts.
 */
public final class TextRendererService {

    private static final TextRendererService INSTANCE = new TextRendererService();

    /** The logical font families every JDK has. */
    private static final String[] LOGICAL_FAMILIES = {
            "Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif" };

    private TextRendererService() {
    }

    public static TextRendererService getInstance() {
        return INSTANCE;
    }

    /**
     * @return the names of the font families, sorted
     */
    public String[] getAllFontFamilyNames() {
        if ("on".equals(System.getProperty("cs.systemfonts"))) {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
        return LOGICAL_FAMILIES.clone();
    }
}
