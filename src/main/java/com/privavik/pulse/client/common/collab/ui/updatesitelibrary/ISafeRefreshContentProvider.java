package com.privavik.pulse.client.common.collab.ui.updatesitelibrary;

/**
 * Lets each caller mark when it starts and stops refreshing a viewer.
 */
public interface ISafeRefreshContentProvider {
	
	/**
	 * Sets the refreshing state on behalf of the given source.
	 * 
	 * @param refreshing
	 * @param source
	 */
	void setRefreshing(boolean refreshing, Object source);

}
