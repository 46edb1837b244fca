/*
 * Orders update site entries in a viewer by their names: two UpdateSiteReference objects are
 * ranked by name, while any other pair uses the inherited comparison unchanged.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse2.client.common.launcher.model.UpdateSiteReference;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

class UpdateSiteSorter extends ViewerSorter {

    public UpdateSiteSorter() {
        super();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        // Both sides must be references; a mixed pair falls back to comparing the objects
        // themselves.
        if (e1 instanceof UpdateSiteReference && e2 instanceof UpdateSiteReference) {
            String name1 = ((UpdateSiteReference)e1).getName();
            String name2 = ((UpdateSiteReference)e2).getName();
            // The names, not the references, are handed to the inherited comparison, which ranks
            // them with its collator.
            return super.compare(viewer, name1, name2);
        }
        return super.compare(viewer, e1, e2);
    }
}
