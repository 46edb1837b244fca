package com.privavik.pulse.client.contrib.ui.provisional.blueprint;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Finds requirements of given kinds in a blueprint.
 */
public class LazyBlueprintRequirementsService {

	private LazyBlueprintRequirementsService() {
	}

	/** Returns true when the scope holds an update site with this URI. */
	public static boolean containsUpdateSiteRequirementAtScope(URI uri, LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope) {
		return getUpdateSiteRequirementAtScope(uri, blueprint, scope) != null;
	}

	/** The update site with this URI in the scope, or null. */
	public static ClientBlueprintUpdateSite getUpdateSiteRequirementAtScope(URI uri, LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope) {
		for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(scope)) {
			if (requirement instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) requirement;
				if (uri.equals(site.getUpdateSiteURI()))
					return site;
			}
		}
		return null;
	}

	/**
	 * The update sites of the scope, each site (URI and alias) once, in a new set the caller may
	 * change.
	 */
	public static SortedSet<ClientBlueprintRequirement> getCollapsedUpdateSiteRequirements(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope) {
		SortedSet<ClientBlueprintRequirement> result = new TreeSet<ClientBlueprintRequirement>();
		Set<String> seen = new HashSet<String>();
		for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(scope)) {
			if (requirement instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) requirement;
				if (seen.add(site.getUpdateSiteURI() + "::" + site.getAlias())) //$NON-NLS-1$
					result.add(site);
			}
		}
		return result;
	}

	/** The related software of all scopes; empty when there is none. */
	public static SortedSet<ClientBlueprintRequirement> getRelatedSoftwareRequirements(LazyBlueprint blueprint) {
		SortedSet<ClientBlueprintRequirement> result = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : blueprint.getMergedRequirements()) {
			if (requirement instanceof ClientBlueprintRelatedSoftware)
				result.add(requirement);
		}
		return result;
	}
}
