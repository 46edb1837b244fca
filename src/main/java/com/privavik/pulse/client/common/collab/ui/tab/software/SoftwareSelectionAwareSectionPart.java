/*
 * Base for blueprint-aware section parts that also keep one selected object. Callers set that
 * object from outside, and subclasses read it during refresh. Helper methods replace null or empty
 * strings with a default.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class SoftwareSelectionAwareSectionPart extends
		BlueprintAwareSectionPart {

	private Object currentSelection;

	public SoftwareSelectionAwareSectionPart(Composite parent,
			FormToolkit toolkit) {
		super(parent, toolkit);
	}

	public Object getCurrentSelection() {
		return currentSelection;
	}

	public void setCurrentSelection(Object currentSelection) {
		this.currentSelection = currentSelection;
	}
	
	protected String ensureNotNull(String value) {
		return ensureNotNull(value, "");
	}
	
	/**
	 * Empty counts the same as null, so ensureNotNull("", "n/a") and ensureNotNull(null, "n/a")
	 * both return "n/a".
	 */
	protected String ensureNotNull(String value, String defaultValue) {
		if( (value != null) && (value.length() != 0) ) return value;
		return defaultValue;
	}
}
