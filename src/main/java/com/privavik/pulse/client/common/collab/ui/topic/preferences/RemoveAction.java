/*
 * Removes the selected preference nodes and keys after the user confirms. The selection is read as
 * tree paths: a path ending in a String is a key, removed from the node just before it, and any
 * other last segment is removed as a whole node. After all paths are processed the action disables
 * itself and the section persists the preferences.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import java.util.logging.Level;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.osgi.service.prefs.BackingStoreException;

public class RemoveAction extends AbstractPreferencesAction {
	
	public RemoveAction(PreferencesCollaborationSectionPart sectionPart) {
		super("Remove", sectionPart);
		setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Cancel12.png"));
	}
	
	public void run() {
		final IStructuredSelection selection = getStructuredSelection();

		if (!confirmDelete(selection)) {
			return;
		}
		// The cast assumes the viewer supplies a TreeSelection; each path runs from the input down
		// to the selected element.
		TreePath[] selectedPaths = ((TreeSelection) selection).getPaths();
		for (TreePath path: selectedPaths) {
			if (path.getLastSegment() instanceof String) { //key
				removeKey(path);
			}
			else { //Node
				// A failed node removal is reported, and the loop goes on with the remaining
				// paths.
				removeNode(path);
			}
		}
		// The action is switched off because the removed items are no longer valid targets until
		// the selection changes.
		setEnabled(false);
		getSectionPart().persistPrefs();
	}

	private void removeNode(TreePath path) {
		IEclipsePreferences pref = (IEclipsePreferences) path.getLastSegment();
		try {
			pref.removeNode();
		} catch (BackingStoreException e) {
			genericErrorHandle(e);
		}
	}

	private void removeKey(TreePath path) {
		// For the path [root, node, "font"] the segment count is 3, so index 1 is the node that
		// owns the key.
		IEclipsePreferences pref = (IEclipsePreferences) path.getSegment(path.getSegmentCount() - 2);
		pref.remove((String)path.getLastSegment());
	}

	public boolean confirmDelete(IStructuredSelection selection) {
		String message = "Are you sure you want Pulse to stop managing the following properties?";
		// Fewer than ten items are listed one per line, for example "/instance/org.a/font" (key);
		// ten or more get a short generic message instead.
		if (selection.toArray().length < 10) {
			message += "\n";
			TreePath[] selectedPaths = ((TreeSelection) selection).getPaths();
			for (TreePath path: selectedPaths) {
				if (path.getLastSegment() instanceof IEclipsePreferences) {
					IEclipsePreferences pref = (IEclipsePreferences) path.getLastSegment();
					message += "\n\"" + pref.absolutePath() + "\" (node)\n"; 
				}
				else {
					IEclipsePreferences pref = (IEclipsePreferences) path.getSegment(path.getSegmentCount() - 2);
					message += "\n\"" + pref.absolutePath() + "/" + path.getLastSegment()
							+ "\" (key)\n";
				}
			}
		} else {
			message = "Are you sure you want Pulse to stop managing the selected items?";
		}
		// Returns false when the user answers No, so run stops before anything is removed.
		boolean confirm = MessageDialog.openQuestion(getShell(), "Please Confirm", message);
		if (!confirm) {
			getLogger().log(Level.INFO, "action cancelled by user");
		}
		return confirm;
	}

	protected boolean updateSelection(IStructuredSelection selection) {
		
		// check for empty and null
		if (selection == null || selection.isEmpty())
			return false;
		
		// check the type of the first selected element
		Object first = selection.getFirstElement();
		// Only the first element is checked; a node and a key string both qualify.
		if (first instanceof IEclipsePreferences) {
			return true;
		}
		if (first instanceof String) {
			return true;
		}

		return false;
	}

	protected void genericErrorHandle(Throwable e) {
		getLogger().log(Level.SEVERE, "An error occurred while deleting properties.", e);
		// Shows the exception message in a dialog as well as logging it.
		MessageDialog.openError(getShell(), "Error occurred while deleting properties", "An error occurred while deleting properties.\n" + e.getMessage());
	}
}
