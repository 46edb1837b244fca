package com.privavik.pulse2.client.common.provisioning.catalog;

import java.net.URI;

/**
 * An update site that the realm's catalog offers to every profile, by name. Sites sort by name
 * (ignoring case), then by URI.
 */
public class ClientCatalogPublicSite implements Comparable<ClientCatalogPublicSite> {

	private final String name;
	private final URI uri;

	public ClientCatalogPublicSite(String name, URI uri) {
		this.name = name;
		this.uri = uri;
	}

	public String getName() {
		return name;
	}

	public URI getURI() {
		return uri;
	}

	public int compareTo(ClientCatalogPublicSite other) {
		int result = String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
		return result != 0 ? result : uri.compareTo(other.uri);
	}
}
