/*
 * Asks for the name of a new profile category and accepts it only when it is non-empty and matches
 * no name in the monitor's current group list. The validator is built once per dialog and keeps a
 * flag so that its first call reports no error.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class NewLazyBlueprintGroupDialog extends InputDialog {
	public NewLazyBlueprintGroupDialog(Shell parentShell, final LazyBlueprintsMonitor monitor) {
		super(parentShell, "New Profile Category", "Enter the name of the new profile category.", "", 
				createValidator(monitor));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The first validation is skipped to hide the error, so OK starts disabled.
		getOkButton().setEnabled(false);
	}

	private static IInputValidator createValidator(final LazyBlueprintsMonitor monitor) {
		return new IInputValidator() {
			// Per-dialog state: true only until the first isValid call, which returns null without
			// checking the text.
			private boolean firstValidate = true;
			
			public String isValid(String newText) {
				if (firstValidate) {
					firstValidate = false;
					return null;
				}
				
				// After the first call an empty field is rejected; a name made only of spaces is
				// longer than zero and passes this check.
				if (newText == null || newText.length() == 0)
					return "A category name is required.";
				
				// Names are compared with equals, so matching is exact and case-sensitive: with a
				// category named Tools, typing tools is accepted. The list is fetched again on
				// each validation.
				List<LazyBlueprintGroup> groups = monitor.getBlueprintGroups();
				for (Iterator<LazyBlueprintGroup> iterator = groups.iterator(); iterator.hasNext();) {
					LazyBlueprintGroup group = iterator.next();
					if (group.getName().equals(newText))
						return "Profile category names must be unique, a category named " + 
						             newText + " already exists.";
				}
				
				return null;
			}
		};
	}
}
