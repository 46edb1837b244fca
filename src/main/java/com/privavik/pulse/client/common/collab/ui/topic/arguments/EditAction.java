/*
 * Opens the edit dialog for the single Argument selected in the table. updateSelection records the
 * first selected Argument in toEdit and enables the action only when exactly one Argument is
 * selected. run then passes that argument's action, scope and phase to the dialog, together with
 * user properties loaded once at construction.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog.EditUserArgument;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog.IArgumentObserver;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

class EditAction extends BaseSelectionListenerAction {

	int userId;
	ClientUserProperties userProperties;
	Argument toEdit;
	IArgumentObserver observer;
	LazyBlueprint blueprint;

	public EditAction(int userId, LazyBlueprint blueprint,
			IArgumentObserver observer) {
		super("Edit...");
		this.userId = userId;
		this.observer = observer;
		this.blueprint = blueprint;
		setImageDescriptor(CommonCollabUIActivator
				.getImageDescriptor("/icons/actions16/Edit12.png"));
		// User properties are loaded eagerly here, so run can hand them to the dialog without
		// loading them again.
		initializeProperties();
	}

	/**
	 * Initializes the user properties if they have not been loaded yet.
	 * <code>userProperties</code> will be given the correct value afterwards
	 */
	private void initializeProperties() {
		if (userProperties == null) {
			// boot the properties in order to have them accessible
			userProperties = ClientUserPropertiesServices.getPropertiesForUser(
					userId, true);
		}
	}

	@Override
	public void run() {

		// The parent is a top-level shell on the workbench display, not a child of the window's
		// shell.
		Shell parentShell = new Shell(
				CommonCollabUIActivator.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getShell().getDisplay());
		EditUserArgument dialog = new EditUserArgument(parentShell,
				userId, blueprint, userProperties, "Edit Argument",
				toEdit.getAction(), toEdit.getScope(), toEdit.getPhase());

		dialog.addObserver(observer);

		try {
			dialog.open();
		} finally {
			parentShell.dispose();
		}
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		// When the first element is not an Argument, toEdit keeps whatever an earlier selection
		// stored.
		if (selection.getFirstElement() instanceof Argument) {
			toEdit = (Argument) selection.getFirstElement();
		}

		if (selection != null && !selection.isEmpty()
				&& selection.getFirstElement() instanceof Argument
				&& selection.size() == 1) {
			return true;
		}
		return false;

	}

}
