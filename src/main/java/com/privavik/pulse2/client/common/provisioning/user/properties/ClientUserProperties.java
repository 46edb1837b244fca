package com.privavik.pulse2.client.common.provisioning.user.properties;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * A user's own key/value settings, kept on the server. Changes are made here and sent with
 * {@link #syncWithServer()}. The server actions are "getUserProperties" (attribute userID) and
 * "setUserProperties" (attribute userID, children {@code <set key="..." value="..."/>} and
 * {@code <clear key="..."/>}); both answer with every property of the user as
 * {@code <property key="..." value="..."/>} children.
 */
public class ClientUserProperties {

	private final int userID;
	private final Properties values = new Properties();
	/** Changes not yet synced: a key mapped to its new value, or to null when it was cleared. */
	private final Map<String, String> pending = new HashMap<String, String>();
	private final List<IClientUserPropertiesListener> listeners = new CopyOnWriteArrayList<IClientUserPropertiesListener>();
	private volatile boolean loaded;

	ClientUserProperties(int userID) {
		this.userID = userID;
	}

	public int getUserID() {
		return userID;
	}

	/** The value of key, or null. */
	public synchronized String getProperty(String key) {
		return values.getProperty(key);
	}

	/** Sets key to value here; a null value clears it. Not sent until {@link #syncWithServer()}. */
	public synchronized void setProperty(String key, String value) {
		if (value == null) {
			clearProperty(key);
			return;
		}
		values.setProperty(key, value);
		pending.put(key, value);
	}

	/** Removes key here. Not sent until {@link #syncWithServer()}. */
	public synchronized void clearProperty(String key) {
		values.remove(key);
		pending.put(key, null);
	}

	/** A snapshot of the keys, so callers may clear keys while iterating it. */
	public synchronized Set<Object> keySet() {
		return new HashSet<Object>(values.keySet());
	}

	/** A copy of all values. */
	public synchronized Properties toProperties() {
		Properties copy = new Properties();
		copy.putAll(values);
		return copy;
	}

	public void addListener(IClientUserPropertiesListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(IClientUserPropertiesListener listener) {
		listeners.remove(listener);
	}

	boolean isLoaded() {
		return loaded;
	}

	/**
	 * Reads the values from the server; changes not yet synced stay on top of them. A failure is
	 * logged.
	 */
	void load() {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("getUserProperties"); //$NON-NLS-1$
		request.getRequestData().setAttribute("userID", String.valueOf(userID)); //$NON-NLS-1$
		exchange(request, null);
	}

	/**
	 * Sends the changes made since the last sync and takes the server's resulting values. A
	 * failure is logged and the changes are kept for the next sync.
	 */
	public void syncWithServer() {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("setUserProperties"); //$NON-NLS-1$
		Element data = request.getRequestData();
		data.setAttribute("userID", String.valueOf(userID)); //$NON-NLS-1$
		Map<String, String> sent;
		synchronized (this) {
			sent = new HashMap<String, String>(pending);
			for (Map.Entry<String, String> change : sent.entrySet()) {
				if (change.getValue() == null) {
					MaynstallElements.createElement(data, "clear").setAttribute("key", change.getKey()); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					Element set = MaynstallElements.createElement(data, "set"); //$NON-NLS-1$
					set.setAttribute("key", change.getKey()); //$NON-NLS-1$
					set.setAttribute("value", change.getValue()); //$NON-NLS-1$
				}
			}
		}
		exchange(request, sent);
	}

	/**
	 * Sends the request and takes the server's values; sent holds the changes the request
	 * carried (null for a plain read), which are then no longer pending unless changed again.
	 */
	private void exchange(MaynstallActionRequest request, Map<String, String> sent) {
		Properties fromServer = new Properties();
		try {
			MaynstallActionResponse response = request.execute();
			if (response.isError()) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "The server refused " + request.getAction() //$NON-NLS-1$
						+ " for user " + userID + ": " + response.getErrorMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			for (Element property : MaynstallElements.findChildren(response.getResponseData(), "property")) //$NON-NLS-1$
				fromServer.setProperty(property.getAttribute("key"), property.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (HttpErrorResponse | IOException | RemoteCoreException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not " + request.getAction() + " for user " + userID, e); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		boolean changed;
		synchronized (this) {
			Properties before = new Properties();
			before.putAll(values);
			if (sent != null) {
				for (Map.Entry<String, String> change : sent.entrySet()) {
					if (Objects.equals(pending.get(change.getKey()), change.getValue()))
						pending.remove(change.getKey());
				}
			}
			values.clear();
			values.putAll(fromServer);
			for (Map.Entry<String, String> change : pending.entrySet()) {
				if (change.getValue() == null)
					values.remove(change.getKey());
				else
					values.setProperty(change.getKey(), change.getValue());
			}
			loaded = true;
			changed = !before.equals(values) || sent != null;
		}
		if (changed) {
			for (IClientUserPropertiesListener listener : listeners)
				listener.propertiesChanged(this);
		}
	}
}
