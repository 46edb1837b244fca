/*
 * Represents one item of a working set. It keeps its memento and resolves from it an optional
 * image by ID and the project it refers to by name within the owning project set. The project name
 * comes from the projectName attribute or, when that is absent, is inferred from the factory
 * attributes. Two items are judged equivalent by comparing only a fixed set of attributes.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects.model;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.ui.IMemento;

public class WorkingSetItemDefinition {
    /**
     * Only these attributes take part in equivalentTo; projectName and imageID are ignored there.
     */
    private static Set<String> interestingAttributesForEquivalence = new HashSet<String>();

    static {
        interestingAttributesForEquivalence.add("factoryID");
        interestingAttributesForEquivalence.add("elementID");
        interestingAttributesForEquivalence.add("path");
        interestingAttributesForEquivalence.add("org.eclipse.pde.workingSetKey");
        interestingAttributesForEquivalence.add("itemID");
    }

    private IMemento memento;
    private WorkingSetDefinition workingSet;
    private ImageDefinition image;
    private ProjectDefinition project;

    public WorkingSetItemDefinition(TeamProjectSetDefinition projectSet,
                                    WorkingSetDefinition workingSet,
                                    IMemento memento) {
        this.memento = memento;
        this.workingSet = workingSet;

        String imageID = this.memento.getString("imageID");
        if (imageID != null) {
            this.image = projectSet.getImageByID(imageID);
        }

        String projectName = this.memento.getString("projectName");
        if(projectName == null) {
            projectName = ProjectInferenceService.inferProjectNameFromFactory(memento);
        }
        if(projectName != null) {
            // A project not yet in the set leaves this null, so projects must be loaded before
            // working sets.
            this.project = projectSet.getProjectByName(projectName);
        }
    }

    public WorkingSetDefinition getWorkingSet() {
        return workingSet;
    }

    public ImageDefinition getImage() {
        return image;
    }

    public ProjectDefinition getProject() {
        return project;
    }

    void projectUpdated(ProjectDefinition project) {
        this.project = project;
    }

    public boolean equivalentTo(WorkingSetItemDefinition other) {
        Set<String> processed = new HashSet<String>();

        for(String attribute : interestingAttributesForEquivalence) {
            String value = this.memento.getString(attribute);
            // Empty and missing values are treated alike and skipped.
            if(value == null || value.length() == 0) {
                continue;
            }
            if(notEquals(this.memento.getString(attribute), other.memento.getString(attribute))) {
                return false;
            }
            processed.add(attribute);
        }

        // An attribute set in the other item but empty or missing here was never recorded, so it
        // fails the check. For example, path "/P" on both plus factoryID only on the other gives
        // false.
        for(String attribute : interestingAttributesForEquivalence) {
            String value = other.memento.getString(attribute);
            if(value == null || value.length() == 0) {
                continue;
            }
            if(!processed.contains(attribute)) {
                return false;
            }
        }
        return true;
    }

    private boolean notEquals(String first, String second) {
        if(first == second) {
            return false;
        }
        if(first == null) {
            return true;
        }
        return !first.equals(second);
    }

}
