package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * A platform a profile can be resolved for: its target ("osgi.os=...,osgi.arch=...,osgi.ws=...")
 * and the name shown for it.
 */
public class EnvironmentChoice {

	private final String target;
	private final String name;

	public EnvironmentChoice(String target, String name) {
		this.target = target;
		this.name = name;
	}

	/** The target as comma-separated key=value pairs. */
	public String getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return name;
	}
}
