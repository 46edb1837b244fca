/*
 * Menu or toolbar action that opens EditPropertiesDialog on the single selected preference node.
 * It asks the section part to persist preferences only after the dialog closes with OK and reports
 * a change; updateSelection reports true only for a selection of exactly one IEclipsePreferences
 * element.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import java.util.logging.Level;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

public class EditAction extends AbstractPreferencesAction {

	public EditAction(PreferencesCollaborationSectionPart sectionPart) {
		super("Edit...", sectionPart);
		setImageDescriptor(CommonCollabUIActivator
				.getImageDescriptor("/icons/actions16/Edit12.png"));
	}

	@Override
	public void run() {
		// Selecting zero or several items shows a message instead of opening the dialog.
		if (getStructuredSelection().size() != 1) {
			MessageDialog.openInformation(
					getShell(),
					"Selection Error",
					"An error occured, only 1 item must be selected.");
			return;
		}
		EditPropertiesDialog editDialog = new EditPropertiesDialog(getShell(),
				(IEclipsePreferences) getStructuredSelection()
						.getFirstElement());
		// Persisting happens only on OK with edits made. Cancelling, or pressing OK without
		// typing, leaves the preferences unsaved.
		if (editDialog.open() == Dialog.OK && editDialog.isModified()) {
			getSectionPart().persistPrefs();
		}

	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		// Null, empty, multi-item or non-preference selections all give false.
		if (selection == null || selection.isEmpty()) {
			return false;
		}
		if (selection.size() == 1
				&& selection.getFirstElement() instanceof IEclipsePreferences) {
			return true;
		}
		return false;
	}

	@Override
	protected void genericErrorHandle(Throwable e) {
		getLogger().log(Level.SEVERE, "An error occurred while trying to Edit properties.", e);
	}

}
