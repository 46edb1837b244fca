/*
 * Opens a SoftwareUpdateSiteDialog on the active workbench window's shell for the software last
 * passed to setSoftware. run does not check whether software was set, so setSoftware must be
 * called first; otherwise the dialog is given null.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.actions;

import com.privavik.pulse.client.common.collab.ui.dialogs.SoftwareUpdateSiteDialog;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

public class ViewUpdateSitesAction extends Action {
    private LazyBlueprintRequiredSoftware software;

    public ViewUpdateSitesAction() {
        super("View Update Sites...",
                CommonCollabUIActivator
                        .getImageDescriptor("/icons/actions16/viewdetails12.png"));
    }

    public void run() {
        Shell shell = CommonCollabUIActivator.getDefault().getWorkbench()
                .getActiveWorkbenchWindow().getShell();
        SoftwareUpdateSiteDialog dialog = new SoftwareUpdateSiteDialog(shell, software);
        dialog.open();
    }

    public void setSoftware(LazyBlueprintRequiredSoftware software) {
        this.software = software;
    }
}
