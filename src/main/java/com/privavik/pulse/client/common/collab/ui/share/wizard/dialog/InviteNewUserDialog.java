/*
 * Explains that the given email belongs to someone not yet using the application and asks for a
 * display name before inviting them. The Invite button starts disabled, and a modify listener on
 * the name field enables it only while the trimmed text is non-empty. Pressing Invite copies the
 * trimmed name into displayName before the dialog closes and disposes its widgets. Callers then
 * read that name with getDisplayname.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InviteNewUserDialog extends AbstractCollabWizardDialog {

    private String        email;
    private Text          displayNameText;
    /**
     * Trimmed name captured when Invite is pressed; it stays null if the dialog is cancelled.
     */
    private String        displayName;
    /**
     * Kept so the modify listener can toggle it; it is assigned in createButtonsForButtonBar,
     * which runs after the dialog area has been built.
     */
    private Button        okButton;

    public InviteNewUserDialog(Shell parentShell, String email) {
        super(parentShell);
        this.email = email;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText("Invite to Use Pulse?");

        Composite area = new Composite(parent, SWT.NONE);
        createBoldFont(area);
        // Two columns, so the display name label and its text field share a row; every other row
        // spans both columns.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        layout.verticalSpacing = 8;
        area.setLayout(layout);
        area.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

        Label introLabel = new Label(area, SWT.WRAP);
        introLabel
                .setText("You are trying to invite a user who is not yet using Pulse. To be able to collaborate with this user, you can send an invitation for the user to easily begin using Pulse including collaborating with you on this configuration.");
        GridData introData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        introData.horizontalSpan = 2;
        // A width hint of 350 gives the wrapping labels a width to wrap at, instead of letting
        // them grow into one long line.
        introData.widthHint = 350;
        introLabel.setLayoutData(introData);

        Label invitingLabel = new Label(area, SWT.WRAP);
        invitingLabel.setText("Inviting: " + email);
        invitingLabel.setFont(boldFont);
        GridData invitingData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        invitingData.horizontalSpan = 2;
        invitingData.widthHint = 350;
        invitingLabel.setLayoutData(invitingData);

        Label continueLabel = new Label(area, SWT.WRAP);
        continueLabel
                .setText("Would you like to continue and add this user? You will have the opportunity to send an invitation to this user.");
        GridData continueData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        continueData.horizontalSpan = 2;
        continueData.widthHint = 350;
        continueLabel.setLayoutData(continueData);

        Label displayNameLabel = new Label(area, SWT.NONE);
        displayNameLabel.setText("Display name:");
        displayNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        displayNameText = new Text(area, SWT.BORDER);
        // Only the text field grabs extra horizontal space, so the label stays at its natural
        // width.
        displayNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        displayNameText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent event) {
                // Runs on every edit: two spaces trim to empty and disable Invite, while " Ann "
                // enables it. Edits only happen once the dialog is open, so okButton already
                // exists by then.
                okButton.setEnabled(displayNameText.getText().trim().length() > 0);
            }
        });

        Label questionLabel = new Label(area, SWT.NONE);
        questionLabel.setFont(boldFont);
        questionLabel.setText("Invite to collaborate now?");
        GridData questionData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        questionData.horizontalSpan = 2;
        questionData.widthHint = 350;
        questionLabel.setLayoutData(questionData);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        okButton = createButton(parent, IDialogConstants.OK_ID, "Invite", true);
        // Disabled until a non-blank name is typed, so Invite cannot be pressed with an empty
        // name.
        okButton.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed closes the dialog and disposes the field; " Ann " is stored
        // as "Ann".
        displayName = displayNameText.getText().trim();
        super.okPressed();
    }

    @Override
    protected String getShellTitle() {
        return "Invite User to Pulse";
    }

    public String getDisplayname() {
        return this.displayName;
    }
}
