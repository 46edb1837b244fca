package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * A requirement cannot be part of a profile as it is (a missing name, URI or type), or not in
 * that scope (sharing entries belong to the shared scope).
 */
public class InvalidRequirementException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidRequirementException(String message) {
		super(message);
	}
}
