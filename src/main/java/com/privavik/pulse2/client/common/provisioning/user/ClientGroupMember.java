package com.privavik.pulse2.client.common.provisioning.user;

/**
 * A member of a group, as the realm knows them.
 */
public class ClientGroupMember {

	private final int memberId;
	private final String displayName;

	public ClientGroupMember(int memberId, String displayName) {
		this.memberId = memberId;
		this.displayName = displayName;
	}

	/** The member's id in the group's realm. */
	public int getMemberId() {
		return memberId;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
