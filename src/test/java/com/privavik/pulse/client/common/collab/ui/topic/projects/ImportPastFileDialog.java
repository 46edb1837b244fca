package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.io.File;

import org.eclipse.jface.action.IAction;

/**
 * Runs the section's Import... action past its native file dialog, which a test cannot fill: with
 * the file, into the set that run() picks (shared when it may be changed, else personal).
 */
public class ImportPastFileDialog {

	public static void importFile(IAction action, File file) {
		ImportAction importAction = (ImportAction) action;
		TeamProjectSetDefinition resolvedSet = importAction.getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED)
				? importAction.section.getSharedTeamProjectSet() : importAction.section.getPersonalTeamProjectSet();
		importAction.importProjectSet(resolvedSet, file);
	}
}
