package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.SortedSet;

/**
 * A fixed view of a profile's requirements, such as what is installed of it.
 */
public interface IClientBlueprintMeta {

	/**
	 * The requirements of all scopes, merged as {@link ClientBlueprint#getMergedRequirements(boolean)}
	 * merges them.
	 */
	SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeSharing);
}
