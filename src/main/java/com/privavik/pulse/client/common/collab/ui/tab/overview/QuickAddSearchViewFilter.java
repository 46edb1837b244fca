package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.common.collab.ui.internal.SearchViewFilter;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.eclipse.jface.viewers.Viewer;

/**
 * Filter class used to filter for the search view of the quick-add popular
 * plug-ins.
 */
public class QuickAddSearchViewFilter extends SearchViewFilter {

	/**
	 * Checks whether every search word occurs in the title or description of
	 * the given software.
	 * 
	 * @param viewer
	 *            the viewer.
	 * @param parentElement
	 *            the parent element.
	 * @param element
	 *            the software to test
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Without search words nothing is filtered; every element passes.
		if (getSearchWords() == null) {
			return true;
		}

		if (element instanceof ClientCatalogSoftware) {
			ClientCatalogSoftware css = (ClientCatalogSoftware) element;
			String title = css.getTitle().toLowerCase();
			String description = css.getDescription();
			if (description == null) {
				description = "";
			} else {
				description = description.toLowerCase();
			}

			boolean found = true;
			for (String word : getSearchWords()) {
				// Every search word must occur in the title or the description; e.g. with words A
				// and B, an entry containing only A is hidden.
				if (!(title.indexOf(word) != -1 || description.indexOf(word) != -1)) {
					found = false;
					break;
				}
			}
			return (found);
		}
		// Elements that are not catalog software always pass.
		return true;
	}

}
