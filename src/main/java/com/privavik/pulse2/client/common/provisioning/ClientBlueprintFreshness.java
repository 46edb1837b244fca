package com.privavik.pulse2.client.common.provisioning;

/**
 * How fresh the blueprint data of a lookup must be.
 */
public enum ClientBlueprintFreshness {
	/** What the client holds, without asking the server. */
	CLIENTONLY
}
