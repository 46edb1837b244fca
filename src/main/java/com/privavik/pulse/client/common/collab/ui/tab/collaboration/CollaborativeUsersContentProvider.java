/*
 * Content provider that requires its viewer input to be a Collection and lists its elements in
 * iteration order; any other input fails the cast, and input changes are ignored.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CollaborativeUsersContentProvider implements IStructuredContentProvider {

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getElements(Object inputElement) {
		return ((Collection<?>) inputElement).toArray();
	}
}
