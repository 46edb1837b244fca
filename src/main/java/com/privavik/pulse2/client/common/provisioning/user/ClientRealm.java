package com.privavik.pulse2.client.common.provisioning.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A realm the user is a member of: the user's member id there, when they first used it, and
 * their groups in it.
 */
public class ClientRealm {

	private final int realmID;
	private final int memberID;
	private final Date firstAccess;
	private final List<ClientGroup> groups = new ArrayList<ClientGroup>();

	public ClientRealm(int realmID, int memberID, Date firstAccess) {
		this.realmID = realmID;
		this.memberID = memberID;
		this.firstAccess = firstAccess;
	}

	public int getRealmID() {
		return realmID;
	}

	/** The user's member id in this realm. */
	public int getMemberID() {
		return memberID;
	}

	/** When the user first signed in to this realm, or null when they have not yet. */
	public Date getFirstAccess() {
		return firstAccess == null ? null : new Date(firstAccess.getTime());
	}

	/** The user's groups in this realm. */
	public Collection<ClientGroup> getGroups() {
		return Collections.unmodifiableList(groups);
	}

	void addGroup(ClientGroup group) {
		groups.add(group);
	}
}
