package com.privavik.pulse2.client.common.provisioning.user.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the one {@link ClientUserProperties} of each user.
 */
public class ClientUserPropertiesServices {

	private static final Map<Integer, ClientUserProperties> properties = new HashMap<Integer, ClientUserProperties>();

	private ClientUserPropertiesServices() {
	}

	/**
	 * The properties of the user, the same object on every call.
	 *
	 * @param load true to read them from the server now if that has not been done yet; false to
	 *            take them as they are (changes can be made and synced without reading first)
	 */
	public static ClientUserProperties getPropertiesForUser(int userID, boolean load) {
		ClientUserProperties userProperties;
		synchronized (properties) {
			userProperties = properties.get(userID);
			if (userProperties == null) {
				userProperties = new ClientUserProperties(userID);
				properties.put(userID, userProperties);
			}
		}
		if (load && !userProperties.isLoaded())
			userProperties.load();
		return userProperties;
	}
}
