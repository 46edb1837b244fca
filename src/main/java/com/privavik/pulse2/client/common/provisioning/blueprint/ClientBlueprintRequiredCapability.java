package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/**
 * A p2 capability the profile requires directly: namespace, name (for installable units, the
 * unit id), version range, an optional LDAP filter and the update site it was added from.
 * Capabilities with the same namespace and name are similar whatever their range.
 */
public class ClientBlueprintRequiredCapability extends ClientBlueprintRequirement {

	private String namespace;
	private String name;
	private VersionRange omniRange;
	private String filter;
	private URI updateSiteURI;

	public ClientBlueprintRequiredCapability() {
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The versions that fit, or null when any does. */
	public VersionRange getOmniRange() {
		return omniRange;
	}

	public void setOmniRange(VersionRange omniRange) {
		this.omniRange = omniRange;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/** The update site the capability was added from, or null. */
	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}

	public void setUpdateSiteURI(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}

	@Override
	protected String getIdentity() {
		return namespace + "/" + name; //$NON-NLS-1$
	}

	@Override
	protected String getInvalidReason() {
		return namespace == null || name == null ? "A capability needs a namespace and a name." : null; //$NON-NLS-1$
	}

	@Override
	public void toXML(Element element) {
		attribute(element, "namespace", namespace); //$NON-NLS-1$
		attribute(element, "name", name); //$NON-NLS-1$
		attribute(element, "range", omniRange); //$NON-NLS-1$
		attribute(element, "filter", filter); //$NON-NLS-1$
		attribute(element, "site", updateSiteURI); //$NON-NLS-1$
	}

	@Override
	protected void fromXML(Element element) {
		namespace = attribute(element, "namespace"); //$NON-NLS-1$
		name = attribute(element, "name"); //$NON-NLS-1$
		String range = attribute(element, "range"); //$NON-NLS-1$
		omniRange = range != null ? VersionRange.create(range) : null;
		filter = attribute(element, "filter"); //$NON-NLS-1$
		String site = attribute(element, "site"); //$NON-NLS-1$
		updateSiteURI = site != null ? URI.create(site) : null;
	}
}
