/*
 * Shows an invitation from an AcceptInvitationState and lets Finish accept it. createControl
 * builds the invitation text and an install checkbox. performFinish passes the checkbox choice to
 * viaAccept and runs the result through performTransition, which disables the checkbox while it
 * runs. A failed transition is logged and leaves the page open with its error shown.
 */
package com.privavik.pulse2.client.launcher.ui.wizard;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.AcceptInvitationState;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shows an {@link AcceptInvitationState}: who invites the user to which profile; Accept joins it,
 * and installs it when the box is ticked.
 */
public class AcceptInvitationPage extends FlowWizardPage {

	/**
	 * Created in createControl, so setControlsEnabled and performFinish depend on the controls
	 * existing first.
	 */
	private Button installButton;

	public AcceptInvitationPage() {
		setTitle("Accept an Invitation"); //$NON-NLS-1$
		setDescription("Join a profile that is shared with you."); //$NON-NLS-1$
	}

	public AcceptInvitationState getAcceptInvitationState() {
		return (AcceptInvitationState) getState();
	}

	@Override
	public void createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		panel.setLayout(layout);
		AcceptInvitationState state = getAcceptInvitationState();
		Label label = new Label(panel, SWT.WRAP);
		label.setText(state.getInviter() + " invites you to collaborate on the profile \"" + state.getTitle() //$NON-NLS-1$
				+ "\". Accept to join it; it then appears in your list of profiles."); //$NON-NLS-1$
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Caps the preferred width so the wrapping label breaks lines instead of widening the
		// dialog.
		data.widthHint = 300;
		label.setLayoutData(data);
		installButton = new Button(panel, SWT.CHECK);
		installButton.setText("Install the profile now"); //$NON-NLS-1$
		// Ticked by default, so Accept also installs unless the user clears it.
		installButton.setSelection(true);
		setControl(panel);
	}

	@Override
	public boolean canFinish() {
		return true;
	}

	@Override
	public String getFinishButtonText() {
		return "Accept"; //$NON-NLS-1$
	}

	@Override
	public boolean performFinish() {
		try {
			// An interrupted transition returns CANCEL, so this yields false.
			return performTransition(getAcceptInvitationState().viaAccept(installButton.getSelection())).isOK();
		} catch (TransitionFailedException e) {
			// performTransition has already shown the message as this page's error; here it is
			// only logged.
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}

	@Override
	protected void setControlsEnabled(boolean enabled) {
		installButton.setEnabled(enabled);
	}
}
