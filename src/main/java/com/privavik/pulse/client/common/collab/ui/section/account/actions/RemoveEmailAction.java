/*
 * Removes the selected email entry from the current user after a yes/no confirmation. The same
 * canRunAction check drives enablement through updateSelection and is applied again in run, so the
 * action does nothing if the user or selection no longer qualifies. On confirmation the entry is
 * removed from the locally held email list, then the services are asked to remove it, and finally
 * the user is reloaded.
 */
package com.privavik.pulse.client.common.collab.ui.section.account.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.common.provisioning.user.ClientUserEmail;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class RemoveEmailAction extends BaseSelectionListenerAction {

	public RemoveEmailAction() {
		super("Remove Email");
		setImageDescriptor(CommonCollabUIActivator
				.getImageDescriptor("/icons/actions16/Cancel12.png"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		IStructuredSelection selection = getStructuredSelection();
		// The check is repeated here because the user's emails may have changed since the action
		// was last enabled.
		if (!canRunAction(selection))
			return;

		final ClientUserEmail email = (ClientUserEmail) selection
				.getFirstElement();
		// Answering No, or closing the question dialog, returns before anything is changed.
		if (!MessageDialog.openQuestion(CommonCollabUIActivator.getDefault()
				.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"Remove Email",
				"Are you sure you want to remove " + email.getEmail() + "?")) {
			return;
		}

		CommonCollabUIServices.getInstance().getUser().getEmails().remove(email);
		CommonCollabUIServices.getInstance().removeEmailForUser(email);
		CommonCollabUIServices.getInstance().refreshCurrentUser();		
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		return canRunAction(selection);
	}

	/**
	 * Returns false for anonymous or placeholder users, when the user has exactly one email, for
	 * an empty selection or a first element that is not a ClientUserEmail, and for the address the
	 * user authenticated with. Example: the user has a@x and b@x and authenticated as a@x;
	 * selecting b@x enables the action, while selecting a@x disables it.
	 */
	private boolean canRunAction(IStructuredSelection selection) {
		ClientUser user = CommonCollabUIServices.getInstance().getUser();
		if (user.isAnonymous() || user.isPlaceholder())
			return false;
		if (user.getEmails().size() == 1)
			return false;

		if (selection == null || selection.isEmpty()) {
			return false;
		}
		Object o = selection.getFirstElement();
		if (o instanceof ClientUserEmail) {
			ClientUserEmail email = (ClientUserEmail) o;
			return !email.getEmail().equals(user.getAuthenticatedEmail());
		}
		return false;
	}
}
