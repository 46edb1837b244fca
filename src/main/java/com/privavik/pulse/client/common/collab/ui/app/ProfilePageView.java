package com.privavik.pulse.client.common.collab.ui.app;

import org.eclipse.ui.forms.IManagedForm;

/** The selected profile. */
public class ProfilePageView extends FormView {

	public static final String ID = "com.privavik.pulse.client.common.collab.ui.profilePageView"; //$NON-NLS-1$

	@Override
	protected void createContent(IManagedForm form) {
	}
}
