/*
 * Lists the optional capabilities of a required-software input, each wrapped in a
 * LazyBlueprintCatalogSoftwareRequiredCapability. Wrappers are cached by capability name for the
 * provider's lifetime, so repeated getElements calls return the same wrapper objects. inputChanged
 * and dispose leave the cache untouched, and any other input type yields an empty array.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintCatalogSoftwareRequiredCapability;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class RelatedSoftwareContentProvider implements
		IStructuredContentProvider {

	/**
	 * Keyed by capability name and never cleared here, so the cache grows with each new name and a
	 * wrapper made for one input is reused for another input's capability of the same name.
	 */
	private Map<String,LazyBlueprintCatalogSoftwareRequiredCapability> nameToWrapper;
	
	public RelatedSoftwareContentProvider() {
		this.nameToWrapper = new HashMap<String,LazyBlueprintCatalogSoftwareRequiredCapability>();
	}
	
	@Override
	public Object[] getElements(Object inputElement) {
		if( inputElement instanceof LazyBlueprintRequiredSoftware ) {
			return wrap(((LazyBlueprintRequiredSoftware) inputElement).getOptionalCapabilities());
		}
		return new Object[0];
	}

	private Object[] wrap(Set<ClientCatalogSoftwareRequiredCapability> optionalCapabilities) {
		// A null capability set gives an empty array rather than an exception.
		if( optionalCapabilities == null ) {
			return new Object[0];
		}
		// Two capabilities that share a name get the same wrapper object, so the set keeps them as
		// one row.
		Set<LazyBlueprintCatalogSoftwareRequiredCapability> collection = new HashSet<LazyBlueprintCatalogSoftwareRequiredCapability>();
		for( ClientCatalogSoftwareRequiredCapability element : optionalCapabilities ) {
			collection.add(getWrapper(element));
		}
		return collection.toArray();
	}

	private LazyBlueprintCatalogSoftwareRequiredCapability getWrapper( ClientCatalogSoftwareRequiredCapability source ) {
		// The first capability seen under a name becomes the wrapper's source; later capabilities
		// with the same name get that same wrapper.
		LazyBlueprintCatalogSoftwareRequiredCapability capability = this.nameToWrapper.get(source.getName());
		if( capability != null ) {
			return capability;
		}
		capability = new LazyBlueprintCatalogSoftwareRequiredCapability(source);
		this.nameToWrapper.put(source.getName(), capability);
		return capability;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
