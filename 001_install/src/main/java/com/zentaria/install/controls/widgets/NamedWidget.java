package com.zentaria.install.controls.widgets;

import java.awt.Color;

public interface NamedWidget {
	Color HIGHLIGHT_COLOR = Color.yellow;

	String getName();

	/**
	 * getChangedWidgetNames collects the names of widgets returning true here.
	 */
	boolean isChanged();

	void markUnchanged();

	String getValue();

	void setValue(String value);
}
