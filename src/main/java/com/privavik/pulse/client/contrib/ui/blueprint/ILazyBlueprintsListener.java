package com.privavik.pulse.client.contrib.ui.blueprint;

/**
 * Told about changes of a LazyBlueprintsMonitor. Calls may come from any thread.
 */
public interface ILazyBlueprintsListener {

	/** The server became reachable or stopped being reachable. */
	void lazyBlueprintsOnlineStateChanged();

	/** The monitor gained or lost profiles (see LazyBlueprintsMonitor.getBlueprints). */
	void lazyBlueprintsChanged();

	void lazyBlueprintGroupAdded(LazyBlueprintGroup group);

	void lazyBlueprintGroupRemoved(LazyBlueprintGroup group);
}
