package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;

/**
 * One difference between a profile and what is installed of it: a requirement to add, to
 * remove, or to update (a similar one is installed in another version).
 */
public class ClientBlueprintDiffEntry {

	/** What installing the difference does. */
	public static enum Operation {
		ADDITION,
		REMOVAL,
		UPDATE
	}

	private final Operation operation;
	private final ClientBlueprintRequirement requirement;

	public ClientBlueprintDiffEntry(Operation operation, ClientBlueprintRequirement requirement) {
		this.operation = operation;
		this.requirement = requirement;
	}

	public Operation getOperaton() {
		return operation;
	}

	/** The requirement added, removed, or updated to. */
	public ClientBlueprintRequirement getRequirement() {
		return requirement;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ClientBlueprintDiffEntry && operation == ((ClientBlueprintDiffEntry) other).operation
				&& requirement.equals(((ClientBlueprintDiffEntry) other).requirement);
	}

	@Override
	public int hashCode() {
		return operation.hashCode() * 31 + requirement.hashCode();
	}

	@Override
	public String toString() {
		return operation + " " + requirement; //$NON-NLS-1$
	}
}
