/*
 * Modal notice with one wrapped message and one OK button, saying either that an address has
 * already been sent an invite or, with the self flag, that users cannot invite themselves. The
 * self flag is false unless the three-argument constructor sets it. It switches both the title and
 * the message, and the email is used only in the already-invited message.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard.dialog;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AlreadyCollaboratingDialog extends AbstractCollabWizardDialog {

	protected String email;
	private boolean self = false;

	public AlreadyCollaboratingDialog(Shell parent, String email) {
		super(parent);
		this.email = email;
	}

	public AlreadyCollaboratingDialog(Shell parent, String email, boolean self) {
		super(parent);
		this.email = email;
		this.self = self;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite panel = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		panel.setLayout(layout);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		Label label = new Label(panel, SWT.WRAP);
		label.setText(getAlreadySharedText());
		label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		return panel;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the only button and is the default, so pressing Enter dismisses the dialog.
		createButton(parent, IDialogConstants.OK_ID,
				"OK", true);

	}

	@Override
	protected void okPressed() {
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		// The size is fixed at 300 by 130 whatever the message length; the label wraps to fit that
		// width.
		return new Point(300, 130);
	}

	protected String getShellTitle() {
		return self ? "Unable to invite yourself" : "Already Collaborating";
	}

	protected String getAlreadySharedText() {
		// MessageFormat puts the email at {0}; in self mode the email is not used.
		return self ? "You can not invite yourself."
				: MessageFormat
						.format("User {0} already has already been sent an invite. To resend an invite, use the Re-send Invite action available under Collaborative Users.",
								email);
	}

}
