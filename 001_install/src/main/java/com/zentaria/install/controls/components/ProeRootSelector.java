/*
 * Shows a labelled folder field with a greyed example line and a Browse button, either inside a
 * check-border panel or under a plain titled border. Both variants use the same fixed title key.
 * Browse opens a directory chooser starting at the trimmed field text and writes the chosen folder
 * back. The path reaches the listener only when notifyPathListener is called while the panel is
 * visible.
 */
package com.zentaria.install.controls.components;

import com.zentaria.install.InstallUtil;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlCheckBorderPanel;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlTextField;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.function.Consumer;

public class ProeRootSelector
{
	private final FlButton browseButton;
	private final FlTextField pathField;
	private final Consumer<String> pathListener;

	private FlGridBagPanel panel;

	/**
	 * True only when the panel is a FlCheckBorderPanel, which the casts in isChecked and
	 * setPanelVisible rely on.
	 */
	private boolean hasCheckBorder = false;

	public ProeRootSelector(Consumer<String> pathListener,
		boolean withCheckBorder)
	{
		FlGridBagPanel holder = new FlGridBagPanel();
		this.pathListener = pathListener;

		holder.setFill(GridBagConstraints.HORIZONTAL);
		holder.addComponent(new FlLabel("Pro/ENGINEER_installation_folder:"),0,0);
		FlLabel exampleLabel = new FlLabel("Example_X_or_Y#C:\\Program Files\\PTC\\Creo Elements\\Pro5.0#C:\\Program Files\\proeWildfire 5.0");
		// The example text is drawn in mid grey so it reads as a hint rather than as input.
		exampleLabel.setForeground(new Color(0.5f,0.5f,0.5f));
		holder.addComponent(exampleLabel,1,0,1,3);
		browseButton = new FlButton("browseproeroot","Browse...");
		holder.addComponent(browseButton,0,2);
		// The large x weight is set after the button and before the text field is added, so the
		// field takes up the extra width.
		holder.setWeightX(1E06F);
		pathField = new FlTextField("proeroot",30);
		holder.addComponent(pathField,0,1);
		browseButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				browse();
			}
		});

		if (withCheckBorder)
		{
			// Only the check-border variant names the inner holder, because there the holder is
			// not the panel that receives the name "proepanel".
			holder.setName("proeholder");
			FlCheckBorderPanel checkPanel = new FlCheckBorderPanel("feature_llproe",holder);
			// The checkbox starts unchecked.
			checkPanel.setChecked(false);
			panel = checkPanel;
			hasCheckBorder = true;
		}else
		{
			panel = holder;
			panel.setTitledBorder("feature_llproe");
		}

		panel.setName("proepanel");
	}

	public void browse()
	{
		// There is no default folder; a blank field is passed as it is as the starting path.
		String path = pathField.getTrimmedText();
		File f = InstallUtil.chooseDirectory(panel,
			"Pro/ENGINEER_installation_folder",path,false,false);
		// A null result means no folder was chosen, and the field keeps its text; the listener is
		// not called here.
		if (f != null)
		{
			String pathStr = f.getAbsolutePath();
			pathField.setText(pathStr);
		}
	}

	public void setPathAndVisible(boolean visible,String path)
	{
		panel.setVisible(visible);
		pathField.setText(path);
	}

	public String getPath()
	{
		return pathField.getTrimmedText();
	}

	public void notifyPathListener()
	{
		// A hidden selector never reports its path.
		if (panel.isVisible())
			pathListener.accept(getPath());
	}

	public FlGridBagPanel getPanel()
	{
		return panel;
	}

	public boolean isChecked()
	{
		// Without a check border there is no checkbox, so this always returns false.
		if (hasCheckBorder)
			return ((FlCheckBorderPanel)panel).isChecked();
		else
			return false;
	}


	public void setPanelVisible(boolean visible)
	{
		if (hasCheckBorder)
			((FlCheckBorderPanel)panel).setVisible(visible);
		else
			panel.setVisible(visible);
	}
}
