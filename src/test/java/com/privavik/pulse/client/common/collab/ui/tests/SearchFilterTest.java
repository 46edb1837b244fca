/*
 * Checks BrowseSoftwareTableSearchViewFilter.select against one catalog entry, both with search
 * results shown and without.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.tab.software.providers.BrowseSoftwareTableSearchViewFilter;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The browse lists' search: every word must occur in the title or the description, in any case. */
class SearchFilterTest {

	private static final ClientCatalogSoftware VIEWER = new ClientCatalogSoftware(2, "Example Viewer", //$NON-NLS-1$
			"A viewer for the files of example projects. It works with Example Tools.", null, true, //$NON-NLS-1$
			Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), Collections.emptySet());

	/**
	 * A fresh filter is made per call, and select is given a null viewer and parent.
	 */
	private static boolean shows(String words, Object element) {
		BrowseSoftwareTableSearchViewFilter filter = new BrowseSoftwareTableSearchViewFilter();
		filter.setSearchText(words);
		filter.showSearchResults();
		return filter.select(null, null, element);
	}

	@Test
	void everyWordMustMatchTheTitleOrTheDescription() {
		// VIEWER matches Viewer in the title despite case, and tools matches Tools in the
		// description.
		assertTrue(shows("VIEWER tools", VIEWER)); //$NON-NLS-1$
		// viewer matches but editor occurs nowhere, so the entry is hidden.
		assertFalse(shows("viewer editor", VIEWER)); //$NON-NLS-1$
	}

	@Test
	void showsEverythingUntilSearchResultsAreShown() {
		BrowseSoftwareTableSearchViewFilter filter = new BrowseSoftwareTableSearchViewFilter();
		filter.setSearchText("editor"); //$NON-NLS-1$
		// showSearchResults was never called, so the non-matching word editor still lets the entry
		// through.
		assertTrue(filter.select(null, null, VIEWER));
	}
}
