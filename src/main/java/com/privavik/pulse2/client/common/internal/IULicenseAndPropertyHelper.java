package com.privavik.pulse2.client.common.internal;

import java.util.Locale;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Localized properties of installable units.
 */
public class IULicenseAndPropertyHelper {

	/**
	 * Returns the value of the unit's property key in locale, or null when the unit has no such
	 * property. A value such as "%featureName" is looked up in the unit's translations for locale
	 * (then its default translations), as p2 does.
	 */
	public static String getIUProperty(IInstallableUnit iu, String key, Locale locale) {
		return iu.getProperty(key, locale.toString());
	}
}
