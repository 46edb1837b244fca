package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import org.eclipse.core.runtime.preferences.IExportedPreferences;

/**
 * Placeholder for tracking the deltas between loading a blueprint and saving.
 */
class PreferencesDeltas {

	private IExportedPreferences persisted;
	private IExportedPreferences changed;

	/**
	 * Record the persisted and changed preferences to compare.
	 * @param persisted
	 * @param changed
	 */
	public PreferencesDeltas(
			IExportedPreferences persisted,
			IExportedPreferences changed 
				) {
		// Stores both references as given, with no copy; either may be null, and nothing here
		// compares them.
		this.persisted = persisted;
		this.changed = changed;
	}
}
