/*
 * Shows the login state's message above two buttons, one for the login wizard and one for the
 * registration wizard. After either wizard call returns, goOnIfSignedIn reads the current user
 * from the shared collaboration services. If that user is a real, signed-in user, it performs the
 * state's signed-in transition. Both buttons are created in createControl, and setControlsEnabled
 * relies on that having run.
 */
package com.privavik.pulse2.client.launcher.ui.wizard;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.wizards.RegistrationUIHelper;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.state.LoginState;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shows a {@link LoginState}: the anonymous user logs in or registers, through the program's
 * login and registration wizards, and the flow goes on as soon as a registered user is signed
 * in.
 */
public class LoginPage extends FlowWizardPage {

	/**
	 * Set only in createControl, so they stay null until the page control exists.
	 */
	private Button loginButton;
	private Button registerButton;

	public LoginPage() {
		setTitle("Log In or Register"); //$NON-NLS-1$
		setDescription("An account is needed to go on."); //$NON-NLS-1$
	}

	public LoginState getLoginState() {
		// The page must be given a LoginState, or this cast throws ClassCastException.
		return (LoginState) getState();
	}

	@Override
	public void createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		// Two columns: the message spans both, so the two buttons sit side by side beneath it.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		panel.setLayout(layout);
		Label label = new Label(panel, SWT.WRAP);
		label.setText(getLoginState().getMessage());
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = 2;
		// Caps the preferred width, so the wrapping label breaks into lines instead of widening
		// the page to fit the whole message.
		data.widthHint = 300;
		label.setLayoutData(data);
		loginButton = new Button(panel, SWT.PUSH);
		loginButton.setText("Log In..."); //$NON-NLS-1$
		loginButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				RegistrationUIHelper.openLoginWizard(getShell());
				// Runs however the wizard ended; if it was cancelled, the user check below leaves
				// the page as it is.
				goOnIfSignedIn();
			}
		});
		registerButton = new Button(panel, SWT.PUSH);
		registerButton.setText("Register..."); //$NON-NLS-1$
		registerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				RegistrationUIHelper.openRegistrationWizard(getShell());
				goOnIfSignedIn();
			}
		});
		setControl(panel);
	}

	/** Goes on when the wizard just closed left a registered user signed in. */
	private void goOnIfSignedIn() {
		ClientUser user = CommonCollabUIServices.getInstance().getUser();
		// Anonymous and placeholder users do not count as signed in, so the page stays and both
		// buttons remain usable.
		if (user.isAnonymous() || user.isPlaceholder())
			return;
		try {
			// The launcher user is built from the client user's id and display name together with
			// the session's username.
			performTransition(getLoginState().viaSignedIn(
					new LauncherUser(user.getID(), SessionServices.getUsername(), user.getDisplayName(), false)));
		} catch (TransitionFailedException e) {
			// A failed transition is only logged, and the page stays so the user can try again.
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
		}
	}

	@Override
	protected void setControlsEnabled(boolean enabled) {
		loginButton.setEnabled(enabled);
		registerButton.setEnabled(enabled);
	}
}
