/*
 * Holds the share wizard until the user has a verified email. The page offers three paths: resend
 * a verification email to a chosen address, submit the emailed code, or reload the user from the
 * server in case the emailed link was already used. Each path talks to the server through
 * MaynstallActionRequest actions, and on success the page moves on with the state's
 * continue-inviting transition, while Back uses the state's go-back transition. The wizard state
 * is getState cast to EmailVerificationState, and the listeners and helpers read widgets built in
 * createControl.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.state.EmailVerificationState;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.user.ClientUserEmail;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class EmailVerificationPage extends FlowWizardPage {

    /**
     * These widgets are set in createControl and read by the listeners and the verifyEmail helper,
     * so they are null until the page control is built.
     */
    private Button resendButton;
    private Button verifyButton;
    private Combo emailBox;
    private Text verificationCodeText;

    public EmailVerificationPage() {
        super();
        setTitle("Email Verification Required");
        setDescription("Verify your email address to be able to invite others.");
    }

    /**
     * Finish and Next stay disabled on this page, and moving forward happens only through goToNext
     * once verification succeeds.
     */
    public boolean canFinish() {
        return false;
    }

    public boolean canFlipToNextPage() {
        return false;
    }

    /**
     * Back runs through the state's transition rather than the wizard's page list, and a failed
     * transition is logged and reported as false.
     */
    public boolean performBack() {
        GoBackTransition transition = getEmailVerificationState()
                .viaBack();
        try {
            return performTransition(transition).isOK();
        } catch (TransitionFailedException e) {
            LauncherUIActivator.getDefault().getLog().log(e.getStatus());
            return false;
        }
    }

    public boolean canFlipToPreviousPage() {
        return true;
    }
    
    public EmailVerificationState getEmailVerificationState() {
        // Throws ClassCastException if the page is driven by any other state type.
        return (EmailVerificationState) getState();
    }
    
    public PendingInvites getPendingInvites() {
        return getEmailVerificationState().getPendingInvites();
    }
    protected void setControlsEnabled(boolean enabled) {

    }

    public void createControl(Composite parent) {

        Composite container = new Composite(parent, SWT.NONE);
        // Uses three columns: a label, a stretching field and a button, with full-width rows
        // spanning all three.
        GridLayout containerLayout = new GridLayout(3, false);
        containerLayout.marginHeight = 8;
        containerLayout.marginWidth = 8;
        containerLayout.horizontalSpacing = 6;
        containerLayout.verticalSpacing = 6;
        container.setLayout(containerLayout);
        container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        //Summary of the verification steps
        Label summaryLabel = new Label(container, SWT.WRAP);
        summaryLabel.setText(getSummaryText());
        GridData summaryLabelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        summaryLabelData.horizontalSpan = 3;
        // The width hint makes the wrapping summary size itself at about 300 pixels instead of
        // asking for its full one-line width.
        summaryLabelData.widthHint=300;
        summaryLabel.setLayoutData(summaryLabelData);
        
        Label stepOneLabel = new Label(container, SWT.NONE);
        stepOneLabel.setText("Step 1: Choose email to resend verification email:");
        makeBold(stepOneLabel);
        GridData l0data = new GridData(SWT.FILL, SWT.CENTER, false, false);
        l0data.horizontalSpan = 3;
        l0data.verticalIndent = 10;
        stepOneLabel.setLayoutData(l0data);
        
        Label reverifyEmailLabel = new Label(container, SWT.NONE);
        reverifyEmailLabel.setText("Re-verify email: ");
        GridData l1data = new GridData(SWT.FILL, SWT.CENTER, false, false);
        reverifyEmailLabel.setLayoutData(l1data);
        
        emailBox = new Combo(container, SWT.READ_ONLY);
        emailBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Entries follow the order of the user's email collection, and the first one is
        // preselected.
        for (ClientUserEmail email : getPendingInvites().getUser().getEmails()) {
            emailBox.add(email.getEmail());
        }
        emailBox.select(0); //The first email as active
        
        resendButton = new Button(container, SWT.PUSH);
        resendButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        resendButton.setText("Re-send");
        resendButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // Sends to whichever address is selected in the read-only combo at the time of the
                // click.
                String email = emailBox.getItem(emailBox.getSelectionIndex());
                sendVerificationEmail(email);
            }
            
        });
        
        Label stepTwoLabel = new Label(container, SWT.NONE);
        stepTwoLabel.setText("Step 2: Enter verification code received by email:");
        makeBold(stepTwoLabel);
        GridData l2data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        l2data.horizontalSpan = 3;
        l2data.verticalIndent = 10;
        stepTwoLabel.setLayoutData(l2data);
        
        Label verificationLabel = new Label(container, SWT.NONE);
        GridData l3data = new GridData(SWT.FILL, SWT.CENTER, false, false);
        verificationLabel.setLayoutData(l3data);
        verificationLabel.setText("Verification code:");
        
        verificationCodeText = new Text(container, SWT.BORDER);
        verificationCodeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        verificationCodeText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent me) {
                // The Verify button follows the field: blank or whitespace-only input disables it,
                // and any other text enables it.
                verifyButton.setEnabled(verificationCodeText.getText().trim().length() > 0);
            }
            
        });
        
        verifyButton = new Button(container, SWT.PUSH);
        verifyButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        verifyButton.setText("Verify");
        // Starts disabled because the code field starts empty and no modify event has fired yet.
        verifyButton.setEnabled(false);
        verifyButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // verifyEmail runs the request on the UI thread and waits for its response. On
                // success the page moves on, and otherwise the user may retry or resend.
                if (verifyEmail()) {
                    MessageDialog.openInformation(getShell(),
                            "Email Verified",
                            "Thank you for verifying your email address.");
                    goToNext();
                } else {
                    MessageDialog.openError(getShell(),
                            "Email Not Verified",
                            "Your email address could not be verified.  Please confirm the verification code or re-send the verification email.");
                }
            }
                
        });
        
        // This empty cell fills the first column so the link row starts under the code field, and
        // the link composite spans the other two columns.
        Label spacer = new Label(container, SWT.NONE);
        spacer.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        
        Composite links = new Composite(container, SWT.NONE);
        GridData linksData = new GridData(SWT.LEFT, SWT.NONE, false, false);
        linksData.horizontalSpan = 2;
        links.setLayoutData(linksData);
        GridLayout linksLayout = new GridLayout(3, false);
        linksLayout.marginHeight = 0;
        linksLayout.marginWidth = 0;
        linksLayout.horizontalSpacing = 4;
        links.setLayout(linksLayout);
        
        Hyperlink pasteLifeLabel = new Hyperlink(links, SWT.NONE);
        pasteLifeLabel.setText("Paste from Clipboard");
        GridData pastedata = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        pastedata.horizontalIndent = 0;
        pasteLifeLabel.setLayoutData(pastedata);
        
        pasteLifeLabel.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {
                String copied = copyFromClipboard();
                // Clearing first leaves only the clipboard text in the field. Both calls pass
                // through the modify listener, so Verify ends up enabled only when the pasted text
                // is non-blank.
                verificationCodeText.setText("");
                verificationCodeText.setText(copied);
            }

        });
        
        Label verifiedLabel = new Label(links, SWT.NONE);
        GridData l8data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        l8data.horizontalIndent = 10;
        verifiedLabel.setText("Already verified?");
        verifiedLabel.setLayoutData(l8data);
        
        Hyperlink actionLink = new Hyperlink(links, SWT.NONE);
        actionLink.setText("Refresh State");
        GridData linkdata = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        actionLink.setLayoutData(linkdata);
        actionLink.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {
                // Reloads the user from the server first, so that a verification done through the
                // emailed link is seen by the check that follows.
                recheckAction();
                if (userWithVerifiedEmail()) {
                    MessageDialog.openInformation(getShell(),
                            "Email Verified",
                            "Thank you for verifiying your email address.");
                   goToNext();
                } else {
                    MessageDialog.openInformation(getShell(),
                            "Email Not Verified",
                            "No change has been detected; please re-verify your email address.");
                }
            }

        });

        // The toolkit is created only to style the two hyperlinks, and it is disposed with the
        // container so its lifetime matches the page's controls.
        final FormToolkit toolkit = new FormToolkit(getShell().getDisplay());
        container.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                toolkit.dispose();
            }

        });
        // Registering both links with the toolkit's hyperlink group gives them the group's shared
        // link colours and hover behaviour.
        toolkit.getHyperlinkGroup().add(pasteLifeLabel);
        toolkit.getHyperlinkGroup().add(actionLink);
        // Null resets each link to the default background.
        pasteLifeLabel.setBackground(null);
        actionLink.setBackground(null);
        
        setControl(container);
    }
    
    @Override
    public String getFinishButtonText() {
        return "Invite";
    }
    
    private void goToNext() {
        try {
            // Moves to the invite step through the state's transition. A failure shows its status
            // message on the page, is logged, and leaves the page in place.
            performTransition(getEmailVerificationState()
                    .viaContinueInvitingUsers()).isOK();
        } catch (TransitionFailedException e) {
            setErrorMessage(e.getStatus().getMessage());
            LauncherUIActivator.getDefault().getLog().log(e.getStatus());
        }
        
    }

    private String getSummaryText() {
        StringBuffer summary = new StringBuffer();
        summary.append("To be able to invite new users not already registered, you must have a verified email address.  ");
        summary.append("Choose one of the following email addresses to verify and then enter the verification code below once you have the email received.  ");
        summary.append("You can then proceed with sending the invite.\n\n");
        summary.append("You should receive the verification email in moments.  If you do not receive one in a couple minutes, you can click send again.  ");
        summary.append("If you clicked the verification link in the email, refresh your verification state below.\n\n");
        summary.append("Follow the steps below to proceed with email address verification.");
        return summary.toString();
    }
    
    /**
     * Posts a verifyEmail action carrying the address and the blueprint's realm ID as a decimal
     * string, so realm 42 becomes "42". A null address does nothing.
     */
    private void sendVerificationEmail(String email) {
        if (email != null) {
            MaynstallActionRequest actionRequest = new MaynstallActionRequest();
            actionRequest.setAction("verifyEmail");
            actionRequest.getRequestData().setAttribute("email", email);
            actionRequest.getRequestData().setAttribute("realm", Integer.valueOf(getPendingInvites().getBlueprint().getRealmID()).toString());
            // sent becomes true only when execute returns without throwing. An HTTP error or I/O
            // failure is logged as a warning and leads to the error dialog.
            boolean sent = false;
            try {
                // Request failures are logged, and an error dialog is shown instead of "Email
                // Sent".
                actionRequest.execute();
                sent = true;
            } catch (HttpErrorResponse r) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not get to the server, and send email verification", r);
            } catch (IOException e) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not get to the server, and send email verification", e);
            }
            
            if (sent) {
                MessageDialog.openInformation(getShell(),
                        "Email Sent",
                        "Please check your Email inbox for the verification email.");
            } else {
                MessageDialog.openError(getShell(),
                        "Email Not Sent",
                        "The verification email could not be sent.  Please try again later.");
            }
        }
    }

    /**
     * Posts a confirmEmail action with the user's ID and the trimmed code, and reports success
     * only when the response attribute confirm_success is the string "true". Any other value, a
     * missing attribute or a failed request gives false.
     */
    private boolean verifyEmail() {
        boolean success = false;
        String code = verificationCodeText.getText().trim();
        MaynstallActionRequest actionRequest = new MaynstallActionRequest();
        actionRequest.setAction("confirmEmail");
        actionRequest.getRequestData().setAttribute("user", String.valueOf(getPendingInvites().getUser().getID()));
        actionRequest.getRequestData().setAttribute("confirm_code", code);
        
        MaynstallActionResponse actionResponse = null;
        try {
            actionResponse = actionRequest.execute();
        } catch (HttpErrorResponse r) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not get to the server, and verify email", r);
        } catch (IOException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not get to the server, and verify email", e);
        }
        
        // A null response here means the request threw, and that failure has already been logged.
        if (actionResponse == null) {
            return false;
        }
        
        success = "true".equals(actionResponse.getResponseData().getAttribute("confirm_success"));
        if (success) {
            // The address marked verified is the one currently selected in the combo, matched by
            // exact string against the emails of the user held by CommonCollabUIServices.
            String email = emailBox.getItem(emailBox.getSelectionIndex());
            Collection<ClientUserEmail> emails = 
                CommonCollabUIServices.getInstance().getUser().getEmails();
            for (ClientUserEmail clientEmail : emails) {
                if (email.equals(clientEmail.getEmail())) {
                    clientEmail.setVerified(true);
                }
            }
        }
        
        return success;
    }
    
    /**
     * Refreshes the current user in CommonCollabUIServices and then stores that user in
     * PendingInvites, so later reads through getPendingInvites see the refreshed emails.
     */
    private void recheckAction() {
        CommonCollabUIServices.getInstance().refreshCurrentUser();
        getPendingInvites().setUser(
                CommonCollabUIServices.getInstance().getUser());
    }
    
    private String copyFromClipboard() {
        // The clipboard handle holds native resources and is disposed right after it is read.
        Clipboard cb = new Clipboard(Display.getCurrent());
        Object contents = cb.getContents(TextTransfer.getInstance());
        cb.dispose();
        //No text on the clipboard yields an empty string
        return contents == null ? "" : contents.toString();
    }

    /**
     * Returns true as soon as any one of the user's emails is verified, and an empty email list
     * gives false.
     */
    private boolean userWithVerifiedEmail() {
        boolean verified = false;
        Collection<ClientUserEmail> emails = getPendingInvites().getUser().getEmails();
        for (ClientUserEmail userEmail : emails) {
            verified = userEmail.isVerified();
            if (verified) {
                break;
            }
        }
        
        return verified;
    }
}
