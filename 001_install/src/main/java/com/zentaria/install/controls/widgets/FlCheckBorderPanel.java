package com.zentaria.install.controls.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JToolTip;
import javax.swing.border.EtchedBorder;

/*************************************************************************
** A panel containing components enabled and disabled by a checkbox.
*************************************************************************/
public class FlCheckBorderPanel extends FlGridBagPanel implements ItemListener {
  private final static int FULL_WEIGHT = 100;
  private FlCheckBox panelCheck;
  private FlRadioButton panelRadio;
  private final boolean isRadio;
  private final static int BORDER_OFFSET = 8;
  private final FlGridBagPanel flGridBagPanel;
  /** Flag indicating whether toggle button changes update the content. */
  private boolean useItemListener = true;

  public FlCheckBorderPanel(String name, String panelTitle) {
    this(name, panelTitle, null, false);
  }

  public FlCheckBorderPanel(String panelTitle) {
    this(null, panelTitle, null, false);
  }

  public FlCheckBorderPanel(String panelTitle, FlGridBagPanel flpanel) {
    this(null, panelTitle, flpanel, false);
  }

  public FlCheckBorderPanel(String name, String panelTitle, FlGridBagPanel flpanel) {
    this(name, panelTitle, flpanel, false);
  }

  /**
  ** @param radio True if the toggle button is a radio button.
  */
  public FlCheckBorderPanel(String name, String panelTitle, FlGridBagPanel flpanel, boolean radio) {
    // The default toggle name is name + "box". A null name gives "nullbox".
    this(name, panelTitle, flpanel, radio, name + "box");
  }

  /**
  ** @param name The name of the panel.
  ** @param panelTitle The title.
  ** @param flpanel Optional panel accessible as a sub-panel.
  ** @param radio True if the toggle button is a radio button.
  ** @param checkBoxName Name of toggle button (radio button still needs the boolean radio)
  */
  public FlCheckBorderPanel(String name, String panelTitle, FlGridBagPanel flpanel, boolean radio, String checkBoxName) {
    // setName runs before the toggle button exists. Its override checks for null and leaves the
    // toggle name alone.
    setName(name);
    flGridBagPanel = flpanel;
    isRadio = radio;
    createCheckBox(panelTitle, checkBoxName);

    if(radio) {
      panelRadio.addItemListener(this);
    } else {
      panelCheck.addItemListener(this);
    }
    // With a sub-panel, the sub-panel fills row 1 and enabling this panel propagates to its
    // children.
    if(flpanel != null) {
      useNoInsets();
      addComponent(flGridBagPanel, 1, 0, FULL_WEIGHT, 1, GridBagConstraints.HORIZONTAL);
      setPropagatesEnabled(true);
    }
  }

  /**
  Disables listener from having any effect. Does not stop from firing.
   */
  public void disableItemListener() { useItemListener = false; }

  private void createCheckBox(String panelTitle, String checkBoxName) {
    if(checkBoxName == null) {
	  // Used when checkBoxName is null, giving e.g. "fooradiobutton" or "foocheckbox".
	  checkBoxName = getName() + (isRadio ? "radiobutton":"checkbox");
	}

    // Create button and add it
    if(isRadio) {
	  panelRadio = new FlRadioButton(checkBoxName, panelTitle);
	} else {
      panelCheck = new FlCheckBox(checkBoxName, panelTitle);
    }

    if(isRadio) {
      panelRadio.setMargin(new Insets(0, 0, 0, 0));
      panelRadio.setOpaque(true);
   } else {
      // Make sure everything is initially enabled: see also setContentEnabled()
      panelCheck.setSelected(true);
      panelCheck.setMargin(new Insets(0, 0, 0, 0));
      panelCheck.setOpaque(true);
    }

    if(isRadio) {
      addComponent(panelRadio, 0, 0, 1, FULL_WEIGHT);
    } else {
      addComponent(panelCheck, 0, 0, 1, FULL_WEIGHT);
    }
    setBorder(new MyBorder());
  }

  /**
  ** Called when the toggle button is (de)selected.
  */
  @Override
  public void itemStateChanged(ItemEvent itemevent) {
    // A disabled listener still receives every event but ignores it, so the content stays as it
    // was.
    if(useItemListener == false) {
		return;
	}

	boolean check;
    if(isRadio) {
      check = ((FlRadioButton)itemevent.getSource()).isSelected();
    } else {
      check = ((FlCheckBox)itemevent.getSource()).isSelected();
    }
    setContentEnabled(check);
  }

  /**
  ** Interface to use when for some reason the listener is canceled.
  */
  public void setContentEnabled(boolean enable) {
    // With a sub-panel only that panel is switched. Otherwise every descendant except the toggle
    // button is switched recursively.
    if(flGridBagPanel != null) {
	  flGridBagPanel.setEnabled(enable);
	} else {
      setChildrenEnabled(this, enable);
    }
  }

  /** Makes only children of FlGridBagPanel visible. */
  @Override
  public void setVisible(boolean value) {
    // The panel itself is never hidden and the toggle button stays visible. Only the content is
    // shown or hidden.
    if(flGridBagPanel != null) {
	  flGridBagPanel.setVisible(value);
	} else {
      setChildrenVisible(this, value);
    }
  }

  /** Programmatically select the box. */
  public void setChecked(boolean value) {
    if(isRadio) {
      panelRadio.setSelected(value);
    } else {
      panelCheck.setSelected(value);
    }
  }

  /**
  ** Returns the value of the state of the check box.
  ** @return boolean The value of the state of the check box.
  */
  public boolean isChecked() {
    if(isRadio) {
      return panelRadio.isSelected();
    } else {
      return panelCheck.isSelected();
    }
  }

  /**
  ** Set enable status on all children of "container" except the checkbox (or radio) button.
  */
  private void setChildrenEnabled(Container container, boolean enable) {
    Component[] com;
    com = container.getComponents();
    for(int i = 0; i < com.length; i++) {
      if((isRadio && com[i] != panelRadio)
	   || (!isRadio && com[i] != panelCheck)) {
        com[i].setEnabled(enable);

        if(com[i] instanceof Container) {
		  setChildrenEnabled((Container)com[i], enable);
		}
      }
    }
  }

  /**
  ** Set visibility on all children of "container" except the checkbox (or radio) button.
  */
  private void setChildrenVisible(Container container, boolean value) {
    Component[] com;
    com = container.getComponents();
    for(int i = 0; i < com.length; i++) {
      if((isRadio && com[i] != panelRadio) || (!isRadio && com[i] != panelCheck)) {
	  	com[i].setVisible(value);
        if(com[i] instanceof Container) {
		  setChildrenVisible((Container)com[i], value);
		}
      }
    }
  }

  /** Set the name of the tab and create new name of checkbox. */
  @Override
  public void setName(String tabName) {
    super.setName(tabName);

    if(tabName != null) {
      // Any later rename gives the toggle the name + "checkbox" or + "radiobutton" form, not the
      // constructor's default name.
      String radioButtonName = getName() + (isRadio ? "radiobutton":"checkbox");
      // The toggle button does not exist yet while the constructor sets the name
      if(isRadio) {
        if(getRadioButton() != null) {
          getRadioButton().setName(radioButtonName);
        }
      } else if(getCheckBox() != null) {
        getCheckBox().setName(radioButtonName);
      }
    }
  }

  /** Returns the check box. */
  public FlCheckBox getCheckBox() { return panelCheck; }
  /** Returns the radio button. */
  public FlRadioButton getRadioButton() { return panelRadio; }

  /** Replace the checkbox with a label. */
  public void replaceCheckWithLabel() {
    // Only valid for check-box panels. The hidden check box remains in place and keeps its
    // listener, and the label is placed in the same cell.
    panelCheck.setVisible(false);
    FlLabel label = new FlLabel(panelCheck.getText());
    label.setOpaque(true);

    FlGridBagPanel labelHolder = new FlGridBagPanel();
    labelHolder.setInsets(new Insets(3, 1, 0, 1));
    labelHolder.addComponent(label, 0, 0);
    addComponent(labelHolder, 0, 0, 1, FULL_WEIGHT);
  }

  private static class MyBorder extends EtchedBorder {
    public MyBorder() {
    }

    @Override
    public void paintBorder(Component cpom, Graphics gr, int x, int y, int w, int h) {
      // With BORDER_OFFSET 8 the etched line is drawn at x+2, y+10, with width w-4 and height
      // h-12. This leaves room for the toggle above the line.
      super.paintBorder(cpom, gr, x + BORDER_OFFSET / 4, y + BORDER_OFFSET / 4 + BORDER_OFFSET, w - BORDER_OFFSET / 2, h - BORDER_OFFSET - BORDER_OFFSET / 2);
    }

    @Override
    public Insets getBorderInsets(Component cpom) {
      // With BORDER_OFFSET 8 the insets are top 0, left 7, bottom 8 and right 7.
      return new Insets(0, BORDER_OFFSET - BORDER_OFFSET / 8, BORDER_OFFSET, BORDER_OFFSET - BORDER_OFFSET / 8);
    }

  }

	@Override
	public JToolTip createToolTip() {
		return new FlToolTip();
	}
}
