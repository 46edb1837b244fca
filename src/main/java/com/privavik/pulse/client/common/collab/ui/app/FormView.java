/*
 * Base view for the app's screens. createPartControl builds a ManagedForm on the view's parent,
 * titles its heading with the part name, and only then calls the subclass's createContent; focus
 * and disposal are passed on to the form.
 */
package com.privavik.pulse.client.common.collab.ui.app;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.ViewPart;

/** A view holding one managed UI Forms form, which the sections are added to. */
public abstract class FormView extends ViewPart {

	/**
	 * This is null until createPartControl runs.
	 */
	protected ManagedForm managedForm;

	@Override
	public void createPartControl(Composite parent) {
		managedForm = new ManagedForm(parent);
		ScrolledForm form = managedForm.getForm();
		form.setText(getPartName());
		managedForm.getToolkit().decorateFormHeading(form.getForm());
		createContent(managedForm);
	}

	protected abstract void createContent(IManagedForm form);

	@Override
	public void setFocus() {
		managedForm.setFocus();
	}

	@Override
	public void dispose() {
		managedForm.dispose();
		super.dispose();
	}
}
