/*
 * Asks whether to share a configuration individually with a user who already collaborates through
 * membership of a group. The message shows the user's email and the group name, with a bold
 * question beneath it. The dialog returns no data of its own, so its only result is which button
 * closed it.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard.dialog;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CollaborateDirectlyDialog extends AbstractCollabWizardDialog {

    private String        email;
    private String        group;

    public CollaborateDirectlyDialog(Shell parentShell, String email, String group) {
        super(parentShell);
        this.email = email;
        this.group = group;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        // Called before any label is built, so boldFont is ready when the question label sets its
        // font.
        createBoldFont(area);
        GridLayout layout = new GridLayout(1, true);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        area.setLayout(layout);
        area.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

        // SWT.WRAP together with horizontal fill lets the long message break across lines within
        // the dialog width.
        Label sharedLabel = new Label(area, SWT.WRAP);
        sharedLabel.setText(getAlreadySharedText());
        sharedLabel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

        Label questionLabel = new Label(area, SWT.WRAP);
        questionLabel.setFont(boldFont);
        questionLabel.setText("Collaborate directly with this user?");
        questionLabel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Collaborate Directly",
                true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);
    }

    @Override
    protected void okPressed() {
        super.okPressed();
    }

    @Override
    protected Point getInitialSize() {
        // The size is fixed at 350 by 160 rather than computed from the content, so the wrapped
        // message and the question have to fit inside it.
        return new Point(350, 160);
    }

    @Override
    protected String getShellTitle() {
        return "Collaborate Directly";
    }

    private String getAlreadySharedText() {
        // The email stands in as the display name: MessageFormat puts it at {0} and the group at
        // {1}, so a group named Sales yields "...by their membership of Sales group."
        String displayName = email;
        return MessageFormat
                .format("User {0} is already collaborating by their membership of {1} group. Would you like to individually share this configuration? Doing so allows you to assign specific permissions for the collaborative user.",
                        displayName,
                        group);
    }
}
