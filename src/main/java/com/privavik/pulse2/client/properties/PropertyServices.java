package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads configuration properties by key and scope. The system override values ship with the
 * plug-in in /pulse-system.properties, and a Java system property of the same key overrides
 * them. Every scope reads the system override values for now.
 */
public class PropertyServices {

	private static final String SYSTEM_PROPERTIES = "/pulse-system.properties"; //$NON-NLS-1$

	private static Properties systemOverrides;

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
	 * The one place a value is looked up: a system property first, then the shipped system
	 * override values. The scope does not change the result yet.
	 */
	private static String lookup(String key, PropertyScope scope) {
		String value = System.getProperty(key);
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
