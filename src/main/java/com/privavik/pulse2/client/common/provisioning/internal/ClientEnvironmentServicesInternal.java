package com.privavik.pulse2.client.common.provisioning.internal;

/**
 * Facts about the environment of this client that its services share.
 */
public class ClientEnvironmentServicesInternal {

	private static volatile String loggedInUser;

	private ClientEnvironmentServicesInternal() {
	}

	/**
	 * Records the e-mail address of the user who signed in (after a registration, the address
	 * the server registered).
	 */
	public static void setLoggedInUser(String email) {
		loggedInUser = email;
	}

	/** The e-mail address of the user who signed in last, or null. */
	public static String getLoggedInUser() {
		return loggedInUser;
	}
}
