/*
 * Stand-in for the outside maynstall client library, written from its callers in this plug-in:
 * the server answered with an HTTP status other than 200.
 */
package org.eclipse.maynstall.client.core;

/**
 * The server answered an HTTP request with an error status (anything but 200), so no action
 * response could be read. It is neither an IOException nor a CoreException: callers catch it
 * apart from both.
 */
public class HttpErrorResponse extends Exception {

	private static final long serialVersionUID = 1L;

	private final int responseCode;

	public HttpErrorResponse(int responseCode, String responseMessage) {
		super("HTTP " + responseCode + (responseMessage != null ? " " + responseMessage : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this.responseCode = responseCode;
	}

	/** The HTTP status code, for example 404. */
	public int getResponseCode() {
		return responseCode;
	}
}
