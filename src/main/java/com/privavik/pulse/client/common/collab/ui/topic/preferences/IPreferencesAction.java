package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Interface used by PreferencesWizardPageComposite to call
 * back into an action. This is needed because each action will
 * need to know certain runtime selection information.
 * 
 *
 */
public interface IPreferencesAction {
	
	/**
	 * Update the action's selection information
	 * @param selection the current TREE selection
	 * @param active the active blueprint in play
	 * @param preferencesWrapper the preferences wrapper updated by the action
	 */
	void updateSelection(
			IStructuredSelection selection,
			LazyBlueprint active,
			PreferencesWrapper preferencesWrapper
			);
}
