package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * A requirement cannot be added to a scope that already holds one like it (the same software,
 * site, member..., or a second branding or property set).
 */
public class ConflictingRequirementsException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConflictingRequirementsException(String message) {
		super(message);
	}
}
