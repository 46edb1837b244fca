/*
 * Represents one working set of a project set, parsed from a memento that saveTo writes back
 * unchanged. An aggregate working set records the IDs of its child working set elements. Any other
 * working set builds one item per item child, and those items resolve projects by name and images
 * by ID in the owning set. cloneFor rebuilds the working set from the same memento inside another
 * set, projectUpdated rebinds items to a replacement project, and equivalentTo compares two
 * working sets by attributes and items.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.ui.IMemento;

public class WorkingSetDefinition {
    private TeamProjectSetDefinition projectSet;

    private String label;
    private String name;
    private String id;
    private String editPageID;
    private boolean aggregate;

    private ImageDefinition image;

    /**
     * Exactly one of these two sets is built: child names for an aggregate, items otherwise; the
     * other stays null.
     */
    private Set<String> childWorkingSetNames;
    private Set<WorkingSetItemDefinition> childItems;

    /**
     * saveTo and cloneFor work from this memento, not from the parsed fields.
     */
    private IMemento originalMemento;

    public WorkingSetDefinition(TeamProjectSetDefinition projectSet,
                                IMemento memento) {
        this.projectSet = projectSet;
        this.originalMemento = memento;
        this.label = memento.getString("label");
        this.name = memento.getString("name");
        this.id = memento.getString("id");
        this.editPageID = memento.getString("editPageId");
        // Only the exact string "true" makes the working set aggregate; a missing attribute means
        // not aggregate.
        this.aggregate = "true".equals(memento.getString("aggregate"));
        String imageID = memento.getString("imageID");
        if (imageID != null) {
            this.image = projectSet.getImageByID(imageID);
        }

        if(aggregate) {
            this.childWorkingSetNames = new HashSet<String>();
            for(IMemento childWorkingSet : memento.getChildren("workingSet")) {
                childWorkingSetNames.add(childWorkingSet.getID());
            }
        } else {
            this.childItems = new HashSet<WorkingSetItemDefinition>();
            for(IMemento childItem : memento.getChildren("item")) {
                childItems.add(new WorkingSetItemDefinition(projectSet, this, childItem));
            }
        }
    }

    public void saveTo(IMemento memento) {
        memento.putMemento(originalMemento);
    }

    public TeamProjectSetDefinition getProjectSet() {
        return projectSet;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return id;
    }

    public String getEditPageID() {
        return editPageID;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public ImageDefinition getImage() {
        return image;
    }

    /**
     * Null for an aggregate working set.
     */
    public Set<WorkingSetItemDefinition> getChildItems() {
        return childItems;
    }

    public Set<String> getChildWorkingSetNames() {
        return childWorkingSetNames;
    }

    public Set<ProjectDefinition> getChildProjects() {
        // An aggregate working set has no items and so no projects; items whose project was not
        // found are left out.
        if(childItems == null) {
            return Collections.emptySet();
        }
        Set<ProjectDefinition> result = new HashSet<ProjectDefinition>();
        for(WorkingSetItemDefinition item : childItems) {
            if(item.getProject() != null) {
                result.add(item.getProject());
            }
        }
        return result;
    }

    public WorkingSetDefinition cloneFor(TeamProjectSetDefinition projectSet) {
        // Images are copied to the target first because the new instance and its items look up
        // their image IDs in the target while being built.
        projectSet.ensureAvailable(image);
        if(childItems != null) {
            for(WorkingSetItemDefinition item : childItems) {
                projectSet.ensureAvailable(item.getImage());
            }
        }
        return new WorkingSetDefinition(projectSet, originalMemento);
    }

    void projectUpdated(ProjectDefinition project) {
        if(childItems != null) {
            for(WorkingSetItemDefinition item : childItems) {
                // Items are matched by project name, so an item holding an older same-named
                // project is rebound to the new instance.
                if(item.getProject() != null && item.getProject().getName().equals(project.getName())) {
                    item.projectUpdated(project);
                }
            }
        }
    }

    public boolean equivalentTo(WorkingSetDefinition other) {
        if(this.aggregate != other.aggregate) {
            return false;
        }
        // ID and image are not compared.
        if(notEquals(other.name, this.name)) {
            return false;
        }
        if(notEquals(other.editPageID, this.editPageID)) {
            return false;
        }
        if(notEquals(other.label, this.label)) {
            return false;
        }
        // Aggregate working sets are equivalent once these fields match; their child working set
        // names are not compared.
        if(aggregate) {
            return true;
        }
        Set<WorkingSetItemDefinition> matched = new HashSet<WorkingSetItemDefinition>();
        for(WorkingSetItemDefinition myItem : this.childItems) {
            boolean found = false;
            for(WorkingSetItemDefinition theirItem : other.childItems) {
                if(myItem.equivalentTo(theirItem)) {
                    found = true;
                    matched.add(theirItem);
                    break;
                }
            }
            if(!found) {
                return false;
            }
        }
        // Every own item must find an equivalent, and the matched items must cover all of the
        // other's. For example, own {A} against other {A', B'} matches only A', so the result is
        // false.
        return matched.equals(other.childItems);
    }

    private boolean notEquals(String first, String second) {
        // Null-safe: two nulls are equal, and a null first value differs from any non-null second.
        if(first == second) {
            return false;
        }
        if(first == null) {
            return true;
        }
        return !first.equals(second);
    }

    public IMemento getMemento() {
        return originalMemento;
    }

}
