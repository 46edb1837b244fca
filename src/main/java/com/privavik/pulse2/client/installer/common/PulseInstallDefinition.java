package com.privavik.pulse2.client.installer.common;

import java.util.UUID;

/**
 * Settings of a client install.
 */
public class PulseInstallDefinition {

	/**
	 * Returns a new handshake ID that identifies one sign-in conversation with the server; each
	 * call gives a different one.
	 */
	public String setupUniqueHandshakeID() {
		return UUID.randomUUID().toString();
	}
}
