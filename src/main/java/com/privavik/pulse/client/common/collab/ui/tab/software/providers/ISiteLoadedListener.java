/*
 * Callback interface whose siteLoaded method receives the UpdateSiteReference of a site that has
 * been loaded.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse2.client.common.launcher.model.UpdateSiteReference;

public interface ISiteLoadedListener {
    public void siteLoaded(UpdateSiteReference siteReference);
}
