/*
 * Configures the inherited sharing action as "Stop Sharing" with a down-arrow icon, naming SHARED
 * as the scope the selected software leaves and PERSONAL as the scope it enters. It changes
 * behaviour only through the overridden scope hooks and the demote flag, which the superclass
 * reads.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.actions;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

public class DemoteSoftwareAction extends SharingSoftwareAction {

    public DemoteSoftwareAction(
                                  IUpdatingBlueprintModelProvider blueprintModelProvider) {
        super( "Stop Sharing", blueprintModelProvider );
        setImageDescriptor( CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Downarrow12.png") );
    }

    @Override
    protected ClientBlueprintRequirementScope getSourceScope() {
        return ClientBlueprintRequirementScope.SHARED;
    }

    @Override
    protected ClientBlueprintRequirementScope getTargetScope() {
        return ClientBlueprintRequirementScope.PERSONAL;
    }

    @Override
    protected boolean isDemote() {
        return true;
    }


}
