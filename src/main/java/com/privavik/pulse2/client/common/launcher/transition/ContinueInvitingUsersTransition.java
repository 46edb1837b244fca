package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.state.AddCollaboratorsState;
import com.privavik.pulse2.client.common.launcher.state.EmailVerificationState;
import com.privavik.pulse2.client.common.launcher.state.InviteState;
import com.privavik.pulse2.client.common.launcher.state.OfferGroupForInviteesState;
import com.privavik.pulse2.client.common.launcher.state.SendInvitationState;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * On to the next step of preparing an invitation, in this order, each only where it is needed:
 * verifying an e-mail address (the invitation is sent from a verified address, so a user without
 * one verifies one first), choosing a group for the invited users (when the realm lets users
 * change groups and users, not only groups, are invited), writing and sending the invitation.
 * Each step entered is a fresh one; Back returns to the step it came from.
 */
public class ContinueInvitingUsersTransition extends Transition {

	private final boolean groupModification;

	/**
	 * @param source an invite state
	 * @param groupModification whether the realm lets users create groups and add members
	 */
	public ContinueInvitingUsersTransition(State source, boolean groupModification) {
		super(source);
		this.groupModification = groupModification;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		State source = getSource();
		PendingInvites invites = ((InviteState) source).getPendingInvites();
		boolean users = !invites.getExistingUsersToInvite().isEmpty() || !invites.getNewUsersToInvite().isEmpty();
		if (!users && invites.getExistingGroupsToInvite().isEmpty())
			throw new TransitionFailedException("Choose at least one user or group to invite.", null); //$NON-NLS-1$
		if (source instanceof AddCollaboratorsState && invites.getUser().getVerifiedEmails().isEmpty())
			return new EmailVerificationState(source.getFlow(), source, invites, groupModification);
		if (!(source instanceof OfferGroupForInviteesState) && groupModification && users)
			return new OfferGroupForInviteesState(source.getFlow(), source, invites);
		return new SendInvitationState(source.getFlow(), source, invites);
	}
}
