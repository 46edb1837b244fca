/*
 * Lists the software recently added to the blueprint input, as reported by the current
 * RecentUserSoftwareService for that blueprint and its catalog. inputChanged loads the catalog,
 * and getElements returns an empty array until a catalog is present or when the input is not a
 * LazyBlueprint.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.common.collab.ui.tab.overview.RecentUserSoftwareService;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class RecentSoftwareContentProvider implements IStructuredContentProvider {

	/**
	 * Catalog of the latest distinct blueprint input; null before any input arrives and after a
	 * failed load.
	 */
	private ClientCatalog catalog;

	@Override
	public Object[] getElements(Object inputElement) {
		if( catalog == null ) {
			return new Object[0];
		}
		if( inputElement instanceof LazyBlueprint ) {
			LazyBlueprint blueprint = (LazyBlueprint) inputElement;
			// The service is looked up on each call and is given the catalog loaded for the latest
			// distinct input, not one read from this inputElement.
			return RecentUserSoftwareService.getCurrent().getRecentlyAddedSoftware(blueprint, this.catalog).toArray();
		}
		return new Object[0];
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The catalog is loaded once per distinct input. A failed load is logged and leaves no
		// catalog, so no elements are listed.
		if( newInput != null && !newInput.equals(oldInput) ) {
			// Any non-null new input is expected to be a LazyBlueprint here.
			LazyBlueprint blueprint = (LazyBlueprint) newInput;
			try {
				this.catalog = blueprint.getCatalog();
			} catch (CoreException e) {
				this.catalog = null;
				Logger.getLogger(LazyBlueprintRequiredSoftware.class.getName()).log(Level.SEVERE, "Error retrieving catalog", e); //$NON-NLS-1$
			}
		}
	}

}
