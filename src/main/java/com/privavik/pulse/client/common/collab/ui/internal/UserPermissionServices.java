/*
 * Decides whether a user may own or reshare a blueprint, from the blueprint's merged shared-with
 * entries. A member entry, found by the user's member ID in the blueprint's realm, grants the
 * right through OWNER or RESHARE. Failing that, the entries shared with the user's groups are
 * checked. Admin-level group permissions count only when the user's group is an admin group, while
 * everyone-level permissions count for any member. Both public checks first require the shared
 * scope to be modifiable.
 */
package com.privavik.pulse.client.common.collab.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientRealm;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import java.util.HashSet;
import java.util.Set;

public class UserPermissionServices {

	/**
	 * Gives the same answer as canChangeCollaborativeUsers except that placeholder users are not
	 * refused. RESHARE is enough here, as well as OWNER.
	 */
	public static boolean isOwnerOfBlueprint(ClientUser u, LazyBlueprint b) {
		if (!b.isScopeModifiable(ClientBlueprintRequirementScope.SHARED)) {
			return false;
		}

		ClientBlueprintSharedWithMember cbm = getSharedMember(b, u);
		// With no member entry, either because the realm is unknown or because no entry matches,
		// group sharing is the only way to get true.
		if (cbm != null) {
			return cbm.getPermissions().contains(ClientBlueprintSharedWithMember.Permission.OWNER)
					|| cbm.getPermissions().contains(ClientBlueprintSharedWithMember.Permission.RESHARE)
					|| withGroupSharePermissions(u, b);
		}
		return withGroupSharePermissions(u, b);
	}

	public static boolean canChangeCollaborativeUsers(ClientUser u, LazyBlueprint b) {
		if (u.isPlaceholder()) {
			return false;
		}
		if (!b.isScopeModifiable(ClientBlueprintRequirementScope.SHARED)) {
			return false;
		}

		ClientBlueprintSharedWithMember cbm = getSharedMember(b, u);
		if (cbm != null) {
			return cbm.getPermissions().contains(ClientBlueprintSharedWithMember.Permission.OWNER)
					|| cbm.getPermissions().contains(ClientBlueprintSharedWithMember.Permission.RESHARE)
					|| withGroupSharePermissions(u, b);
		}
		return withGroupSharePermissions(u, b);
	}

	/**
	 * Returns true at the first shared group that grants the right. A shared group the user cannot
	 * resolve by ID is skipped. For example, an admin group with only EVERYONE_RESHARE fails the
	 * admin test but passes the everyone test. A non-admin group with only GROUPADMIN_OWNER fails
	 * both.
	 */
	private static boolean withGroupSharePermissions(ClientUser u, LazyBlueprint b) {
		boolean ret = false;
		Set<ClientBlueprintSharedWithGroup> sharedGroups = getSharedGroups(b, u);
		if (sharedGroups != null) {
			for (ClientBlueprintSharedWithGroup sharedGroup : sharedGroups) {
				ClientGroup group = u.findGroupByGroupID(sharedGroup.getGroupID());
				if (group == null)
					continue;
				sharedGroup.getPermissions();
				if (group.isAdmin()) {
					ret = sharedGroup.getPermissions().contains(ClientBlueprintSharedWithGroup.Permission.GROUPADMIN_OWNER)
							|| sharedGroup.getPermissions().contains(ClientBlueprintSharedWithGroup.Permission.GROUPADMIN_RESHARE);
				}
				if (ret) {
					return ret;
				}
				ret = sharedGroup.getPermissions().contains(ClientBlueprintSharedWithGroup.Permission.EVERYONE_OWNER)
						|| sharedGroup.getPermissions().contains(ClientBlueprintSharedWithGroup.Permission.EVERYONE_RESHARE);
				if (ret) {
					return ret;
				}
			}
		}
		return ret;
	}

	/**
	 * Collects the IDs of all of the user's groups, then keeps the shared-with-group entries whose
	 * group ID is among them. With no matches it returns an empty set.
	 */
	private static Set<ClientBlueprintSharedWithGroup> getSharedGroups(LazyBlueprint b, ClientUser u) {
		// group ids are ints (ClientGroup.getGroupID)
		Set<Integer> uGroups = new HashSet<Integer>();
		for (ClientGroup cg : u.getAllGroups()) {
			uGroups.add(cg.getGroupID());
		}
		Set<ClientBlueprintSharedWithGroup> sharedGroups = new HashSet<ClientBlueprintSharedWithGroup>();
		for (ClientBlueprintRequirement cbr : b.getMergedRequirements()) {
			if (!(cbr instanceof ClientBlueprintSharedWithGroup)) {
				continue;
			}
			ClientBlueprintSharedWithGroup cbSwg = (ClientBlueprintSharedWithGroup) cbr;
			if (uGroups.contains(cbSwg.getGroupID())) {
				sharedGroups.add(cbSwg);
			}
		}
		return sharedGroups;
	}

	/**
	 * Returns null when the user has no realm matching the blueprint's realm. Otherwise it returns
	 * the first shared-with-member entry whose member ID equals the user's member ID in that
	 * realm.
	 */
	private static ClientBlueprintSharedWithMember getSharedMember(LazyBlueprint b, ClientUser u) {
		ClientRealm cr = u.getRealmByID(b.getRealmID());
		if (cr == null) {
			return null;
		}
		int thisUserInSharedWithListRMID = cr.getMemberID();
		ClientBlueprintSharedWithMember ret = null;

		for (ClientBlueprintRequirement cbr : b.getMergedRequirements()) {
			if (!(cbr instanceof ClientBlueprintSharedWithMember)) {
				continue;
			}
			ClientBlueprintSharedWithMember cbm = (ClientBlueprintSharedWithMember) cbr;
			if (thisUserInSharedWithListRMID == cbm.getMemberID()) {
				ret = cbm;
				break;
			}
		}
		return ret;
	}

}
