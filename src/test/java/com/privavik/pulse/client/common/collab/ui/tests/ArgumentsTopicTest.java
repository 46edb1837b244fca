/*
 * Drives the Launch Settings topic through its scenarios in one shared platform, in the order the
 * Order values fix, so each test starts from what the previous one left. The platform and the
 * local test server start on the first runScenario call and are shut down once, after the last
 * test.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import com.privavik.pulse.client.common.collab.ui.tests.inside.ArgumentsScenarios;
import com.privavik.pulse.client.common.collab.ui.tests.inside.ProfileScenarios;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Launch Settings topic's jobs, from the start, against the stand-in server; in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArgumentsTopicTest {

	@AfterAll
	static void stopPlatform() throws Exception {
		EquinoxHarness.stop();
	}

	@Test
	@Order(1)
	void showsTheLaunchSettingsAndTheirLaunchLine() throws Exception {
		// OpenProfile runs first. The harness then sleeps two seconds so the UI thread can handle
		// what background jobs posted to it, and only after that runs LaunchSettings.
		EquinoxHarness.runScenario(ProfileScenarios.OpenProfile.class, ArgumentsScenarios.LaunchSettings.class);
	}

	@Test
	@Order(2)
	void addsNewArgumentsAfterItsChecks() throws Exception {
		// There is no idle pause here: the scenario runs as soon as the previous test's scenario
		// has returned.
		EquinoxHarness.runScenario(ArgumentsScenarios.AddNew.class);
	}

	@Test
	@Order(3)
	void editsAnArgument() throws Exception {
		EquinoxHarness.runScenario(ArgumentsScenarios.Edit.class);
	}

	@Test
	@Order(4)
	void removesAnArgument() throws Exception {
		EquinoxHarness.runScenario(ArgumentsScenarios.Remove.class);
	}

	@Test
	@Order(5)
	void addsARecentlyAddedArgumentAgain() throws Exception {
		EquinoxHarness.runScenario(ArgumentsScenarios.AddRecent.class);
	}

	@Test
	@Order(6)
	void sharesAndStopsSharingArguments() throws Exception {
		EquinoxHarness.runScenario(ArgumentsScenarios.ShareAndStopSharing.class);
	}

	@Test
	@Order(7)
	void addsArgumentsInTheOrderTyped() throws Exception {
		EquinoxHarness.runScenario(ArgumentsScenarios.AddInOrder.class);
	}

	@Test
	@Order(8)
	void editsASharedArgumentInItsScope() throws Exception {
		EquinoxHarness.runScenario(ArgumentsScenarios.EditShared.class);
	}
}
