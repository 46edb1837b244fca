/*
 * Collects the extra details sent with a support bundle upload: a reply-to address and display
 * name for an anonymous user, or one of the signed-in user's own addresses, plus a description of
 * at least 50 characters. Whether the user is anonymous is read once in the constructor, and it
 * decides which widgets createDialogArea builds and which of them validateInput, buttonPressed and
 * the focus step read. Every text edit runs validateInput, which shows the first failing rule in a
 * two-line read-only area and enables Upload only when no rule fails. Upload copies the inputs
 * into fields that the getters return after the dialog closes, and Cancel leaves them null.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.wizards.EmailAddress;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.common.provisioning.user.ClientUserEmail;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SupportBundleUploadInformationDialog extends Dialog {
    /**
     * Seeded into the description box; validateInput rejects the text while it still equals this
     * exact string, so an untouched box gets its own message instead of the length message its 22
     * characters would otherwise trigger.
     */
    private final static String DESCRIBE_YOUR_PROBLEM_TXT = "Describe your problem."; //$NON-NLS-1$
    /**
     * Default display name for anonymous users; validation refuses it while unchanged, so the user
     * must type a different name.
     */
    private final static String ANON_DISPLAY_NAME_TXT = "Anonymous User"; //$NON-NLS-1$

    /**
     * Fetched once in the constructor; the widget fields of the branch not built stay null, so
     * each later read of them is guarded by the same isAnonymous test.
     */
    private ClientUser user;
    private Text emailText;
    private Text displayNameText;
    private Text descriptionText;
    private Text errorMessageText;
    private ComboViewer emailComboViewer;

    /**
     * Address strings offered in the combo; null for an anonymous user, who types an address
     * instead.
     */
    private final List<String> emails;
    /**
     * Result fields set in buttonPressed: replyToEmail and userDisplayName only for anonymous
     * users, selectedUserEmail only for signed-in users, descriptionOfIssue for both; all are null
     * after any button other than Upload.
     */
    private String replyToEmail;
    private String userDisplayName;
    private String descriptionOfIssue;
    /**
     * When true, a typed address must also pass EmailAddress.isValidEmail; when false any
     * non-empty text is accepted.
     */
    private boolean userIdIsEmail;
    private ClientUserEmail selectedUserEmail;

    /**
     * Create the dialog.
     * @param parentShell
     */
    public SupportBundleUploadInformationDialog(Shell parentShell) {
        super(parentShell);
        user = CommonCollabUIServices.getInstance().getUser();
        if (user.isAnonymous()) {
            emails = null;
        } else {
            emails = new ArrayList<String>();
            // The list is created first because populateEmails adds into it.
            populateEmails();
        }

        // Defaults to true when the property is unset, which turns on the format check for typed
        // addresses.
        userIdIsEmail = PropertyServices.getBooleanProperty("com.privavik.pulse.common.user.id.is.email.address", //$NON-NLS-1$
                new SystemOverrideScope(), true);
    }

    /**
     * Configure the shell.
     * @param newShell
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Extra Information for Support Bundle"); //$NON-NLS-1$
    }

    /**
     * Create contents of the dialog.
     * @param parent
     */
    @Override
    protected Control createDialogArea(Composite parent) {

        Composite container = new Composite(parent, SWT.NONE);
        // Two columns, a label on the left and its input on the right; rows that fill the width
        // use a horizontal span of 2 below.
        GridLayout gl_container = new GridLayout(2, false);
        // Margins and spacing are converted from dialog units using the dialog font, so the gaps
        // scale with font size.
        gl_container.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        gl_container.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        gl_container.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        gl_container.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        container.setLayout(gl_container);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label lblEmailAddress = new Label(container, SWT.NONE);
        // The label text is a property looked up at system-override scope and shown as is.
        lblEmailAddress.setText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.credentials.login.user.id.label", //$NON-NLS-1$
                new SystemOverrideScope()));
        GridData gd_lblEmailAddress = new GridData(SWT.FILL, SWT.CENTER, false, false);
        lblEmailAddress.setLayoutData(gd_lblEmailAddress);
        lblEmailAddress.setFont(parent.getFont());

        // Anonymous users type an address; signed-in users pick one of their own addresses in a
        // read-only combo, so they cannot enter one outside the list.
        if (user.isAnonymous()) {
            emailText = new Text(container, SWT.BORDER);
            GridData gd_emailText = new GridData(SWT.FILL, SWT.FILL, true, false);
            emailText.setLayoutData(gd_emailText);
            emailText.addModifyListener(new DialogModifyListener());
            emailComboViewer = null;
        } else {
            emailComboViewer = new ComboViewer(container, SWT.NONE | SWT.DROP_DOWN
                    | SWT.READ_ONLY);
            GridData gd_emailCombo = new GridData(SWT.FILL, SWT.CENTER, true, false);
            emailComboViewer.getCombo().setLayoutData(gd_emailCombo);
            emailComboViewer.setContentProvider(new ArrayContentProvider());
            emailComboViewer.setLabelProvider(new LabelProvider());
            // ViewerComparator sorts the addresses by their label text.
            emailComboViewer.setComparator(new ViewerComparator());
            emailComboViewer.setInput(emails);
            // Preselects the address the user authenticated with; if the combo ends up with no
            // selection, validateInput reports that an address must be chosen.
            emailComboViewer.setSelection(new StructuredSelection(user.getAuthenticatedEmail()));
            emailText = null;
        }

        if (user.isAnonymous()) {
            Label lblDisplayName = new Label(container, SWT.NONE);
            lblDisplayName.setText("Display name:"); //$NON-NLS-1$
            GridData gd_lblDisplayName = new GridData(SWT.FILL, SWT.CENTER, false, false);
            lblDisplayName.setLayoutData(gd_lblDisplayName);
            lblDisplayName.setFont(parent.getFont());

            displayNameText = new Text(container, SWT.BORDER);
            GridData gd_displayNameText = new GridData(SWT.FILL, SWT.FILL, true, false);
            displayNameText.setLayoutData(gd_displayNameText);
            // The default text is set before the listener is attached, so filling it in does not
            // trigger validation before the rest of the dialog exists.
            displayNameText.setText(ANON_DISPLAY_NAME_TXT);
            displayNameText.addModifyListener(new DialogModifyListener());
        }

        Label lblDescribeYourIssue = new Label(container, SWT.WRAP);
        lblDescribeYourIssue.setText("Write a short description (at least 50 characters) of the problem you are experiencing including referencing any URLs or ticket IDs for ongoing related activities."); //$NON-NLS-1$
        GridData gd_lblDescribeYourIssue = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        // Fixing the width lets the long sentence wrap at 350 pixels instead of widening the
        // dialog to its full length.
        gd_lblDescribeYourIssue.widthHint = 350;
        gd_lblDescribeYourIssue.verticalIndent = 5;
        lblDescribeYourIssue.setLayoutData(gd_lblDescribeYourIssue);
        lblDescribeYourIssue.setFont(parent.getFont());

        descriptionText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
        GridData gd_descriptionText = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        gd_descriptionText.heightHint = 150;
        descriptionText.setLayoutData(gd_descriptionText);
        // Same order as the display name: placeholder first, listener after.
        descriptionText.setText(DESCRIBE_YOUR_PROBLEM_TXT);
        descriptionText.addModifyListener(new DialogModifyListener());

        // Read-only area for validation messages; it always reserves two lines of height so the
        // dialog does not resize as messages come and go.
        errorMessageText = new Text(container, SWT.WRAP | SWT.READ_ONLY);
        GridData gd_errorMessageText = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        // A GC is needed only to measure the font and is disposed at once because it holds a
        // native resource.
        final GC gc = new GC(errorMessageText);
        gc.setFont(errorMessageText.getFont());
        FontMetrics fontMetrics = gc.getFontMetrics();
        gc.dispose();
        // Two lines of text plus 3 pixels: with a 15-pixel font height the area is 33 pixels tall.
        gd_errorMessageText.heightHint = fontMetrics.getHeight() * 2 + 3;
        errorMessageText.setLayoutData(gd_errorMessageText);
        errorMessageText.setBackground(errorMessageText.getDisplay()
                .getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        applyDialogFont(container);
        return container;
    }

    /**
     * Create contents of the button bar.
     * @param parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Upload", true); //$NON-NLS-1$
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

        // Validation runs here rather than in createDialogArea because it enables or disables the
        // OK button, which exists only after createButton. With an empty email box or the seeded
        // description, this first pass always leaves Upload disabled.
        validateInput();
        // Focus goes to the first field the user must change, selected so that typing replaces its
        // content.
        if (user.isAnonymous()) {
            emailText.setFocus();
            emailText.selectAll();
        } else {
            descriptionText.setFocus();
            descriptionText.selectAll();
        }
    }

    /**
     * Store the entered values on upload, clear them otherwise.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        // Widget values must be read before super.buttonPressed, because on OK that call closes
        // the dialog and disposes the widgets.
        if (buttonId == IDialogConstants.OK_ID) {
            if (user.isAnonymous()) {
                replyToEmail = emailText.getText();
                userDisplayName = displayNameText.getText();
                selectedUserEmail = null;
            } else {
                // The combo holds plain strings, so the chosen address is mapped back to its
                // ClientUserEmail through the user.
                String selectedEmail = (String) ((IStructuredSelection) emailComboViewer
                        .getSelection()).getFirstElement();
                selectedUserEmail = user.getEmailByID(selectedEmail);
                replyToEmail = null;
                userDisplayName = null;
            }
            descriptionOfIssue = descriptionText.getText();

        } else {
            replyToEmail = null;
            userDisplayName = null;
            descriptionOfIssue = null;
            selectedUserEmail = null;
        }
        super.buttonPressed(buttonId);
    }

    /**
     * Shows a validation message and gates Upload: the OK button is enabled only when the message
     * is null.
     */
    private void displayErrorMessage(final String message) {
        // Does nothing when the area has not been built yet or has already been disposed.
        if (errorMessageText == null || errorMessageText.isDisposed()) return;
        // A null message writes a space, newline and space, keeping two lines of text in the area.
        errorMessageText.setText((message == null) ? " \n " : message); //$NON-NLS-1$
        // The area is hidden and disabled for null or all-whitespace text, and shown otherwise.
        final boolean visible = message != null
                && StringConverter.removeWhiteSpaces(message).length() > 0;
        errorMessageText.setEnabled(visible);
        errorMessageText.setVisible(visible);
        // update processes pending paints at once, so the change shows while the user is still
        // typing.
        errorMessageText.getParent().update();
        Control button = getButton(IDialogConstants.OK_ID);
        if (button != null) {
            button.setEnabled(message == null);
        }
    }

    /**
     * Checks run in a fixed order (address, then display name, then description), and only the
     * first failing rule is reported.
     */
    private void validateInput() {
        String errorMessage = null;

        if (user.isAnonymous()) {
            String emailTxt = emailText.getText();
            if (emailTxt == null || emailTxt.length() == 0) {
                errorMessage = "Please provide an email address."; //$NON-NLS-1$
            } else if (userIdIsEmail && !EmailAddress.isValidEmail(emailTxt)) {
                errorMessage = "Please provide a valid email address."; //$NON-NLS-1$
            }
        } else {
            // Signed-in users fail only when no address is selected.
            IStructuredSelection selection = (IStructuredSelection) emailComboViewer.getSelection();
            if (selection.isEmpty()) {
                errorMessage = "Please select an email address."; //$NON-NLS-1$
            }
        }

        if (errorMessage == null && user.isAnonymous()) {
            String displayName = displayNameText.getText();
            if (displayName == null || displayName.length() == 0) {
                errorMessage = "Please provide a display name."; //$NON-NLS-1$
            } else if (displayName.equals(ANON_DISPLAY_NAME_TXT)) {
                errorMessage = "Please provide a more detailed display name."; //$NON-NLS-1$
            }
        }

        if (errorMessage == null) {
            String description = descriptionText.getText();
            // The placeholder test comes before the length test so an untouched box gets its own
            // message.
            if (description.equals(DESCRIBE_YOUR_PROBLEM_TXT)) {
                errorMessage = "Please provide a message describing your problem."; //$NON-NLS-1$
            } else if (description.length() < 50) {
                errorMessage = MessageFormat
                        .format("The message must be at least 50 characters long.  You have typed {0} characters.", //$NON-NLS-1$
                                description.length());
            }
        }

        // A null message here re-enables Upload.
        displayErrorMessage(errorMessage);
    }

    /**
     * Copies each address string of the signed-in user into emails; the cast through a raw
     * Collection lets the elements be read as ClientUserEmail, and an element of another type
     * would throw ClassCastException in the loop.
     */
    @SuppressWarnings("unchecked")
    private void populateEmails() {
        // Anonymous users have a null emails list, so nothing is added.
        if (user.isAnonymous()) return;
        for (ClientUserEmail email : (Collection<ClientUserEmail>) (Collection) user.getEmails()) {
            emails.add(email.getEmail());
        }

    }

    /**
     * Shared by every text field, so any edit revalidates the whole form.
     */
    private class DialogModifyListener implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent e) {
            validateInput();
        }

    }

    /**
     * The getters are read after open returns; each is null after Cancel, or when the user's
     * anonymity selected the other branch in buttonPressed.
     */
    public String getDescriptionOfIssue() {
        return descriptionOfIssue;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public String getReplyToEmail() {
        return replyToEmail;
    }

    public ClientUserEmail getSelectedUserEmail() {
        return selectedUserEmail;
    }
}
