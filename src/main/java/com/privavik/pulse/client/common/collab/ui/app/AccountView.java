/*
 * Stacks three account sections in the view's form and redraws them when the signed-in user
 * changes. createContent adds the parts, refreshes them once and then registers with the shared
 * services. userChanged posts the redraw to the UI thread, and dispose unregisters before the base
 * class disposes of the form.
 */
package com.privavik.pulse.client.common.collab.ui.app;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.common.collab.ui.section.account.AccountDetailsSectionPart;
import com.privavik.pulse.client.common.collab.ui.section.account.FreelanceInformationSectionPart;
import com.privavik.pulse.client.common.collab.ui.section.account.GroupSummarySectionPart;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The signed-in user's account: details, freelance information and groups. The start has no
 * Groups page, so the groups link is left inert. The form is refreshed when the user changes.
 */
public class AccountView extends FormView implements IUserChangedListener {

	public static final String ID = "com.privavik.pulse.client.common.collab.ui.accountView"; //$NON-NLS-1$

	/**
	 * This runs from FormView.createPartControl, so managedForm already exists. The first refresh
	 * fills the sections before any user change is heard.
	 */
	@Override
	protected void createContent(IManagedForm form) {
		Composite body = form.getForm().getBody();
		body.setLayout(new GridLayout());
		FormToolkit toolkit = form.getToolkit();
		add(form, new AccountDetailsSectionPart(body, toolkit));
		add(form, new FreelanceInformationSectionPart(body, toolkit));
		add(form, new GroupSummarySectionPart(body, toolkit, null));
		form.refresh();
		CommonCollabUIServices.getInstance().addUserChangedListener(this);
	}

	/**
	 * Each section fills the single column across but keeps its own height; addPart is what lets
	 * the form's refresh reach it.
	 */
	private void add(IManagedForm form, SizzleSectionPart part) {
		part.getSection().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		form.addPart(part);
	}

	@Override
	public void userChanged(int newUser) {
		Composite body = managedForm.getForm().getBody();
		// The listener may be called off the UI thread, so the work is posted to the display. The
		// disposed check covers a view closed before it runs, and reflow resizes the form for the
		// new content.
		body.getDisplay().asyncExec(() -> {
			if (!body.isDisposed()) {
				managedForm.refresh();
				managedForm.reflow(true);
			}
		});
	}

	@Override
	public void dispose() {
		CommonCollabUIServices.getInstance().removeUserChangedListener(this);
		super.dispose();
	}
}
