/*
 * Lets the current user add an email address. createFormContent builds an email field and a
 * wrapping error label, and every text change runs validateInput. That check rejects an empty
 * entry, a badly formed address (per EmailAddress.isValidEmail) and one already in the user's
 * list, then shows the message and enables Add only when no error remains. createButtonBar builds
 * Add and Cancel instead of the stock buttons. Add sends the trimmed address to
 * CommonCollabUIServices and closes with OK, or shows the message of an IllegalArgumentException
 * and stays open.
 */
package com.privavik.pulse.client.common.collab.ui.section.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.wizards.EmailAddress;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.common.provisioning.user.ClientUserEmail;

import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AddEmailFormDialog extends AbstractSubscriptionFormDialog {

	/**
	 * Fetched when the dialog is constructed; each validation pass reads this user's current email
	 * list for the duplicate check.
	 */
	private ClientUser user = CommonCollabUIServices.getInstance().getUser();
	private FormToolkit toolkit;
	private Text emailText;
	private Label errorLabel;
	private Button addButton;

	public AddEmailFormDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected String getShellTitle() {
		return "Add Email";
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		Composite body = managedForm.getForm().getBody();
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		body.setLayout(new GridLayout());
		// Kept in a field because createButtonBar builds its composites and buttons with the same
		// toolkit.
		toolkit = managedForm.getToolkit();

		// section
		SizzleSection section = new SizzleSection(body, toolkit, true);
		section.setText("Add Email");
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		SizzleSectionPart part = new SizzleSectionPart(section);

		// email section
		Composite client = toolkit.createComposite(section, SWT.NONE);
		section.setClient(client);
		client.setLayout(new GridLayout(2, false));
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		final Label label = toolkit.createLabel(client, "Email:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		emailText = toolkit.createText(client, "");
		GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.widthHint = 200;
		emailText.setLayoutData(data);
		emailText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});

		// The empty label fills the first column of the two-column grid, so the error label sits
		// directly under the text field.
		toolkit.createLabel(client, "", SWT.NONE);
		errorLabel = toolkit.createLabel(client, "", SWT.WRAP);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = 200;
		// The height fits two wrapped lines of the label's font plus 3 pixels: a 15-pixel line
		// gives 33. The GC holds a native resource and is disposed once measured.
		GC gc = new GC(client.getShell());
		gc.setFont(errorLabel.getFont());
		data.heightHint = gc.getFontMetrics().getHeight() * 2 + 3;
		errorLabel.setLayoutData(data);
		gc.dispose();

		managedForm.addPart(part);
	}

	/**
	 * Writes to addButton, so it relies on the button bar already existing when the first text
	 * change arrives.
	 */
	protected void validateInput() {
		String passwd = getEmailAddress();
		String error = null;
		// Null means the text widget is gone. Empty means the field held only whitespace, because
		// getEmailAddress trims.
		if (passwd == null || passwd.length() == 0) {
			error = "Email address is required";
		}
		if (error == null && !EmailAddress.isValidEmail(passwd)) {
			error = "The email address is not valid";
		}
		if (error == null) {
			boolean match = false;
			// The comparison is an exact, case-sensitive equals, so an address that differs from a
			// stored one only in letter case passes.
			for (ClientUserEmail e : user.getEmails()) {
				if (e.getEmail().equals(passwd)) {
					match = true;
					break;
				}
			}
			if (match) {
				error = "The email address has already been added";
			}
		}
		errorLabel.setText(error == null ? "" : error);
		// The label is shown only when the message has some non-whitespace character.
		boolean withError = error != null
				&& StringConverter.removeWhiteSpaces(error).length() > 0;
		errorLabel.setVisible(withError);
		addButton.setEnabled(error == null);
	}

	protected String getEmailAddress() {
		if (emailText == null || emailText.isDisposed())
			return null;
		return emailText.getText().trim();
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// A full-width row holding a right-aligned composite with two equal-width columns, one per
		// button.
		Composite client = toolkit.createComposite(parent, SWT.NONE);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		client.setLayout(new GridLayout());

		Composite buttonBar = toolkit.createComposite(client, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));
		buttonBar.setLayout(new GridLayout(2, true));

		addButton = PulseToolkit.getDefault().createSectionPushButton(toolkit,
				"Add", buttonBar);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		addButton.setLayoutData(data);
		// Pressing Enter in the dialog triggers Add.
		buttonBar.getShell().setDefaultButton(addButton);
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final String email = getEmailAddress();
				try {
					// The dialog closes only if this call returns. An IllegalArgumentException
					// keeps it open with that exception's message. Other exceptions are not caught
					// here.
					CommonCollabUIServices.getInstance().addEmailForUser(email);
					setReturnCode(FormDialog.OK);
					close();
				} catch (IllegalArgumentException iae) {
					errorLabel.setText(iae.getMessage());
					errorLabel.setVisible(true);
				}
			}
		});
		// Stays disabled until validateInput finds no error.
		addButton.setEnabled(false);

		Button resetButton = PulseToolkit.getDefault()
				.createSectionPushButton(toolkit, "Cancel", buttonBar);
		resetButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false));
		resetButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setReturnCode(FormDialog.CANCEL);
				close();
			}
		});
		return client;
	}

}
