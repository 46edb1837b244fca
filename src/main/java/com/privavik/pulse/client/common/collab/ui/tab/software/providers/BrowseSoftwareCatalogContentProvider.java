/*
 * Supplies catalog content to a JFace tree. getElements turns a ClientCatalog input into those of
 * its roots that have no visibility filter. getChildren goes from root to categories, or straight
 * to software when a root has exactly one category, and from category to software. inputChanged
 * stores the input so that getParent can walk down from the same roots to find an element's
 * parent. Other inputs or parents yield empty arrays.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse2.client.common.launcher.model.UpdateSiteReference;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class BrowseSoftwareCatalogContentProvider implements
        ITreeContentProvider {

    /**
     * Last input handed over by the viewer; getParent reads it, so getParent finds nothing before
     * inputChanged has been called.
     */
    private Object input;

    public BrowseSoftwareCatalogContentProvider() {
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        this.input = newInput;
    }

    public Object[] getChildren(Object parentElement) {
        Object[] children = null;
        if (parentElement instanceof ClientCatalogRoot) {
            ClientCatalogRoot root = (ClientCatalogRoot) parentElement;
            // skip the category if there is only one:
            if (root.getCategories().size() == 1) {
                // With a single category the category level is flattened: a root holding one
                // category of three programs shows those three programs directly under the root.
                ClientCatalogCategory category = root.getCategories().iterator()
                        .next();
                children = category.getSoftware().toArray();
            } else
                children = root.getCategories().toArray();
        } else if (parentElement instanceof ClientCatalogCategory) {
            ClientCatalogCategory category = (ClientCatalogCategory) parentElement;
            children = category.getSoftware().toArray();
        }
        // Unknown parent types fall through to here, so the viewer gets an empty array rather than
        // null.
        if (children == null)
            children = new Object[0];
        return children;
    }

    /**
     * Searches the roots from getElements(input). A category maps to the root that contains it,
     * and a software element maps to the first category of a root that contains it. Roots that are
     * also UpdateSiteReference are skipped.
     */
    public Object getParent(Object element) {
        try {
            // iterate over all children from top to down
            Object[] rootObjects = getElements(input);
            for (Object rootObject : rootObjects) {
                if (rootObject instanceof ClientCatalogRoot
                        && !(rootObject instanceof UpdateSiteReference)) {
                    ClientCatalogRoot root = (ClientCatalogRoot) rootObject;
                    if (element instanceof ClientCatalogCategory
                            && root.getCategories().contains(element)) {
                        return root;
                    }
                    for (ClientCatalogCategory category : root.getCategories()) {
                        if (element instanceof ClientCatalogSoftware
                                && category.getSoftware().contains(element))
                            return category;
                    }
                }
            }
        } catch (Throwable thr) {
            // Any error during the walk is printed, and the method falls through to null, the same
            // answer as for an element that was not found.
            thr.printStackTrace();
        }
        return null;
    }

    /**
     * Roots and categories always report children, even when their lists are empty, so the viewer
     * may show an expand arrow that opens on nothing.
     */
    public boolean hasChildren(Object element) {
        if (element instanceof ClientCatalogRoot)
            return true;
        if (element instanceof ClientCatalogCategory)
            return true;
        return false;
    }

    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof ClientCatalog) {
            ClientCatalog catalog = (ClientCatalog) inputElement;

            ArrayList<ClientCatalogRoot> roots = new ArrayList<ClientCatalogRoot>();
            for (ClientCatalogRoot root : catalog.getRoots()) {
                // Only roots whose visibility filter is null or empty are shown; a root with any
                // filter text is left out.
                if (root.getVisibilityFilter() == null || root.getVisibilityFilter().length()== 0) {
                    roots.add(root);
                }
            }

            return roots.toArray();
        }
        return new Object[0];
    }

}
