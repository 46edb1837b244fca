/*
 * Opens a non-blocking details dialog for the selected requirement and keeps it in step with later
 * selections. While the dialog's shell is open, canRunAction returns false, so the action stays
 * disabled, and updateSelection feeds each new requirement into the open dialog. A dispose
 * listener clears the dialog field and re-enables the action.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.actions;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.ViewSoftwareDetailsDialog;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class ViewSoftwareDetailsAction extends BaseSelectionListenerAction {

	private IUpdatingBlueprintModelProvider provider;

	protected ViewSoftwareDetailsDialog dialog;

	public ViewSoftwareDetailsAction(
			IUpdatingBlueprintModelProvider provider) {
		super("View Details...");
		this.provider = provider;
		setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/viewdetails12.png"));
	}

	public void run() {
		final IStructuredSelection selection = getStructuredSelection();
		if (!canRunAction(selection))
			return;

		// Disabling the action before the dialog opens keeps a second dialog from being created
		// while this one is starting.
		setEnabled(false);

		Shell shell = CommonCollabUIActivator.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		dialog = new ViewSoftwareDetailsDialog(shell,
				provider.getModelBlueprint());
		// Because the dialog does not block, open returns at once and the dispose listener can be
		// attached to the live shell.
		dialog.setBlockOnOpen(false);

		ClientBlueprintRequirement req = getRequirement(selection);
		dialog.updateForRequirement(req);
		dialog.open();
		dialog.getShell().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Once dialog is null, canRunAction returns true whatever the selection, so the
				// action is re-enabled.
				dialog = null;
				setEnabled(canRunAction(selection));
			}
		});
	}

	protected boolean updateSelection(IStructuredSelection sel) {
		if (dialog != null && dialog.getShell() != null
				&& !dialog.getShell().isDisposed()) {
			// The dialog also receives null when the selection is empty or its first element is
			// not a requirement.
			ClientBlueprintRequirement requirement = getRequirement(sel);
			dialog.updateForRequirement(requirement);
		}
		return canRunAction(sel);
	}

	private boolean canRunAction(IStructuredSelection sel) {
		if (dialog != null && dialog.getShell() != null
				&& !dialog.getShell().isDisposed())
			return false;
		return true;
	}

	/**
	 * Unlike the sharing actions, this method does not unwrap catalog wrappers: only a direct
	 * requirement as the first element counts.
	 */
	private ClientBlueprintRequirement getRequirement(IStructuredSelection sel) {
		if (sel == null || sel.isEmpty())
			return null;
		final Object selectedElement = sel.getFirstElement();
		if (!(selectedElement instanceof ClientBlueprintRequirement))
			return null;
		return (ClientBlueprintRequirement) selectedElement;
	}

}
