/*
 * A client blueprint tab whose createFormPart builds a new SoftwareTabFormPart on every call.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;

public class SoftwareTab extends AbstractClientBlueprintTab {

	@Override
	public ClientBlueprintTabFormPart createFormPart() {
		return new SoftwareTabFormPart();
	}
}
