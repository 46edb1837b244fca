/*
 * Base for the account dialogs: once the standard bounds are set, it moves the shell so it is
 * centered over the active workbench window, and when the shell is configured it takes the title
 * from the subclass's getShellTitle.
 */
package com.privavik.pulse.client.common.collab.ui.section.account;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.FormDialog;

public abstract class AbstractSubscriptionFormDialog extends FormDialog {

	public AbstractSubscriptionFormDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void initializeBounds() {
		// The base call runs first so the shell already has its computed size before it is
		// repositioned.
		super.initializeBounds();
		Shell shell = getShell();

		// Example: a window at x=100 that is 1000 wide and a dialog 400 wide give x = 100 + (1000
		// - 400) / 2 = 400.
		Rectangle rect = shell.getBounds();
		Rectangle parentRect = CommonCollabUIActivator.getDefault()
				.getWorkbench().getActiveWorkbenchWindow().getShell()
				.getBounds();
		// center the dialog over the active workbench window
		shell.setLocation(parentRect.x + (parentRect.width - rect.width) / 2,
				parentRect.y + (parentRect.height - rect.height) / 2);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(getShellTitle());
		GridData shellData = new GridData(SWT.FILL, SWT.FILL, true, true);
		newShell.setLayoutData(shellData);
	}

	/**
	 * Read once, from configureShell, when the shell is created.
	 */
	protected abstract String getShellTitle();
}
