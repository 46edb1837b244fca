/*
 * Supplies a JFace tree viewer with the contents of an Eclipse preference tree. A node
 * (IEclipsePreferences) expands into its child nodes followed by its key names as plain strings,
 * so the tree mixes node objects with String leaves. An exported-preferences root is handled
 * separately in getElements: its top rows are its grandchild nodes, one level down. Backing-store
 * failures are logged and end in a null result rather than propagating.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class PreferencesContentProvider implements ITreeContentProvider {
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#dispose()
	 */
	public void dispose() {
		
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) {
		
		// Any other element, including a String key, falls through to null, which the viewer
		// treats as having no children.
		if (parentElement instanceof IEclipsePreferences) {
			IEclipsePreferences parent = (IEclipsePreferences) parentElement;
			try {
				String[] children = parent.childrenNames();
				List prefs = Arrays.asList(parent.keys());
				// Child nodes go in before keys, so a node with child "ui" and key "font" yields
				// [node ui, "font"].
				List currentPrefs = new ArrayList();
				for (String child: children) {
					currentPrefs.add(parent.node(child));
				}
				currentPrefs.addAll(prefs);
				return currentPrefs.toArray();
			} catch (BackingStoreException e) {
				// After logging, control falls to the null return below.
				genericErrorHandle(e);
			}
		}
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		
		// IEclipsePreferences extends Preferences, so both checks make the same parent call; a
		// String key carries no link back to its node and gets null.
		if (element instanceof IEclipsePreferences) {
			IEclipsePreferences node = (IEclipsePreferences) element;
			return node.parent();
		}
		
		if (element instanceof Preferences) {
			Preferences pref = (Preferences) element;
			return pref.parent();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		
		// Every preference node reports children even when it is empty; only key strings and other
		// objects are leaves.
		if (element instanceof IExportedPreferences) {
			return true;
		}
		
		if (element instanceof IEclipsePreferences) {
			return true;
		}
		
		if (element instanceof Preferences) {
			return true;
		}	
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		
		// For an exported root the rows come from two levels down: a root with child "instance"
		// holding "org.a" and "org.b" yields those two nodes.
		if (inputElement instanceof IExportedPreferences) {
			IExportedPreferences exportedPrefs = (IExportedPreferences) inputElement;
			try {
				String[] childLevelNames =  exportedPrefs.childrenNames();
				List propertyNodes = new ArrayList();
				for (String childLevel: childLevelNames) {
					Preferences pref = exportedPrefs.node(childLevel);
					String[] propLevelNames = pref.childrenNames();
					for (String propLevel: propLevelNames) {
						Preferences propertyNode = pref.node(propLevel);
						propertyNodes.add(propertyNode);
					}
				}
				return propertyNodes.toArray();
			} catch (BackingStoreException e) {
				genericErrorHandle(e);
			}
		}
		// Also reached after a BackingStoreException in the exported branch, so a failed read
		// falls back to the root's direct children.
		return getChildren(inputElement);
	}

	/**
	 * Logs at SEVERE with the exception attached; the caller then continues with its fallback
	 * result.
	 */
	private void genericErrorHandle(Throwable e) {
		Logger.getLogger(PreferencesContentProvider.class.getName()).log(Level.SEVERE, "Error occurred in the " + PreferencesContentProvider.class.getSimpleName() + " ", e);
	}
}
