/*
 * Search filter for a tree of update sites, installable units and catalog software. select passes
 * everything while search results are hidden or no search words are set. Otherwise it first keeps
 * any element that has at least one matching child, found by recursing through the viewer's
 * content provider. It then unwraps wrappers and groups and matches each word against text chosen
 * by element type. Roots, categories, custom categories and buckets stay visible only through
 * matching children. The viewer must be a TreeViewer with an ITreeContentProvider.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.common.collab.ui.internal.SearchViewFilter;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogPublicSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.launcher.ui.providers.SoftwareContentProvider;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.GroupedInstallableUnitHolder;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class BrowseSoftwareTreeSearchViewFilter extends SearchViewFilter {

    private boolean showSearchResults = false;

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        
        if (!showSearchResults) {
            return true;
        }
        
        if (getSearchWords() == null)
            return true;

        // Checked before the element's own text, so a group stays visible when a descendant
        // matches; because the check calls select, every level below is searched the same way.
        if (checkGroupAndChildren(element, viewer)) {
            return true;
        }

        if (element instanceof LightweightTreeWrapper) {
            // Wrappers are replaced by their model, and grouped holders by one representative
            // item, and that item is what gets matched.
            element = ((LightweightTreeWrapper) element).getModel();
        }

        if (element instanceof GroupedInstallableUnitHolder) {
            element = ((GroupedInstallableUnitHolder) element).getAnyItem();
        }

        if (element instanceof ClientCatalogPublicSite) {
            ClientCatalogPublicSite site = (ClientCatalogPublicSite) element;
            String name = site.getName();
            if (name != null)
                name = name.toLowerCase();

            // Every word must occur in the lowercased name or the unencoded URI. For the words
            // site and 8080, a site named Site whose URI contains 8080 passes, but one missing
            // word rejects it.
            for (String searchWord : getSearchWords()) {
                if (((name != null && name.contains(searchWord)) ||
                     (site.getURI() != null && URIUtil.toUnencodedString(
                                site.getURI()).contains(searchWord)))) {
                    continue;
                }
                return false;
            }
            return true;
        } else if (element instanceof ClientBlueprintUpdateSite) {
            ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) element;
            String name = site.getAlias();
            if (name != null)
                name = name.toLowerCase();

            // Same rule as for public sites, using the alias and the update-site URI.
            for (String searchWord : getSearchWords()) {
                if (((name != null && name.contains(searchWord)) ||
                     (site.getUpdateSiteURI() != null && URIUtil.toUnencodedString(
                                site.getUpdateSiteURI()).contains(searchWord)))) {
                    continue;
                }
                return false;
            }
            return true;
        } else if (element instanceof IInstallableUnit) {
            IInstallableUnit iu = (IInstallableUnit) element;
            // The id is matched as is, while the localized name is lowercased first.
            String id = iu.getId();
            String name = IULicenseAndPropertyHelper.getIUProperty(iu,
                    IInstallableUnit.PROP_NAME, PropertyServices.getDefinedLocale());
            if (name != null)
                name = name.toLowerCase();
            for (String searchWord : getSearchWords()) {
                if (id.contains(searchWord) ||
                        (name != null && name.contains(searchWord))) {
                    continue;
                }
                return false;
            }
            return true;
        } else if (element instanceof ClientCatalogSoftware) {
            ClientCatalogSoftware data = (ClientCatalogSoftware) element;
            // Software whose title or description contains every word falls through to true; one
            // missing word returns false, and a null description is treated as empty.
            String name = data.getTitle().toLowerCase();
            String description = data.getDescription();
            if (description == null)
                description = ""; //$NON-NLS-1$
            else
                description = description.toLowerCase();
            for (String searchWord : getSearchWords()) {
                if (name.indexOf(searchWord) == -1
                        && description.indexOf(searchWord) == -1) {
                    return false;
                }
            }
        } else if (element instanceof ClientCatalogRoot) {
            // Container nodes reaching this point had no matching child, so they are hidden.
            return false;
        } else if (element instanceof ClientCatalogCategory) {
            return false;
        } else if (element instanceof CustomUpdateSiteCategory) {
            return false;
        } else if (element instanceof SoftwareContentProvider.Bucket) {
            return false;
        }
        // Any other element type is kept.
        return true;
    }

    /**
     * Casts the viewer to TreeViewer and its content provider to ITreeContentProvider, then stops
     * at the first child that select accepts; a null children array counts as no match.
     */
    private boolean checkGroupAndChildren(Object element, Viewer viewer) {
        TreeViewer treeViewer = (TreeViewer) viewer;
        ITreeContentProvider contentProvider = (ITreeContentProvider) treeViewer
                .getContentProvider();
        Object[] children = contentProvider.getChildren(element);
        if (children == null)
            return false;

        boolean show = false;

        for (int i = 0; i < children.length; i++) {
            boolean elementResult = select(viewer, element, children[i]);
            if (elementResult) {
                show = true;
                break;
            }
        }
        return show;
    }

    public void showSearchResults() {
        showSearchResults = true;
    }

    public void hideSearchResults() {
        showSearchResults = false;
    }
    
    public boolean getShowSearchResults() {
        return showSearchResults;
    }
    
}
