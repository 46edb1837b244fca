/*
 * Supplies names and icons for working sets, projects and working-set items in the project set
 * tree. Items backed by a project are shown as that project. Definitions without image data get a
 * bundled generic icon, and those with data get an SWT image that is decoded once and cached by
 * image ID.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ImageDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetItemDefinition;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ProjectSetLabelProvider extends LabelProvider {

    /**
     * Static, so every instance shares this cache and it outlives any one viewer.
     */
    private static Map<String, Image> imagesCache = new HashMap<String, Image>();

    public Image getImage(Object element) {
        if (element instanceof WorkingSetItemDefinition) {
            WorkingSetItemDefinition item = (WorkingSetItemDefinition) element;
            if (item.getProject() != null)
                element = item.getProject();
        }
        
        ImageDefinition imageDefinition = null;
        if (element instanceof ProjectDefinition) {
            imageDefinition = ((ProjectDefinition) element).getImage();
            if (imageDefinition == null)
                return CommonCollabUIActivator.getImage("/icons/model16/project-generic.png");
        }

        if (element instanceof WorkingSetDefinition) {
            imageDefinition = ((WorkingSetDefinition) element).getImage();
            if (imageDefinition == null)
                return CommonCollabUIActivator.getImage("/icons/model16/workingset-generic.png");
        }

        if (imageDefinition != null) {
            // Lookups go by ID alone, so two definitions that share an ID show whichever image was
            // decoded first.
            Image image = imagesCache.get(imageDefinition.getID());
            if (image == null) {
                // Display.getCurrent is non-null only on the UI thread, so this decode must run
                // there.
                image = new Image(Display.getCurrent(), new ByteArrayInputStream(imageDefinition.getData()));
                imagesCache.put(imageDefinition.getID(), image);
            }
            return image;
        }

        return null;
    }

    public String getText(Object element) {
        if (element instanceof ProjectDefinition) {
            return ((ProjectDefinition) element).getName();
        }

        if (element instanceof WorkingSetDefinition) {
            return ((WorkingSetDefinition) element).getName();
        }

        if (element instanceof WorkingSetItemDefinition) {
            WorkingSetItemDefinition item = (WorkingSetItemDefinition) element;
            // An item without a project falls back to its toString text.
            if (item.getProject() != null)
                return item.getProject().getName();
            else
                return item.toString();
        }

        // Unknown element types get an empty label rather than null.
        return "";
    }

}
