package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptInviteTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartInviteOthersTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartTeamOfOneTransition;

/**
 * Where every launcher flow starts: it offers the flows there are. No page shows it.
 */
public class InitialState extends State {

	public InitialState(LauncherFlow flow) {
		super(flow, null);
	}

	/**
	 * Starts inviting others to a profile. The operation moves the profile to the user that
	 * signs in on the way, if one must; its success state is where inviting starts.
	 */
	public StartInviteOthersTransition viaStartInviteOthers(BackgroundableOperation operation) {
		return new StartInviteOthersTransition(this, operation);
	}

	/**
	 * Starts a team of one. The operation runs once the wizard closes, for the user that signed
	 * in or started the flow.
	 */
	public StartTeamOfOneTransition viaStartTeamOfOne(BackgroundableOperation operation) {
		return new StartTeamOfOneTransition(this, operation);
	}

	/** Starts accepting an invitation by its ID. */
	public StartAcceptInviteTransition viaStartAcceptInvite() {
		return new StartAcceptInviteTransition(this);
	}
}
