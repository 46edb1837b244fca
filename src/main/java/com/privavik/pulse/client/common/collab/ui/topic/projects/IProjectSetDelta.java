/*
 * Describes one change to a project set: the text shown for an event type, the changed definition,
 * and a selectable item built inside a given group.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

public interface IProjectSetDelta {

    public String getSelectableItemText(int eventType);

    public Object getDefinition();

    public ClientBlueprintSelectableItem createSelectableItem(ClientBlueprintSelectableGroup group);

}
