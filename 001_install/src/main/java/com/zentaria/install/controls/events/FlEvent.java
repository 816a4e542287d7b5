/*
 * Base event carrying its source and a flag telling listeners whether the change is still
 * adjusting.
 */
package com.zentaria.install.controls.events;

import java.util.EventObject;

public abstract class FlEvent extends EventObject {

	private final boolean isAdjusting;

	public FlEvent(Object source, boolean isAdjusting) {
		super(source);
		this.isAdjusting = isAdjusting;
	}

	public boolean isAdjusting() {
		return isAdjusting;
	}

}
