package com.zentaria.install.controls.widgets;

import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JToolTip;

/*************************************************************************
** A panel containing several FlButtons. The buttons can be added vertically
** or horizontally. Every button is automatically localised using the string
** associated with it.
*************************************************************************/
public class FlButtonPanel extends FlPanel {
  /** The Buttons. */
  private final FlButton[] buttonArray;
  /** Constant for a horizontal layout. */
  public final static int HORIZONTAL = 0;
  /** Constant for a vertical layout. */
  public final static int VERTICAL = 1;
  /** Gap between buttons in pixels. */
  public final static int GAP = 6;
  private GridLayout gridlayout;

  public FlButtonPanel(String[] strings) {
    this(strings, strings, HORIZONTAL);
  }

  public FlButtonPanel(String[] strings, int i) {
    this(strings, strings, i);
  }

  /**
   * The first array supplies the translated labels and the second becomes the buttons' names.
   */
  public FlButtonPanel(String[] texts, String[] commands, int i) {
    this(createButtons(commands, texts), i);
  }

  public FlButtonPanel(FlButton[] abutton, int i) {
    // The caller's array is kept as is, and getButtons returns that same array.
    buttonArray = abutton;
    int j = buttonArray.length;

    // Add one cell in horizontal mode to accomodate large cells (unoccupied)
    if(i == HORIZONTAL) {
      // Horizontal mode adds one unoccupied cell, e.g. 3 buttons give a 1 x 4 grid, so each button
      // takes a quarter of the width.
      gridlayout = new GridLayout(1, j + 1);
    } else {
      // Zero columns with j rows puts the buttons in a single column.
      gridlayout = new GridLayout(j, 0);
    }

    gridlayout.setVgap(GAP);
    gridlayout.setHgap(GAP);
    setLayout(gridlayout);

    for(int k = 0; k < j; k++) {
      add(buttonArray[k]);
    }
  }

  public FlButton[] getButtons() {
    return buttonArray;
  }

  public void addActionListener2(ActionListener actionlistener) {
    for(int i = 0; i < buttonArray.length; i++) {
      buttonArray[i].addActionListener(actionlistener);
    }
  }

  /**
   * Both arrays must be at least as long as buttonNames. Each button is named from buttonNames and
   * labelled from the translation of buttonTexts.
   */
  public static FlButton[] createButtons(String[] buttonNames, String[] buttonTexts) {
    int len = buttonNames.length;
    FlButton[] flButton = new FlButton[len];
    for(int i = 0; i < len; i++) {
      flButton[i] = new FlButton(buttonNames[i], buttonTexts[i]);
    }
    return flButton;
  }

	@Override
	public JToolTip createToolTip() {
		return new FlToolTip();
	}
}
