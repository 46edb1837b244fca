/*
 * Runs the Overview tab scenarios through EquinoxHarness in a fixed sequence set by @Order: quick
 * add and catalog search, then managed changes, update re-checks and the What Next links. Within a
 * test, the scenario classes run in the order they are called, and the later ones go through
 * runScenarioAfterIdle.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import com.privavik.pulse.client.common.collab.ui.tests.inside.OverviewScenarios;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Overview tab jobs, from the start, against the stand-in server; in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OverviewJobsTest {

	/**
	 * Called once after all tests of the class, not between them.
	 */
	@AfterAll
	static void stopPlatform() throws Exception {
		EquinoxHarness.stop();
	}

	@Test
	@Order(2)
	void quickAddsAndRemovesPopularSoftware() throws Exception {
		EquinoxHarness.runScenario(OverviewScenarios.QuickAdd.class);
	}

	@Test
	@Order(3)
	void searchesTheWholeCatalogFromTheQuickAddBox() throws Exception {
		EquinoxHarness.runScenario(OverviewScenarios.QuickAddSearch.class);
		// The search is followed by two further checks, first for a found match and then for no
		// match.
		EquinoxHarness.runScenarioAfterIdle(OverviewScenarios.QuickAddFound.class);
		EquinoxHarness.runScenarioAfterIdle(OverviewScenarios.QuickAddNothingFound.class);
	}

	@Test
	@Order(4)
	void declinesTheManagedChanges() throws Exception {
		// Declining, seeing the managed change and finding nothing left to apply are three
		// separate scenarios, run one after another.
		EquinoxHarness.runScenarioAfterIdle(OverviewScenarios.DeclineManagedChanges.class);
		EquinoxHarness.runScenarioAfterIdle(OverviewScenarios.ManagedChangeShown.class);
		EquinoxHarness.runScenarioAfterIdle(OverviewScenarios.NothingToApply.class);
	}

	@Test
	@Order(5)
	void reChecksForUpdates() throws Exception {
		EquinoxHarness.runScenario(OverviewScenarios.Recheck.class);
		EquinoxHarness.runScenarioAfterIdle(OverviewScenarios.ChangesAcceptedAgain.class);
	}

	@Test
	@Order(6)
	void followsWhatNextToAnotherTab() throws Exception {
		EquinoxHarness.runScenario(OverviewScenarios.FollowWhatNext.class);
		EquinoxHarness.runScenarioAfterIdle(OverviewScenarios.CollaborationTabShown.class);
	}

	@Test
	@Order(7)
	void whatNextFollowsTheSharing() throws Exception {
		EquinoxHarness.runScenario(OverviewScenarios.WhatNextAfterSharingStops.class);
	}
}
