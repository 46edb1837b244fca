/*
 * A base page that counts as complete only when validatePage also passes, so Finish is enabled
 * only when the fields pass validation.
 */
package com.privavik.pulse.client.common.collab.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;

public abstract class PulseWizardPage extends WizardPage {

	public PulseWizardPage(String pageName) {
		super(pageName);
	}

	@Override
	public boolean isPageComplete() {
		if (!super.isPageComplete() || !validatePage())
			return false;
		else
			return true;
	}
	
	/**
	 * Called on every completeness check, so it may update field markers as a side effect.
	 */
	protected abstract boolean validatePage();
}
