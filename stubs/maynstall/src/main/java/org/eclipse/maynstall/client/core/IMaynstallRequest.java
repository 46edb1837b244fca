/*
 * Stand-in for the outside maynstall client library, written from its callers in this plug-in:
 * a request that the maynstall client can send.
 */
package org.eclipse.maynstall.client.core;

import java.io.IOException;

/**
 * A request that {@link MaynstallClient#execute(IMaynstallRequest)} posts to the server: to
 * {@link #getRelativeURL()} under the server URI, with the headers and body written by
 * {@link #toWire(IHttpConnectionRequest)}. The answer is read into a new instance of
 * {@link #getResponseClass()}.
 */
public interface IMaynstallRequest {

	/** The path under the server URI, for example "/pulse/action". */
	String getRelativeURL();

	/** The class of the response; it needs a public no-argument constructor. */
	Class<?> getResponseClass();

	/** Whether the client may send the request once more when the server cannot be reached. */
	void setAttemptRetry(boolean attemptRetry);

	/** Writes the headers and then the body of the request. */
	void toWire(IHttpConnectionRequest connection) throws IOException;
}
