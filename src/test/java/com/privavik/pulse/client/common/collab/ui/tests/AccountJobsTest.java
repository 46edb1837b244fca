/*
 * Runs the account scenarios one per test in a single shared platform, in the order the Order
 * values fix. The first runScenario call goes through EquinoxHarness.start, which launches the
 * local test server and Equinox and waits up to 60 seconds for each. Later calls reuse the running
 * context, so every scenario starts from the client and server data the earlier ones left, and
 * reordering the tests or running one alone changes what it starts from.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import com.privavik.pulse.client.common.collab.ui.tests.inside.AccountScenarios;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The sign-in and account jobs, from the start, against the stand-in server; in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountJobsTest {

	@AfterAll
	static void stopPlatform() throws Exception {
		// Runs the CloseWorkbench scenario, waits up to 30 seconds for the application thread,
		// clears the context and ends the server process. The next runScenario, in this or another
		// class, therefore goes through start again with a new run folder.
		EquinoxHarness.stop();
	}

	@Test
	@Order(1)
	void goesOnlineAnonymouslyAtLaunch() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.AnonymousAtLaunch.class);
	}

	@Test
	@Order(2)
	void logsInAndRemembersTheCredentials() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.LogIn.class);
	}

	@Test
	@Order(3)
	void showsTheUnpaidStatusAndTheGroups() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.FreelanceAndGroups.class);
	}

	@Test
	@Order(4)
	void forgetsTheSavedCredentials() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.ForgetCredentials.class);
	}

	@Test
	@Order(5)
	void registersANewAccount() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.Register.class);
	}

	@Test
	@Order(6)
	void changesTheDisplayName() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.ChangeDisplayName.class);
	}

	@Test
	@Order(7)
	void addsAnEmailAddress() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.AddEmail.class);
	}

	@Test
	@Order(8)
	void sendsAVerificationEmail() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.VerifyEmail.class);
	}

	@Test
	@Order(9)
	void removesAnEmailAddress() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.RemoveEmail.class);
	}

	@Test
	@Order(10)
	void refreshesTheAccount() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.RefreshAccount.class);
	}

	@Test
	@Order(11)
	void changesThePassword() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.ChangePassword.class);
	}

	@Test
	@Order(12)
	void resetsAForgottenPassword() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.ResetPassword.class);
	}

	@Test
	@Order(13)
	void refusesToResetThePasswordOfAnUnknownAddress() throws Exception {
		EquinoxHarness.runScenario(AccountScenarios.ResetPasswordUnknownAddress.class);
	}
}
