package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;

/**
 * An optional capability of catalog software (its related software) as a profile's view shows
 * it: linked to the profile requirement that includes it, if any, with a status text.
 */
public class LazyBlueprintCatalogSoftwareRequiredCapability extends ClientCatalogSoftwareRequiredCapability {

	private ClientBlueprintRequirement requirement;
	private String extraData;

	public LazyBlueprintCatalogSoftwareRequiredCapability(ClientCatalogSoftwareRequiredCapability source) {
		super(source);
	}

	/** The profile requirement that includes the capability, or null. */
	public ClientBlueprintRequirement getRequirement() {
		return requirement;
	}

	/** Links the requirement that includes the capability; null unlinks it. */
	public void setRequirement(ClientBlueprintRequirement requirement) {
		this.requirement = requirement;
	}

	/** A status text to show instead of the scope (e.g. "Now added"), or null. */
	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
}
