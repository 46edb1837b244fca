/*
 * Search filter for a flat list of catalog software. While search results are on and search words
 * are set, a software element passes only if every word occurs in its lowercased title or
 * description. The show and hide methods toggle matching without removing the filter from the
 * viewer.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.common.collab.ui.internal.SearchViewFilter;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.eclipse.jface.viewers.Viewer;

public class BrowseSoftwareTableSearchViewFilter extends SearchViewFilter {

    private boolean showSearchResults = false;
    
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (!showSearchResults) {
            return true;
        }
        if (getSearchWords() == null)
            return true;

        if (element instanceof ClientCatalogSoftware) {
            ClientCatalogSoftware data = (ClientCatalogSoftware) element;
            // Title and description are lowercased here, while the words are compared exactly as
            // getSearchWords returns them.
            String name = data.getTitle().toLowerCase();
            String description = data.getDescription();
            // A null description counts as empty, so only the title can match.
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
        }
        // Elements that are not software always pass.
        return true;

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
