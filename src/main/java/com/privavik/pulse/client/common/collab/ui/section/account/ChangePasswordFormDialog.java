/*
 * Lets the current user set a new password. createFormContent builds a masked password field, a
 * masked confirm field and a wrapping error label, and a change to either field runs
 * validateInput. That check requires at least 4 characters after trimming and a confirm value
 * equal to the trimmed password, then sets the message and enables Change only when both rules
 * pass. Change fetches the user and realm ID from CommonCollabUIServices at click time, hands them
 * to setPassword with the password, and closes with OK. Cancel closes with CANCEL.
 */
package com.privavik.pulse.client.common.collab.ui.section.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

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

public class ChangePasswordFormDialog extends AbstractSubscriptionFormDialog {

	private FormToolkit toolkit;
	private Text newPassText;
	private Text confirmPassText;
	private Label errorLabel;
	private Button changeButton;

	public ChangePasswordFormDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected String getShellTitle() {
		return "Change Password";
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		Composite body = managedForm.getForm().getBody();
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		body.setLayout(new GridLayout());
		// Stored so createButtonBar can build its composites and buttons with the same toolkit.
		toolkit = managedForm.getToolkit();

		// section
		SizzleSection section = new SizzleSection(body, toolkit, true);
		section.setText("Change Password");
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		SizzleSectionPart part = new SizzleSectionPart(section);

		// password section
		Composite client = toolkit.createComposite(part.getSection());
		part.getSection().setClient(client);
		client.setLayout(new GridLayout(2, false));
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		final Label label = toolkit.createLabel(client, "Password:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// SWT.PASSWORD masks the typed characters.
		newPassText = toolkit.createText(client, "", SWT.PASSWORD);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 200;
		newPassText.setLayoutData(data);
		newPassText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});

		final Label label2 = toolkit.createLabel(client, "Confirm:");
		label2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		confirmPassText = toolkit.createText(client, "", SWT.PASSWORD);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 200;
		confirmPassText.setLayoutData(data);
		confirmPassText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});

		// Empty filler for the first column, so the error label lines up under the text fields.
		toolkit.createLabel(client, "", SWT.NONE);
		errorLabel = toolkit.createLabel(client, "", SWT.WRAP);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = 200;
		// The height fits two lines of the label's font plus 3 pixels, e.g. a 15-pixel line gives
		// 33. The GC is disposed once measured.
		GC gc = new GC(client.getShell());
		gc.setFont(errorLabel.getFont());
		data.heightHint = gc.getFontMetrics().getHeight() * 2 + 3;
		errorLabel.setLayoutData(data);
		gc.dispose();

		managedForm.addPart(part);
	}

	/**
	 * Sets changeButton's state, so it relies on the button bar already existing when the first
	 * text change arrives.
	 */
	protected void validateInput() {
		String passwd = getPassword();
		String error = null;
		// Length is counted after trimming: "  abc " becomes "abc", length 3, and fails. Null
		// means the password widget is gone.
		if (passwd == null || passwd.length() < 4) {
			error = "The password must be at least 4 characters long";
		}
		// The confirm text is trimmed too, so "abcd" and " abcd " count as a match.
		if (error == null && !passwd.equals(confirmPassText.getText().trim())) {
			error = "Confirm does not match password";
		}
		errorLabel.setText(error == null ? "" : error);
		// The label is shown only when the message has some non-whitespace character.
		boolean withError = error != null
				&& StringConverter.removeWhiteSpaces(error).length() > 0;
		errorLabel.setVisible(withError);
		changeButton.setEnabled(error == null);
	}

	protected String getPassword() {
		if (newPassText == null || newPassText.isDisposed())
			return null;
		// The trimmed text is what gets checked and saved, so leading and trailing spaces are
		// never part of the password.
		return newPassText.getText().trim();
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// A full-width row with a right-aligned composite of two equal-width columns, one per
		// button.
		Composite client = toolkit.createComposite(parent, SWT.NONE);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		client.setLayout(new GridLayout());

		Composite buttonBar = toolkit.createComposite(client, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));
		buttonBar.setLayout(new GridLayout(2, true));

		changeButton = PulseToolkit.getDefault().createSectionPushButton(
				toolkit, "Change", buttonBar);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		changeButton.setLayoutData(data);
		// Pressing Enter in the dialog triggers Change.
		buttonBar.getShell().setDefaultButton(changeButton);
		changeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final String passwd = getPassword();
				// The user and realm ID are read at click time, not when the dialog is built.
				ClientUser user = CommonCollabUIServices.getInstance().getUser();
				int realmID = CommonCollabUIServices.getInstance().getRealmID();
				// The dialog closes with OK only after setPassword returns. No exception is caught
				// here.
				CommonCollabUIServices.getInstance().setPassword(user, passwd, realmID);
				setReturnCode(FormDialog.OK);
				close();
			}
		});
		// Stays disabled until validateInput passes both checks.
		changeButton.setEnabled(false);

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
		// The outer row is returned as the dialog's button bar control.
		return client;
	}

}
