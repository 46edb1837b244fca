package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.transition.ContinueInvitingUsersTransition;

/**
 * Verifying an e-mail address of the inviting user, who has no verified one to send the
 * invitation from.
 */
public class EmailVerificationState extends InviteState {

	private final boolean groupModification;

	public EmailVerificationState(LauncherFlow flow, State previous, PendingInvites invites, boolean groupModification) {
		super(flow, previous, invites);
		this.groupModification = groupModification;
	}

	/** On to the group choice or the invitation, once an address is verified. */
	public ContinueInvitingUsersTransition viaContinueInvitingUsers() {
		return new ContinueInvitingUsersTransition(this, groupModification);
	}
}
