package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The software of one scope of a profile: its catalog software (as
 * {@link LazyBlueprintRequiredSoftware}), its capabilities (as
 * {@link LazyBlueprintRequiredCapability}) and its update sites. The children are read when the
 * category is made and again on {@link #refreshChildren()}; a requirement keeps its child.
 */
public class LazyBlueprintSoftwareCategory {

	private final LazyBlueprint blueprint;
	private final ClientBlueprintRequirementScope scope;
	/** By the profile's requirement, its child; and the children in the profile's order. */
	private Map<ClientBlueprintRequirement, ClientBlueprintRequirement> children = new IdentityHashMap<ClientBlueprintRequirement, ClientBlueprintRequirement>();
	private List<ClientBlueprintRequirement> ordered = new ArrayList<ClientBlueprintRequirement>();

	public LazyBlueprintSoftwareCategory(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope) {
		this.blueprint = blueprint;
		this.scope = scope;
		refreshChildren();
	}

	public ClientBlueprintRequirementScope getScope() {
		return scope;
	}

	/** The children as last read, never null. */
	public synchronized Collection<ClientBlueprintRequirement> getChildren() {
		return Collections.unmodifiableList(ordered);
	}

	/** Reads the children from the profile again. */
	public synchronized void refreshChildren() {
		Map<ClientBlueprintRequirement, ClientBlueprintRequirement> next = new IdentityHashMap<ClientBlueprintRequirement, ClientBlueprintRequirement>();
		List<ClientBlueprintRequirement> nextOrdered = new ArrayList<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(scope)) {
			ClientBlueprintRequirement child = children.get(requirement);
			if (child == null)
				child = wrap(requirement);
			if (child != null) {
				next.put(requirement, child);
				nextOrdered.add(child);
			}
		}
		children = next;
		ordered = nextOrdered;
	}

	private ClientBlueprintRequirement wrap(ClientBlueprintRequirement requirement) {
		if (requirement instanceof ClientBlueprintRequiredSoftware)
			return new LazyBlueprintRequiredSoftware(blueprint, (ClientBlueprintRequiredSoftware) requirement);
		if (requirement instanceof ClientBlueprintRequiredCapability)
			return new LazyBlueprintRequiredCapability(blueprint, (ClientBlueprintRequiredCapability) requirement);
		if (requirement instanceof ClientBlueprintUpdateSite)
			return requirement;
		return null;
	}
}
