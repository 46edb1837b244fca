/*
 * Stand-in for the outside maynstall client library, written from its callers in this plug-in:
 * the HTTP client that posts requests to the server and reads its answers.
 */
package org.eclipse.maynstall.client.core;

import com.privavik.pulse2.client.services.IResponseTimeoutProvider;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Posts requests over HTTP to the server that {@link CommunicationsServices#getActiveServerURI()}
 * names, with the session's credentials in the {@value #CREDENTIALS_HEADER} header, and reads
 * the XML answer (see {@link MaynstallActionResponse}). The answer's session elements are applied
 * to the session: {@code <session name="_credentials" value="..."/>} sets a value and
 * {@code <session name="..." remove="true"/>} removes one. An answer holding
 * {@code <exception class="..." message="..."/>} throws {@link MaynstallActionException}, and one
 * holding {@code <status severity="error" plugin="..." code="..." message="...">} (with nested
 * statuses for a multi-status) throws {@link RemoteCoreException}.
 */
public class MaynstallClient {

	/** The session key of the credentials that the login leaves. */
	public static final String CREDENTIALS = "_credentials"; //$NON-NLS-1$

	/** The header that carries the credentials. */
	public static final String CREDENTIALS_HEADER = "Pulse-Credentials"; //$NON-NLS-1$

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;
	private static final long RETRY_DELAY = 500;

	private final Map<String, Object> session;

	MaynstallClient(Map<String, Object> session) {
		this.session = session;
	}

	/**
	 * Sends the request and returns its response, an instance of its response class.
	 */
	public Object execute(IMaynstallRequest request) throws HttpErrorResponse, IOException {
		URL url = resolve(request.getRelativeURL());
		boolean mayRetry = request instanceof MaynstallActionRequest && ((MaynstallActionRequest) request).isAttemptRetry();
		for (int attempt = 1;; attempt++) {
			HttpURLConnection connection = CommunicationsServices.openConnection(url);
			int code;
			try {
				connection.setRequestMethod("POST"); //$NON-NLS-1$
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(request instanceof IResponseTimeoutProvider
						? ((IResponseTimeoutProvider) request).getResponseTimeout() : READ_TIMEOUT);
				Object credentials = session.get(CREDENTIALS);
				if (credentials instanceof String)
					connection.setRequestProperty(CREDENTIALS_HEADER, (String) credentials);
				request.toWire(new ConnectionRequest(connection));
				code = connection.getResponseCode();
			} catch (ConnectException e) {
				// Nothing reached the server, so sending again is safe.
				CommunicationsServices.recordExchange(false);
				connection.disconnect();
				if (mayRetry && attempt == 1) {
					sleep();
					continue;
				}
				throw e;
			} catch (IOException e) {
				CommunicationsServices.recordExchange(false);
				connection.disconnect();
				throw e;
			}
			CommunicationsServices.recordExchange(true);
			try {
				if (code != HttpURLConnection.HTTP_OK) {
					InputStream error = connection.getErrorStream();
					if (error != null)
						error.close();
					throw new HttpErrorResponse(code, connection.getResponseMessage());
				}
				Document answer;
				try (InputStream in = connection.getInputStream()) {
					answer = parse(in);
				}
				return readAnswer(request, answer.getDocumentElement());
			} finally {
				connection.disconnect();
			}
		}
	}

	private Object readAnswer(IMaynstallRequest request, Element root) throws IOException {
		for (Element change : MaynstallElements.findChildren(root, "session")) { //$NON-NLS-1$
			String name = change.getAttribute("name"); //$NON-NLS-1$
			if ("true".equals(change.getAttribute("remove"))) //$NON-NLS-1$ //$NON-NLS-2$
				session.remove(name);
			else
				session.put(name, change.getAttribute("value")); //$NON-NLS-1$
		}
		Element exception = MaynstallElements.findFirstChild(root, "exception"); //$NON-NLS-1$
		if (exception != null)
			throw new MaynstallActionException(exception.getAttribute("class"), exception.getAttribute("message")); //$NON-NLS-1$ //$NON-NLS-2$
		Element status = MaynstallElements.findFirstChild(root, "status"); //$NON-NLS-1$
		if (status != null)
			throw new RemoteCoreException(toStatus(status));

		Object response;
		try {
			response = request.getResponseClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot create a " + request.getResponseClass().getName(), e); //$NON-NLS-1$
		}
		if (!(response instanceof MaynstallActionResponse))
			throw new IOException("Unsupported response class " + request.getResponseClass().getName()); //$NON-NLS-1$
		((MaynstallActionResponse) response).read(root);
		return response;
	}

	private static IStatus toStatus(Element element) {
		String plugin = element.getAttribute("plugin"); //$NON-NLS-1$
		String message = element.getAttribute("message"); //$NON-NLS-1$
		int code = 0;
		try {
			code = Integer.parseInt(element.getAttribute("code")); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			// no code given
		}
		int severity;
		switch (element.getAttribute("severity")) { //$NON-NLS-1$
		case "ok": //$NON-NLS-1$
			severity = IStatus.OK;
			break;
		case "info": //$NON-NLS-1$
			severity = IStatus.INFO;
			break;
		case "warning": //$NON-NLS-1$
			severity = IStatus.WARNING;
			break;
		case "cancel": //$NON-NLS-1$
			severity = IStatus.CANCEL;
			break;
		default:
			severity = IStatus.ERROR;
		}
		List<Element> children = MaynstallElements.findChildren(element, "status"); //$NON-NLS-1$
		if (children.isEmpty())
			return new Status(severity, plugin, code, message, null);
		List<IStatus> statuses = new ArrayList<IStatus>();
		for (Element child : children)
			statuses.add(toStatus(child));
		return new MultiStatus(plugin, code, statuses.toArray(new IStatus[statuses.size()]), message, null);
	}

	/** The relative URL under the server URI, which may itself have a path. */
	private static URL resolve(String relativeURL) throws IOException {
		URI server = CommunicationsServices.getActiveServerURI();
		String base = server.toString();
		if (base.endsWith("/")) //$NON-NLS-1$
			base = base.substring(0, base.length() - 1);
		return URI.create(base + (relativeURL.startsWith("/") ? relativeURL : "/" + relativeURL)).toURL(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static Document parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("The server's answer is not readable XML", e); //$NON-NLS-1$
		}
	}

	private static void sleep() throws IOException {
		try {
			Thread.sleep(RETRY_DELAY);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted", e); //$NON-NLS-1$
		}
	}

	/** The open connection as a request writes to it. */
	private static class ConnectionRequest implements IHttpConnectionRequest {

		private final HttpURLConnection connection;

		ConnectionRequest(HttpURLConnection connection) {
			this.connection = connection;
		}

		public void setRequestProperty(String name, String value) {
			if (value == null)
				return;
			// HttpURLConnection sets this header itself; the length fixes the streaming mode.
			if ("Content-Length".equalsIgnoreCase(name)) //$NON-NLS-1$
				connection.setFixedLengthStreamingMode(Long.parseLong(value));
			else
				connection.setRequestProperty(name, value);
		}

		public OutputStream getOutputStream() throws IOException {
			return connection.getOutputStream();
		}
	}
}
