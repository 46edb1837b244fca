/*
 * Configures the inherited sharing action as "Share" with an up-arrow icon, naming PERSONAL as the
 * scope the selected software leaves and SHARED as the scope it enters. It mirrors the
 * stop-sharing action with the two scopes swapped and the promote flag set.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.actions;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

public class PromoteSoftwareAction extends SharingSoftwareAction {

    public PromoteSoftwareAction(
                                  IUpdatingBlueprintModelProvider blueprintModelProvider) {
        super( "Share", blueprintModelProvider );
        setImageDescriptor( CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Uparrow12.png") );
    }

    @Override
    protected ClientBlueprintRequirementScope getSourceScope() {
        return ClientBlueprintRequirementScope.PERSONAL;
    }
    
    @Override
    protected ClientBlueprintRequirementScope getTargetScope() {
        return ClientBlueprintRequirementScope.SHARED;
    }

    @Override
    protected boolean isPromote() {
        return true;
    }

}
