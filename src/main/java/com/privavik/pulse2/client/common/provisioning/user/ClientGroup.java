package com.privavik.pulse2.client.common.provisioning.user;

import com.privavik.pulse2.model.RealmGroupMemberPermissions;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A group of a realm that the user belongs to, with its members and the user's permissions in
 * it.
 */
public class ClientGroup {

	private final ClientRealm realm;
	private final int groupID;
	private final String groupName;
	private final Set<RealmGroupMemberPermissions> permissions;
	private final List<ClientGroupMember> members;

	public ClientGroup(ClientRealm realm, int groupID, String groupName, Set<RealmGroupMemberPermissions> permissions,
			List<ClientGroupMember> members) {
		this.realm = realm;
		this.groupID = groupID;
		this.groupName = groupName;
		this.permissions = permissions.isEmpty() ? EnumSet.noneOf(RealmGroupMemberPermissions.class) : EnumSet.copyOf(permissions);
		this.members = members;
	}

	public int getGroupID() {
		return groupID;
	}

	public String getGroupName() {
		return groupName;
	}

	/** The members, the user included. */
	public Collection<ClientGroupMember> getMembers() {
		return Collections.unmodifiableList(members);
	}

	/** The user's permissions in this group; never null. */
	public Set<RealmGroupMemberPermissions> getPermissions() {
		return Collections.unmodifiableSet(permissions);
	}

	/** The realm of the group. */
	public ClientRealm getRealm() {
		return realm;
	}

	/** Returns true when the user administers this group. */
	public boolean isAdmin() {
		return permissions.contains(RealmGroupMemberPermissions.ADMIN);
	}

	@Override
	public String toString() {
		return groupName;
	}
}
