/*
 * Drives the invite wizard's step transitions directly, without a screen. Each test fills a
 * PendingInvites for one ClientUser, then calls next, which runs a ContinueInvitingUsersTransition
 * from a given state and returns the state it leads to. Whether the user holds an email, whether
 * new users or only existing groups are invited, and the groupModification flag decide which state
 * comes back. Tests therefore add emails and invitees before the transitions they check.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.state.AddCollaboratorsState;
import com.privavik.pulse2.client.common.launcher.state.EmailVerificationState;
import com.privavik.pulse2.client.common.launcher.state.OfferGroupForInviteesState;
import com.privavik.pulse2.client.common.launcher.state.SendInvitationState;
import com.privavik.pulse2.client.common.launcher.transition.ContinueInvitingUsersTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.common.provisioning.user.ClientUserEmail;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/** The order of the invite wizard's steps (ContinueInvitingUsersTransition). */
class InviteFlowTest {

	/**
	 * JUnit builds a new instance for each test method, so emails and invitees added in one test
	 * do not reach another.
	 */
	private final ClientUser user = new ClientUser(7);
	private final PendingInvites invites = new PendingInvites(ClientBlueprint.createClientOnly("bp-test", 7, 1, "Test"), user);

	private static State next(State from, boolean groupModification) throws TransitionFailedException {
		// A refused step surfaces as TransitionFailedException, as the first test expects.
		return new ContinueInvitingUsersTransition(from, groupModification).transition(new NullProgressMonitor());
	}

	@Test
	void nobodyToInviteGoesNowhere() {
		user.getEmails().add(new ClientUserEmail(user, "me@example.com", true));
		// With an email present but no user or group added, the transition throws instead of
		// returning a state.
		assertThrows(TransitionFailedException.class, () -> next(new AddCollaboratorsState(null, invites), true));
	}

	@Test
	void usersAreInvitedFromAVerifiedAddressAndOfferedAGroup() throws Exception {
		invites.addNewUserToInvite(new PendingInvites.PlaceholderUser("Pat", "pat@example.com", -1, -1));
		// The user has no email yet, so the first step from adding collaborators is email
		// verification.
		State verification = next(new AddCollaboratorsState(null, invites), true);
		assertInstanceOf(EmailVerificationState.class, verification);
		user.getEmails().add(new ClientUserEmail(user, "me@example.com", true));
		// Once an email with the flag true exists, verification moves on to the group offer while
		// groupModification is true.
		State group = next(verification, true);
		assertInstanceOf(OfferGroupForInviteesState.class, group);
		assertInstanceOf(SendInvitationState.class, next(group, true));
		// With groupModification false and the email already present, adding collaborators skips
		// both verification and the group offer.
		assertInstanceOf(SendInvitationState.class, next(new AddCollaboratorsState(null, invites), false));
	}

	@Test
	void groupsAloneAreInvitedWithoutAGroupChoice() throws Exception {
		user.getEmails().add(new ClientUserEmail(user, "me@example.com", true));
		ClientBlueprintSharedWithGroup team = new ClientBlueprintSharedWithGroup();
		team.setGroupID(3);
		invites.addExistingGroupToInvite(team);
		// Only an existing group (id 3) is invited, so even with groupModification true no group
		// offer comes between adding collaborators and sending.
		assertInstanceOf(SendInvitationState.class, next(new AddCollaboratorsState(null, invites), true));
	}
}
