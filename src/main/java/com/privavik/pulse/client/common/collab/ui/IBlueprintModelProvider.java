/*
 * Supplies the LazyBlueprint that callers use as their model blueprint.
 */
package com.privavik.pulse.client.common.collab.ui;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

/**
 * Provides a model blueprint
 */
public interface IBlueprintModelProvider {

	public LazyBlueprint getModelBlueprint();
}
