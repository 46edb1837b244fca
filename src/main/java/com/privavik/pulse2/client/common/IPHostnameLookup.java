package com.privavik.pulse2.client.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Looks up the host name of an IP address.
 */
public class IPHostnameLookup {

	private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}"); //$NON-NLS-1$

	private IPHostnameLookup() {
	}

	/**
	 * The host name of host when host is an IP address (IPv4, or IPv6 with colons) whose reverse
	 * lookup succeeds; null otherwise, also for a host that is already a name.
	 */
	public static String getHostNameForIP(String host) {
		if (host == null)
			return null;
		String address = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host; //$NON-NLS-1$ //$NON-NLS-2$
		if (!IPV4.matcher(address).matches() && address.indexOf(':') < 0)
			return null;
		try {
			String name = InetAddress.getByName(address).getCanonicalHostName();
			return name.equals(address) ? null : name;
		} catch (UnknownHostException | SecurityException e) {
			return null;
		}
	}
}
