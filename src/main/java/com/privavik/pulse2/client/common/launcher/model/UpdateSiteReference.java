package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;

import java.net.URI;
import java.util.Collections;

/**
 * A recently used update site: a catalog root of its own, named by the site's alias.
 */
public class UpdateSiteReference extends ClientCatalogRoot {

	private final URI uri;

	public UpdateSiteReference(String name, URI uri) {
		super(name, null, null, Collections.emptyList());
		this.uri = uri;
	}

	/** The alias, else the URI's text. */
	public String getName() {
		return getTitle() != null ? getTitle() : uri.toString();
	}

	public URI getURI() {
		return uri;
	}
}
