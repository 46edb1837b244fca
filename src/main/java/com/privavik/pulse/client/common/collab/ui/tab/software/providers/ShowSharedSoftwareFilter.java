/*
 * Shows every element or hides every element, depending only on whether the blueprint currently
 * returned by the provider exposes its shared scope. The blueprint is fetched again on each select
 * call, and the element itself is never examined.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ShowSharedSoftwareFilter extends ViewerFilter {

	private IBlueprintModelProvider provider;

	public ShowSharedSoftwareFilter(IBlueprintModelProvider provider) {
		this.provider = provider;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (doesBlueprintShowShared()) {
			return true;
		}
		return false;
	}
	
private boolean doesBlueprintShowShared() {
	LazyBlueprint lbp = provider.getModelBlueprint();
	// With no blueprint loaded, every row is hidden.
	if (lbp == null) {
		return false;
	}
	return lbp.isSharedScopeExposed();
}
}
