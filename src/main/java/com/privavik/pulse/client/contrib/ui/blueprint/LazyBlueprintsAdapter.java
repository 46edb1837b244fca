/*
 * Because it implements both listener interfaces with methods that do nothing, one instance can be
 * passed to LazyBlueprintsMonitor.addListener and also serve as a listener of a single blueprint.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

/**
 * Both listeners with empty methods, for subclasses that want only a few of the calls.
 */
public class LazyBlueprintsAdapter implements ILazyBlueprintsListener, ILazyBlueprintListener {

	public LazyBlueprintsAdapter() {
	}

	/**
	 * The monitor calls this when a connection check's result differs from the previous one, and
	 * also after the first check.
	 */
	public void lazyBlueprintsOnlineStateChanged() {
	}

	/**
	 * Called after a sync drops profiles the server no longer lists, and each time getBlueprintFor
	 * creates a new LazyBlueprint for a profile.
	 */
	public void lazyBlueprintsChanged() {
	}

	/**
	 * Called only when newBlueprintGroup creates a category, not when it returns an existing one
	 * with that name.
	 */
	public void lazyBlueprintGroupAdded(LazyBlueprintGroup group) {
	}

	public void lazyBlueprintGroupRemoved(LazyBlueprintGroup group) {
	}

	public void lazyBlueprintStructuralChange(LazyBlueprint lazyBlueprint) {
	}

	public void lazyBlueprintStateChange(LazyBlueprint lazyBlueprint) {
	}

	/**
	 * PendingChanges forwards each group or items update here, including when a background
	 * software update check sets its items.
	 */
	public void lazyBlueprintSelectItemsUpdatedForGroup(LazyBlueprint lazyBlueprint,
			ClientBlueprintSelectableGroup group) {
	}

	/**
	 * Reached through PendingChanges.itemChanged once an item's state has been changed.
	 */
	public void lazyBlueprintSelectItemChanged(LazyBlueprint lazyBlueprint, ClientBlueprintSelectableItem item) {
	}

	public void lazyBlueprintRequirementRemoved(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
	}

	public void lazyBlueprintRequirementChanged(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
	}

	public void lazyBlueprintRequirementAdded(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
	}
}
