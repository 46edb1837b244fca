/*
 * Starts the Equinox platform through the harness, checks that the plug-in bundle reached ACTIVE,
 * then runs the start scenario inside the running platform, which is stopped once after all tests.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.common.collab.ui.tests.inside.StartScenario;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The application starts with the plug-in active and its window open. */
class StartTest {

	@AfterAll
	static void stopPlatform() throws Exception {
		EquinoxHarness.stop();
	}

	@Test
	void applicationStartsWithThePluginActiveAndTheWindowOpen() throws Exception {
		EquinoxHarness.start();
		// The state is read right after start() returns, so a plug-in the start left inactive
		// fails here, before the scenario runs.
		assertEquals(Bundle.ACTIVE, EquinoxHarness.bundle(EquinoxHarness.PLUGIN_ID).getState());
		EquinoxHarness.runScenario(StartScenario.class);
	}
}
