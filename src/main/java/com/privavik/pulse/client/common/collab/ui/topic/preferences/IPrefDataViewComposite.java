package com.privavik.pulse.client.common.collab.ui.topic.preferences;

/**
 * Composite wrapper so the Property and Group tabs can have actions set up
 * for them if they're active
 * 
 *
 */
public interface IPrefDataViewComposite {
	/**
	 * Set up the UI actions for the various Tab
	 * @param actions
	 */
	void setActions( IPreferencesAction[] actions );
}
