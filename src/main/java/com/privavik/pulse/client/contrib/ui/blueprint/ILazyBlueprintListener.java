package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

/**
 * Told about changes of one LazyBlueprint. Calls may come from any thread.
 */
public interface ILazyBlueprintListener {

	/** Many things changed at once (a sync, a revert, an apply): read the blueprint again. */
	void lazyBlueprintStructuralChange(LazyBlueprint lazyBlueprint);

	/** The state changed: fidelity, busy, out of sync, syncing, installed. */
	void lazyBlueprintStateChange(LazyBlueprint lazyBlueprint);

	/** The items or the state of a pending-changes group changed. */
	void lazyBlueprintSelectItemsUpdatedForGroup(LazyBlueprint lazyBlueprint, ClientBlueprintSelectableGroup group);

	/** One pending-changes item changed its state. */
	void lazyBlueprintSelectItemChanged(LazyBlueprint lazyBlueprint, ClientBlueprintSelectableItem item);

	void lazyBlueprintRequirementRemoved(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement);

	void lazyBlueprintRequirementChanged(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement);

	void lazyBlueprintRequirementAdded(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement);
}
