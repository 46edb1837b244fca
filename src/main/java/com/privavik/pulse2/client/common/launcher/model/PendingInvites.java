package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;
import com.privavik.pulse2.client.common.provisioning.user.ClientRealm;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The invitation being prepared for a profile: whom it goes to (registered users, groups, and new
 * users by e-mail address), the group the invitees are put in, and the e-mail that is sent. The
 * pages of the invite wizard and the operation that sends it share one instance.
 * <p>
 * The profile's current sharing is read from the shared-with entries of its SHARED scope; the
 * groups are those of the inviting user.
 */
public class PendingInvites {

	/** Where the invitees go. */
	public static enum InviteGroupMode {
		/** Into no group. */
		NO_GROUP,
		/** Into a new group; the mode data is its name. */
		NEW_GROUP,
		/** Into one of the user's groups; the mode data is the ClientGroup. */
		ADD_TO_GROUP
	}

	/**
	 * An invitee who is not a registered user yet, known by e-mail address (or the ID the realm
	 * uses).
	 */
	public static class PlaceholderUser {

		private final String displayName;
		private final String email;
		private final int userID;
		private final int memberID;

		/**
		 * @param userID the user's id, -1 while not registered
		 * @param memberID the user's member id in the realm, -1 while not a member
		 */
		public PlaceholderUser(String displayName, String email, int userID, int memberID) {
			this.displayName = displayName;
			this.email = email;
			this.userID = userID;
			this.memberID = memberID;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getEmail() {
			return email;
		}

		public int getUserID() {
			return userID;
		}

		public int getMemberID() {
			return memberID;
		}
	}

	private final ClientBlueprint blueprint;
	private ClientUser user;
	private String from;
	private String subject;
	private String body;
	private boolean sendToAll = true;
	private final List<ClientBlueprintSharedWithMember> existingUsers = new ArrayList<ClientBlueprintSharedWithMember>();
	private final List<ClientBlueprintSharedWithGroup> existingGroups = new ArrayList<ClientBlueprintSharedWithGroup>();
	private final List<PlaceholderUser> newUsers = new ArrayList<PlaceholderUser>();
	private InviteGroupMode groupMode = InviteGroupMode.NO_GROUP;
	private Object groupModeData;

	/**
	 * @param user the inviting user
	 */
	public PendingInvites(ClientBlueprint blueprint, ClientUser user) {
		this.blueprint = blueprint;
		this.user = user;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	/** The inviting user. */
	public ClientUser getUser() {
		return user;
	}

	/** Replaces the inviting user, for example by the same user freshly read from the server. */
	public void setUser(ClientUser user) {
		this.user = user;
	}

	/** The sender's address, or null. */
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/** Whether registered users get the e-mail too; true unless turned off. */
	public boolean isSendToAll() {
		return sendToAll;
	}

	public void setSendToAll(boolean sendToAll) {
		this.sendToAll = sendToAll;
	}

	/** Adds a registered user, unless that member is pending already. */
	public void addExistingUserToInvite(ClientBlueprintSharedWithMember member) {
		for (ClientBlueprintSharedWithMember pending : existingUsers) {
			if (pending.getMemberID() == member.getMemberID())
				return;
		}
		existingUsers.add(member);
	}

	/** Adds a group, unless it is pending already. */
	public void addExistingGroupToInvite(ClientBlueprintSharedWithGroup group) {
		if (!isNowSharingWithGroup(group.getGroupID()))
			existingGroups.add(group);
	}

	/** Adds a new user, unless one with the same address (in any case) is pending already. */
	public void addNewUserToInvite(PlaceholderUser user) {
		for (PlaceholderUser pending : newUsers) {
			if (pending.getEmail().equalsIgnoreCase(user.getEmail()))
				return;
		}
		newUsers.add(user);
	}

	/** The registered users to invite: the live list. */
	public Collection<ClientBlueprintSharedWithMember> getExistingUsersToInvite() {
		return existingUsers;
	}

	/** The groups to invite: the live list. */
	public Collection<ClientBlueprintSharedWithGroup> getExistingGroupsToInvite() {
		return existingGroups;
	}

	/** The new users to invite: the live list. */
	public Collection<PlaceholderUser> getNewUsersToInvite() {
		return newUsers;
	}

	/** The inviting user's groups in the profile's realm. */
	public Collection<ClientGroup> getAvailableGroups() {
		ClientRealm realm = user.getRealmByID(blueprint.getRealmID());
		if (realm == null)
			return Collections.emptyList();
		return realm.getGroups();
	}

	/** Returns true when the profile is shared with the group already. */
	public boolean isExistingGroup(int groupId) {
		for (ClientBlueprintSharedWithGroup shared : getSharedWithGroups()) {
			if (shared.getGroupID() == groupId)
				return true;
		}
		return false;
	}

	/** Returns true when the group is pending. */
	public boolean isNowSharingWithGroup(int groupId) {
		for (ClientBlueprintSharedWithGroup pending : existingGroups) {
			if (pending.getGroupID() == groupId)
				return true;
		}
		return false;
	}

	/** Returns true when the profile is shared with the member directly. */
	public boolean isSharedWithMemberDirectly(int memberId) {
		for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED)) {
			if (requirement instanceof ClientBlueprintSharedWithMember
					&& ((ClientBlueprintSharedWithMember) requirement).getMemberID() == memberId)
				return true;
		}
		return false;
	}

	/** Returns true when the profile is shared with a group the member is in. */
	public boolean isSharedWithMemberViaGroup(int memberId) {
		return getGroupName(memberId) != null;
	}

	/**
	 * The name of a group that the profile is shared with and the member is in, or null.
	 */
	public String getGroupName(int memberId) {
		for (ClientBlueprintSharedWithGroup shared : getSharedWithGroups()) {
			ClientGroup group = getGroup(shared.getGroupID());
			if (group != null && hasMember(group, memberId))
				return group.getGroupName();
		}
		return null;
	}

	/** The inviting user's group with this id, or null when they are not in it. */
	public ClientGroup getGroup(int groupId) {
		return user.findGroupByGroupID(groupId);
	}

	/**
	 * How many members of the group the profile is shared with already, directly or through
	 * another group.
	 */
	public int countAlreadySharedGroupMembers(ClientBlueprintSharedWithGroup group) {
		ClientGroup clientGroup = getGroup(group.getGroupID());
		if (clientGroup == null)
			return 0;
		int count = 0;
		for (ClientGroupMember member : clientGroup.getMembers()) {
			if (isSharedWithMemberDirectly(member.getMemberId()) || isSharedWithMemberViaGroup(member.getMemberId()))
				count++;
		}
		return count;
	}

	public InviteGroupMode getGroupMode() {
		return groupMode;
	}

	/** The group's name in NEW_GROUP mode, the ClientGroup in ADD_TO_GROUP mode, else null. */
	public Object getGroupModeData() {
		return groupModeData;
	}

	public void setGroupMode(InviteGroupMode mode, Object data) {
		this.groupMode = mode;
		this.groupModeData = data;
	}

	private List<ClientBlueprintSharedWithGroup> getSharedWithGroups() {
		List<ClientBlueprintSharedWithGroup> groups = new ArrayList<ClientBlueprintSharedWithGroup>();
		for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED)) {
			if (requirement instanceof ClientBlueprintSharedWithGroup)
				groups.add((ClientBlueprintSharedWithGroup) requirement);
		}
		return groups;
	}

	private static boolean hasMember(ClientGroup group, int memberId) {
		for (ClientGroupMember member : group.getMembers()) {
			if (member.getMemberId() == memberId)
				return true;
		}
		return false;
	}
}
