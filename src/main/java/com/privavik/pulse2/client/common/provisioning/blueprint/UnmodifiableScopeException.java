package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * The scope of a profile cannot be changed by this user: the base and dynamic scopes never, the
 * shared scope without permission to edit the profile.
 */
public class UnmodifiableScopeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnmodifiableScopeException(String message) {
		super(message);
	}
}
