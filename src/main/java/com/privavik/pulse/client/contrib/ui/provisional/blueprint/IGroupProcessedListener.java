package com.privavik.pulse.client.contrib.ui.provisional.blueprint;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

/**
 * Told when the background processing of a pending-changes group has finished. Called from any
 * thread.
 */
public interface IGroupProcessedListener {

	void groupProcessed(LazyBlueprint lazyBlueprint, String groupId);
}
