/*
 * Forms-styled dialog that shows a caller-supplied message inside an
 * AlreadyInvitedUsersSectionPart under the title Invitation Resend. createFormContent builds the
 * body and stores the form toolkit. The custom button bar then uses that toolkit for its single
 * flat OK button, so the form content must exist before the button bar is built, and JFace's
 * dialog creation order ensures this. When an active workbench window exists, the shell is centred
 * over it.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard.dialog;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AlreadyInvitedUsers extends FormDialog {
	private String message;
	private FormToolkit toolkit;
	private AlreadyInvitedUsersSectionPart part;

	public AlreadyInvitedUsers(Shell parentShell, String message) {
		super(parentShell);
		this.message = message;
	}

	private String getShellTitle() {
		return "Invitation Resend";
	}

	@Override
	protected void createFormContent(IManagedForm mform) {
		Composite body = mform.getForm().getBody();
		body.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = gl.marginHeight = 6;
		gl.verticalSpacing = gl.horizontalSpacing = 4;
		if ("macosx".equals(Platform.getOS()))
			gl.verticalSpacing = 2;
		body.setLayout(gl);

		toolkit = mform.getToolkit();
		// The part builds its own controls in its constructor; adding it to the managed form ties
		// the part to the form's lifecycle.
		part = new AlreadyInvitedUsersSectionPart(body, toolkit, message);
		mform.addPart(part);
	}

	protected void buttonPressed(int buttonId) {
		// OK calls close directly instead of going through the inherited OK handling; all other
		// ids fall back to the superclass.
		if (buttonId == IDialogConstants.OK_ID) {
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Relies on the toolkit that createFormContent stored. The button is made the shell's
		// default, so Enter activates it.
		Button b = toolkit.createButton(parent, "OK",
				SWT.FLAT);
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				buttonPressed(IDialogConstants.OK_ID);
			}
		});
		GridData data = new GridData(SWT.RIGHT, SWT.FILL, false, false);
		data.widthHint = 50;
		b.setLayoutData(data);
		parent.getShell().setDefaultButton(b);
	}

	protected Control createButtonBar(Composite parent) {
		// A full-width outer composite holds a right-aligned two-column inner composite for the
		// buttons, which pushes OK to the right edge.
		Composite composite = toolkit.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		composite.setLayoutData(data);
		Composite inner = toolkit.createComposite(composite);
		layout = new GridLayout(2, false);
		inner.setLayout(layout);
		data = new GridData(SWT.RIGHT, SWT.NONE, true, false);
		inner.setLayoutData(data);
		createButtonsForButtonBar(inner);
		return composite;
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// center the dialog over the active workbench window
		Shell shell = getShell();
		Rectangle shellBounds = shell.getBounds();
		IWorkbenchWindow window = CommonCollabUIActivator.getDefault()
				.getWorkbench().getActiveWorkbenchWindow();
		// With no active workbench window, the dialog keeps its default location.
		if (window == null)
			return;
		Rectangle parentBounds = window.getShell().getBounds();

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

}
