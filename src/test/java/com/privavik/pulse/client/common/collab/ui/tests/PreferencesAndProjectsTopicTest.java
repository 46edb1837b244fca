/*
 * Runs the Workspace Preferences and Projects and Working Sets scenarios through EquinoxHarness,
 * one scenario per test. The @Order values 1 to 10 fix the sequence: the preference jobs, then the
 * project jobs, then one more preference job.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import com.privavik.pulse.client.common.collab.ui.tests.inside.PreferencesScenarios;
import com.privavik.pulse.client.common.collab.ui.tests.inside.ProjectsScenarios;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Workspace Preferences and Projects and Working Sets topics of the demo profile, from the
 * start, against the stand-in server; in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PreferencesAndProjectsTopicTest {

	/**
	 * Called once after the tenth test, not between tests.
	 */
	@AfterAll
	static void stopPlatform() throws Exception {
		EquinoxHarness.stop();
	}

	@Test
	@Order(1)
	void showsThePreferencesSimpleThenAdvanced() throws Exception {
		// First in the sequence, so the preferences are shown before any import, edit or removal.
		EquinoxHarness.runScenario(PreferencesScenarios.SeePreferences.class);
	}

	@Test
	@Order(2)
	void mergesAnImportedPreferencesFile() throws Exception {
		EquinoxHarness.runScenario(PreferencesScenarios.ImportPreferences.class);
	}

	@Test
	@Order(3)
	void demotesAndPromotesAPreferenceNode() throws Exception {
		EquinoxHarness.runScenario(PreferencesScenarios.DemoteAndPromotePreferences.class);
	}

	@Test
	@Order(4)
	void editsAPreferenceValue() throws Exception {
		EquinoxHarness.runScenario(PreferencesScenarios.EditPreferences.class);
	}

	@Test
	@Order(5)
	void removesAPreferenceKeyAndSyncs() throws Exception {
		EquinoxHarness.runScenario(PreferencesScenarios.RemovePreference.class);
	}

	@Test
	@Order(6)
	void importsProjectSetsAndRefusesOtherFiles() throws Exception {
		// Order 6 starts the project scenarios, which run only after all five preference
		// scenarios.
		EquinoxHarness.runScenario(ProjectsScenarios.ImportProjectSet.class);
	}

	@Test
	@Order(7)
	void demotesAndPromotesProjectsWhileTheSharedScopeMayChange() throws Exception {
		EquinoxHarness.runScenario(ProjectsScenarios.DemoteAndPromoteProjects.class);
	}

	@Test
	@Order(8)
	void showsSharedAndPersonalProjects() throws Exception {
		EquinoxHarness.runScenario(ProjectsScenarios.SeeProjects.class);
	}

	@Test
	@Order(9)
	void removesAProjectAndSyncs() throws Exception {
		EquinoxHarness.runScenario(ProjectsScenarios.RemoveProject.class);
	}

	@Test
	@Order(10)
	void promotesAPreferenceNodeIntoNoSharedPreferences() throws Exception {
		// Ordered 10, this preference scenario runs after the four project scenarios rather than
		// with the other preference ones.
		EquinoxHarness.runScenario(PreferencesScenarios.PromoteIntoNoSharedPreferences.class);
	}
}
