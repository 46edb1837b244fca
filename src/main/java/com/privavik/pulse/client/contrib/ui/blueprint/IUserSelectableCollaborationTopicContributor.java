package com.privavik.pulse.client.contrib.ui.blueprint;

/**
 * A collaboration topic whose pending changes the user selects item by item, in a
 * pending-changes group of the topic's id.
 */
public interface IUserSelectableCollaborationTopicContributor extends ICollaborationTopicContributor {

	/** How the topic's pending-changes group is shown; a new instance, never null. */
	PendingChangesPresentationDefinition getPresentation();
}
