package com.privavik.pulse.client.contrib.ui.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

/**
 * Contributed (extension point com.privavik.pulse.client.contrib.ui.productComponents) to show
 * a profile's product components on the Overview tab instead of its software summary.
 */
public interface IProductComponentsProvider {

	/** Returns true when this provider shows the components of the blueprint. */
	boolean isEnabledForBlueprint(LazyBlueprint blueprint);
}
