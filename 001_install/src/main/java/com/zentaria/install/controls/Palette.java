/*
 * Fixed RGB colours shared by installer widgets, from light blue to navy; the disc dialog uses
 * mediumBlue for its prompt.
 */
package com.zentaria.install.controls;

import java.awt.Color;

public class Palette {

    public static final Color lightBlue = new Color(132, 194, 234);

    public static final Color mediumBlue = new Color(54, 140, 203);

    public static final Color darkBlue = new Color(0, 85, 150);

    public static final Color paleBlue = new Color(231, 237, 245);
    
    public static final Color greyBlue = new Color(192, 213, 232);

    public static final Color navy = new Color(37, 50, 91);

}
