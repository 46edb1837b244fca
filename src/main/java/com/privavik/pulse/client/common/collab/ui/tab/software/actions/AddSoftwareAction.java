/*
 * Toolbar or menu action that opens AddSoftwareDialog over the active workbench window for the
 * blueprint the provider currently holds.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.actions;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.AddSoftwareDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

public class AddSoftwareAction extends Action {
	private IUpdatingBlueprintModelProvider provider;

	public AddSoftwareAction(IUpdatingBlueprintModelProvider provider) {
		super("Add Software...", CommonCollabUIActivator.
				getImageDescriptor("/icons/actions16/Add12.png"));
		this.provider = provider;
	}
	
	public void run() {
		Shell shell = CommonCollabUIActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		// The blueprint is fetched on each run, so the dialog always sees the provider's current
		// model; no busy check is made here, unlike the browse-based add.
		new AddSoftwareDialog(shell, provider.getModelBlueprint()).open();
	}
}
