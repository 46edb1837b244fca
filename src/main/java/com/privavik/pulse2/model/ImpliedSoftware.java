package com.privavik.pulse2.model;

/**
 * A reference to catalog software that other catalog software implies. Only the catalog software
 * ID is kept; it is resolved against the realm's catalog where it is used.
 */
public class ImpliedSoftware {

	private final String id;

	public ImpliedSoftware(String id) {
		this.id = id;
	}

	/**
	 * Returns the catalog software ID of the implied software.
	 */
	public String getId() {
		return id;
	}
}
