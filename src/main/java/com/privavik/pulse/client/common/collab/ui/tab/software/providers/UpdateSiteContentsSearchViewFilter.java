/*
 * Filters the update-site tree by the current search words. An element is kept when there are no
 * words, when any descendant matches, or when it matches itself. A site matches if each word
 * appears in its alias or unencoded URI; a unit matches if each word appears in its id or
 * localized name. Catalog categories and buckets stay visible only through matching descendants,
 * and all other element types pass.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.common.collab.ui.internal.SearchViewFilter;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.launcher.ui.providers.SoftwareContentProvider;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.providers.GroupedInstallableUnitHolder;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class UpdateSiteContentsSearchViewFilter extends SearchViewFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (getSearchWords() == null)
			return true;

		// select and checkGroupAndChildren call each other, so a match at any depth keeps every
		// ancestor visible. Children are checked before the element is unwrapped.
		if (checkGroupAndChildren(element, viewer))
			return true;

		if (element instanceof LightweightTreeWrapper)
			element = ((LightweightTreeWrapper) element).getModel();
		if (element instanceof GroupedInstallableUnitHolder)
			element = ((GroupedInstallableUnitHolder) element).getAnyItem();

		if (element instanceof ClientBlueprintUpdateSite) {
			ClientBlueprintUpdateSite client = (ClientBlueprintUpdateSite) element;
			String alias = client.getAlias();
			// Alias and name are lowercased before comparison, while the id and URI are compared
			// as they are.
			if (alias != null)
				alias = alias.toLowerCase();
			for (String word : getSearchWords()) {
				// One word found in neither the alias nor the URI rejects the site. For example,
				// the words "core" and "tools" both occur in the alias "core tools site", so that
				// site is kept.
				if ((alias == null || !alias.contains(word))
						&& (client.getUpdateSiteURI() == null || !URIUtil
								.toUnencodedString(client.getUpdateSiteURI())
								.contains(word)))
					return false;
			}
			return true;
		} else if (element instanceof IInstallableUnit) {
			final IInstallableUnit iu = (IInstallableUnit) element;
			String id = iu.getId();
			String name = IULicenseAndPropertyHelper.getIUProperty(iu,
					"org.eclipse.equinox.p2.name", PropertyServices.getDefinedLocale());
			if (name != null)
				name = name.toLowerCase();
			for (String word : getSearchWords()) {
				if (!id.contains(word))
					if (name == null || !name.contains(word))
						return false;
			}
			return true;
		} else if (element instanceof ClientCatalogCategory)
			return false;
		else if (element instanceof SoftwareContentProvider.Bucket)
			return false;
		else
			return true;
	}

	private boolean checkGroupAndChildren(Object element,
			Viewer viewer) {
		// Requires a TreeViewer whose content provider is an ITreeContentProvider; any other
		// viewer fails the casts.
		ITreeContentProvider provider = (ITreeContentProvider) ((TreeViewer) viewer)
				.getContentProvider();
		Object[] children = provider.getChildren(element);
		// A null child array counts as a leaf with no matching descendants.
		if (children == null)
			return false;
		for (int i = 0; i < children.length; i++)
			if (select(viewer, element, children[i]))
				return true;
		return false;
	}
}
