/*
 * Logs a user in through a one-page wizard and then switches the client over to that user.
 * Finishing runs a three-step progress task in the UI thread: it fetches the server's RSA public
 * key and sends the email with the encrypted password in a "login" action. It then passes the
 * returned user id and the page's email to CommonCollabUIServices.changeUser. When the remember
 * box is ticked, a successful login also stores the credentials in the local environment for the
 * preferred server. Any failure is shown as the page's error message and logged, and the wizard
 * stays open.
 */
package com.privavik.pulse.client.common.collab.ui.wizards;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.lang.reflect.InvocationTargetException;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

public class LoginUserWizard extends PulseWizard {
	/**
	 * The only page. It is created in addPages, and login and refreshExplorer read the typed
	 * email, password and remember flag from it, so addPages must have run before finishing.
	 */
	private LoginUserWizardPage loginPage;
	
	public LoginUserWizard() {
		setWindowTitle("Login");
		setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(CommonCollabUIActivator.getImageDescriptor(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.pulse.logo"));
	}
	
	@Override
	public void addPages() {
		super.addPages();
		loginPage = new LoginUserWizardPage();
		addPage(loginPage);
	}
	
	@Override
	public boolean performFinish() {
		// Stays true only if the task runs to its end; returning false keeps the wizard open.
		boolean performed = true;
		try {
			// The task is not forked, so it runs in the UI thread and can read the page's widgets
			// directly; the second flag lets the user cancel.
			getContainer().run(false, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException {
					// There are three units of work, one for each checkAndIncrementMonitor call.
					// Each call also throws InterruptedException if cancel was pressed, so a
					// cancel takes effect only at these three points.
					monitor.beginTask("Checking user credentials...", 3);
					{
						checkAndIncrementMonitor(monitor);
						
						int userId = login(monitor);
						checkAndIncrementMonitor(monitor);
						monitor.setTaskName(MessageFormat.format("Refreshing {0}...", PropertyServices.getStringProperty("com.privavik.pulse.common.application.title", new SystemOverrideScope())));
						refreshExplorer(userId, monitor);
						checkAndIncrementMonitor(monitor);
					}
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {			
			// Failures from login and refreshExplorer arrive wrapped, so the cause holds the real
			// error; a cause with no message falls back to its class name.
			Throwable cause = e.getCause();
			String message = cause.getLocalizedMessage();
			if (message == null) {
				message = "An unknown error has occured: " + cause.getClass().toString();
			}
			((WizardPage)getContainer().getCurrentPage()).setErrorMessage(message);
			performed = false;
			
			IStatus status = null;
			// A CoreException already carries a status, which is logged as it is; any other cause
			// gets a new error status with the cause attached.
			if (cause instanceof CoreException) {
				status = ((CoreException)cause).getStatus();
			} else {
				status = new Status(IStatus.ERROR, "com.privavik.pulse.client.common.collab.ui", 0, message, cause);
			}
			CommonCollabUIActivator.getDefault().getLog().log(status);
		} catch (InterruptedException e) {
			// A cancelled run gives no message and no log entry; it only keeps the wizard open.
			performed = false;
		}
		return performed;
	}
	
	/**
	 * Any failure of the user switch, checked or not, is wrapped so that performFinish reports it
	 * the same way as a login failure.
	 */
	protected void refreshExplorer(int userId, IProgressMonitor monitor) throws InvocationTargetException {
		try {
			CommonCollabUIServices.getInstance().changeUser(userId, loginPage.getEmailAddress(), monitor);
		} catch (Exception e) {
			throw new InvocationTargetException(e);
		}
	}
	
	/**
	 * Returns the server's id for the user on success. A missing key is reported as a wrapped
	 * DisconnectedException and a refused login as a wrapped LoginException.
	 */
	protected int login(IProgressMonitor monitor) throws InvocationTargetException {
		RSAPublicKey key = null;
		try {
			// Failures from getPublicKey arrive as CoreException and are rethrown here as an
			// unchecked exception.
			key = getPublicKey(monitor);
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
		if (key == null) {
			throw new InvocationTargetException(new DisconnectedException());
		}
		String password = loginPage.getPassword();
		String email = loginPage.getEmailAddress();
		
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("login");
		Element data = request.getRequestData();
		data.setAttribute("_authenticate", Boolean.TRUE.toString());
		data.setAttribute("username", email);
		// Only the password is encrypted with the fetched key; the email is sent as plain text.
		data.setAttribute("password", encode(password, key));
		data.setAttribute("client_time", Long.toString(System.currentTimeMillis()));
		
		try {
			MaynstallActionResponse response = request.execute();
			if (response.isError()) {
				throw new InvocationTargetException(new LoginException("User name or password is incorrect."));
			}
			// Credentials are stored before the response is parsed into a LoginResponse, so they
			// are saved even if that later parse throws.
			if (loginPage.getRememberCredentials()) {
				DefaultLocalEnvironment localEnv = new DefaultLocalEnvironment(CommunicationsServices.getPreferredServerURI());
				localEnv.setAnonymous(false);
				localEnv.setEmailAddress(email);
				localEnv.setPassword(password);
				localEnv.setLastLoginApproach(LastLoginApproach.REGISTERED);
				localEnv.setLastLoginDigest(email, password);
				// The stored id is parsed from the id attribute of the first "user" child of the
				// response data. A non-numeric value throws NumberFormatException, which the catch
				// below logs and wraps.
				localEnv.setLastLoginUserId(
						Integer.parseInt(
								MaynstallElements.findFirstChild(
										response.getResponseData(), 
										"user").getAttribute("id")));							
			}
			
			LoginResponse ur = LoginResponse.fromLoginActionResponse(response, true);
			int userId = ur.getUser().getId();
			return userId;
		} catch (InvocationTargetException e) {
			// Mend: the refusal above is already wrapped; wrapping it again hid its message.
			throw e;
		} catch (Exception e) {
			// Any other error, such as I/O or parsing, is logged as a warning and wrapped for
			// performFinish to report.
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.wizards").log(Level.WARNING, "An error occurred trying to register against server", e);
			throw new InvocationTargetException(e);
		}
	}
}
