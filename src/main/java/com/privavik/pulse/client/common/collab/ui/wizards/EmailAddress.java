package com.privavik.pulse.client.common.collab.ui.wizards;

import java.util.regex.Pattern;

/**
 * Checks the form of e-mail addresses typed by users.
 */
public class EmailAddress {

	/**
	 * One "@" between a non-empty local part and a domain of at least two dot-separated labels,
	 * with no whitespace anywhere.
	 */
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");

	private EmailAddress() {
	}

	/**
	 * True for an address such as "a@b.example". Null, empty text, text without "@" or without a
	 * dot in the domain, and text containing whitespace (even at the ends) are invalid.
	 */
	public static boolean isValidEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
