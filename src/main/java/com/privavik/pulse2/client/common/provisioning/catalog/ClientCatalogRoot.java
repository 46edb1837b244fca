package com.privavik.pulse2.client.common.provisioning.catalog;

import java.util.Collections;
import java.util.List;

/**
 * A top-level entry of the catalog tree, holding its categories in display order. A root with a
 * visibility filter is not shown.
 */
public class ClientCatalogRoot {

	private final String title;
	private final byte[] image;
	private final String visibilityFilter;
	private final List<ClientCatalogCategory> categories;

	/**
	 * @param image image data, or null
	 * @param visibilityFilter null or "" for a root that is shown
	 */
	public ClientCatalogRoot(String title, byte[] image, String visibilityFilter, List<ClientCatalogCategory> categories) {
		this.title = title;
		this.image = image;
		this.visibilityFilter = visibilityFilter;
		this.categories = Collections.unmodifiableList(categories);
	}

	/** The title, or null. */
	public String getTitle() {
		return title;
	}

	/** The image data, or null when it has none. */
	public byte[] getImage() {
		return image;
	}

	/** Null or "" when the root is shown; any other value hides it and its categories. */
	public String getVisibilityFilter() {
		return visibilityFilter;
	}

	public List<ClientCatalogCategory> getCategories() {
		return categories;
	}
}
