package com.privavik.pulse.client.common.collab.ui;

/**
 * A listener that is notified when a user is refreshed on supplied objects.
 */
public interface IUserRefreshedListener {

    /**
     * Called by refreshCurrentUser after the current user has been refreshed.
     */
    void userRefreshed();
}
