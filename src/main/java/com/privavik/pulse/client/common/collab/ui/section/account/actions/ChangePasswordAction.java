/*
 * Opens the ChangePasswordFormDialog on the active workbench window's shell and reloads the
 * current user through the shared UI services only after the dialog returns OK.
 */
package com.privavik.pulse.client.common.collab.ui.section.account.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.section.account.ChangePasswordFormDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;

public class ChangePasswordAction extends Action {

	public ChangePasswordAction() {
		super("Change Password...", CommonCollabUIActivator
				.getImageDescriptor("/icons/actions16/changepassword12.png"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		ChangePasswordFormDialog dlg = new ChangePasswordFormDialog(
				CommonCollabUIActivator.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getShell());
		// Any result other than OK, such as cancel, ends the action without contacting the
		// services, so the displayed user is left unchanged.
		if (dlg.open() == Dialog.OK) {
			CommonCollabUIServices.getInstance().refreshCurrentUser();
		}

	}

}
