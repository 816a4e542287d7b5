package com.zentaria.install.controls.widgets;

import java.awt.Color;

public interface NamedWidget {
	Color HIGHLIGHT_COLOR = Color.yellow;

	String getName();

	/**
	 * getWidgetNames collects the names of widgets returning true here.
	 */
	boolean getPath();

	void notifyPathListener();

	String getPanel();

	void setValue(String value);
}
