/*
 * Stand-in for the outside maynstall client library, written from its callers in this plug-in:
 * the open HTTP request that a request writes its headers and body to.
 */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The HTTP request being sent, as {@link IMaynstallRequest#toWire(IHttpConnectionRequest)} sees
 * it: headers first, then the body.
 */
public interface IHttpConnectionRequest {

	/**
	 * Sets a request header. "Content-Length" fixes the length of the body that follows.
	 */
	void setRequestProperty(String name, String value);

	/**
	 * The request body. Headers can no longer be set once it is open.
	 */
	OutputStream getOutputStream() throws IOException;
}
