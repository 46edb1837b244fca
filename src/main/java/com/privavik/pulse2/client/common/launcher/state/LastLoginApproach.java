package com.privavik.pulse2.client.common.launcher.state;

/**
 * How the client signed in last time, so the next launch signs in the same way.
 */
public enum LastLoginApproach {
	/** With a registered account's e-mail address and password. */
	REGISTERED,
	/** As an anonymous user. */
	ANONYMOUS
}
