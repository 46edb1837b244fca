package com.privavik.pulse2.common.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The client's HTTP layer: which server it talks to, how a connection to a host is opened (a
 * direct host bypasses the proxy), and whether the last exchange reached the server.
 * <p>
 * The server is named by the system property {@value #SERVER_URI_PROPERTY}, for example
 * "http://127.0.0.1:18080/"; when it is not set, {@value #DEFAULT_SERVER_URI} is used.
 */
public class CommunicationsServices {

	/** The system property that names the server. */
	public static final String SERVER_URI_PROPERTY = "com.privavik.pulse.server.uri"; //$NON-NLS-1$

	/** The server used when the system property is not set: a stand-in on this machine. */
	public static final String DEFAULT_SERVER_URI = "http://127.0.0.1:18080/"; //$NON-NLS-1$

	private static volatile IDirectHostsContributor directHostsContributor;

	private static volatile long lastExchangeTime;
	private static volatile boolean lastExchangeReachedServer;

	private CommunicationsServices() {
	}

	/**
	 * The server this client is configured to use.
	 *
	 * @throws IllegalStateException when the system property is not a URI
	 */
	public static URI getPreferredServerURI() {
		String value = System.getProperty(SERVER_URI_PROPERTY, DEFAULT_SERVER_URI).trim();
		if (!value.endsWith("/")) //$NON-NLS-1$
			value = value + "/"; //$NON-NLS-1$
		try {
			return new URI(value);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(SERVER_URI_PROPERTY + " is not a URI: " + value, e); //$NON-NLS-1$
		}
	}

	/**
	 * The server this client talks to now. The client knows one server only, so this is the
	 * preferred one.
	 */
	public static URI getActiveServerURI() {
		return getPreferredServerURI();
	}

	/**
	 * Sets the one contributor of direct hosts; null removes it.
	 */
	public static void setDirectHostsContributor(IDirectHostsContributor contributor) {
		directHostsContributor = contributor;
	}

	/**
	 * Returns true when the contributor names host as a direct host.
	 */
	public static boolean isDirectHost(String host) {
		IDirectHostsContributor contributor = directHostsContributor;
		return contributor != null && host != null && contributor.isDirectHost(host);
	}

	/**
	 * Opens a connection to url: without a proxy for a direct host, else through the proxy that
	 * the JVM's proxy settings choose.
	 */
	public static HttpURLConnection openConnection(URL url) throws IOException {
		if (isDirectHost(url.getHost()))
			return (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		return (HttpURLConnection) url.openConnection();
	}

	/**
	 * Records the outcome of an exchange with the server: reachedServer is true when the server
	 * answered at all, even with an error.
	 */
	public static void recordExchange(boolean reachedServer) {
		lastExchangeReachedServer = reachedServer;
		lastExchangeTime = System.currentTimeMillis();
	}

	/**
	 * The time of the last exchange in milliseconds since the epoch, or 0 when there was none.
	 */
	public static long getLastExchangeTime() {
		return lastExchangeTime;
	}

	/**
	 * Returns true when the last exchange reached the server; false also when there was none.
	 */
	public static boolean didLastExchangeReachServer() {
		return lastExchangeReachedServer;
	}
}
