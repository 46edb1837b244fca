package com.privavik.pulse2.client.common.provisioning.catalog;

import com.privavik.pulse2.model.ImpliedSoftware;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

/**
 * An entry of a realm's software catalog: what the user sees (title, description, image) and what
 * it stands for in p2 terms: the capabilities it requires, the optional ones the user may add with
 * it (its related software), the update sites they come from, and the other catalog software that
 * adding it implies. Profile requirements name it by its catalog id ({@link #getID()}).
 */
public class ClientCatalogSoftware {

	private final int id;
	private final String title;
	private final String description;
	private final byte[] image;
	private final boolean isPublic;
	private final Set<URI> updateSiteURIs;
	private final Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities;
	private final Set<ClientCatalogSoftwareRequiredCapability> optionalCapabilities;
	private final Set<ImpliedSoftware> impliedSoftware;

	/**
	 * @param image image data, or null
	 * @param isPublic whether every member of the realm may see it
	 */
	public ClientCatalogSoftware(int id, String title, String description, byte[] image, boolean isPublic,
			Set<URI> updateSiteURIs, Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities,
			Set<ClientCatalogSoftwareRequiredCapability> optionalCapabilities, Set<ImpliedSoftware> impliedSoftware) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.image = image;
		this.isPublic = isPublic;
		this.updateSiteURIs = Collections.unmodifiableSet(updateSiteURIs);
		this.requiredCapabilities = Collections.unmodifiableSet(requiredCapabilities);
		this.optionalCapabilities = Collections.unmodifiableSet(optionalCapabilities);
		this.impliedSoftware = Collections.unmodifiableSet(impliedSoftware);
	}

	/** A copy of source, for subclasses that wrap catalog software. */
	protected ClientCatalogSoftware(ClientCatalogSoftware source) {
		this(source.id, source.title, source.description, source.image, source.isPublic, source.updateSiteURIs,
				source.requiredCapabilities, source.optionalCapabilities, source.impliedSoftware);
	}

	/** The catalog id. */
	public int getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/** The description, or null. */
	public String getDescription() {
		return description;
	}

	/** The image data, or null when it has none. */
	public byte[] getImage() {
		return image;
	}

	/** Whether every member of the realm may see it; only public software is remembered as recent. */
	public boolean isPublic() {
		return isPublic;
	}

	/** The update sites its capabilities come from. */
	public Set<URI> getUpdateSiteURIs() {
		return updateSiteURIs;
	}

	/** The capabilities that adding it requires. */
	public Set<ClientCatalogSoftwareRequiredCapability> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	/** The optional capabilities (its related software) that the user may add with it. */
	public Set<ClientCatalogSoftwareRequiredCapability> getOptionalCapabilities() {
		return optionalCapabilities;
	}

	public boolean hasOptionalSoftware() {
		return !optionalCapabilities.isEmpty();
	}

	/** The catalog software that adding this implies, as {@link ImpliedSoftware} references. */
	public Set<ImpliedSoftware> getImpliedSoftware() {
		return impliedSoftware;
	}

	public boolean hasImpliedSoftware() {
		return !impliedSoftware.isEmpty();
	}
}
