package com.privavik.pulse.client.contrib.ui.sizzle;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A form part around one SizzleSection. Subclasses create the section client in
 * {@link #getContentsParent()} and pass it to the section's setClient.
 */
public class SizzleSectionPart extends AbstractFormPart {

	private final SizzleSection section;

	/**
	 * Creates the part with a new section (with a title bar) in the parent.
	 */
	public SizzleSectionPart(Composite parent, FormToolkit toolkit) {
		this(new SizzleSection(parent, toolkit, true));
	}

	public SizzleSectionPart(SizzleSection section) {
		this.section = section;
	}

	public SizzleSection getSection() {
		return section;
	}

	/**
	 * The parent for the section client: the section itself.
	 */
	public Composite getContentsParent() {
		return section;
	}
}
