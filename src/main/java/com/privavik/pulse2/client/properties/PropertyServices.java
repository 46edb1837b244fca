package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmScope;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads configuration properties by key and scope. A value is looked up, first found wins:
 * <ol>
 * <li>a Java system property of the same key;</li>
 * <li>for a {@link RealmScope}, that realm's properties as the server sent them with the
 * signed-in user's last refresh;</li>
 * <li>the deployment's system properties as the server sent them with that refresh;</li>
 * <li>the system override values that ship with the plug-in in /pulse-system.properties.</li>
 * </ol>
 */
public class PropertyServices {

	private static final String SYSTEM_PROPERTIES = "/pulse-system.properties"; //$NON-NLS-1$

	private static Properties systemOverrides;

	/** The server's realm properties, by realm id, from the signed-in user's last refresh. */
	private static final Map<Integer, Properties> realmProperties = new ConcurrentHashMap<Integer, Properties>();

	/** The server's system properties, from the signed-in user's last refresh. */
	private static volatile Properties serverSystemProperties = new Properties();

	/**
	 * Returns the locale that localized values are read in.
	 */
	public static Locale getDefinedLocale() {
		return Locale.getDefault();
	}

	/**
	 * Returns the value of key in scope, or null when it is not set.
	 */
	public static String getStringProperty(String key, PropertyScope scope) {
		return getStringProperty(key, scope, null);
	}

	/**
	 * Returns the value of key in scope, or defaultValue when it is not set.
	 */
	public static String getStringProperty(String key, PropertyScope scope, String defaultValue) {
		String value = lookup(key, scope);
		return value != null ? value : defaultValue;
	}

	/**
	 * Same as {@link #getStringProperty(String, PropertyScope, String)}.
	 */
	public static String getProperty(String key, PropertyScope scope, String defaultValue) {
		return getStringProperty(key, scope, defaultValue);
	}

	/**
	 * Returns true when the value of key is "true" (in any case), false for any other value,
	 * and defaultValue when it is not set.
	 */
	public static boolean getBooleanProperty(String key, PropertyScope scope, boolean defaultValue) {
		String value = lookup(key, scope);
		return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	/**
	 * Same as {@link #getBooleanProperty(String, PropertyScope, boolean)}.
	 */
	public static boolean getProperty(String key, PropertyScope scope, boolean defaultValue) {
		return getBooleanProperty(key, scope, defaultValue);
	}

	/**
	 * Replaces the server's properties: the system properties and those of each realm the
	 * signed-in user belongs to, as the refresh of that user brought them. Realms not named
	 * lose their values.
	 */
	public static void setServerProperties(Properties systemProperties, Map<Integer, Properties> realms) {
		Properties system = new Properties();
		system.putAll(systemProperties);
		serverSystemProperties = system;
		realmProperties.keySet().retainAll(realms.keySet());
		for (Map.Entry<Integer, Properties> realm : realms.entrySet()) {
			Properties values = new Properties();
			values.putAll(realm.getValue());
			realmProperties.put(realm.getKey(), values);
		}
	}

	/**
	 * The one place a value is looked up, in the order the class comment gives.
	 */
	private static String lookup(String key, PropertyScope scope) {
		String value = System.getProperty(key);
		if (value == null && scope instanceof RealmScope) {
			Properties realm = realmProperties.get(((RealmScope) scope).getRealmID());
			if (realm != null)
				value = realm.getProperty(key);
		}
		if (value == null)
			value = serverSystemProperties.getProperty(key);
		return value != null ? value : getSystemOverrides().getProperty(key);
	}

	/**
	 * Loads the shipped system override values once. A missing or unreadable file leaves them
	 * empty.
	 */
	private static synchronized Properties getSystemOverrides() {
		if (systemOverrides == null) {
			Properties properties = new Properties();
			try (InputStream in = PropertyServices.class.getResourceAsStream(SYSTEM_PROPERTIES)) {
				if (in != null)
					properties.load(in);
			} catch (IOException e) {
				Logger.getLogger(PropertyServices.class.getName()).log(Level.WARNING,
						"Could not read " + SYSTEM_PROPERTIES, e); //$NON-NLS-1$
			}
			systemOverrides = properties;
		}
		return systemOverrides;
	}
}
