/*
 * Registers a new user account from a wizard page and then switches the client to that account.
 * performFinish reads the page fields and runs register and then refreshUser inside the
 * container's cancelable operation; failures come back wrapped in InvocationTargetException and
 * are shown as the page's error message. When any client blueprints exist, register first logs in
 * anonymously so that user's profiles can be migrated. It then fetches the server's public key and
 * sends a "login" request marked as registering, with the RSA-encoded password. The username that
 * register picks is kept in a field that refreshUser reads, so register must run first.
 */
package com.privavik.pulse.client.common.collab.ui.wizards;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.internal.ClientEnvironmentServicesInternal;
import com.privavik.pulse2.client.common.provisioning.internal.services.AnonymousServices;
import com.privavik.pulse2.client.installer.common.PulseInstallDefinition;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionException;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

@SuppressWarnings("restriction")
public class RegisterUserWizard extends PulseWizard {
	protected RegisterUserWizardPage registerPage;
	/**
	 * Set by register and read by refreshUser; it stays null until register has picked a username.
	 */
	private String username;

	public RegisterUserWizard() {
		setWindowTitle("Register User");
		// Needed because performFinish runs its work through the container with a progress
		// monitor.
		setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(CommonCollabUIActivator.getImageDescriptor(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.pulse.logo"));
	}

	public void addPages() {
		super.addPages();
		registerPage = new RegisterUserWizardPage();
		addPage(registerPage);
	}

	/**
	 * Returns true, closing the wizard, only when both register and refreshUser finish; on failure
	 * or cancel it returns false so the page stays open.
	 */
	public boolean performFinish() {
		boolean perform_finished = true;
		// Page values are read here into finals because run(true, ...) forks the runnable off the
		// UI thread, where widgets can't be read.
		final String displayName = registerPage.getDisplayAs();
		final String password = registerPage.getPassword();
		final String emailAddress = registerPage.getEmailAddress();
		final List<String> additionalEmails = registerPage.getAdditionalEmails();
		try {
			getContainer().run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException {
					// The four units are used up by the four checkAndIncrementMonitor calls; both
					// beginTask calls use the same total.
					int work = 4;
					monitor.beginTask("Registering...", work);
					checkAndIncrementMonitor(monitor);
					int uid = register(displayName, password, emailAddress, additionalEmails, monitor);
					monitor.beginTask("Refreshing user...", work);
					checkAndIncrementMonitor(monitor);
					refreshUser(uid, monitor);
					monitor.setTaskName(MessageFormat.format("Refreshing {0}...", PropertyServices.getStringProperty("com.privavik.pulse.common.application.title", new SystemOverrideScope(), "")));
					
					checkAndIncrementMonitor(monitor);
					checkAndIncrementMonitor(monitor);
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			// CoreException and RemoteCoreException carry a status that getMessage turns into one
			// line; any other cause uses its localized message, or a fallback naming its class
			// when that message is null.
			Throwable t = e.getCause();
			String message = null;
			if (t instanceof CoreException)
				message = getMessage(((CoreException) t).getStatus());
			else if (t instanceof RemoteCoreException) {
				message = getMessage(((RemoteCoreException) t).getStatus());
			} else {
				message = t.getLocalizedMessage();
				if (message == null)
					message = new StringBuilder("An unknown error has occured: ").append(t.getClass().toString()).toString();
				new Status(IStatus.ERROR, "com.privavik.pulse.client.common.collab.ui", 0, message, t);
			}
			((WizardPage) getContainer().getCurrentPage()).setErrorMessage(message);
			perform_finished = false;

			Logger.getLogger(RegisterUserWizard.class.getName()).log(Level.WARNING, new StringBuilder("Failure registering user account: ").append(message).toString(), t);

		} catch (InterruptedException e) {
			// Cancelling returns false without setting an error message.
			perform_finished = false;
		}
		return perform_finished;
	}
	
	/**
	 * Returns the id from the server's "user" element, or -1 when the response has none; errors
	 * are wrapped in InvocationTargetException so they pass out of the runnable.
	 */
	protected int register(String displayName, String password, String emailAddress, List<String> additionalEmails, IProgressMonitor monitor)
			throws InvocationTargetException {
		// Each newChild(1) below takes one tick: one for the blueprint query, and one each for the
		// anonymous login and the profile migration.
		SubMonitor progress = SubMonitor.convert(monitor);
		
		//Get the blueprints that are currently available
		if (!ClientBlueprintServices.getClientBlueprints(-1, progress.newChild(1)).isEmpty()) {
			//migrate the anonymous profiles to the real user profiles
			try {
				//log in as an anonymous user
				LoginResponse response = loginAnonymously(new PulseInstallDefinition().setupUniqueHandshakeID(), null, null, progress.newChild(1));
				//migrate the profiles of the anonymous user from the response above
				AnonymousServices.migrateClientOnlyAnonymousProfiles(response.getUser().getId(), progress.newChild(1));
			} catch (CoreException e) {
				// A failed migration is only logged, and registration goes on.
				Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.wizards").log(Level.SEVERE, "Could not migrate client only anonymous profiles.", e);
			} catch (DisconnectedException e) {
				// An unreachable server ends registration, because the register request below
				// would fail the same way.
				Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.wizards").log(Level.SEVERE, "Could not register user because the server could not be reached", e);
				throw new InvocationTargetException(e);
			}
		}

		// The key encrypts the password; a null key is treated as the server being unreachable.
		RSAPublicKey publicKey;
		try {
			publicKey = getPublicKey(progress);
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
		if (publicKey == null) {
			throw new InvocationTargetException(new DisconnectedException());
		}
		String username;
		// For example, with additional emails ["a@x","b@x"] and email "c@x", the username is
		// "a@x", the list becomes ["a@x","b@x","c@x"], and after the remove below ["b@x","c@x"] is
		// sent. An empty email address is not added.
		if (!additionalEmails.isEmpty()) {
			username = additionalEmails.get(0);
			if (emailAddress.length() > 0)
				additionalEmails.add(emailAddress);
		} else {
			username = emailAddress;
		}
		this.username = username;

		// This changes the list that was passed in and removes only the first match, so the
		// username is never sent again as an extra address.
		additionalEmails.remove(username);

		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("login");
		Element element = request.getRequestData();
		// Each remaining address becomes its own email_address child of the request data.
		for (String addtlEmail : additionalEmails) {
			Element additionalEmail = MaynstallElements.createElement(element, "email_address");
			additionalEmail.appendChild(additionalEmail.getOwnerDocument().createTextNode(addtlEmail));
		}
		element.setAttribute("username", username);
		element.setAttribute("display_name", displayName);
		element.setAttribute("password", encode(password, publicKey));
		element.setAttribute("realm_id", String.valueOf(CommonCollabUIServices.getInstance().getRealmID()));
		// Marks this "login" action as a registration rather than a normal sign-in.
		element.setAttribute("is_registering", Boolean.TRUE.toString());
		element.setAttribute("client_time", Long.toString(System.currentTimeMillis()));

		int uid = -1;
		try {
			MaynstallActionResponse response = request.execute();
			// Only the first "user" child is read; when it is present, its email attribute becomes
			// the logged-in user.
			element = MaynstallElements.findFirstChild(response.getResponseData(), "user");
			if (element != null) {
				LauncherUser user = LauncherUser.fromElement(element);
				uid = user.getId();
				ClientEnvironmentServicesInternal.setLoggedInUser(element.getAttribute("email"));
			}
		} catch (RemoteCoreException e) {
			throw new InvocationTargetException(e);
		} catch (MaynstallActionException e) {
			// Credential and registration errors are rethrown with the server's message and not
			// logged; every other server error is logged and then wrapped.
			if (e.getMessage().indexOf("username or password") >= 0 || e.getServerSideExceptionClassName().indexOf("RegisterException") >= 0) {
				throw new InvocationTargetException(e, e.getMessage());
			}
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.wizards").log(Level.WARNING, "An error occurred trying to register against server", e);
			throw new InvocationTargetException(e);
		} catch (IOException e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.wizards").log(Level.WARNING, "An error occurred trying to register against server", e);
			throw new InvocationTargetException(e);
		} catch (HttpErrorResponse e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.wizards").log(Level.WARNING, "An error occurred trying to register against server", e);
			throw new InvocationTargetException(e);
		}
		return uid;
	}

	/**
	 * This method handles the actual process of logging into Pulse as an
	 * Anonymous user.
	 */
	public LoginResponse loginAnonymously(String handshakeId, String blueprintId, String product, IProgressMonitor monitor) throws CoreException, DisconnectedException {
		//Get the public key used to encode the password
		RSAPublicKey publicKey = getPublicKey(monitor);

		// Same rule as in register: no key means the server is treated as disconnected.
		if (publicKey == null) {
			throw new DisconnectedException();
		}

		//Create a new request
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("loginAnonymously");

		//Set up the element and attributes for the request
		Element element;
		element = request.getRequestData();
		element.setAttribute("display_name", "Anonymous User");
		// Anonymous logins always send the fixed password "anonymous", encoded with the server
		// key.
		element.setAttribute("password", encode("anonymous", publicKey));
		// The blueprint and product attributes are sent only when the caller supplies them.
		if (blueprintId != null) {
			element.setAttribute("blueprint_id", blueprintId);
		}
		if (product != null) {
			element.setAttribute("product", product);
		}
		element.setAttribute("client_time", Long.toString(System.currentTimeMillis()));
		
		MaynstallActionResponse response;

		//Execute the request, and get the response
		try {
			// UnknownHostException is caught before the broader IOException, so it alone becomes
			// DisconnectedException; the other transport errors become CoreException.
			response = request.execute();
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		} catch (UnknownHostException e) {
			throw new DisconnectedException(e);
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		}
		
		try {
			// Any failure to parse the response is also reported as CoreException, so callers
			// handle only CoreException and DisconnectedException.
			return LoginResponse.fromLoginActionResponse(response, true);
		} catch (Exception e1) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e1));
		}

	}

	/**
	 * Reduces a status to one message. For a MultiStatus with exactly one child, that child's
	 * message is used; otherwise the parent's message is used.
	 */
	private String getMessage(IStatus status) {
		String message;
		if (status instanceof MultiStatus) {
			IStatus firstError[] = ((MultiStatus) status).getChildren();
			if (firstError.length == 1)
				message = firstError[0].getMessage();
			else
				message = status.getMessage();
		} else {
			// A plain status with code 0x10001 is shown as a fixed invalid-email message instead
			// of its own text.
			if (status.getCode() == 0x10001)
				message = "One or more of the given email addresses is invalid.";
			else
				message = status.getMessage();
		}
		return message;
	}

	/**
	 * Method used to refresh the user's information from Pulse
	 * 
	 * @param uid
	 * @throws InvocationTargetException
	 */
	protected void refreshUser(int uid, IProgressMonitor monitor)
			throws InvocationTargetException {
		try {
			// Uses the uid returned by register (possibly -1) and the username field that register
			// set; any exception is wrapped so performFinish can show it.
			CommonCollabUIServices.getInstance()
					.changeUser(uid, username, monitor);
		} catch (Exception e) {
			throw new InvocationTargetException(e);
		}
	}

}
