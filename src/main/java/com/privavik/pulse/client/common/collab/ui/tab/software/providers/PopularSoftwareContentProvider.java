/*
 * Lists the catalog software entries named in a property of the blueprint input. inputChanged
 * loads the catalog from the blueprint, and getElements reads the ID list from the blueprint's
 * property scope, splits it on "::" and looks each ID up in that catalog. Without a catalog,
 * without the property, or for a non-blueprint input, the viewer gets an empty array.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.properties.PropertyServices;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class PopularSoftwareContentProvider implements
		IStructuredContentProvider {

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
			// The null default means a missing property yields no elements rather than an error.
			String popularIDs = PropertyServices.getStringProperty( "com.privavik.pulse.client.popular.software.ids", ((LazyBlueprint) inputElement).getPropertyScope(), null );
			if( popularIDs == null ) {
				return new Object[0];
			}
			// A HashSet is used, so duplicate IDs give one row and the array order does not follow
			// the property; IDs missing from the catalog are skipped, so "a::b::a" with only a and
			// b in the catalog yields two elements.
			Set<ClientCatalogSoftware> popularSoftware = new HashSet<ClientCatalogSoftware>();
			for (String id : popularIDs.split("::")) {
				ClientCatalogSoftware software = this.catalog.getSoftwareBySoftwareID(id);
				if( software != null ) {
					popularSoftware.add( software );
				}
			}
			return popularSoftware.toArray();
		}
		return new Object[0];
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The catalog is reloaded only when the input actually changes. After a CoreException no
		// catalog is left, so no elements are listed.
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
