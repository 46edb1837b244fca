package com.privavik.pulse2.client.common.launcher.model;

import org.w3c.dom.Element;

/**
 * A user as the server's login answer names it:
 * {@code <user id="7" email="a@example.com" display_name="A" anonymous="false"/>}.
 */
public class LauncherUser {

	private final int id;
	private final String email;
	private final String displayName;
	private final boolean anonymous;

	public LauncherUser(int id, String email, String displayName, boolean anonymous) {
		this.id = id;
		this.email = email;
		this.displayName = displayName;
		this.anonymous = anonymous;
	}

	/**
	 * Reads a "user" element.
	 *
	 * @throws IllegalArgumentException when its id is missing or not a number
	 */
	public static LauncherUser fromElement(Element element) {
		int id;
		try {
			id = Integer.parseInt(element.getAttribute("id")); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The user element has no numeric id", e); //$NON-NLS-1$
		}
		String email = element.getAttribute("email"); //$NON-NLS-1$
		return new LauncherUser(id, email.length() > 0 ? email : null, element.getAttribute("display_name"), //$NON-NLS-1$
				"true".equals(element.getAttribute("anonymous"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public int getId() {
		return id;
	}

	/** The e-mail address the user signed in with; null for an anonymous user. */
	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isAnonymous() {
		return anonymous;
	}
}
