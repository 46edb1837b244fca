package com.privavik.pulse2.client.common.provisioning.catalog;

import java.util.Collections;
import java.util.List;

/**
 * A category of a catalog root: a titled list of catalog software, in display order. One piece of
 * software may be in several categories.
 */
public class ClientCatalogCategory {

	private final String title;
	private final byte[] image;
	private final List<ClientCatalogSoftware> software;

	/**
	 * @param image image data, or null
	 */
	public ClientCatalogCategory(String title, byte[] image, List<ClientCatalogSoftware> software) {
		this.title = title;
		this.image = image;
		this.software = Collections.unmodifiableList(software);
	}

	/** The title, or null. */
	public String getTitle() {
		return title;
	}

	/** The image data, or null when it has none. */
	public byte[] getImage() {
		return image;
	}

	public List<ClientCatalogSoftware> getSoftware() {
		return software;
	}
}
