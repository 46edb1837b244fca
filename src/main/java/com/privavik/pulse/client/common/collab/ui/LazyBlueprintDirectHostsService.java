/*
 * Decides which hosts the communication layer reaches directly, using the bypass host set derived
 * from one LazyBlueprint. At most one instance is active: enableFor disables the previous one,
 * then registers as a blueprint listener and installs a direct-hosts contributor in
 * CommunicationsServices, and disable undoes both. The host set is computed on first query and
 * cached; each requirement or structural change clears it and bumps a generation counter. Lookups
 * first map an IP address to a known hostname.
 */
package com.privavik.pulse.client.common.collab.ui;

import com.privavik.pulse.client.common.collab.ui.internal.ClientBlueprintUpdateSiteServices;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse2.client.common.IPHostnameLookup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.IDirectHostsContributor;

import java.util.Set;

public class LazyBlueprintDirectHostsService extends LazyBlueprintsAdapter {

	private LazyBlueprint blueprint;
	/**
	 * Null means not yet computed or invalidated since the last computation.
	 */
	private Set<String> hosts = null;
	/**
	 * Raised on each invalidation, so a computation that started earlier can tell that its result
	 * is stale.
	 */
	private int generation = 0;
	
	private static LazyBlueprintDirectHostsService current = null;
	
	public static synchronized void enableFor(LazyBlueprint modelBlueprint) {
		disable();
		current = new LazyBlueprintDirectHostsService(modelBlueprint);
		current.connect();
	}

	public static synchronized void disable() {
		if (current!=null) {
			current.disconnect();
			current = null;
		}
	}

	/**
	 * Takes a snapshot under the lock, computes outside it, and caches only if the generation is
	 * unchanged. If generation 3 is read and a requirement change raises it to 4 mid-computation,
	 * this caller still uses its set, but the set is not cached.
	 */
	public boolean isDirectHost(String hostAddress) {
	    Set set;
	    int gen;
	    synchronized (this) {
	        set = hosts;
	        gen = generation;
	    }
        if (set == null) {
            set = ClientBlueprintUpdateSiteServices.getHostsToBypass(blueprint);
            synchronized (this) {
                if (gen == generation)
                    this.hosts = set;
            }
        }
        
		return set.contains(hostAddress);
	}

	private LazyBlueprintDirectHostsService(LazyBlueprint modelBlueprint) {
		this.blueprint = modelBlueprint;
	}

	private void connect() {
		blueprint.addListener(this);
		CommunicationsServices.setDirectHostsContributor(new IDirectHostsContributor() {

			public boolean isDirectHost(String host) {
				String hostName = IPHostnameLookup.getHostNameForIP(host);
				// With no hostname known for the address, the given string is checked as is.
				if (hostName!=null)
					host = hostName;
				return LazyBlueprintDirectHostsService.this.isDirectHost(host);
			}
		});
	}

	private void disconnect() {
		blueprint.removeListener(this);
		// Clearing the contributor stops any further direct-host answers from this instance.
		CommunicationsServices.setDirectHostsContributor(null);
	}

	private synchronized void invalidateHosts() {
		hosts = null;
		generation++;
	}
	
	@Override
	public void lazyBlueprintRequirementAdded(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		invalidateHosts();
	}

	@Override
	public void lazyBlueprintRequirementChanged(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		invalidateHosts();
	}

	@Override
	public void lazyBlueprintRequirementRemoved(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		invalidateHosts();
	}

	@Override
	public void lazyBlueprintStructuralChange(LazyBlueprint lazyBlueprint) {
		invalidateHosts();
	}
}
