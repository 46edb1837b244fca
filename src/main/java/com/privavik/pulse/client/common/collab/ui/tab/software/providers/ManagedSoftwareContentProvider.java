/*
 * Supplies a JFace structured viewer with the children of a software category that is built around
 * the viewer's blueprint input and the scope given at construction. inputChanged rebuilds the
 * category on every input change, getElements returns its children, and contentElementsUpdated
 * asks it to refresh them. Until a blueprint input arrives, or for any other input, the viewer
 * gets an empty array.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintSoftwareCategory;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ManagedSoftwareContentProvider implements
		IStructuredContentProvider {

	private ClientBlueprintRequirementScope scope;
	private LazyBlueprintSoftwareCategory category;
	
	public ManagedSoftwareContentProvider(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}
	
	@Override
	public Object[] getElements(Object inputElement) {
		if( category != null ) {
			return category.getChildren().toArray();
		}
		return new Object[0];
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Cleared first so that a null or non-blueprint input drops the category built for the
		// previous input.
		category = null;
		if( newInput instanceof LazyBlueprint ) {
			LazyBlueprint blueprint = (LazyBlueprint) newInput;
			category = new LazyBlueprintSoftwareCategory( blueprint, scope );
		}
	}

	public void contentElementsUpdated() {
		if( category != null ) {
			category.refreshChildren();
		}
	}
	
}
