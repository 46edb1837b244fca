/*
 * Base for the collaboration wizard's JFace dialogs: each subclass supplies the window title
 * through getShellTitle, which configureShell applies. The dialog is centred over the active
 * workbench window once its size is known. It can also make a bold version of a composite's font.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard.dialog;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractCollabWizardDialog extends Dialog {

	protected Font boldFont;

	protected AbstractCollabWizardDialog(Shell parent) {
		super(parent);
	}

	/**
	 * Builds the bold font from the name and height of the first FontData entry; if the parent
	 * font has no data, boldFont stays null.
	 */
	protected void createBoldFont(Composite parent) {
		FontData[] fontData = parent.getFont().getFontData();
		if (fontData.length > 0) {
			FontData bf = new FontData(fontData[0].getName(), fontData[0]
					.getHeight(), SWT.BOLD);
			boldFont = new Font(parent.getDisplay(), bf);
		}
	}

	@Override
	protected void initializeBounds() {
		// Centring must come after super.initializeBounds so the shell has its final size. For
		// example, parent x 100, parent width 1000 and dialog width 300 give x = 100 + 350 = 450.
		super.initializeBounds();
		// center the dialog over the active workbench window
		Shell shell = getShell();
		Rectangle shellBounds = shell.getBounds();
		Shell parentShell = CommonCollabUIActivator.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		Rectangle parentBounds = parentShell.getBounds();

		shell.setLocation(parentBounds.x
				+ (parentBounds.width - shellBounds.width) / 2, parentBounds.y
				+ (parentBounds.height - shellBounds.height) / 2);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(getShellTitle());
		newShell.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	abstract protected String getShellTitle();

}
