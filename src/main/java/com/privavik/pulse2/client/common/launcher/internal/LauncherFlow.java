package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.Map;

/**
 * One run of a launcher flow: the session values its states share, kept in the map the run was
 * started with, and the property scope it runs in.
 */
public class LauncherFlow {

	/** The id that statuses of the launcher carry. */
	public static final String PLUGIN_ID = "com.privavik.pulse2.client.common.launcher"; //$NON-NLS-1$

	private static final String LAUNCHER_USER = "launcher.user"; //$NON-NLS-1$
	private static final String CREDENTIALS = "_credentials"; //$NON-NLS-1$

	@SuppressWarnings("rawtypes")
	private final Map session;
	private final PropertyScope scope;

	@SuppressWarnings("rawtypes")
	public LauncherFlow(Map session, PropertyScope scope) {
		this.session = session;
		this.scope = scope;
	}

	public PropertyScope getPropertyScope() {
		return scope;
	}

	/** The user the flow signed in or was started by, or null while there is none. */
	public LauncherUser getLauncherUser() {
		return (LauncherUser) session.get(LAUNCHER_USER);
	}

	@SuppressWarnings("unchecked")
	public void setLauncherUser(LauncherUser user) {
		session.put(LAUNCHER_USER, user);
	}

	/** The credentials of the registered user the flow runs for, or null when it has none. */
	public String getCredentials() {
		return (String) session.get(CREDENTIALS);
	}

	@SuppressWarnings("unchecked")
	public void setCredentials(String credentials) {
		session.put(CREDENTIALS, credentials);
	}
}
