package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * The layers of a profile, from the bottom up; a later layer overrides an earlier one where
 * they merge (branding and properties).
 */
public enum ClientBlueprintRequirementScope {
	/** What the profile was made with: set by its creator or the realm's administrators; read-only. */
	BASE,
	/** Added by the server for the profile; read-only. */
	DYNAMIC,
	/** Shared by every member of the profile; changed by those allowed to edit it. */
	SHARED,
	/** Each member's own; only that member sees and changes it. */
	PERSONAL
}
