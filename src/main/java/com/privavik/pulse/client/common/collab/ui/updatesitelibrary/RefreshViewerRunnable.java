/*
 * Refreshes a tree viewer while marking the content provider as refreshing, with this runnable as
 * the source; the finally block clears the mark even when the refresh throws.
 */
package com.privavik.pulse.client.common.collab.ui.updatesitelibrary;

import org.eclipse.jface.viewers.TreeViewer;

public class RefreshViewerRunnable implements Runnable {
	
	private final TreeViewer viewer;
	private final ISafeRefreshContentProvider contentProvider;
	
	public RefreshViewerRunnable(TreeViewer viewer, ISafeRefreshContentProvider contentProvider) {
		this.viewer = viewer;
		this.contentProvider = contentProvider;
	}

	public void run() {
		this.contentProvider.setRefreshing(true, RefreshViewerRunnable.this);
		try {
			viewer.refresh();
		} finally {
			this.contentProvider.setRefreshing(false, RefreshViewerRunnable.this);			
		}
	}

}
