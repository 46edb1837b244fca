/*
 * Orders preference nodes in JFace viewers alphabetically by node name.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class PreferencesComparator extends ViewerComparator {

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        if (e1 instanceof IEclipsePreferences
                && e2 instanceof IEclipsePreferences) {
            IEclipsePreferences ie1 = (IEclipsePreferences) e1;
            IEclipsePreferences ie2 = (IEclipsePreferences) e2;
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            return ie1.name().compareTo(ie2.name());
        }
        // Any pair not both preference nodes uses the default comparison.
        return super.compare(viewer, e1, e2);
    }

}
