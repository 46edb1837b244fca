package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.transition.ContinueInvitingUsersTransition;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

/**
 * Choosing whom to invite. The flow goes on to verifying the user's e-mail address when they
 * have no verified one, then to choosing a group for the invitees when groups may be changed and
 * users are invited, then to writing the invitation.
 */
public class AddCollaboratorsState extends InviteState {

	public AddCollaboratorsState(LauncherFlow flow, PendingInvites invites) {
		super(flow, null, invites);
	}

	/** The inviting user. */
	public ClientUser getUser() {
		return getPendingInvites().getUser();
	}

	/** Sets the inviting user, for example the user a login switched to. */
	public void setUser(ClientUser user) {
		getPendingInvites().setUser(user);
	}

	/**
	 * The way on from here.
	 *
	 * @param groupModification whether the realm lets users create groups and add members
	 */
	public ContinueInvitingUsersTransition getTransition(boolean groupModification) {
		return new ContinueInvitingUsersTransition(this, groupModification);
	}
}
