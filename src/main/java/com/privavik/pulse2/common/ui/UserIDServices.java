package com.privavik.pulse2.common.ui;

import java.util.Locale;

/**
 * User ID helpers.
 */
public class UserIDServices {

	/**
	 * Returns the form in which a user ID is searched and compared: user IDs are e-mail
	 * addresses, which are not case sensitive, so the ID is trimmed and lower-cased, for example
	 * " Bob@Example.COM " becomes "bob@example.com". Never null for non-null input.
	 */
	public static String normalizeUserID(String userID) {
		return userID.trim().toLowerCase(Locale.ENGLISH);
	}
}
