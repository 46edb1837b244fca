/*
 * Stand-in for the outside maynstall client library, written from its callers in this plug-in:
 * the server's answer to one action.
 */
package org.eclipse.maynstall.client.core;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * The answer to an action, read from
 *
 * <pre>
 * &lt;maynstall-response action="login" error="true" message="..."&gt;
 *   &lt;session name="_credentials" value="..."/&gt;   (session changes, applied by the client)
 *   &lt;data ...&gt;...&lt;/data&gt;                      (the response data)
 * &lt;/maynstall-response&gt;
 * </pre>
 *
 * An exception or status element in the answer never reaches here: the client throws instead.
 */
public class MaynstallActionResponse {

	private String action;
	private boolean error;
	private String errorMessage;
	private Element responseData;

	public MaynstallActionResponse() {
	}

	/** Reads the answer's root element; called by the client. */
	void read(Element root) {
		action = root.getAttribute("action"); //$NON-NLS-1$
		error = "true".equals(root.getAttribute("error")); //$NON-NLS-1$ //$NON-NLS-2$
		errorMessage = root.hasAttribute("message") ? root.getAttribute("message") : null; //$NON-NLS-1$ //$NON-NLS-2$
		responseData = MaynstallElements.findFirstChild(root, "data"); //$NON-NLS-1$
	}

	/** The action answered. */
	public String getAction() {
		return action;
	}

	/** The response data, or null when the server sent none. */
	public Element getResponseData() {
		return responseData;
	}

	/** True when the server refused the action, for example a login with a wrong password. */
	public boolean isError() {
		return error;
	}

	/** The server's reason for refusing the action, or null. */
	public String getErrorMessage() {
		return errorMessage;
	}
}
