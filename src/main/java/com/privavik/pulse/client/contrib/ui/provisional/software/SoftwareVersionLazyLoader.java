package com.privavik.pulse.client.contrib.ui.provisional.software;

/**
 * Looks for the latest versions of the profiles' catalog software (of its main capability, on
 * its update sites) in the background; see {@link LazyBlueprintRequiredSoftware}.
 */
public class SoftwareVersionLazyLoader extends VersionLazyLoader {

	private static final SoftwareVersionLazyLoader DEFAULT = new SoftwareVersionLazyLoader();

	private SoftwareVersionLazyLoader() {
		super("Finding software versions"); //$NON-NLS-1$
	}

	public static SoftwareVersionLazyLoader getDefault() {
		return DEFAULT;
	}
}
