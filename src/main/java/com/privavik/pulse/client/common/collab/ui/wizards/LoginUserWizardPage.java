/*
 * Collects an email address, a password and a remember flag for the login wizard, and offers a
 * password reset. Every edit in either field asks the container to update its buttons, which makes
 * PulseWizardPage.isPageComplete run validatePage. That shows or hides an error marker beside each
 * field and so decides whether Finish is enabled. Pressing Enter in either field runs the wizard's
 * finish when the wizard can finish. The reset link sends a "resetPassword" action for the typed
 * email under a progress task, then reports success or failure in a dialog posted to the display
 * thread.
 */
package com.privavik.pulse.client.common.collab.ui.wizards;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.model.util.PasswordResetMessage;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.w3c.dom.Element;

public class LoginUserWizardPage extends PulseWizardPage {	
	/**
	 * The widgets are created in createControl; the getters and validatePage assume it has already
	 * run.
	 */
	private Text emailText;
	private ControlDecoration emailDecoration;
	private Text passwordText;
	private ControlDecoration passwordDecoration;
	private Button remember;
	private Hyperlink forgot;	

	/**
	 * The title comes from a property when one is set and otherwise falls back to the given text.
	 */
	public LoginUserWizardPage() {
		super("loginPage");
		setTitle(PropertyServices.getStringProperty("com.privavik.pulse.explorer.login.wizard.page.title", new SystemOverrideScope(), "Login to your Pulse account"));
		setDescription("Specify your email address and password to proceed.");
	}
	
	public void createControl(Composite parent) {
		// The host fills the wizard area with a single column, so the inner grid can be centred in
		// it in both directions.
		Composite host = new Composite(parent, SWT.NONE);
		{
			host.setLayoutData(new GridData(GridData.FILL_BOTH));
			host.setLayout(new GridLayout(1, false));
			
			Composite managed = new Composite(host, SWT.NONE);
			{
				// Two columns with no margins: labels go in the first and inputs in the second, 4
				// pixels apart.
				GridLayout layout = new GridLayout(2, false);
				layout.marginHeight = 0;
				layout.marginWidth = 0;
				layout.marginTop = 0;
				layout.marginLeft = 0;
				layout.marginRight = 0;
				layout.verticalSpacing = 0;
				layout.horizontalSpacing = 4;
				managed.setLayout(layout);
				managed.setLayoutData(
						new GridData(SWT.CENTER, SWT.CENTER, true, true));
				
				Label ul = new Label(managed, SWT.NONE);
				ul.setText("Email:");
				
				emailText = new Text(managed, SWT.BORDER);
				emailText.setDoubleClickEnabled(false);
				GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.horizontalIndent = 8;
				gd.widthHint = 250;
				emailText.setLayoutData(gd);
				// Each keystroke makes the container ask isPageComplete again, which re-runs
				// validatePage and refreshes both the marker and the Finish button.
				emailText.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						getContainer().updateButtons();
					}
				});
				emailText.addKeyListener(new KeyListener() {
					public void keyPressed(KeyEvent e) {}
					public void keyReleased(KeyEvent e) {
						// Both line feed and carriage return count as Enter. canFinish is checked
						// first, so a form that fails validation is not submitted this way.
						if (e.character == '\n' || e.character == '\r') {
							if (getWizard().canFinish()) {
								getWizard().performFinish();
							}
						}
					}
				});
				
				// The marker sits at the top left of the field and starts with no image;
				// validatePage supplies the image and text.
				emailDecoration = new ControlDecoration(emailText, SWT.LEFT | SWT.TOP);								
				
				Label pl = new Label(managed, SWT.NONE);
				pl.setText("Password:");
				GridData lgd = new GridData();
				// This 6-pixel indent matches the password field's, so the label lines up with it.
				lgd.verticalIndent = 6;
				pl.setLayoutData(lgd);
				
				// The PASSWORD style masks the typed characters.
				passwordText = new Text(managed, SWT.PASSWORD | SWT.BORDER);
				passwordText.setDoubleClickEnabled(false);
				gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.verticalIndent = 6;
				gd.horizontalIndent = 8;
				gd.widthHint = 250;
				passwordText.setLayoutData(gd);
				passwordText.addKeyListener(new KeyListener() {
					public void keyPressed(KeyEvent e) {}
					public void keyReleased(KeyEvent e) {
						if (e.character == '\n' || e.character == '\r') {
							if (getWizard().canFinish()) {
								getWizard().performFinish();
							}
						}
					}
				});
				passwordText.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						getContainer().updateButtons();
					}
				});
				
				passwordDecoration = new ControlDecoration(passwordText, SWT.LEFT | SWT.TOP);
				
				// A blank label fills the first column so the link sits in the second column,
				// under the fields.
				new Label(managed, SWT.NONE).setText(" ");
				{
					forgot = new Hyperlink(managed, SWT.NONE);
					forgot.setText("forgot password?");
					forgot.setToolTipText("Reset your password");
					GridData agd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
					agd.verticalIndent = 2;
					forgot.setLayoutData(agd);					
					forgot.setUnderlined(true);
					forgot.setForeground(JFaceColors.getHyperlinkText(forgot.getDisplay()));
					// Clicking the link starts the reset for whatever is in the email field at
					// that moment.
					forgot.addHyperlinkListener(new HyperlinkAdapter() {
						@Override
						public void linkActivated(HyperlinkEvent e) {
							sendPasswordResetEmail();
						}
					});
				}
				
				
				// The same kind of filler puts the check box in the second column as well.
				new Label(managed, SWT.NONE).setText(" ");
				{
					remember = new Button(managed, SWT.CHECK);
					remember.setText("Remember credentials on next launch");
					GridData lgd2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
					lgd2.verticalIndent = 6;
					lgd2.horizontalIndent = 8;
					remember.setLayoutData(lgd2);
				}
			}
		}		
		setControl(host);
	}

	@Override
	protected boolean validatePage() {				
		boolean perform = true;
		String emailAddress = emailText.getText();
		if (emailAddress == null || emailAddress.length() < 1) {
			emailDecoration.setDescriptionText("Email address is required");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			emailDecoration.setImage(image);
			emailDecoration.show();
			perform = false;
		} else if (!EmailAddress.isValidEmail(emailAddress)) {
			emailDecoration.setDescriptionText("Invalid email address");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			emailDecoration.setImage(image);
			emailDecoration.show();
			perform = false;
		} else {
			// Clears the description too, so the hidden marker keeps no stale text.
			emailDecoration.setDescriptionText(null);
			emailDecoration.hide();
		}
		
		String password = passwordText.getText();
		if (password == null || password.length() < 1) {
			passwordDecoration.setDescriptionText("Password is required");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			passwordDecoration.setImage(image);
			passwordDecoration.show();
			perform = false;
		} else {
			passwordDecoration.setDescriptionText(null);
			passwordDecoration.hide();
		}
		
		return perform;			
	}
	
	/**
	 * Runs the reset under a two-unit progress task in the UI thread, then shows one of two
	 * dialogs. A cancel returns without any dialog. Any error sets the page's error message, is
	 * logged and leads to the failure dialog.
	 */
	protected void sendPasswordResetEmail() {
		boolean theSent = true;
		try {
			getContainer().run(false, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InterruptedException, InvocationTargetException {
					monitor.beginTask("Resetting password...", 2);
					// Cancel is checked before and after the request; the request itself is not
					// interrupted.
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
					monitor.worked(1);
					resetPassword();
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
					monitor.worked(1);
					monitor.done();			
				}
			});
		} catch (InvocationTargetException e) {
			theSent = false;
			Throwable cause = e.getCause();
			String message = cause.getLocalizedMessage();
			if (message == null) {
				message = "An unknown error has occured: " + cause.getClass().toString();
			}
			((WizardPage)getContainer().getCurrentPage()).setErrorMessage(message);
			
			IStatus status = null;
			if (cause instanceof CoreException) {
				status = ((CoreException)cause).getStatus();
			} else {
				status = new Status(IStatus.ERROR, "com.privavik.pulse.client.common.collab.ui", 0, message, cause);
			}
			CommonCollabUIActivator.getDefault().getLog().log(status);
		} catch (InterruptedException e) {
			// A cancelled reset has nothing to report, so no dialog is shown.
			return;
		}
		
		// The shell and email are read now, while the page is open, because the runnables below
		// run later.
		final Shell shell = getContainer().getShell();
		final String email = getEmailAddress();
		final boolean sent = theSent;
		if (sent) {
			// asyncExec defers the dialog until the current event handling ends; the disposed
			// check skips it if the wizard closed in the meantime.
			getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!shell.isDisposed()) {
						// The property can replace this text; {0} is filled with the trimmed
						// email.
						MessageDialog.openInformation(shell, "Email sent", 
								MessageFormat.format(PropertyServices.getStringProperty(
										"com.privavik.pulse.explorer.login.wizard.password.reset.success", 
										new SystemOverrideScope(),
										"An email has been sent to {0} with a new password."), email));
					}
				}
			});			
		} else {
			getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!shell.isDisposed()) {
						// This dialog says the email is not registered, whatever failure set
						// theSent to false.
						MessageDialog.openError(shell, "Incorrect email", 
								MessageFormat.format(PropertyServices.getStringProperty(
										"com.privavik.pulse.explorer.login.wizard.password.reset.failure", 
										new SystemOverrideScope(), 
										"The email you specified, {0}, has not been registered with Pulse."), email));
					}
				}
			});								
		}		
	}
	
	/**
	 * Sends the reset action without authentication. It succeeds only if the request completes and
	 * the response's password_reset_message attribute is accepted by PasswordResetMessage.valueOf.
	 * Every failure is logged as a warning and wrapped for sendPasswordResetEmail.
	 */
	protected void resetPassword() throws InvocationTargetException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("resetPassword");
		Element data = request.getRequestData();
		data.setAttribute("_authenticate", Boolean.FALSE.toString());
		data.setAttribute("password_reset_email", getEmailAddress());
		try {
			MaynstallActionResponse response = request.execute();
			String message = response.getResponseData().getAttribute("password_reset_message");
			// The result is not kept; this call matters only for whether it throws, and anything
			// it throws falls to the Throwable catch below.
			PasswordResetMessage.valueOf(message);
		} catch (HttpErrorResponse e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.wizards").log(Level.WARNING, "An error occurred trying to reset password", e);			
			throw new InvocationTargetException(e);
		} catch (IOException e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.wizards").log(Level.WARNING, "An error occurred trying to reset password", e);			
			throw new InvocationTargetException(e);
		} catch (Throwable t) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.wizards").log(Level.WARNING, "An error occurred trying to reset password", t);			
			throw new InvocationTargetException(t);
		}
	}
	
	public String getEmailAddress() {
		return emailText.getText().trim();
	}
	
	public String getPassword() {
		// Also trimmed, so leading or trailing spaces are neither sent nor stored.
		return passwordText.getText().trim();
	}
	
	public boolean getRememberCredentials() {
		// login reads this only after the server has accepted the credentials.
		return remember.getSelection();
	}
}
