package com.privavik.pulse.client.common.collab.ui.app;

import org.eclipse.ui.forms.IManagedForm;

/** The signed-in user's profiles. */
public class ProfileListView extends FormView {

	public static final String ID = "com.privavik.pulse.client.common.collab.ui.profileListView"; //$NON-NLS-1$

	@Override
	protected void createContent(IManagedForm form) {
	}
}
