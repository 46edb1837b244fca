/*
 * Stand-in for the outside maynstall client library, written from its callers in this plug-in:
 * an action that failed on the server with an exception.
 */
package org.eclipse.maynstall.client.core;

import java.io.IOException;

/**
 * The server ran the action and it failed with an exception. The message is the server's
 * message and {@link #getServerSideExceptionClassName()} names the server's exception class, for
 * example "java.lang.IllegalArgumentException".
 */
public class MaynstallActionException extends IOException {

	private static final long serialVersionUID = 1L;

	private final String serverSideExceptionClassName;

	public MaynstallActionException(String serverSideExceptionClassName, String message) {
		super(message);
		this.serverSideExceptionClassName = serverSideExceptionClassName != null ? serverSideExceptionClassName : ""; //$NON-NLS-1$
	}

	/** The fully qualified class name of the server-side exception; never null. */
	public String getServerSideExceptionClassName() {
		return serverSideExceptionClassName;
	}
}
