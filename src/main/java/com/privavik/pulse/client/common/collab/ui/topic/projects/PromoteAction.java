/*
 * Moves selected personal working sets and projects into the shared team project set. run collects
 * the selection, moves the items and saves both sets inside one begin/end update bracket on the
 * owning section, then refreshes the section's viewers. canHandle accepts only personal-scope
 * working sets or projects, and only when the blueprint allows the shared scope to be modified.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.HashSet;
import java.util.Set;

public class PromoteAction extends AbstractProjectsSelectionAction {

	/**
	 * Owning section; supplies the shared project set, the update bracket and the viewer refresh.
	 */
	protected ProjectSetSectionPart section;

	public PromoteAction(ProjectSetSectionPart section) {
		super("Promote");
		this.section = section;
		setImageDescriptor(CommonCollabUIActivator
				.getImageDescriptor("/icons/actions16/Uparrow12.png"));
	}

	@Override
	public void run() {
		promoteFromPersonal(getStructuredSelection().toArray());
	}

	protected void promoteFromPersonal(Object[] selections) {
		// Ends up as the project set of the last working set or project in the selection; it stays
		// null when neither is selected, and the method then returns without changes.
		TeamProjectSetDefinition parent = null;
		Set<WorkingSetDefinition> workingSets = new HashSet<WorkingSetDefinition>();
		Set<ProjectDefinition> projects = new HashSet<ProjectDefinition>();

		// find items to promote
		for (Object element : getStructuredSelection().toArray()) {
			if (element instanceof WorkingSetDefinition) {
				WorkingSetDefinition definition = (WorkingSetDefinition) element;
				parent = definition.getProjectSet();
				workingSets.add(definition);
			}
			if (element instanceof ProjectDefinition) {
				ProjectDefinition definition = (ProjectDefinition) element;
				parent = definition.getProjectSet();
				projects.add(definition);
			}
		}
		if (parent == null)
			return;

		// update in single transaction
		section.beginUpdate();
		// endUpdate sits in finally, so the bracket opened by beginUpdate is closed even if moving
		// or saving throws.
		try {
			// move items to the shared project set and save both sets
			TeamProjectSetDefinition shared = section.getSharedTeamProjectSet();
			parent.moveTo(workingSets, projects, shared);
			// The source set is saved first, then the shared set, so the blueprint records both
			// sides of the move.
			parent.saveToBlueprint(getBlueprint());
			shared.saveToBlueprint(getBlueprint());
		} finally {
			section.endUpdate();
		}
		
		// false refreshes the viewers only, without recomputing pending changes.
		section.refreshWorkspaceProjects( false );
	}

	@Override
	public boolean canHandle(Object selected) {
		// Shared items are never promotable; personal ones only when the shared scope is
		// modifiable.
		if (selected instanceof WorkingSetDefinition) {
			WorkingSetDefinition set = (WorkingSetDefinition) selected;
			if (set.getProjectSet().getScope() == ClientBlueprintRequirementScope.PERSONAL) {
				return getBlueprint().isScopeModifiable(
						ClientBlueprintRequirementScope.SHARED);
			} else {
				// shared - cannot promote
				return false;
			}
		}
		if (selected instanceof ProjectDefinition) {
			ProjectDefinition set = (ProjectDefinition) selected;
			if (set.getProjectSet().getScope() == ClientBlueprintRequirementScope.PERSONAL) {
				return getBlueprint().isScopeModifiable(
						ClientBlueprintRequirementScope.SHARED);
			} else {
				// shared - cannot promote
				return false;
			}
		}
		return false;
	}

}
