package com.privavik.pulse.client.common.collab.ui.updatesitelibrary;

import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Orders update sites and library folders by their labels, with the placeholder row shown while
 * they are fetched first.
 */
public class UpdateSitesComparator extends ViewerComparator {

	private final Object processingElement;

	/**
	 * @param processingElement the placeholder row of the viewer's content provider
	 */
	public UpdateSitesComparator(Object processingElement) {
		this.processingElement = processingElement;
	}

	@Override
	public int category(Object element) {
		return element == processingElement ? 0 : 1;
	}
}
