package com.zentaria.install.controls.widgets;

/**
 * Panel containing logically grouped radiobuttons.
 *
 */
public class FlRadioButtonPanel extends FlGridBagPanel
{
    /** Current button group for buttons hosted by this panel. */
    private FlButtonGroup flButtonGroup;

    /** Radiobuttons collected up in this panel. */
    private FlRadioButton[] flRadioButtons;

    /** Their short form names. */
    private String[] shortnames;


    public FlRadioButtonPanel()
    {
    }


    public FlRadioButtonPanel(String[] shortnames)
    {
        // The short names also serve as labels, and the panel has no title.
        this(null, shortnames, shortnames);
    }


    public FlRadioButtonPanel(String title, String[] longnames, String[] shortnames)
    {
        this(title, longnames, shortnames, true);
    }


    /**
     * Group radio buttons associated to shortnames with common parent title.
     *
     * @param title          Optional name of panel.
     * @param longnames      Labels for radio buttons.
     * @param shortnames     Names of radio buttons.
     * @param verticalLayout If a vertical layout is preferred.
     *
     */
    public FlRadioButtonPanel(String title, String[] longnames, String[] shortnames, boolean verticalLayout)
    {
        setName(title);
        this.shortnames = shortnames;

        flButtonGroup = new FlButtonGroup();
        // The array is sized by longnames, so shortnames must be at least as long as longnames.
        flRadioButtons = new FlRadioButton[longnames.length];

        for (int i = 0; i < longnames.length; i++)
        {
            flRadioButtons[i] = new FlRadioButton(shortnames[i], longnames[i]);
            // Buttons in one group deselect each other, so at most one button is selected at a
            // time.
            flButtonGroup.add(flRadioButtons[i]);
            if (verticalLayout)
                addComponent(flRadioButtons[i], i, 0);
            else
                addComponent(flRadioButtons[i], 0, i);
        }
    }

    /**
     * Set buttons that go with this panel.
     *
     * @param rButtons FlRadioButtons to set
     */
    public void setButtons(FlRadioButton[] rButtons)
    {
        flRadioButtons = rButtons;
        // Only the names are taken from the given buttons. They are not added to the button group
        // or to the layout here.
        shortnames = new String[flRadioButtons.length];
        for (int i = 0; i < flRadioButtons.length; i++)
        {
            shortnames[i] = flRadioButtons[i].getName();
        }
    }


    /**
     * Get radio button by shortname.
     *
     * @param name Short name as string
     *
     * @return Matching button, or the first button if none matches.
     */
    @Override
    public FlRadioButton getRadioButton(String name)
    {
        // Index 0 is the default, so the loop starts at 1. If several names match, the last one
        // wins. An empty panel throws an exception here.
        FlRadioButton rv = flRadioButtons[0];
        for (int i = 1; i < shortnames.length; i++)
        {
            if (shortnames[i].equals(name))
                rv = flRadioButtons[i];
        }
        return rv;
    }


    /**
     * Sets a new selection.
     *
     * @param name  shortname of button
     */
    public void selectByName(String name)
    {
        // An unknown name changes nothing. Names must match exactly.
        for (int i = 0; i < shortnames.length; i++)
        {
            if (shortnames[i].equals(name))
                flRadioButtons[i].setSelected(true);
        }
        return;
    }


    /**
     * Get shortname of the selected button.
     *
     * @return name, or an empty string if no button is selected
     */
    public String getSelectedName()
    {
        // Stays "" when no button is selected, for example before any selection has been made.
        String name = "";
        for (int i = 0; i < shortnames.length; i++)
        {
            if (flRadioButtons[i].isSelected())
                name = shortnames[i];
        }
        return name;
    }


}
