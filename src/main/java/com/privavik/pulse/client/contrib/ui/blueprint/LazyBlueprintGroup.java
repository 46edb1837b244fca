package com.privavik.pulse.client.contrib.ui.blueprint;

/**
 * A named profile category of a user. A profile joins one through its branding's group name.
 */
public class LazyBlueprintGroup {

	private final String name;

	LazyBlueprintGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
