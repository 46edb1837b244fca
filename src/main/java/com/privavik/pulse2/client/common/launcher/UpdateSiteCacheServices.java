package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse2.client.common.launcher.model.UpdateSiteReference;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The recently used update sites of the signed-in user. They are kept with the user's
 * properties on the server, one key per site URI holding its alias, so every client of the user
 * sees the same list.
 */
public class UpdateSiteCacheServices {

	private static final String PREFIX = "com.privavik.pulse.client.recent.update.site."; //$NON-NLS-1$

	private static Set<UpdateSiteReference> sites;

	/** Remembers a site (the alias may be null) for the current user and stores it on the server. */
	public static void addUpdateSiteToCache(String alias, URI uri) {
		ClientUserProperties properties = ClientUserPropertiesServices
				.getPropertiesForUser(CommonCollabUIServices.getInstance().getUserID(), true);
		properties.setProperty(PREFIX + uri, alias == null ? "" : alias); //$NON-NLS-1$
		properties.syncWithServer();
		Set<UpdateSiteReference> fetched = read(properties);
		synchronized (UpdateSiteCacheServices.class) {
			sites = fetched;
		}
	}

	/** The sites last fetched; null before the first fetch. */
	public static synchronized Set<UpdateSiteReference> getUpdateSites() {
		return sites;
	}

	/** Fetches the sites of the blueprint's user from the server, then publishes them. */
	public static void syncWithServer(ClientBlueprint blueprint) {
		Set<UpdateSiteReference> fetched = read(ClientUserPropertiesServices.getPropertiesForUser(blueprint.getUserID(), true));
		synchronized (UpdateSiteCacheServices.class) {
			sites = fetched;
		}
	}

	private static Set<UpdateSiteReference> read(ClientUserProperties properties) {
		Set<UpdateSiteReference> read = new LinkedHashSet<UpdateSiteReference>();
		for (Object key : properties.keySet()) {
			String name = (String) key;
			if (name.startsWith(PREFIX)) {
				String alias = properties.getProperty(name);
				read.add(new UpdateSiteReference(alias.isEmpty() ? null : alias, URI.create(name.substring(PREFIX.length()))));
			}
		}
		return read;
	}
}
