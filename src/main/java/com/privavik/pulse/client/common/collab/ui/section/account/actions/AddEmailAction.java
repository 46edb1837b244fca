/*
 * Opens the AddEmailFormDialog on the active workbench window's shell and asks the shared UI
 * services to reload the current user only when the dialog closes with OK.
 */
package com.privavik.pulse.client.common.collab.ui.section.account.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.section.account.AddEmailFormDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;

public class AddEmailAction extends Action {

	public AddEmailAction() {
		super("Add Email...", CommonCollabUIActivator
				.getImageDescriptor("/icons/actions16/Add12.png"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		AddEmailFormDialog dlg = new AddEmailFormDialog(
				CommonCollabUIActivator.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getShell());
		// Cancelling or closing the dialog skips the refresh, so the user details already shown
		// stay as they were.
		if (dlg.open() == Dialog.OK) {
			CommonCollabUIServices.getInstance().refreshCurrentUser();
		}

	}

}
