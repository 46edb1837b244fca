/*
 * Contributes the Projects and Working Sets topic: it creates a ProjectSetSectionPart on a given
 * parent and builds a summary label counting managed items per scope. ID also names the
 * pending-change group the section refreshes. The requirement-count and requirement-set queries
 * return fixed values (0 and null), and isManaged reports false.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ICollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

@SuppressWarnings("restriction")
public class ProjectsTopicContributor implements
		ICollaborationTopicContributor {
	
	/**
	 * ProjectSetSectionPart passes this to refreshGroup to select this topic's pending changes.
	 */
	public static final String ID = "com.privavik.pulse.client.common.collab.ui.topic.projects";

	public BlueprintAwareSectionPart createSectionPart(Composite parent,
			FormToolkit toolkit) {
		return new ProjectSetSectionPart(parent, toolkit);
	}

	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
	}

	public int getApplicableCount(LazyBlueprint object,
			Collection<ClientBlueprintRequirementScope> scopes) {
		return 0;
	}

	public int getApplicableRequirementCount(ClientBlueprintRequirement requirement) {
		return 0;
	}

	public Set<ClientBlueprintRequirement> getApplicableRequirements(
			LazyBlueprint object, List<ClientBlueprintRequirementScope> scopes) {
		return null;
	}

	public String getId() {
		return ID;
	}

	/**
	 * Builds two temporary content providers, one per scope, points each at the blueprint through
	 * its blueprint field and counts their items. Example: 3 shared and 2 personal gives "3 shared
	 * / 2 personal"; 0 shared and 2 personal gives "2 personal"; none gives an empty string.
	 */
	public String getSharingLabel(LazyBlueprint blueprint) {
		ManagedProjectsContentProvider shared = new ManagedProjectsContentProvider( ClientBlueprintRequirementScope.SHARED );
		ManagedProjectsContentProvider personal = new ManagedProjectsContentProvider( ClientBlueprintRequirementScope.PERSONAL );
		shared.blueprint = blueprint;
		personal.blueprint = blueprint;
		int sharedCount = shared.getItemCount();
		int personalCount = personal.getItemCount();
		if ( sharedCount > 0 && personalCount > 0 )
			return sharedCount + " shared / " + personalCount + " personal";
		else if ( sharedCount > 0 )
			return sharedCount + " shared";
		else if ( personalCount > 0 )
			return personalCount + " personal";
		else
			return "";
	}

	public String getTopicName() {
		return "Projects and Working Sets";
	}

	public boolean isManaged() {
		return false;
	}

}
