/*
 * Stand-in for the outside maynstall client library, written from its callers in this plug-in:
 * one server action, sent as XML over HTTP.
 */
package org.eclipse.maynstall.client.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named server action. The caller fills the live request data element (attributes and child
 * elements) and calls {@link #execute()}. On the wire the request is posted to
 * {@value #RELATIVE_URL} as
 *
 * <pre>
 * &lt;maynstall-request action="login"&gt;
 *   &lt;session name="pulse.machine.id" value="..."/&gt;   (the other String session values)
 *   &lt;data username="..." password="..."&gt;...&lt;/data&gt;  (the request data)
 * &lt;/maynstall-request&gt;
 * </pre>
 *
 * with the session's "_credentials" in the {@value MaynstallClient#CREDENTIALS_HEADER} header.
 */
public class MaynstallActionRequest implements IMaynstallRequest {

	/** Where every action is posted, under the server URI. */
	public static final String RELATIVE_URL = "/pulse/action"; //$NON-NLS-1$

	private final Element requestData;
	private String action;
	private boolean attemptRetry = true;

	public MaynstallActionRequest() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document document = factory.newDocumentBuilder().newDocument();
			requestData = document.createElement("data"); //$NON-NLS-1$
			document.appendChild(requestData);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	/**
	 * The request data: the same live element on every call, owned by its own document.
	 */
	public Element getRequestData() {
		return requestData;
	}

	/**
	 * Sends the action and reads the answer. An action that the server refused comes back with
	 * {@link MaynstallActionResponse#isError()} true; one that failed with an exception throws
	 * {@link MaynstallActionException}; one refused with a status throws
	 * {@link RemoteCoreException}. An HTTP error status throws {@link HttpErrorResponse}, and a
	 * server that cannot be reached an IOException (UnknownHostException, ConnectException...).
	 */
	public MaynstallActionResponse execute() throws HttpErrorResponse, IOException {
		if (action == null)
			throw new IllegalStateException("No action set"); //$NON-NLS-1$
		return (MaynstallActionResponse) MaynstallActionServices.getInstance().getMaynstallClient().execute(this);
	}

	public String getRelativeURL() {
		return RELATIVE_URL;
	}

	public Class<?> getResponseClass() {
		return MaynstallActionResponse.class;
	}

	public void setAttemptRetry(boolean attemptRetry) {
		this.attemptRetry = attemptRetry;
	}

	/** Whether the request may be sent once more when the server could not be reached. */
	public boolean isAttemptRetry() {
		return attemptRetry;
	}

	public void toWire(IHttpConnectionRequest connection) throws IOException {
		byte[] body = toXML();
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestProperty("Content-Length", String.valueOf(body.length)); //$NON-NLS-1$
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.flush();
	}

	/**
	 * The envelope: a new document each time, so sending a request twice sends the same thing.
	 */
	private byte[] toXML() throws IOException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("maynstall-request"); //$NON-NLS-1$
			root.setAttribute("action", action); //$NON-NLS-1$
			document.appendChild(root);
			for (Map.Entry<String, String> entry : sessionValues()) {
				Element session = document.createElement("session"); //$NON-NLS-1$
				session.setAttribute("name", entry.getKey()); //$NON-NLS-1$
				session.setAttribute("value", entry.getValue()); //$NON-NLS-1$
				root.appendChild(session);
			}
			root.appendChild(document.importNode(requestData, true));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(bytes));
			return bytes.toByteArray();
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException("Could not write the request " + action, e); //$NON-NLS-1$
		}
	}

	/** The String session values other than the credentials, which travel in a header. */
	private static List<Map.Entry<String, String>> sessionValues() {
		List<Map.Entry<String, String>> values = new ArrayList<Map.Entry<String, String>>();
		Map<String, Object> session = MaynstallActionServices.getInstance().getSession();
		synchronized (session) {
			for (Map.Entry<String, Object> entry : session.entrySet()) {
				if (!MaynstallClient.CREDENTIALS.equals(entry.getKey()) && entry.getValue() instanceof String)
					values.add(Map.entry(entry.getKey(), (String) entry.getValue()));
			}
		}
		return values;
	}
}
