package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A topic whose items are counted per requirement by
 * {@link #getApplicableRequirementCount(ClientBlueprintRequirement)}. Its id is the
 * <code>id</code> attribute of its contribution.
 */
public abstract class AbstractCollaborationTopicContributor implements ICollaborationTopicContributor {

	private String id;

	public AbstractCollaborationTopicContributor() {
	}

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
			throws CoreException {
		id = config.getAttribute("id"); //$NON-NLS-1$
	}

	public String getId() {
		return id;
	}

	/** False: the topic's changes are chosen item by item. */
	public boolean isManaged() {
		return false;
	}

	/** Sums {@link #getApplicableRequirementCount} over the requirements of the scopes. */
	public int getApplicableCount(LazyBlueprint blueprint, Collection<ClientBlueprintRequirementScope> scopes) {
		int count = 0;
		for (ClientBlueprintRequirementScope scope : scopes) {
			for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(scope))
				count += getApplicableRequirementCount(requirement);
		}
		return count;
	}

	/** "N shared / M personal", "N shared", "M personal" or "" when there is nothing. */
	public String getSharingLabel(LazyBlueprint blueprint) {
		int sharedCount = getApplicableCount(blueprint, Arrays.asList(ClientBlueprintRequirementScope.SHARED));
		int personalCount = getApplicableCount(blueprint, Arrays.asList(ClientBlueprintRequirementScope.PERSONAL));
		if (sharedCount > 0 && personalCount > 0)
			return sharedCount + " shared / " + personalCount + " personal";
		else if (sharedCount > 0)
			return sharedCount + " shared";
		else if (personalCount > 0)
			return personalCount + " personal";
		return "";
	}
}
