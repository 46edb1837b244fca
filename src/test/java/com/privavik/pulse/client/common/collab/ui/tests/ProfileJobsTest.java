/*
 * Runs the profile page scenarios through EquinoxHarness in the sequence set by @Order, together
 * with the toolbar's support bundle and install-file jobs and the sharing and collaboration jobs.
 * Opening, syncing and installing the profile come first. Then follow the support jobs, the
 * software and collaborator lists, invitations and topics, and last the sharing changes. Where a
 * test passes several scenario classes to one runScenario call, they are given in the order
 * listed.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import com.privavik.pulse.client.common.collab.ui.tests.inside.CollaborationScenarios;
import com.privavik.pulse.client.common.collab.ui.tests.inside.ProfileScenarios;
import com.privavik.pulse.client.common.collab.ui.tests.inside.ShareScenarios;
import com.privavik.pulse.client.common.collab.ui.tests.inside.SupportScenarios;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The profile page jobs and its toolbar's support jobs, from the start, against the stand-in server; in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProfileJobsTest {

	@AfterAll
	static void stopPlatform() throws Exception {
		// Called once after all tests of the class have run.
		EquinoxHarness.stop();
	}

	@Test
	@Order(1)
	void opensAProfileAndShowsItsState() throws Exception {
		EquinoxHarness.runScenario(ProfileScenarios.OpenProfile.class);
	}

	@Test
	@Order(2)
	void syncsNowAndRevertsToTheServerConfiguration() throws Exception {
		EquinoxHarness.runScenario(ProfileScenarios.SyncNowAndRevert.class);
	}

	@Test
	@Order(3)
	void installsTheProfile() throws Exception {
		EquinoxHarness.runScenario(ProfileScenarios.Apply.class);
	}

	@Test
	@Order(4)
	void createsAndUploadsASupportBundle() throws Exception {
		EquinoxHarness.runScenario(SupportScenarios.CreateAndUploadBundle.class);
	}

	@Test
	@Order(5)
	void savesTheProfileAsAOneInstallFile() throws Exception {
		EquinoxHarness.runScenario(SupportScenarios.SaveOneInstallFile.class);
	}

	@Test
	@Order(5)
	void savesThePathShownAfterARefusedOverwrite() throws Exception {
		EquinoxHarness.runScenario(SupportScenarios.RefusedOverwrite.class);
	}

	@Test
	@Order(6)
	void listsTheProfilesSoftwareByScope() throws Exception {
		EquinoxHarness.runScenario(ProfileScenarios.SoftwareByScope.class);
	}

	@Test
	@Order(7)
	void listsTheCollaborators() throws Exception {
		EquinoxHarness.runScenario(ProfileScenarios.Collaborators.class);
		// The collaborator list is checked by a second scenario, run through runScenarioAfterIdle
		// after the first.
		EquinoxHarness.runScenarioAfterIdle(ProfileScenarios.CollaboratorsShown.class);
	}

	@Test
	@Order(8)
	void invitesMoreCollaborators() throws Exception {
		EquinoxHarness.runScenario(ShareScenarios.InviteMoreCollaborators.class);
	}

	@Test
	@Order(9)
	void resendsAnInvitation() throws Exception {
		EquinoxHarness.runScenario(ShareScenarios.ResendInvitation.class);
	}

	@Test
	@Order(10)
	void opensEachCollaborationTopic() throws Exception {
		EquinoxHarness.runScenario(ProfileScenarios.Topics.class);
	}

	@Test
	@Order(11)
	void acceptsAnInvitationById() throws Exception {
		// Accepting the invitation and checking that the invited profile is listed go to
		// runScenario as two classes, in that order.
		EquinoxHarness.runScenario(ShareScenarios.AcceptInvitation.class, ShareScenarios.InvitedProfileListed.class);
	}

	@Test
	@Order(12)
	void startsSharingWithATeam() throws Exception {
		EquinoxHarness.runScenario(ShareScenarios.StartSharing.class, ShareScenarios.SharingStarted.class,
				ShareScenarios.SharedWithNewGroup.class);
	}

	@Test
	@Order(13)
	void startsATeamOfOne() throws Exception {
		EquinoxHarness.runScenario(ShareScenarios.TeamOfOne.class, ShareScenarios.TeamOfOneStarted.class);
	}

	@Test
	@Order(14)
	void changesACollaboratorsPermissionLevel() throws Exception {
		// Three scenarios in one call: the permission change, its storage, then that the reshare
		// is kept.
		EquinoxHarness.runScenario(CollaborationScenarios.ChangePermissionLevel.class, CollaborationScenarios.PermissionLevelStored.class,
				CollaborationScenarios.ReshareKept.class);
	}

	/** Sharing with a collaborator stops; for the collaborator left out, the profile is orphaned. */
	@Test
	@Order(15)
	void stopsSharingWithACollaboratorWhoFindsTheProfileOrphaned() throws Exception {
		// The orphaned check and the Software tab check follow the stop-sharing scenarios in the
		// same call.
		EquinoxHarness.runScenario(CollaborationScenarios.StopSharing.class, CollaborationScenarios.SharingStopped.class,
				CollaborationScenarios.Orphaned.class, CollaborationScenarios.SoftwareTabShown.class);
	}
}
