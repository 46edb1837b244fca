package com.privavik.pulse2.model;

/**
 * What a member may do in a realm group.
 */
public enum RealmGroupMemberPermissions {
	/** Administers the group; implies the other permissions. */
	ADMIN,
	/** May share blueprints with the group. */
	SHAREBLUEPRINTS,
	/** May add members to the group. */
	ADDMEMBERS
}
