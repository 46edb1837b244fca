package com.privavik.pulse.client.contrib.ui.blueprint;

/**
 * One tab of the profile page. The page asks each tab whether it shows for the profile and has
 * it create the form part that builds the tab's content.
 */
public abstract class AbstractClientBlueprintTab {

	public AbstractClientBlueprintTab() {
	}

	/** Returns a new form part for the tab. */
	public abstract ClientBlueprintTabFormPart createFormPart();

	/** Returns true when the tab is shown for the blueprint; true by default. */
	public boolean shouldShowFor(LazyBlueprint blueprint) {
		return true;
	}
}
