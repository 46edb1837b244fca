package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.transition.BackgroundableOperationTransition;

/**
 * Writing the invitation e-mail and sending it.
 */
public class SendInvitationState extends InviteState {

	public SendInvitationState(LauncherFlow flow, State previous, PendingInvites invites) {
		super(flow, previous, invites);
	}

	/** Sends the invitation through the operation that the caller sets on the transition. */
	public BackgroundableOperationTransition viaPerformInvite() {
		return new BackgroundableOperationTransition(this);
	}
}
