/*
 * Runs five profile scenarios in one runScenario call, in the order listed, then stops the
 * platform after the test.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import com.privavik.pulse.client.common.collab.ui.tests.inside.ProfileScenarios;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Showing one profile after another, as second@example.com, who has two. */
class ProfileSwitchTest {

	@AfterAll
	static void stopPlatform() throws Exception {
		EquinoxHarness.stop();
	}

	@Test
	void switchingProfilesLeavesNoOldSectionListening() throws Exception {
		// The four later classes follow the switch in the same call, ending with the check named
		// NothingLogged.
		EquinoxHarness.runScenario(ProfileScenarios.SwitchProfiles.class, ProfileScenarios.DeclineAndRecheck.class,
				ProfileScenarios.CheckboxFollowsAndSyncs.class, ProfileScenarios.LateLoadOnDroppedPart.class,
				ProfileScenarios.NothingLogged.class);
	}
}
