/*
 * A blueprint tab whose contents come from a new OverviewTabFormPart each time createFormPart is
 * called.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;

public class OverviewTab extends AbstractClientBlueprintTab {

    @Override
    public ClientBlueprintTabFormPart createFormPart() {
        return new OverviewTabFormPart();
    }

}
