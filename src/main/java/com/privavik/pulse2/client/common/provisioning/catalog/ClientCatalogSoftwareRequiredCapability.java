package com.privavik.pulse2.client.common.provisioning.catalog;

import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * A p2 capability of catalog software: one it requires, or an optional one (its related
 * software). For installable units the name is the unit id.
 */
public class ClientCatalogSoftwareRequiredCapability {

	private final String namespace;
	private final String name;
	private final VersionRange omniRange;
	private final String filter;

	/**
	 * @param omniRange the versions that fit, or null for any
	 * @param filter an LDAP filter on the platform, or null
	 */
	public ClientCatalogSoftwareRequiredCapability(String namespace, String name, VersionRange omniRange, String filter) {
		this.namespace = namespace;
		this.name = name;
		this.omniRange = omniRange;
		this.filter = filter;
	}

	/** A copy of source, for subclasses that wrap a capability. */
	protected ClientCatalogSoftwareRequiredCapability(ClientCatalogSoftwareRequiredCapability source) {
		this(source.namespace, source.name, source.omniRange, source.filter);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	/** The versions that fit, or null for any. */
	public VersionRange getOmniRange() {
		return omniRange;
	}

	/** The LDAP filter on the platform, or null. */
	public String getFilter() {
		return filter;
	}
}
