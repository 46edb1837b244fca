package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.w3c.dom.Element;

/**
 * Software of the realm's catalog that the profile requires, by its catalog id.
 */
public class ClientBlueprintRequiredSoftware extends ClientBlueprintRequirement {

	private int catalogSoftwareID;
	private transient ClientCatalogSoftware resolved;

	public ClientBlueprintRequiredSoftware() {
	}

	public int getCatalogSoftwareID() {
		return catalogSoftwareID;
	}

	public void setCatalogSoftwareID(int catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	/** Keeps the catalog entry found for the id, so later lookups can skip the catalog. */
	public void markSoftwareInResolve(ClientCatalogSoftware software) {
		this.resolved = software;
	}

	/** The catalog entry kept by {@link #markSoftwareInResolve}, or null. */
	public ClientCatalogSoftware retrieveSoftwareFromResolve() {
		return resolved;
	}

	@Override
	protected String getIdentity() {
		return String.valueOf(catalogSoftwareID);
	}

	@Override
	protected String getInvalidReason() {
		return catalogSoftwareID <= 0 ? "Required software needs a catalog id." : null; //$NON-NLS-1$
	}

	@Override
	public void toXML(Element element) {
		element.setAttribute("catalog-id", String.valueOf(catalogSoftwareID)); //$NON-NLS-1$
	}

	@Override
	protected void fromXML(Element element) {
		catalogSoftwareID = intAttribute(element, "catalog-id", 0); //$NON-NLS-1$
	}
}
