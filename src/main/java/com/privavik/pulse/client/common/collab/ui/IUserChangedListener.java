package com.privavik.pulse.client.common.collab.ui;

/**
 * A listener that is notified when the user is changed on supplied objects.
 */
public interface IUserChangedListener {

	/**
	 * Receives the id of the newly active user as an int.
	 */
	void userChanged(int newUser);
}
