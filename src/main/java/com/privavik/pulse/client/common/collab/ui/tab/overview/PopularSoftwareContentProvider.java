/*
 * Supplies the rows of a JFace structured viewer whose input is a LazyBlueprint, as
 * LazyBlueprintClientCatalogSoftware wrappers built from that blueprint's client catalog.
 * inputChanged fetches and caches the catalog, and getElements later reads it in one of two modes
 * chosen by a flag: every software entry from the catalog's unfiltered roots, or only the entries
 * named in a popular-software property. With no cached catalog, or an input that is not a
 * LazyBlueprint, the viewer gets an empty array.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.properties.PropertyServices;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class PopularSoftwareContentProvider implements
		IStructuredContentProvider {

	/**
	 * Set by inputChanged; null until a blueprint is loaded or after loading failed, and while
	 * null both modes return no rows.
	 */
	private ClientCatalog catalog;
	/**
	 * Chooses the mode read by getElements, with false meaning popular software; a change only
	 * shows on the next getElements call.
	 */
	private boolean showCatalog = false;
	
	
	public PopularSoftwareContentProvider() {
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof LazyBlueprint) {
			LazyBlueprint blueprint = (LazyBlueprint) inputElement;
			if(showCatalog) {
				return getCatalogSoftware(blueprint);
			} else {
				return getPopularSoftware(blueprint);
			}
			
		} else
			return new Object[0];
	}

	private Object[] getCatalogSoftware(LazyBlueprint blueprint) {
		if(catalog == null) {
			return new Object[0];
		}
		// A HashSet drops wrappers that compare equal, and its toArray gives no fixed order, so
		// rows do not follow catalog order.
		Set set = new HashSet();
		
		for(Iterator rootIterator = catalog.getRoots().iterator(); rootIterator.hasNext(); ) {
			ClientCatalogRoot next = (ClientCatalogRoot) rootIterator.next();
			// Roots with a non-empty visibility filter are left out entirely; a null or empty
			// filter counts as visible.
			if(next.getVisibilityFilter() != null && next.getVisibilityFilter().length()>0) {
				continue;
			}
			for(Iterator categoryIterator = next.getCategories().iterator(); categoryIterator.hasNext(); ) {
				ClientCatalogCategory nextCategory = (ClientCatalogCategory) categoryIterator.next();
				
				for(Iterator softwareIterator = nextCategory.getSoftware().iterator(); softwareIterator.hasNext(); ) {
					ClientCatalogSoftware nextSoftware = (ClientCatalogSoftware) softwareIterator.next();
					set.add(LazyBlueprintClientCatalogSoftware.getWrapper(blueprint, nextSoftware));
				}
			}
		}
		return set.toArray();
	}

	private Object[] getPopularSoftware(LazyBlueprint blueprint) {
		if(catalog == null) {
			return new Object[0];
		}
		
		String popularSoftwareConfig = PropertyServices.getStringProperty(
                "com.privavik.pulse.client.popular.software.ids",
                blueprint.getPropertyScope(), null);

		if(popularSoftwareConfig == null) {
			// no popular software defined
			return new Object[0];
		}
		
		Set set = new HashSet();
		// The property holds ids joined by "::", so "a::b" yields "a" and "b"; an id the catalog
		// does not know returns null and is skipped below.
		String[] softwareIds = popularSoftwareConfig.split("::");
		for (String softwareId : softwareIds) {
			ClientCatalogSoftware catalogSoftware = catalog.getSoftwareBySoftwareID(softwareId);
			if(catalogSoftware != null) {
				set.add(LazyBlueprintClientCatalogSoftware.getWrapper(blueprint, catalogSoftware));
			}
		}
		return set.toArray();
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The catalog is reloaded only when the input really changes. If loading throws, no
		// catalog is left, so an empty list is returned.
		if(newInput != null && !newInput.equals(oldInput)) {
			// The new input must be a LazyBlueprint, since it is cast without a check.
			LazyBlueprint blueprint = (LazyBlueprint)newInput;
			try {
				catalog = blueprint.getCatalog();
			} catch (CoreException e) {
				catalog = null;
				Logger logger = Logger.getLogger(getClass().getName());
				logger.log(Level.SEVERE, "Could not get catalog", e);
			}
		}
		
	}

	public void showCatalog() {
		showCatalog = true;
	}

	public void showPopular() {
		showCatalog = false;
	}

}
