package com.privavik.pulse.client.contrib.ui.provisional.blueprint;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

/**
 * A label provider whose rows are resolved against a blueprint.
 */
public interface IBlueprintAwareLabelProvider {

	/** The blueprint to resolve rows against from now on. */
	void blueprintChanged(LazyBlueprint blueprint);
}
