/*
 * Stand-in for the outside maynstall client library, written from its callers in this plug-in:
 * an action that the server refused with a status.
 */
package org.eclipse.maynstall.client.core;

import org.eclipse.core.runtime.IStatus;

/**
 * The server refused the action with a status (possibly a multi-status), for example code
 * 0x10001 for an invalid e-mail address. Unchecked, as callers run requests without declaring it.
 */
public class RemoteCoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final IStatus status;

	public RemoteCoreException(IStatus status) {
		super(status.getMessage(), status.getException());
		this.status = status;
	}

	/** The server's status. */
	public IStatus getStatus() {
		return status;
	}
}
