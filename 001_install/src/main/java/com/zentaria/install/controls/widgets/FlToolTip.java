package com.zentaria.install.controls.widgets;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 *  Quasi word wrap toolTip.
 *
 */
public class FlToolTip extends JToolTip
{
    /**
     * Constructs new tooltip and updates UI.
     */
    public FlToolTip()
    {
        // Installs SizedToolTipUI in place of the look-and-feel tooltip UI.
        updateUI();
    }

    /** {@inheritDoc} */
    @Override
    public void updateUI()
    {
        // createUI returns a new instance each time, so every tooltip has its own renderer pane
        // and cached text area.
        setUI(SizedToolTipUI.createUI(this));
    }

    /**
     * Auto sizing of tooltip UI.
     */
    private static class SizedToolTipUI extends BasicToolTipUI
    {
        /** Renderpane. */
        private CellRendererPane rendererPane;

        /** Current tooltip text area. */
        private JComponent      tipArea;

        /** Maximum wrap size. */
        private static final int MAX_COLUMNS = 50;

        /** Pad text from left. */
        private static final int PADDING_LEFT = 3;

        /** Pad text from top.*/
        private static final int PADDING_TOP = 0;

        /**
         * Create UI for component.
         *
         * @param  c component to work on
         *
         * @return constructed ui
         */
        public static ComponentUI createUI(JComponent c)
        {
            return new SizedToolTipUI();
        }

        /** Default constructor. */
        public SizedToolTipUI()
        {
        }

        /** {@inheritDoc} */
        @Override
        public void installUI(JComponent c)
        {
            super.installUI(c);
            // The renderer pane lets tipArea be painted without being a child of the tooltip. It
            // is added here and removed in uninstallUI.
            rendererPane = new CellRendererPane();
            c.add(rendererPane);
        }

        /** {@inheritDoc} */
        @Override
        public void uninstallUI(JComponent c)
        {
            super.uninstallUI(c);
            c.remove(rendererPane);
            rendererPane = null;
        }

        /** {@inheritDoc} */
        @Override
        public void paint(Graphics g, JComponent c)
        {

            Dimension size = c.getSize();
            // tipArea is set only by computePreferredSize, so nothing is painted before the
            // tooltip has been sized once.
            if (tipArea != null)
                rendererPane.paintComponent(g, tipArea, c, PADDING_LEFT, PADDING_TOP,
                                            size.width - PADDING_LEFT, size.height - PADDING_TOP, true);
        }

        /** {@inheritDoc} */
        @Override
        public Dimension getPreferredSize(JComponent c)
        {
            return computePreferredSize(c);
        }


        /** {@inheritDoc} */
        @Override
        public Dimension getMinimumSize(JComponent c)
        {
            return computePreferredSize(c);
        }

        /** {@inheritDoc} */
        @Override
        public Dimension getMaximumSize(JComponent c)
        {
            return computePreferredSize(c);
        }

        /**
         * Compute preferred size of the tooltip.
         *
         * @param c  effected tooltip
         *
         * @return size
         */
        private Dimension computePreferredSize(JComponent c)
        {
            Dimension size = new Dimension(0, 0);
            if (!(c instanceof JToolTip))
                return size;

            String text = ((JToolTip) c).getTipText();
            if (text == null)
                return size;

            // The delay counts blank-separated words. For 10 words it is 500 + 3000 = 3500 ms; for
            // 4 words, 1700 is raised to the 2000 ms minimum. This changes the shared
            // ToolTipManager setting for all tooltips.
            int dimissDelay = Math.max(2000, 500 + 300 * text.split(" ").length);
            ToolTipManager.sharedInstance().setDismissDelay(dimissDelay);


            JTextArea ta = new JTextArea(text);
            ta.setBackground(c.getBackground());
            ta.setFont(c.getFont());
            int columns = MAX_COLUMNS;

            // Texts of 30 characters or fewer are not wrapped and stay on a single line.
            if (text.length() > 30)
            {
                ta.setLineWrap(true);
                ta.setWrapStyleWord(true);
            }

            // The height at the widest allowed width is the target that the narrowing keeps.
            int nLines = measureSize(ta, columns).height;
            // Narrow the area as long as the height stays the same.
            for (int narrower = columns - 1; narrower > 0 && measureSize(ta, narrower).height == nLines; narrower--)
                columns = narrower;

            size = measureSize(ta, columns);
            // Padding is added on both sides of each dimension.
            size.width += (2 * PADDING_LEFT);
            size.height += (2 * PADDING_TOP);

            // Caches the measured area so paint draws exactly what was sized.
            tipArea = ta;

            return size;
        } // computePreferredSize

        /**
         * Compute size of text area.
         *
         * @param ta effected text area
         * @param columns  should be divided into that number of columns
         *
         * @return  size of text area
         */
        private Dimension measureSize(JTextArea ta, int columns)
        {
            ta.setColumns(columns);
            // Resetting the size first lets the wrapped layout use the new column width. The
            // second getPreferredSize call then reports the height for that width.
            ta.setSize(0, 0);
            ta.setSize(ta.getPreferredSize());
            return ta.getPreferredSize();
        }
    } // SizedToolTipUI


}  // FlToolTip
