package com.zentaria.install.controls.widgets;

import javax.swing.JProgressBar;
import javax.swing.JToolTip;

/**
 * Progress bar scaled to a sub task range.
 *
 */
public class FlProgressBar extends JProgressBar
{
    /** Minimum task progress. */
    private final double min;

    /** Maximum task progress. */
    private final double max;


    /**
     * Constructs a sub task progress bar which monitor the progress of a task
     * from <code>min%</code> to <code>max%</code>.
     *
     * @param min Task start progress.
     * @param max Task final progress
     */
    public FlProgressBar(double min, double max)
    {
        super(0, 100);
        this.min = min;
        this.max = max;
    }

    /**
     * Sets the progress in percent scaled to the sub task range.
     *
     * @param progress Percent progress
     */
    public void setPercent(double progress)
    {
        // The offset min is subtracted and the result scaled to the span max - min. For example,
        // with min 20, max 70 and progress 45, the bar is set to round(100 * (45 - 20) / 50) = 50.
        super.setValue((int)Math.round(100 * (progress - min) / (max - min)));
    }


     @Override
     public JToolTip createToolTip()
     {
         return new FlToolTip();
     }
}
