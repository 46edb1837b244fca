package com.privavik.pulse.client.common.collab.ui.share.wizard;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;

/**
 * customized wizard that positions the dialog in the center of the parent window.  This
 * centers the dialog due to it always searching for the active workbench shell
 */
public class CollabWizardDialog extends WizardDialog {

	public CollabWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// center the shell over the active workbench window
		Shell shell = getShell();
		Rectangle shellSize = shell.getBounds();
		Shell parentShell = CommonCollabUIActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		Rectangle parentSize = parentShell.getBounds();
		shell.setLocation( parentSize.x  +  (parentSize.width - shellSize.width) / 2, parentSize.y + (parentSize.height - shellSize.height) / 2 );
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell( newShell );
		newShell.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );
	}
}
