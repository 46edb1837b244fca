package com.privavik.pulse2.model.properties;

/**
 * The properties of one realm.
 */
public class RealmScope extends PropertyScope {

	private final int realmID;

	public RealmScope(int realmID) {
		this.realmID = realmID;
	}

	/** The realm whose properties this scope reads. */
	public int getRealmID() {
		return realmID;
	}

	@Override
	public String toString() {
		return "realm " + realmID; //$NON-NLS-1$
	}
}
