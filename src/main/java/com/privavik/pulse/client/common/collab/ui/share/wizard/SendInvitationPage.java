/*
 * Runs the last step of the invitation wizard: the form writes the sender, subject, body and
 * opt-out choices straight into the PendingInvites object held by the page's SendInvitationState.
 * Sender, subject and body store their values once when the form is built and again from their
 * listeners. The checkbox stores its value only from its listener. Finish wraps that
 * PendingInvites in an InviteUsersOperation and runs the state's invite transition, and Back runs
 * the state's back transition. The default subject and body use the blueprint's branding title,
 * taking the shared scope before the base scope.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.state.SendInvitationState;
import com.privavik.pulse2.client.common.launcher.transition.BackgroundableOperationTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SendInvitationPage extends FlowWizardPage {

	private Text subjectText;
	/**
	 * Created only when the user does not have exactly one verified email; it stays null when
	 * there is a single address.
	 */
	private Combo emailBox;
	private Text bodyText;

	/**
	 * Its listener is the only place on this page that writes sendToAll.
	 */
	private Button dontSendToPulseUsers;

	public SendInvitationPage() {
		setTitle("Prepare to Invite Users");
		setDescription("Customize how the invitation email will be sent.");
	}

	public SendInvitationState getSendInvitationState() {
		// Expects the flow to have given this page a SendInvitationState; any other state type
		// fails here with a ClassCastException.
		return (SendInvitationState) getState();
	}

	public PendingInvites getPendingInvites() {
		return getSendInvitationState().getPendingInvites();
	}

	/**
	 * Finish is enabled as soon as the page is shown, with no check on the subject or body, and
	 * next is disabled because the invite is the last step.
	 */
	@Override
	public boolean canFinish() {
		return true;
	}

	@Override
	public boolean performBack() {
		// The result's isOK decides the return value; on a TransitionFailedException the status is
		// logged and false keeps the wizard on this page.
		GoBackTransition transition = getSendInvitationState().viaBack();
		try {
			return performTransition(transition).isOK();
		} catch (TransitionFailedException e) {
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}

	@Override
	public boolean canFlipToNextPage() {
		return false;
	}

	public void createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		layout.horizontalSpacing = 6;
		layout.verticalSpacing = 6;
		panel.setLayout(layout);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Label label = new Label(panel, SWT.WRAP);
		label.setText("You are ready now to draft a message to send to the users you are about to invite. Each user will automatically receive an unique invitation ID and three easy steps to start collaborating with you. Even after the email is sent, you can continue to tailor your configuration and decide what portion of your software is shared.");
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = 200;
		data.horizontalSpan = 2;
		label.setLayoutData(data);
		label = new Label(panel, SWT.NONE);
		label.setText("Now just finish your invitiation email!");
		makeBold(label);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalSpan = 2;
		data.verticalIndent = 4;
		label.setLayoutData(data);
		label = new Label(panel, SWT.NONE);
		label.setText("Send from:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// Exactly one verified address gives a read-only field; any other count gives a read-only
		// combo.
		Set<String> emails = getPendingInvites().getUser().getVerifiedEmails();
		if (emails.size() == 1) {
			Text emailLabel = new Text(panel, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
			emailLabel
					.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			String email = emails.iterator().next();
			// When the external-authentication property is on (read through the system override
			// scope, default false), the field shows the user's display name, but setFrom still
			// receives the email address.
			if (PropertyServices
					.getBooleanProperty(
							"com.privavik.pulse.common.capability.external.authentication",
							new SystemOverrideScope(), false)) {
				emailLabel.setText(getPendingInvites().getUser()
						.getDisplayName());
			} else {
				emailLabel.setText(email);
			}
			getPendingInvites().setFrom(email);
		} else {
			// Entries follow the set's iteration order, and the first one is preselected and
			// stored as the sender. An empty set also comes here, where getItem(0) throws, so at
			// least one verified email is required.
			emailBox = new Combo(panel, SWT.READ_ONLY);
			emailBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
					false));
			for (String text : emails) {
				emailBox.add(text);
			}
			emailBox.select(0);
			getPendingInvites().setFrom(emailBox.getItem(0));
			emailBox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					getPendingInvites().setFrom(
							emailBox.getItem(emailBox.getSelectionIndex()));
				}
			});
		}
		label = new Label(panel, SWT.NULL);
		label.setText("Subject:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		subjectText = new Text(panel, SWT.BORDER);
		subjectText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		// For example, a shared branding title of Builder gives "Start using Builder via Pulse".
		// If neither scope has branding, string concatenation inserts null.
		subjectText.setText("Start using " + getSharedTitle() + " via Pulse");
		subjectText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				getPendingInvites().setSubject(subjectText.getText());
			}
		});
		// setText ran before the listener was attached, so the default subject is stored here;
		// without this the model would have no subject until the user typed.
		getPendingInvites().setSubject(subjectText.getText());
		bodyText = new Text(panel, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 200;
		data.heightHint = 100;
		data.horizontalSpan = 2;
		bodyText.setLayoutData(data);
		bodyText.setText("I've finished setting up our development environment and am sharing the '"
				+ getSharedTitle()
				+ "' setup with you.  You can follow the simple instructions below to quickly get up and going allowing us to collaborate on our development.\n\nThanks,\n"
				+ getPendingInvites().getUser().getDisplayName());
		bodyText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				getPendingInvites().setBody(bodyText.getText());
			}
		});
		// The default body, signed with the user's display name, is stored for the same reason, so
		// it reaches the model even if it is never edited.
		getPendingInvites().setBody(bodyText.getText());
		label = new Label(panel, SWT.WRAP);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalSpan = 2;
		data.widthHint = 200;
		label.setText(getNoteText());
		label.setLayoutData(data);
		dontSendToPulseUsers = new Button(panel, SWT.CHECK);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalSpan = 2;
		dontSendToPulseUsers
				.setText("Don't send an email to existing registered users");
		dontSendToPulseUsers.setLayoutData(data);
		dontSendToPulseUsers.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The model stores the inverse of the box, so checking it passes sendToAll=false.
				getPendingInvites().setSendToAll(
						!dontSendToPulseUsers.getSelection());
			}
		});
		setControl(panel);
	}

	@Override
	public String getFinishButtonText() {
		return "Invite";
	}

	@Override
	protected void setControlsEnabled(boolean enabled) {
	}

	public boolean performFinish() {
		// Builds the invite transition from the state, attaches an InviteUsersOperation over the
		// shared PendingInvites with the key collabInviteUsers, and runs it. A
		// TransitionFailedException is only logged, the isOK result is not used, and false is
		// returned in every case.
		BackgroundableOperationTransition transition = getSendInvitationState()
				.viaPerformInvite();
		transition.setOperation(new InviteUsersOperation(getPendingInvites(),
				"collabInviteUsers"));
		try {
			performTransition(transition).isOK();
		} catch (TransitionFailedException e) {
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
		}
		return false;
	}

	private String getSharedTitle() {
		// Branding from the shared scope comes first and the base scope is the fallback; the
		// result is null when neither scope has a branding requirement.
		String title = getBrandingByScope(ClientBlueprintRequirementScope.SHARED);
		if (title == null) {
			title = getBrandingByScope(ClientBlueprintRequirementScope.BASE);
		}
		return title;
	}

	private String getBrandingByScope(ClientBlueprintRequirementScope scope) {
		// Returns the title of the first ClientBlueprintBranding among the scope's requirements,
		// in the order the blueprint lists them; any later branding entries are ignored.
		for (ClientBlueprintRequirement req : getPendingInvites()
				.getBlueprint().getRequirementsByScope(scope)) {
			if (req instanceof ClientBlueprintBranding) {
				return ((ClientBlueprintBranding) req).getTitle();
			}
		}
		return null;
	}

	private String getNoteText() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Note: Details on how the invited users can access the ");
		buffer.append("software will be automatically added to the end of your message above including URLs.");
		return buffer.toString();
	}

}
