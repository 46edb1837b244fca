package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;

/**
 * A step of preparing an invitation: each works on the same pending invites.
 */
public abstract class InviteState extends State {

	private final PendingInvites invites;

	protected InviteState(LauncherFlow flow, State previous, PendingInvites invites) {
		super(flow, previous);
		this.invites = invites;
	}

	public PendingInvites getPendingInvites() {
		return invites;
	}

	/** Back to the step before. */
	public GoBackTransition viaBack() {
		return new GoBackTransition(this);
	}
}
