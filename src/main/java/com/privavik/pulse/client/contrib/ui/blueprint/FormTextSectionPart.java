package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A section showing one FormText built from {@link #getMessage()}, optionally followed by extra
 * controls. The constructor builds the contents, so subclasses must not rely on their own fields
 * in initializeSection, getMessage or createExtraComponents. The text is rebuilt when the form
 * input is set and on refresh.
 */
public abstract class FormTextSectionPart extends SizzleSectionPart {

	protected FormText formText;

	public FormTextSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		createContents(toolkit);
	}

	/**
	 * Initializes the section, then fills the form text and adds the extra components below it.
	 */
	public void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();
		initializeSection(section);

		Composite client = toolkit.createComposite(getContentsParent());
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		client.setLayout(layout);
		section.setClient(client);

		formText = toolkit.createFormText(client, true);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		// A small hint lets the text wrap to the width it is given.
		data.widthHint = 100;
		formText.setLayoutData(data);
		formText.setText(getMessage(), true, false);

		createExtraComponents(toolkit, client);
	}

	/**
	 * Complete FormText markup (a form element) for the current input.
	 */
	protected abstract String getMessage();

	/**
	 * Sets the section's title and image.
	 */
	protected abstract void initializeSection(SizzleSection section);

	/**
	 * Adds controls below the text, in a one-column grid. Does nothing by default.
	 */
	protected void createExtraComponents(FormToolkit toolkit, Composite parent) {
	}

	@Override
	public boolean setFormInput(Object input) {
		updateMessage();
		return false;
	}

	@Override
	public void refresh() {
		super.refresh();
		updateMessage();
	}

	private void updateMessage() {
		if (formText == null || formText.isDisposed()) {
			return;
		}
		formText.setText(getMessage(), true, false);
		getSection().childrenUpdated();
	}
}
