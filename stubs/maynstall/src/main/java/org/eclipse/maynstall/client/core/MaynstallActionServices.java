/*
 * Stand-in for the outside maynstall client library, written from its callers in this plug-in:
 * the process-wide session and client.
 */
package org.eclipse.maynstall.client.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the session of this process with the server and the client that sends requests. The
 * session is a shared, mutable map: the server's answers put values in it (the login puts
 * "_credentials"), callers may put their own (for example "pulse.machine.id"), and every String
 * value goes out with each request.
 */
public class MaynstallActionServices {

	private static final MaynstallActionServices INSTANCE = new MaynstallActionServices();

	private final Map<String, Object> session = Collections.synchronizedMap(new HashMap<String, Object>());
	private final MaynstallClient client = new MaynstallClient(session);

	private MaynstallActionServices() {
	}

	public static MaynstallActionServices getInstance() {
		return INSTANCE;
	}

	/** The live session map; iterate it only while synchronized on it. */
	public Map<String, Object> getSession() {
		return session;
	}

	public MaynstallClient getMaynstallClient() {
		return client;
	}
}
