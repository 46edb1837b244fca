/*
 * Opens the registration or the login wizard in a dialog on the given shell. If the blueprints
 * monitor reports that it is busy, it shows a warning instead and returns without creating a
 * wizard.
 */
package com.privavik.pulse.client.common.collab.ui.wizards;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class RegistrationUIHelper {
	public static void openRegistrationWizard(Shell shell){
		// Refuses while a profile install is in progress, so no wizard or dialog is created.
		if(CommonCollabUIServices.getInstance().getBlueprintsMonitor().isBusy()){
			MessageDialog.openWarning(shell,"Unable to Register",
				"You are unable to register at this time; registration is not allowed while a profile is actively " +
				"being installed.");
			return;
		}
		RegisterUserWizard wizard = new RegisterUserWizard();
	    WizardDialog dialog = new WizardDialog(shell, wizard);
	    // The dialog is created before it is opened.
	    dialog.create();
	    dialog.open();		
	}
	public static void openLoginWizard(Shell shell){
		if(CommonCollabUIServices.getInstance().getBlueprintsMonitor().isBusy()){
			MessageDialog.openWarning(shell,"Unable to Login",
				"You are unable to login at this time; login is not allowed while a profile is actively " +
				"being installed.");
			return;
		}
		LoginUserWizard wizard = new LoginUserWizard();
	    WizardDialog dialog = new WizardDialog(shell, wizard);
	    dialog.create();
	    dialog.open();
	}
}
