package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

/**
 * Catalog software as a profile's views show it: the catalog entry with its state in the
 * profile. Wrappers of the same profile and catalog id are equal.
 */
public class LazyBlueprintClientCatalogSoftware extends ClientCatalogSoftware {

	/** The software's state in a profile, with its label and whether the label is bold. */
	public static enum InstallState {
		/** The profile does not have it. */
		NONE("", false), //$NON-NLS-1$
		/** The profile has it and its installation does not yet. */
		TO_INSTALL("To Install", true),
		/** The profile and its installation have it. */
		INSTALLED("Installed", false);

		private final String label;
		private final boolean bold;

		private InstallState(String label, boolean bold) {
			this.label = label;
			this.bold = bold;
		}

		public String getLabel() {
			return label;
		}

		public boolean isBold() {
			return bold;
		}
	}

	private final LazyBlueprint blueprint;

	private LazyBlueprintClientCatalogSoftware(LazyBlueprint blueprint, ClientCatalogSoftware software) {
		super(software);
		this.blueprint = blueprint;
	}

	/** The catalog software as the profile shows it. */
	public static LazyBlueprintClientCatalogSoftware getWrapper(LazyBlueprint blueprint, ClientCatalogSoftware software) {
		return new LazyBlueprintClientCatalogSoftware(blueprint, software);
	}

	/** The software's state in the profile, never null. */
	public InstallState getInstallState() {
		if (!contains(blueprint.getMergedRequirements()))
			return InstallState.NONE;
		IClientBlueprintMeta installed = blueprint.lookupBlueprint().getInstalledMeta();
		if (installed != null && contains(installed.getMergedRequirements(false)))
			return InstallState.INSTALLED;
		return InstallState.TO_INSTALL;
	}

	private boolean contains(Iterable<ClientBlueprintRequirement> requirements) {
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintRequiredSoftware
					&& ((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID() == getID())
				return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LazyBlueprintClientCatalogSoftware
				&& ((LazyBlueprintClientCatalogSoftware) other).blueprint == blueprint
				&& ((LazyBlueprintClientCatalogSoftware) other).getID() == getID();
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(blueprint) * 31 + getID();
	}
}
