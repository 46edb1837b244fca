/*
 * Supplies tree content for one blueprint scope. It finds that scope's team project set workspace
 * configuration and parses its XML data into a TeamProjectSetDefinition. Working sets and
 * standalone projects become the roots, with working-set items as children. The parsed set is
 * cached in projectSet: inputChanged stores the new LazyBlueprint and clears the cache, and each
 * query method rebuilds it lazily through populateIfNeeded, so a blueprint must be set through
 * inputChanged before any tree query.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetItemDefinition;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ManagedProjectsContentProvider implements ITreeContentProvider {

    protected LazyBlueprint blueprint = null;
    protected TeamProjectSetDefinition projectSet = null;
    protected ClientBlueprintRequirementScope scope;

    public ManagedProjectsContentProvider(ClientBlueprintRequirementScope scope) {
        this.scope = scope;
    }

    /**
     * Only working sets have children, and items whose project is null are left out. The result
     * comes from a HashSet, so the child order is not fixed between calls.
     */
    public Object[] getChildren(Object parentElement) {
        populateIfNeeded();
        if (parentElement instanceof WorkingSetDefinition) {
            WorkingSetDefinition workingSet = (WorkingSetDefinition) parentElement;
            Set<WorkingSetItemDefinition> children = workingSet.getChildItems();
            if (children != null) {
                Set<Object> projects = new HashSet<Object>();
                for (WorkingSetItemDefinition def: children) {
                    if (def.getProject() != null)
                        projects.add( def );
                }
                
                return projects.toArray();
            }
        }
        return new Object[0];
    }

    public Object getParent(Object element) {
        if (element instanceof WorkingSetDefinition) {
            return ((WorkingSetDefinition) element).getProjectSet();

        } else if (element instanceof ProjectDefinition) {
            return ((ProjectDefinition) element).getProjectSet();

        } else if (element instanceof WorkingSetItemDefinition) {
            return ((WorkingSetItemDefinition) element).getWorkingSet();
        }
        return null;
    }

    /**
     * Tests getChildProjects rather than the filtered items that getChildren returns.
     */
    public boolean hasChildren(Object element) {
        populateIfNeeded();
        if (element instanceof WorkingSetDefinition) {
            WorkingSetDefinition defn = (WorkingSetDefinition) element;
            if ( !defn.getChildProjects().isEmpty() )
                return true;
        }
        return false;
    }

    /**
     * The roots are all working sets followed by all standalone projects; the input argument is
     * ignored in favour of the cached set.
     */
    public Object[] getElements(Object inputElement) {
        populateIfNeeded();
        List<Object> elems = new ArrayList<Object>();
        elems.addAll(projectSet.getWorkingSets());
        elems.addAll(projectSet.getStandaloneProjects());
        return elems.toArray();
    }

    public void dispose() {
    }

    /**
     * The viewer input must be a LazyBlueprint; clearing the cache makes the next query read the
     * new blueprint's data.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        blueprint = (LazyBlueprint) newInput;
        flushCache();
    }

    public void flushCache() {
        projectSet = null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void populateIfNeeded() {
        // Returns at once while a cached set exists, so only flushCache or inputChanged forces a
        // reread.
        if (projectSet != null)
            return;

        ClientBlueprintWorkspaceConfiguration configToMonitor = null;
        // If the scope holds several TEAMPROJECTSET configurations, the last one in the sorted
        // order wins. The double cast only retypes the raw set.
        for (ClientBlueprintRequirement requirement : (SortedSet<ClientBlueprintRequirement>) (SortedSet) blueprint.getRequirementsByScope(scope)) {
            if (requirement instanceof ClientBlueprintWorkspaceConfiguration) {
                ClientBlueprintWorkspaceConfiguration config = (ClientBlueprintWorkspaceConfiguration) requirement;
                if (config.getType() == SystemConfigurationType.TEAMPROJECTSET)
                    configToMonitor = (ClientBlueprintWorkspaceConfiguration) requirement;
            }
        }
        if (configToMonitor != null) {
            try {
                String data = configToMonitor.getData();
                // Missing or empty data leaves projectSet null, so an empty set is created below.
                if (data != null && data.length() > 0) {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    // keep external entities and DTDs from being loaded
                    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder builder = f.newDocumentBuilder();

                    StringReader is = new StringReader(data);
                    Document doc = builder.parse(new InputSource(is));

                    Element topElement = doc.getDocumentElement();

                    XMLMemento memento = new XMLMemento(doc, topElement);
                    projectSet = new TeamProjectSetDefinition(scope, memento);
                }
            } catch (Exception e) {
                // Any parse failure becomes an unchecked Error, which propagates out of whichever
                // tree method started the load.
                throw new Error(e);
            }
        }

        // Reached when no matching configuration exists or its data is empty.
        if (projectSet == null) {
            //have no project set to put this in, create
            projectSet = new TeamProjectSetDefinition(scope);
        }
    }

    /**
     * Returns the cache without populating it, so the result is null before the first query and
     * after flushCache.
     */
    public TeamProjectSetDefinition getTeamProjectSet() {
        return projectSet;
    }

    /**
     * Counts the same roots that getElements returns: for example, 2 working sets and 3 standalone
     * projects give 5.
     */
    public int getItemCount() {
        populateIfNeeded();
        return projectSet.getStandaloneProjects().size() + projectSet.getWorkingSets().size();
    }

}
