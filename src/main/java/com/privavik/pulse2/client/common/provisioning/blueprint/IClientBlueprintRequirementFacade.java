package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * A requirement that wraps another, real one (for example to add what the user interface shows
 * of it).
 */
public interface IClientBlueprintRequirementFacade {

	/** The wrapped requirement, which writes the XML and decides the kind. */
	ClientBlueprintRequirement getActualRequirement();
}
