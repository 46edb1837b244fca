/*
 * Opens the dialog for inserting a launch argument for one user and blueprint, and tells it
 * whether that user's stored properties already hold any program argument, VM argument or virtual
 * machine key. The constructor stores the observer, and run adds it to the dialog before opening
 * so that arguments created there reach it. The temporary parent shell is disposed once open
 * returns or throws.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog.AbstractArgumentFormDialog;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog.IArgumentObserver;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog.InsertArgumentDialog;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;

import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

class AddAction extends Action {

	int userId;
	IArgumentObserver observer;
	String blueprintId;
	LazyBlueprint blueprint;

	public AddAction(int userId, IArgumentObserver observer,
			LazyBlueprint blueprint) {
		super(
				"Add...",
				CommonCollabUIActivator
						.getImageDescriptor("/icons/actions16/Add12.png"));
		this.userId = userId;
		this.observer = observer;
		// The primary ID is read once, here at construction, so a null blueprint fails when the
		// action is built, not when it runs.
		this.blueprintId = blueprint.getPrimaryID();
		this.blueprint = blueprint;
	}

	@Override
	public void run() {

		ClientUserProperties userProperties = ClientUserPropertiesServices
				.getPropertiesForUser(userId, true);

		boolean vm = false;

		// The key set is cast through the raw Set so that each key can be read as a String.
		for (String key : (Set<String>) (Set) userProperties.keySet()) {

			// This is a substring match, so a key such as "user.vmArgument.2" also sets the flag,
			// and the loop stops at the first hit.
			if (key.contains("programArgument") || key.contains("vmArgument")
					|| key.contains("virtualMachine")) {
				vm = true;
				break;
			}

		}

		// A title-and-close child of the active workbench window's shell becomes the dialog's
		// parent.
		Shell parentShell = new Shell(CommonCollabUIActivator.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getShell(), SWT.TITLE | SWT.CLOSE);
		AbstractArgumentFormDialog dialog = new InsertArgumentDialog(
				parentShell, userId, blueprint, vm);

		dialog.addObserver(observer);

		try {
			dialog.open();
		} finally {
			parentShell.dispose();
		}
	}
}
