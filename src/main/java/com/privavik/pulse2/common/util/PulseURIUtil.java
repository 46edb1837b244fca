package com.privavik.pulse2.common.util;

import java.net.URI;
import java.util.Locale;

/**
 * URI helpers for update sites.
 */
public class PulseURIUtil {

	/**
	 * Returns true for a site reached over the network: the URI has a host and is not a file:
	 * URI. Local sites, such as file: URIs or archives addressed by jar:file:, are not remote.
	 */
	public static boolean isRemote(URI uri) {
		return uri.getHost() != null && !"file".equalsIgnoreCase(uri.getScheme()); //$NON-NLS-1$
	}

	/**
	 * Returns the normalized form of uri, so that two spellings of the same site are equal. See
	 * {@link #normalize(String)} for the rules.
	 */
	public static URI normalize(URI uri) {
		return URI.create(normalize(uri.toString()));
	}

	/**
	 * Normalizes the text of a URI without decoding it: the scheme and the host are lower-cased,
	 * an empty authority is dropped ("file:///a" becomes "file:/a"), and trailing slashes of a
	 * hierarchical path are removed ("http://Host/site/" becomes "http://host/site", and
	 * "http://host/" becomes "http://host"), except the root slash of a URI without an authority
	 * ("file:/" stays). Opaque URIs such as "jar:file:/a.zip!/" only get their scheme
	 * lower-cased. Null gives null.
	 */
	public static String normalize(String uri) {
		if (uri == null)
			return null;
		int colon = uri.indexOf(':');
		if (colon < 1 || !uri.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) //$NON-NLS-1$
			return uri;
		String scheme = uri.substring(0, colon).toLowerCase(Locale.ENGLISH);
		String rest = uri.substring(colon + 1);
		String authority = ""; //$NON-NLS-1$
		if (rest.startsWith("//")) { //$NON-NLS-1$
			int end = 2;
			while (end < rest.length() && "/?#".indexOf(rest.charAt(end)) < 0) //$NON-NLS-1$
				end++;
			String userAndHost = rest.substring(2, end);
			int at = userAndHost.lastIndexOf('@');
			if (userAndHost.length() > 0)
				authority = "//" + userAndHost.substring(0, at + 1) //$NON-NLS-1$
						+ userAndHost.substring(at + 1).toLowerCase(Locale.ENGLISH);
			rest = rest.substring(end);
		}
		if (!rest.startsWith("/")) //$NON-NLS-1$
			return scheme + ':' + authority + rest;
		int pathEnd = 0;
		while (pathEnd < rest.length() && "?#".indexOf(rest.charAt(pathEnd)) < 0) //$NON-NLS-1$
			pathEnd++;
		// Without an authority the root slash stays, since "file:" alone is no URI.
		int keep = authority.isEmpty() ? 1 : 0;
		int trimmed = pathEnd;
		while (trimmed > keep && rest.charAt(trimmed - 1) == '/')
			trimmed--;
		return scheme + ':' + authority + rest.substring(0, trimmed) + rest.substring(pathEnd);
	}
}
