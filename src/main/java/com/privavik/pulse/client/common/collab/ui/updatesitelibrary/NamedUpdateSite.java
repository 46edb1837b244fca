/*
 * Immutable pair of a display name and an update site URI, stored as given without validation.
 */
package com.privavik.pulse.client.common.collab.ui.updatesitelibrary;

import java.net.URI;

public class NamedUpdateSite {

	private final URI uri;
	private final String name;

	public NamedUpdateSite(String name, URI uri) {
		this.name = name;
		this.uri = uri;
	}

	public URI getURI() {
		return uri;
	}

	public String getName() {
		return name;
	}

}
