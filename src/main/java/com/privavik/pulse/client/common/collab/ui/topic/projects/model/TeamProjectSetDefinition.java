/*
 * Holds one scope's team project set: images by ID, projects and working sets, each kept both in a
 * set and in a name map. mergeWith loads contents from mementos in either the old provider-based
 * format or the new 3.0 format. saveTo writes the new format, and saveToBlueprint stores it into a
 * blueprint as a team project set workspace configuration. Working set items point at project
 * instances, so whenever a same-named project replaces another, working sets are told through
 * projectUpdated. moveTo and remove take out working sets and projects but keep projects that a
 * remaining working set still uses; moveTo also clones them into another set.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects.model;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.StringWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("restriction")
public class TeamProjectSetDefinition {

    private ClientBlueprintRequirementScope scope;

    /**
     * Keyed by image ID; the tree map makes saveTo write images in ID order.
     */
    private Map<String, ImageDefinition> imagesByName = new TreeMap<String, ImageDefinition>();

    /**
     * Every project is in this set, and only named ones are also in projectsByName, so the two
     * must be updated together.
     */
    private Set<ProjectDefinition> projects = new HashSet<ProjectDefinition>();
    private Map<String, ProjectDefinition> projectsByName = new HashMap<String, ProjectDefinition>();

    /**
     * Same pairing as for projects: unnamed working sets live only in the set, and saveTo writes
     * only those in the name map, in name order.
     */
    private Set<WorkingSetDefinition> workingSets = new HashSet<WorkingSetDefinition>();
    private Map<String, WorkingSetDefinition> workingSetsByName = new TreeMap<String, WorkingSetDefinition>();

    public TeamProjectSetDefinition(ClientBlueprintRequirementScope scope) {
        this.scope = scope;
    }

    public TeamProjectSetDefinition(ClientBlueprintRequirementScope scope,
            IMemento childMemento) {
        mergeWith(childMemento);
        this.scope = scope;
    }

    public ClientBlueprintRequirementScope getScope() {
        return scope;
    }

    public ImageDefinition getImageByID(String imageID) {
        return imagesByName.get(imageID);
    }

    public ProjectDefinition getProjectByName(String projectName) {
        return projectsByName.get(projectName);
    }

    /**
     * Finds the projects that belong to no working set by subtracting each working set's child
     * projects from a copy of all projects. Membership is by instance, which projectUpdated keeps
     * current.
     */
    public Set<ProjectDefinition> getStandaloneProjects() {
        Set<ProjectDefinition> standaloneProjects = new HashSet<ProjectDefinition>();
        standaloneProjects.addAll(projects);
        for (WorkingSetDefinition workingSet : workingSets) {
            standaloneProjects.removeAll(workingSet.getChildProjects());
        }
        return standaloneProjects;
    }

    public Set<ProjectDefinition> getAllProjects() {
        // Returns the live set itself.
        return projects;
    }

    public Set<WorkingSetDefinition> getWorkingSets() {
        return workingSets;
    }

    public WorkingSetDefinition getWorkingSetByName(String workingSetName) {
        return workingSetsByName.get(workingSetName);
    }

    // BEGIN support for new format
    public void mergeWith(IMemento root) {
        // Images are read first because projects, working sets and items resolve their image IDs
        // against imagesByName while they are built.
        IMemento images = root.getChild("images");

        if (images != null) {
            for (IMemento child : images.getChildren("image")) {
                ImageDefinition image = new ImageDefinition(this, child);
                imagesByName.put(image.getID(), image);
            }
        }

        // BEGIN conversion from old format
        IMemento allProjects = root.getChild("projects");
        // Old format: no "projects" child and no "3.0.pulse" version. A same-named entry replaces
        // the earlier one in set and map, as in the new format below.
        if (allProjects == null && !"3.0.pulse".equals(root.getString("version"))) {
            // Each provider element supplies its ID as the project type for its child project
            // elements.
            IMemento finishedProjects[] = root.getChildren("provider");
            if (finishedProjects != null) {
                for (IMemento provider : finishedProjects) {
                    String providerID = provider.getString("id");
                    for (IMemento childProject : provider.getChildren("project")) {
                        ProjectDefinition project = new ProjectDefinition(this,
                                providerID, childProject);
                        projects.add(project);
                        if (project.getName() != null) {
                            projects.remove(projectsByName.put(project.getName(), project));
                            // Unlike the new format, every named project is passed to all working
                            // sets here, not only one that replaced an entry.
                            for (WorkingSetDefinition workingSet : workingSets)
                                workingSet.projectUpdated(project);
                        }
                    }
                }
            }

            // Working sets are read after all projects so that their items can find projects by
            // name.
            for (IMemento workingSetMemento : root.getChildren("workingSets")) {
                WorkingSetDefinition workingSet = new WorkingSetDefinition(this,
                        workingSetMemento);
                workingSets.add(workingSet);
                if (workingSet.getName() != null) {
                    workingSets.remove(workingSetsByName.put(workingSet.getName(), workingSet));
                }
            }
            // Returning here keeps the old-format workingSets elements, already read as working
            // sets, from being read again below as a container of workingSet children.
            return;
        }
        // END conversion from old format

        if (allProjects != null) {
            for (IMemento child : allProjects.getChildren("project")) {
                ProjectDefinition project = new ProjectDefinition(this,
                        child);
                boolean projectUpdated = false;
                // A later project with the same name replaces the earlier one in the set; unnamed
                // projects are always added.
                if (project.getName() != null) {
                    ProjectDefinition existingProject = projectsByName
                            .get(project.getName());
                    if (existingProject != null) {
                        projects.remove(existingProject);
                        projectUpdated = true;
                    }
                }
                projects.add(project);
                if (project.getName() != null) {
                    projectsByName.put(project.getName(), project);

                    // if the project already existed, update its dependent
                    // working sets
                    if (projectUpdated) {
                        for (WorkingSetDefinition workingSet : workingSets) {
                            workingSet.projectUpdated(project);
                        }
                    }
                }
            }
        }

        IMemento allWorkingSets = root.getChild("workingSets");
        if (allWorkingSets != null) {
            // Working sets are parsed after projects so their items bind to the current project
            // instances. A same-named working set replaces the earlier one.
            for (IMemento workingSetMemento : allWorkingSets.getChildren("workingSet")) {
                WorkingSetDefinition workingSet = new WorkingSetDefinition(this,
                        workingSetMemento);
                if (workingSet.getName() != null) {
                    WorkingSetDefinition existingWorkingSet = workingSetsByName
                            .get(workingSet.getName());
                    if (existingWorkingSet != null) {
                        workingSets.remove(existingWorkingSet);
                    }
                }
                workingSets.add(workingSet);
                if (workingSet.getName() != null) {
                    workingSetsByName.put(workingSet.getName(), workingSet);
                }

            }
        }
    }

    public void saveTo(IMemento root) {
        // Together with the projects child, this marks the output as new format for mergeWith.
        root.putString("version", "3.0.pulse");
        IMemento projectsParent = root.createChild("projects");

        // Projects are written sorted by reference and then name, so the output order does not
        // depend on hash order.
        Set<ProjectDefinition> sortedProjects = new TreeSet<ProjectDefinition>(
                new Comparator<ProjectDefinition>() {
                    public int compare(ProjectDefinition first,
                            ProjectDefinition second) {
                        int result = first.getReference().compareTo(
                                second.getReference());
                        if (result == 0) {
                            result = first.getName().compareTo(second.getName());
                        }
                        return result;
                    }
                });
        sortedProjects.addAll(projects);

        for (ProjectDefinition project : sortedProjects) {
            IMemento child = projectsParent.createChild("project");
            project.saveTo(child);
        }

        IMemento workingSetsMemento = root.createChild("workingSets");
        for (WorkingSetDefinition workingSet : workingSetsByName.values()) {
            workingSet.saveTo(workingSetsMemento.createChild("workingSet"));
        }

        // Images go last; mergeWith looks up the images child by name, so element order in the
        // output does not affect loading.
        IMemento imagesParent = root.createChild("images");
        for (ImageDefinition image : imagesByName.values()) {
            image.saveTo(imagesParent.createChild("image"));
        }
    }

    // END support for new format

    public void moveTo(Set<WorkingSetDefinition> workingSets,
            Set<ProjectDefinition> projects,
            TeamProjectSetDefinition secondSet) {
        // The projects to move are those passed in directly plus every child project of the moved
        // working sets.
        Set<ProjectDefinition> projectsToMove = new HashSet<ProjectDefinition>();

        if (projects != null)
            projectsToMove.addAll(projects);

        if (workingSets != null) {
            for (WorkingSetDefinition workingSet : workingSets) {
                this.workingSets.remove(workingSet);
                if (workingSet.getName() != null)
                    workingSetsByName.remove(workingSet.getName());
                projectsToMove.addAll(workingSet.getChildProjects());
            }
        }

        // Projects still used by a working set that stays here are copied to secondSet but kept in
        // this set.
        Set<ProjectDefinition> projectsToRemove = new HashSet<ProjectDefinition>(
                projectsToMove);
        for (WorkingSetDefinition workingSet : this.workingSets) {
            projectsToRemove.removeAll(workingSet.getChildProjects());
        }

        // Projects and working sets are cloned into secondSet; the objects passed in stay bound to
        // this set.
        secondSet.adopt(workingSets, projectsToMove);

        for (ProjectDefinition project : projectsToRemove) {
            this.projects.remove(project);
            if (project.getName() != null) {
                projectsByName.remove(project.getName());
            }
        }
        this.projects.removeAll(projectsToRemove);
    }

    /**
     * Projects are cloned before working sets because a cloned working set rebuilds its items from
     * its memento and binds them to this set's projects by name.
     */
    private void adopt(Set<WorkingSetDefinition> workingSets,
            Set<ProjectDefinition> projects) {
        for (ProjectDefinition project : projects) {
            // A project whose name already exists here is skipped, so the target keeps its own
            // instance; unnamed projects are always cloned.
            if (project.getName() != null
                    && projectsByName.get(project.getName()) != null) {
                continue;
            }
            ProjectDefinition myProject = project.cloneFor(this);
            this.projects.add(myProject);
            if (myProject.getName() != null) {
                projectsByName.put(myProject.getName(), myProject);
            }
        }
        if (workingSets != null)
            for (WorkingSetDefinition workingSet : workingSets) {
                // A same-named working set in the target is replaced by the incoming one.
                if (workingSet.getName() != null
                        && workingSetsByName.containsKey(workingSet.getName())) {
                    WorkingSetDefinition existingWorkingSet = workingSetsByName
                            .get(workingSet.getName());
                    this.workingSets.remove(existingWorkingSet);
                    workingSetsByName.remove(workingSet.getName());
                }

                WorkingSetDefinition myWorkingSet = workingSet.cloneFor(this);
                this.workingSets.add(myWorkingSet);
                if (myWorkingSet.getName() != null)
                    workingSetsByName.put(myWorkingSet.getName(), myWorkingSet);
            }
    }

    /**
     * Returns this set's image with the given image's ID, cloning the image in when absent. An
     * image already present under that ID is kept, so bytes from the other set do not overwrite
     * it. Null gives null.
     */
    ImageDefinition ensureAvailable(ImageDefinition image) {
        if (image == null) {
            return null;
        }
        if (!imagesByName.containsKey(image.getID())) {
            ImageDefinition newImage = image.cloneFor(this);
            imagesByName.put(image.getID(), newImage);
        }
        return imagesByName.get(image.getID());
    }

    /**
     * Same selection as moveTo, without adopting: projects still used by a remaining working set
     * stay.
     */
    public void remove(Set<WorkingSetDefinition> workingSets,
            Set<ProjectDefinition> projects) {
        Set<ProjectDefinition> projectsToMove = new HashSet<ProjectDefinition>();

        if (projects != null)
            projectsToMove.addAll(projects);

        if (workingSets != null) {
            for (WorkingSetDefinition workingSet : workingSets) {
                this.workingSets.remove(workingSet);
                if (workingSet.getName() != null)
                    workingSetsByName.remove(workingSet.getName());
                projectsToMove.addAll(workingSet.getChildProjects());
            }
        }

        Set<ProjectDefinition> projectsToRemove = new HashSet<ProjectDefinition>(
                projectsToMove);
        for (WorkingSetDefinition workingSet : this.workingSets) {
            projectsToRemove.removeAll(workingSet.getChildProjects());
        }

        for (ProjectDefinition project : projectsToRemove) {
            this.projects.remove(project);
            if (project.getName() != null) {
                projectsByName.remove(project.getName());
            }
        }
    }

    public void saveToBlueprint(LazyBlueprint blueprint) {
        ClientBlueprintWorkspaceConfiguration requirement = null;

        // If several team project set configurations exist in the scope, the last one iterated is
        // the one updated.
        for (ClientBlueprintRequirement aReq : (SortedSet<ClientBlueprintRequirement>) (SortedSet) blueprint
                .getRequirementsByScope(scope)) {
            if (aReq instanceof ClientBlueprintWorkspaceConfiguration) {
                ClientBlueprintWorkspaceConfiguration config = (ClientBlueprintWorkspaceConfiguration) aReq;
                if (config.getType() == SystemConfigurationType.TEAMPROJECTSET) {
                    requirement = config;
                }
            }
        }
        // The DOM root carries the same version that saveTo writes, and the resulting XML string
        // becomes the requirement's data.
        XMLMemento memento = getXMLMementoRoot();

        saveTo(memento);
        try {
            StringWriter stringWriter = new StringWriter();
            memento.save(stringWriter);
            String data = stringWriter.toString();
            if (requirement != null) {
                // An existing requirement is updated in place with a new timestamp. Otherwise a
                // new one is created with the team project set type and added to the blueprint
                // under this set's scope.
                requirement.setDate(System.currentTimeMillis());
                requirement.setData(data);
            } else {
                requirement = new ClientBlueprintWorkspaceConfiguration();
                requirement.setData(data);
                requirement.setDate(System.currentTimeMillis());
                requirement.setType(SystemConfigurationType.TEAMPROJECTSET);
                blueprint.addRequirement(scope, requirement);
            }
        } catch (Exception e) {
            // Any failure while writing the XML or updating the blueprint is rethrown as an Error.
            throw new Error(e);
        }
    }

    /**
     * Builds an empty DOM document whose root element psf carries version 3.0.pulse, wrapped as an
     * XMLMemento for saveTo to fill.
     */
    private XMLMemento getXMLMementoRoot() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();

            Document doc = docBuilder.newDocument();
            Element root = doc.createElement("psf");
            root.setAttribute("version", "3.0.pulse");
            doc.appendChild(root);

            return new XMLMemento(doc, root);
        } catch (ParserConfigurationException e) {
            throw new Error(e.getMessage());
        }
    }

    /**
     * Clearing every collection before merging leaves the set holding only the new contents; the
     * scope is kept.
     */
    public void replaceWith(IMemento newContents) {
        this.imagesByName.clear();

        this.projects.clear();
        this.projectsByName.clear();

        this.workingSets.clear();
        this.workingSetsByName.clear();

        mergeWith(newContents);
    }

}
