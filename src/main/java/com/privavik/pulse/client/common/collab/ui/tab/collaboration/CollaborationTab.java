/*
 * Registers a blueprint tab whose content is a CollaborationTabFormPart and which is shown only
 * for blueprints that are not lineup-based.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

public class CollaborationTab extends AbstractClientBlueprintTab {

	public CollaborationTab() {
		super();
	}

	@Override
	public ClientBlueprintTabFormPart createFormPart() {
		return new CollaborationTabFormPart();
	}

	@Override
	public boolean shouldShowFor(LazyBlueprint blueprint) {
		return !blueprint.isLineupBased();
	}

}
