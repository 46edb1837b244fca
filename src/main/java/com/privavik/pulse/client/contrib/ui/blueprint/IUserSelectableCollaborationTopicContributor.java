package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A collaboration topic whose pending changes the user selects item by item, in a
 * pending-changes group of the topic's id.
 */
public interface IUserSelectableCollaborationTopicContributor extends ICollaborationTopicContributor {

	/** How the topic's pending-changes group is shown; a new instance, never null. */
	PendingChangesPresentationDefinition getPresentation();

	/** The items of the topic's group (parentGroup) that applying the blueprint would change. */
	Set<ClientBlueprintSelectableItem> createSelectableItems(LazyBlueprint blueprint,
			ClientBlueprintSelectableGroup parentGroup, IProgressMonitor monitor);

	/** Applies the selected items of the topic's group. */
	IStatus applySelectableItems(Collection<ClientBlueprintSelectableItem> items, IProgressMonitor monitor);
}
