package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.transition.ContinueInvitingUsersTransition;

/**
 * Choosing whether the invited users go into no group, a new group or one of the user's groups
 * (the choice is kept in the pending invites).
 */
public class OfferGroupForInviteesState extends InviteState {

	public OfferGroupForInviteesState(LauncherFlow flow, State previous, PendingInvites invites) {
		super(flow, previous, invites);
	}

	/** On to writing the invitation. */
	public ContinueInvitingUsersTransition viaContinueInvitingUsers() {
		return new ContinueInvitingUsersTransition(this, false);
	}
}
