package com.privavik.pulse.client.contrib.ui.provisional.software;

/**
 * Looks for the latest versions of the capabilities that profiles require, within their ranges
 * and on their update sites, in the background; see {@link LazyBlueprintRequiredCapability}.
 */
public class CapabilityVersionLazyLoader extends VersionLazyLoader {

	private static final CapabilityVersionLazyLoader DEFAULT = new CapabilityVersionLazyLoader();

	private CapabilityVersionLazyLoader() {
		super("Finding capability versions"); //$NON-NLS-1$
	}

	public static CapabilityVersionLazyLoader getDefault() {
		return DEFAULT;
	}
}
