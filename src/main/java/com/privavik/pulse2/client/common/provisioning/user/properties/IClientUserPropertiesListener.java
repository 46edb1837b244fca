package com.privavik.pulse2.client.common.provisioning.user.properties;

/**
 * Told when a user's properties changed after being read from or synced with the server. It may
 * be called on any thread.
 */
public interface IClientUserPropertiesListener {

	void propertiesChanged(ClientUserProperties userProperties);
}
