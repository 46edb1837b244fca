/*
 * Lets a double-click in a site viewer accept the dialog, calling okPressed only when the dialog's
 * validate reports both fields valid.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;

public class OkPressedDoubleClickListener implements IDoubleClickListener{

	private final NewUpdateSiteDialog dialog;

	public OkPressedDoubleClickListener(NewUpdateSiteDialog dialog) {
		this.dialog = dialog;
	}
	
	public void doubleClick(DoubleClickEvent event) {
		if (dialog.validate()) {
			dialog.okPressed();
		}
	}
	
}
