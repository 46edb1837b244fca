package com.privavik.pulse2.common.ui.providers;

/**
 * Told by an update-site content provider when a site's contents have been loaded.
 */
public interface IUpdateSiteLoadListener {

	/**
	 * Called on the UI thread, after the viewer was refreshed, with the tree element of the site
	 * whose contents (or load error) are now available.
	 */
	void updateSiteLoaded(Object element);
}
