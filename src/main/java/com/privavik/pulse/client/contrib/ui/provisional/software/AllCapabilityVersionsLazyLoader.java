package com.privavik.pulse.client.contrib.ui.provisional.software;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * Looks for every version of a capability that profiles require on its update sites, in the
 * background; see {@link LazyBlueprintRequiredCapability#getAllVersions()}.
 */
public class AllCapabilityVersionsLazyLoader extends VersionLazyLoader {

	private static final AllCapabilityVersionsLazyLoader DEFAULT = new AllCapabilityVersionsLazyLoader();

	private AllCapabilityVersionsLazyLoader() {
		super("Finding all capability versions"); //$NON-NLS-1$
	}

	public static AllCapabilityVersionsLazyLoader getDefault() {
		return DEFAULT;
	}

	/**
	 * The versions, lowest first, of what provides the capability on the sites; empty when there
	 * is none, null while they are looked for.
	 */
	SortedSet<Version> getAllVersions(final String namespace, final String name, final Collection<URI> sites) {
		return get(key(namespace, name, null, sites), new Callable<SortedSet<Version>>() {
			public SortedSet<Version> call() {
				SortedSet<Version> versions = new TreeSet<Version>();
				for (IInstallableUnit unit : CollabP2Tools.getInstance().findInstallableUnits(namespace, name, null, sites))
					versions.add(unit.getVersion());
				return Collections.unmodifiableSortedSet(versions);
			}
		}, Collections.unmodifiableSortedSet(new TreeSet<Version>()));
	}
}
