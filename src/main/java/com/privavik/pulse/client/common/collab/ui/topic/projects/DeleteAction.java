/*
 * Removes the selected working sets and projects from their team project set and writes that set
 * back to the blueprint. run sorts the selection into two sets, edits the owning project set
 * between the section's beginUpdate and endUpdate calls, then refreshes workspace projects.
 * canHandle enables it only for items whose scope the blueprint lets the user modify.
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

public class DeleteAction extends AbstractProjectsSelectionAction {

    private ProjectSetSectionPart section;

    public DeleteAction(ProjectSetSectionPart section) {
        super("Remove");
        this.section = section;
        setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Cancel12.png"));
    }
    
    public void run() {
        TeamProjectSetDefinition resolvedSet = null;
        Set<WorkingSetDefinition> workingSets = new HashSet<WorkingSetDefinition>();
        Set<ProjectDefinition> projects = new HashSet<ProjectDefinition>();
        IStructuredSelection selection = getStructuredSelection();
        // resolvedSet ends as the project set of the last matching element, and all collected
        // items are removed from that one set.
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
        // A selection holding no working set or project, such as an empty one, leaves nothing to
        // remove.
        if (resolvedSet == null)
            return;
        section.beginUpdate();
        // endUpdate runs in finally, so the section is released even when remove or save throws.
        try {
            resolvedSet.remove(workingSets, projects);
            resolvedSet.saveToBlueprint(getBlueprint());
            notifyOfChanges();
        } finally {
            section.endUpdate();
        }
        // This sits after the try, so it is skipped if the edit threw.
        section.refreshWorkspaceProjects(false);
    }

    /**
     * Empty hook for subclasses; it runs after the save and before endUpdate.
     */
    protected void notifyOfChanges() {
    }

    /**
     * Needs setBlueprint to have been called first. Any element that is neither a working set nor
     * a project returns false, which disables the action.
     */
    public boolean canHandle(Object enabler) {
        if (enabler instanceof WorkingSetDefinition) {
            ClientBlueprintRequirementScope scope = ((WorkingSetDefinition) enabler).getProjectSet().getScope();
            return getBlueprint().isScopeModifiable(scope);
        } else if (enabler instanceof ProjectDefinition) {
            ClientBlueprintRequirementScope scope = ((ProjectDefinition) enabler).getProjectSet().getScope();
            return getBlueprint().isScopeModifiable(scope);
        }
        return false;
    }

}
