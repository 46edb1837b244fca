package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * A profile (blueprint) as the client holds it: its id and the user it belongs to. A later issue
 * adds its requirements, branding and installed state.
 */
public class ClientBlueprint {

	private final String primaryID;
	private volatile int userID;

	public ClientBlueprint(String primaryID, int userID) {
		this.primaryID = primaryID;
		this.userID = userID;
	}

	/** The profile's id. */
	public String getPrimaryID() {
		return primaryID;
	}

	/** The user the profile belongs to; -1 for the offline anonymous user. */
	public int getUserID() {
		return userID;
	}

	/** Hands the profile to another user, as when offline anonymous profiles go online. */
	public void setUserID(int userID) {
		this.userID = userID;
	}

	/**
	 * Returns true once the profile has been installed on this machine. Nothing installs
	 * profiles yet (a later issue records it), so false.
	 */
	public boolean isInstalled() {
		return false;
	}

	@Override
	public String toString() {
		return primaryID;
	}
}
