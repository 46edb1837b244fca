/*
 * Viewer filter that hides every ClientBlueprintUpdateSite element and lets all other elements
 * through, whatever the viewer or parent.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class BaseUpdateSiteFilter extends ViewerFilter {
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof ClientBlueprintUpdateSite) {
			return false;
		}
		return true;
	}
}
