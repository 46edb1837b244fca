package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.Collection;

import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A collaboration topic: one kind of profile setting (software, launch settings, preferences,
 * ...) that members share, with the section that manages it. Contributed to the extension point
 * {@value CollaborationTopicContributorService#EXTENSION_POINT_ID}, which creates it and hands
 * it its configuration element.
 */
public interface ICollaborationTopicContributor extends IExecutableExtension {

	/** The topic's id; it is also the id of the topic's pending-changes group. */
	String getId();

	/** The topic's display name. */
	String getTopicName();

	/** Returns true when the topic's pending changes are shown like managed changes. */
	boolean isManaged();

	/** The number of the topic's items that the requirement holds; 0 if it is not the topic's. */
	int getApplicableRequirementCount(ClientBlueprintRequirement requirement);

	/** The number of the topic's items that the blueprint holds in the given scopes. */
	int getApplicableCount(LazyBlueprint blueprint, Collection<ClientBlueprintRequirementScope> scopes);

	/** A short text of what the blueprint shares and keeps personal in this topic, e.g. "2 shared". */
	String getSharingLabel(LazyBlueprint blueprint);

	/** Creates a new section that manages the topic's settings of the form's blueprint. */
	BlueprintAwareSectionPart createSectionPart(Composite parent, FormToolkit toolkit);
}
