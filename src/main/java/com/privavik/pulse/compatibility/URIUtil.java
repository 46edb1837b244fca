package com.privavik.pulse.compatibility;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI helpers, kept under their old name; they use org.eclipse.core.runtime.URIUtil.
 */
public class URIUtil {

	/**
	 * Returns the URI as text with its escapes decoded, for showing to the user, for example
	 * "file:/tmp/a b/". Null gives null.
	 */
	public static String toUnencodedString(URI uri) {
		return uri == null ? null : org.eclipse.core.runtime.URIUtil.toUnencodedString(uri);
	}

	/**
	 * Parses text that may be unencoded, such as typed input, into a URI.
	 */
	public static URI fromString(String text) throws URISyntaxException {
		return org.eclipse.core.runtime.URIUtil.fromString(text);
	}
}
