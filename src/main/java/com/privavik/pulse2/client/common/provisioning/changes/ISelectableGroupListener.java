package com.privavik.pulse2.client.common.provisioning.changes;

/**
 * Told when a group of selectable changes changes; calls may come from any thread.
 */
public interface ISelectableGroupListener {

	/** The group's own state (selected or not) changed. */
	void groupUpdated(ClientBlueprintSelectableGroup group, Object callbackData);

	/** The group's items, or their states, changed. */
	void itemsUpdated(ClientBlueprintSelectableGroup group, Object callbackData);
}
