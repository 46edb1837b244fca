/*
 * Runs each collaboration topic scenario through the harness, one per test, without starting the
 * platform in this class. All tests share one platform that is stopped only once after the last
 * test, so the @Order values fix the sequence in which each scenario meets the state the earlier
 * ones left.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import com.privavik.pulse.client.common.collab.ui.tests.inside.TopicScenarios;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The collaboration topic jobs, from the start, against the stand-in server; in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TopicsTest {

	@AfterAll
	static void stopPlatform() throws Exception {
		EquinoxHarness.stop();
	}

	/**
	 * Order 1 runs first, so every later test runs after the counts scenario.
	 */
	@Test
	@Order(1)
	void listsTheTopicsWithWhatEachShares() throws Exception {
		EquinoxHarness.runScenario(TopicScenarios.Counts.class);
	}

	@Test
	@Order(2)
	void showsTheSharedAndPersonalSoftware() throws Exception {
		// Both scenario classes go to the harness in a single call rather than in two tests.
		EquinoxHarness.runScenario(TopicScenarios.SoftwareTopic.class, TopicScenarios.SoftwareNamed.class);
	}

	@Test
	@Order(3)
	void sharesAndStopsSharingSoftware() throws Exception {
		EquinoxHarness.runScenario(TopicScenarios.ShareSoftware.class);
	}

	@Test
	@Order(4)
	void personalizesTheNameAndCategory() throws Exception {
		EquinoxHarness.runScenario(TopicScenarios.PersonalName.class);
	}

	@Test
	@Order(5)
	void setsTheSharedPresentationAndFolderNames() throws Exception {
		EquinoxHarness.runScenario(TopicScenarios.SharedNames.class);
	}
}
