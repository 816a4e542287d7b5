/*
 * Holds the fixed description of one installable component: its name, display title, icon and
 * visibility flag. The icon and two widget ids are built once from the constructor arguments and
 * then only read.
 */
package com.zentaria.install.controls.components;

import com.zentaria.install.controls.widgets.FlImageIcon;

public class ComponentSpec
{
	final String name;
	final FlImageIcon icon;
	final boolean visible;
	final String title;
	final String labelId;
	final String containerId;

	public ComponentSpec(String name,String title,String iconName)
	{
		// The three-argument form makes the component visible.
		this(name,title,iconName,true);
	}

	public ComponentSpec(String name,String title,String iconName,boolean visible)
	{
		this.name = name;
		this.title = title;
		icon = new FlImageIcon(iconName);
		this.visible = visible;
		// Both ids are derived from the name by suffix; for a name "docs" they become "docs_lb"
		// and "docs_container".
		labelId = name + "_lb";
		containerId = name + "_container";
	}

	public String getName()
	{
		return name;
	}

	public FlImageIcon getIcon()
	{
		return icon;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public String getTitle()
	{
		return title;
	}

	public String getLabelId()
	{
		return labelId;
	}

	public String getContainerId()
	{
		return containerId;
	}
}
