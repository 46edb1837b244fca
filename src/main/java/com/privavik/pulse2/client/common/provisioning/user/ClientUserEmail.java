package com.privavik.pulse2.client.common.provisioning.user;

/**
 * One e-mail address of a user's account, and whether it has been verified.
 */
public class ClientUserEmail {

	private final ClientUser user;
	private final String email;
	private volatile boolean verified;

	public ClientUserEmail(ClientUser user, String email, boolean verified) {
		this.user = user;
		this.email = email;
		this.verified = verified;
	}

	/** The address. */
	public String getEmail() {
		return email;
	}

	/** The user whose address this is. */
	public ClientUser getUser() {
		return user;
	}

	public boolean isVerified() {
		return verified;
	}

	/**
	 * Marks the address verified (or not) here only, for example after the server confirmed it;
	 * the next refresh reads the server's state again.
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	@Override
	public String toString() {
		return email;
	}
}
