/*
 * Moves selected working sets and projects out of the shared team project set into the personal
 * one, or removes them when their set is not shared. run gathers the selection, resolves the
 * owning set and edits inside the section's beginUpdate/endUpdate bracket, saving each changed set
 * to the blueprint before refreshing workspace projects. canHandle admits only items of a shared
 * set, and only while the blueprint allows the shared scope to be modified.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;

public class DemoteAction extends AbstractProjectsSelectionAction {
    
    protected ProjectSetSectionPart section;
    
    public DemoteAction(ProjectSetSectionPart section) {
        super("Demote");
        this.section = section;
        setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Downarrow12.png"));
    }

    public void run() {
        TeamProjectSetDefinition resolvedSet = null;
        Set<WorkingSetDefinition> workingSets = new HashSet<WorkingSetDefinition>();
        Set<ProjectDefinition> projects = new HashSet<ProjectDefinition>();
        IStructuredSelection selection = getStructuredSelection();
        // resolvedSet ends as the project set of the last working set or project in the selection.
        for (Object element : selection.toArray()) {
            if (element instanceof WorkingSetDefinition) {
                WorkingSetDefinition workingSet = (WorkingSetDefinition) element;
                resolvedSet = workingSet.getProjectSet();
                workingSets.add(workingSet);
            }
            if (element instanceof ProjectDefinition) {
                ProjectDefinition project = (ProjectDefinition) element;
                resolvedSet = project.getProjectSet();
                projects.add(project);
            }
        }
        if (resolvedSet == null)
            return;
        
        section.beginUpdate();
        try {
            // Demoting a shared item moves it to the personal set, so both the source and the
            // target are saved; for any other scope the items are just removed from their set.
            if (resolvedSet.getScope() == ClientBlueprintRequirementScope.SHARED) {
                TeamProjectSetDefinition personalSet = section.getPersonalTeamProjectSet();
                resolvedSet.moveTo(workingSets, projects, personalSet);
                resolvedSet.saveToBlueprint(getBlueprint());
                personalSet.saveToBlueprint(getBlueprint());
            } else {
                resolvedSet.remove(workingSets, projects);
                resolvedSet.saveToBlueprint(getBlueprint());
            }
        } finally {
            // Released in finally so a failed move or save still ends the update.
            section.endUpdate();
        }
        section.refreshWorkspaceProjects(false);
    }

    public boolean canHandle(Object enabler) {
        if (enabler instanceof WorkingSetDefinition) {
            // Items of a non-shared set fall through to return false, so a selection containing
            // any personal item disables the action.
            if (((WorkingSetDefinition)enabler).getProjectSet().getScope() == ClientBlueprintRequirementScope.SHARED) {
                return getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED);
            }
        } else if (enabler instanceof ProjectDefinition) {
           if (((ProjectDefinition)enabler).getProjectSet().getScope() == ClientBlueprintRequirementScope.SHARED) {
               return getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED);
           }
        }
        return false;
    }

}
