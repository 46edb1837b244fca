package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.w3c.dom.Element;

/**
 * An optional capability of catalog software that the profile also requires: the parent
 * software's catalog id and the capability's namespace and name.
 */
public class ClientBlueprintRelatedSoftware extends ClientBlueprintRequirement {

	private int catalogSoftwareID;
	private String namespace;
	private String name;
	private transient ClientCatalogSoftware resolved;

	public ClientBlueprintRelatedSoftware() {
	}

	/** The catalog id of the software whose optional capability this is. */
	public int getCatalogSoftwareID() {
		return catalogSoftwareID;
	}

	public void setCatalogSoftwareID(int catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/** The installable unit id of the capability. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Keeps the parent's catalog entry, so later lookups can skip the catalog. */
	public void markSoftwareInResolve(ClientCatalogSoftware software) {
		this.resolved = software;
	}

	/** The catalog entry kept by {@link #markSoftwareInResolve}, or null. */
	public ClientCatalogSoftware retrieveSoftwareFromResolve() {
		return resolved;
	}

	@Override
	protected String getIdentity() {
		return catalogSoftwareID + "/" + namespace + "/" + name; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected String getInvalidReason() {
		return catalogSoftwareID <= 0 || namespace == null || name == null
				? "Related software needs a catalog id, a namespace and a name." : null; //$NON-NLS-1$
	}

	@Override
	public void toXML(Element element) {
		element.setAttribute("catalog-id", String.valueOf(catalogSoftwareID)); //$NON-NLS-1$
		attribute(element, "namespace", namespace); //$NON-NLS-1$
		attribute(element, "name", name); //$NON-NLS-1$
	}

	@Override
	protected void fromXML(Element element) {
		catalogSoftwareID = intAttribute(element, "catalog-id", 0); //$NON-NLS-1$
		namespace = attribute(element, "namespace"); //$NON-NLS-1$
		name = attribute(element, "name"); //$NON-NLS-1$
	}
}
