package com.privavik.pulse.client.common.shortcut;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * OSGi helpers of the shortcut support.
 */
public class ShortcutActivator {

	/**
	 * Parses an LDAP-style filter, for example "(osgi.os=linux)". Works without a running
	 * framework. Invalid syntax is rethrown as an IllegalArgumentException.
	 */
	public static Filter createFilter(String filter) {
		try {
			return FrameworkUtil.createFilter(filter);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
