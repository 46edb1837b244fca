/*
 * Shows a standard message dialog but places it centred over the active workbench window rather
 * than where the default bounds would put it.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard.dialog;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class CollabWizardMessageDialog extends MessageDialog {
    public CollabWizardMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
            String dialogMessage, int dialogImageType,
            String[] dialogButtonLabels, int defaultIndex) {
        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType,
                dialogButtonLabels, defaultIndex);
    }

    protected void initializeBounds() {
        // The superclass settles the dialog's size first, and centring needs that final width and
        // height.
        super.initializeBounds();
        Shell shell = getShell();
        Rectangle shellBounds = shell.getBounds();
        Rectangle windowBounds = CommonCollabUIActivator
                .getDefault()
                .getWorkbench()
                .getActiveWorkbenchWindow()
                .getShell()
                .getBounds();
        // Centred by offsetting half the size difference: a window at x 100 that is 1000 wide,
        // with a dialog 400 wide, gives x = 100 + (1000 - 400) / 2 = 400.
        shell.setLocation(
                        windowBounds.x + (windowBounds.width - shellBounds.width) / 2,
                        windowBounds.y + (windowBounds.height - shellBounds.height) / 2);
    }

}
