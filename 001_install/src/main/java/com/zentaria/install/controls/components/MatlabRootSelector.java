/*
 * Shows a labelled text field with a Browse button for a folder path, either inside a check-border
 * panel or under a plain titled border. Browse opens a directory chooser starting at the typed
 * path, or at the default path when the field is blank, and writes the chosen folder back into the
 * field. The path goes to the listener only when notifyPathListener is called while the panel is
 * visible.
 */
package com.zentaria.install.controls.components;

import com.zentaria.install.InstallUtil;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlCheckBorderPanel;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlTextField;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.function.Consumer;

public class MatlabRootSelector
{
	private final FlButton browseButton;
	private final FlTextField pathField;
	private final String defaultPath;
	private final Consumer<String> pathListener;

	private FlGridBagPanel panel;

	/**
	 * True only when the panel is a FlCheckBorderPanel, which the casts in isChecked and
	 * setPanelVisible rely on.
	 */
	private boolean hasCheckBorder = false;

	public MatlabRootSelector(String defaultPath,Consumer<String> pathListener,
		boolean withCheckBorder, String title)
	{
		FlGridBagPanel holder = new FlGridBagPanel();
		this.pathListener = pathListener;
		this.defaultPath = defaultPath;

		holder.setFill(GridBagConstraints.HORIZONTAL);
		holder.addComponent(new FlLabel("MATLAB_installation_folder:"),0,0);
		browseButton = new FlButton("browsemlroot","Browse...");
		holder.addComponent(browseButton,0,2);
		// The large x weight is set after the button and before the text field is added, so the
		// field takes up the extra width.
		holder.setWeightX(1E06F);
		pathField = new FlTextField("mlroot",30);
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
			// The check-border variant starts unchecked and wraps the holder; its title is the
			// caller's title.
			FlCheckBorderPanel checkPanel = new FlCheckBorderPanel(title,holder);
			checkPanel.setChecked(false);
			panel = checkPanel;
			hasCheckBorder = true;
		}else
		{
			panel = holder;
			panel.setTitledBorder(title);
		}

		// Both variants get the same component name.
		panel.setName("mlpanel");
	}

	private void browse()
	{
		String path = pathField.getTrimmedText();
		// An empty or whitespace-only field falls back to the constructor's default path as the
		// starting folder.
		if (path.length() == 0)
			path = defaultPath;
		File f = InstallUtil.chooseDirectory(panel,
			"MATLAB_installation_folder",path,false,true);
		// A null result means no folder was chosen, so the field keeps its text; the listener is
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
		// A hidden selector never reports, so its stale text is not passed on.
		if (panel.isVisible())
			pathListener.accept(getPath());
	}

	public FlGridBagPanel getPanel()
	{
		return panel;
	}

	public boolean isChecked()
	{
		// Without a check border there is no checkbox, so the answer is always false.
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
