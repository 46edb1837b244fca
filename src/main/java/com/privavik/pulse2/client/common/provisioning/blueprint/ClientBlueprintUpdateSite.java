package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;

import org.w3c.dom.Element;

/**
 * A p2 update site the profile's software comes from, with the name it is shown by. Sites are
 * the same when their URIs are.
 */
public class ClientBlueprintUpdateSite extends ClientBlueprintRequirement {

	private String alias;
	private URI updateSiteURI;
	private boolean metadata;
	private boolean artifacts;

	public ClientBlueprintUpdateSite() {
	}

	/** The name shown for the site, or null. */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}

	public void setUpdateSiteURI(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}

	/** Whether the site is used as a metadata repository. */
	public void setMetadata(boolean metadata) {
		this.metadata = metadata;
	}

	/** Whether the site is used as an artifact repository. */
	public void setArtifacts(boolean artifacts) {
		this.artifacts = artifacts;
	}

	@Override
	protected String getIdentity() {
		return String.valueOf(updateSiteURI);
	}

	@Override
	protected String getInvalidReason() {
		return updateSiteURI == null ? "An update site needs a URI." : null; //$NON-NLS-1$
	}

	@Override
	public void toXML(Element element) {
		attribute(element, "alias", alias); //$NON-NLS-1$
		attribute(element, "uri", updateSiteURI); //$NON-NLS-1$
		element.setAttribute("metadata", String.valueOf(metadata)); //$NON-NLS-1$
		element.setAttribute("artifacts", String.valueOf(artifacts)); //$NON-NLS-1$
	}

	@Override
	protected void fromXML(Element element) {
		alias = attribute(element, "alias"); //$NON-NLS-1$
		String uri = attribute(element, "uri"); //$NON-NLS-1$
		updateSiteURI = uri != null ? URI.create(uri) : null;
		metadata = "true".equals(element.getAttribute("metadata")); //$NON-NLS-1$ //$NON-NLS-2$
		artifacts = "true".equals(element.getAttribute("artifacts")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
