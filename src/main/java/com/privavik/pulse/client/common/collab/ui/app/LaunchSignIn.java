package com.privavik.pulse.client.common.collab.ui.app;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;
import com.privavik.pulse2.common.http.CommunicationsServices;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Signs in at launch as the client's launcher does: with the credentials that the login wizard
 * remembered for the preferred server, else anonymously.
 */
public class LaunchSignIn {

	/** The offline placeholder user, whose profiles are kept on this machine only. */
	private static final int OFFLINE_USER = -1;

	public static void signIn() {
		CommonCollabUIServices services = CommonCollabUIServices.getInstance();
		services.setChangeUserHandler(new ChangeUserHandler());
		services.setRunLazyBlueprintAction(new RunLazyBlueprintAction());
		services.setActiveRealmID(1);
		IProgressMonitor monitor = new NullProgressMonitor();
		int userId = OFFLINE_USER;
		try {
			int remembered = loginRemembered();
			userId = remembered != CommonCollabUIServices.NO_ID_CHANGE ? remembered
					: CommonCollabUIServices.checkAnonymousLogin(monitor);
		} catch (Exception e) {
			log("Could not sign in at launch", e); //$NON-NLS-1$
		}
		services.setUserID(userId);
	}

	/** Logs in with the remembered credentials; NO_ID_CHANGE when none are kept or they are refused. */
	private static int loginRemembered() {
		DefaultLocalEnvironment env = new DefaultLocalEnvironment(CommunicationsServices.getPreferredServerURI());
		if (env.getLastLoginApproach() != LastLoginApproach.REGISTERED || env.getEmailAddress() == null)
			return CommonCollabUIServices.NO_ID_CHANGE;
		try {
			return SessionServices.login(env.getEmailAddress(), env.getPassword()).getUser().getId();
		} catch (CoreException e) {
			log("The remembered credentials were not accepted", e); //$NON-NLS-1$
			return CommonCollabUIServices.NO_ID_CHANGE;
		}
	}

	private static void log(String message, Exception e) {
		CommonCollabUIActivator.getDefault().getLog().log(new Status(IStatus.ERROR,
				CommonCollabUIActivator.PLUGIN_ID, message, e));
	}
}
