package com.privavik.pulse2.client.common;

import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;

import java.net.URI;

/**
 * The login that the login wizard remembered for a server ("remember credentials"), kept per
 * server by {@link DefaultLocalEnvironment}.
 */
public class SavedCredentialsServices {

	private SavedCredentialsServices() {
	}

	/**
	 * Forgets the login remembered for server; afterwards {@link #hasStoredCredentials(URI)} is
	 * false for it.
	 */
	public static void forgetCredentials(URI server) {
		new DefaultLocalEnvironment(server).forgetCredentials();
	}

	/**
	 * Returns true when an e-mail address and password are remembered for server.
	 */
	public static boolean hasStoredCredentials(URI server) {
		return new DefaultLocalEnvironment(server).hasStoredCredentials();
	}
}
