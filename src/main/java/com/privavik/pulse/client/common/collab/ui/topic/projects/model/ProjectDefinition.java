/*
 * Describes one team project of a project set by provider type, name and reference, with an
 * optional image. It is built either from a new-format project memento or, during old-format
 * conversion, from a provider's child memento. It is written back with saveTo and bound to another
 * set with cloneFor.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects.model;

import org.eclipse.ui.IMemento;

public class ProjectDefinition {
    private TeamProjectSetDefinition projectSet;
    private String type;
    private String name;
    private String reference;
    private ImageDefinition image;

    private ProjectDefinition() {
        // empty constructor, used when cloning
    }

    public ProjectDefinition(TeamProjectSetDefinition projectSet, IMemento memento) {
        this.projectSet = projectSet;
        this.type = memento.getString("type");

        this.name = memento.getString("name");
        if(this.name == null) {
            // When no name is stored, it is taken from the reference field for the known team
            // providers, and it may stay null.
            this.name = ProjectInferenceService.inferProjectNameFromReference(type, memento);
        }
        this.reference = memento.getString("reference");

        String imageID = memento.getString("imageID");
        if (imageID != null) {
            // Resolved by ID against the owning set, so images must be loaded before projects;
            // mergeWith reads them first. An unknown ID leaves the image null.
            this.image = projectSet.getImageByID(imageID);
        }
    }

    /**
     * Old-format constructor: the type comes from the enclosing provider element, and no image is
     * read.
     */
    public ProjectDefinition(TeamProjectSetDefinition projectSet,
                             String type, IMemento childMemento) {
        this.projectSet = projectSet;
        this.type = type;
        this.name = childMemento.getString("name");
        if(this.name == null) {
            this.name = ProjectInferenceService.inferProjectNameFromReference(type, childMemento);
        }
        this.reference = childMemento.getString("reference");
    }

    public void saveTo(IMemento memento) {
        memento.putString("type", type);
        if (name != null)
            memento.putString("name", name);
        memento.putString("reference", reference);
        if (image != null) {
            // Only the image ID is written here; the project set saves the image bytes under its
            // images child.
            memento.putString("imageID", image.getID());
        }
    }

    public TeamProjectSetDefinition getProjectSet() {
        return projectSet;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getReference() {
        return reference;
    }

    public ImageDefinition getImage() {
        return image;
    }

    public ProjectDefinition cloneFor(TeamProjectSetDefinition projectSet) {
        ProjectDefinition newProject = new ProjectDefinition();
        newProject.projectSet = projectSet;
        // Uses the target set's image with the same ID, copying this one there when the target has
        // none.
        newProject.image = projectSet.ensureAvailable(this.image);
        newProject.type = this.type;
        newProject.name = this.name;
        newProject.reference = this.reference;
        return newProject;
    }

}
