package com.privavik.pulse.client.common.collab.ui.app;

import com.privavik.pulse.client.common.collab.ui.actions.IRunLazyBlueprintAction;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

/**
 * Installs, applies or launches the selected profile: LazyBlueprint.apply accepts its pending
 * changes into the installed state (the installer program itself is not part of this client).
 */
public class RunLazyBlueprintAction implements IRunLazyBlueprintAction {

	private LazyBlueprint blueprint;

	@Override
	public void selectionChanged(IStructuredSelection selection) {
		Object first = selection == null ? null : selection.getFirstElement();
		blueprint = first instanceof LazyBlueprint ? (LazyBlueprint) first : null;
	}

	@Override
	public void run() {
		if (blueprint != null)
			blueprint.apply(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
	}
}
