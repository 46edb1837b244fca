package com.privavik.pulse.client.common.collab.ui.app;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.wizards.PulseWizard;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;
import com.privavik.pulse2.common.http.CommunicationsServices;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.w3c.dom.Element;

/**
 * Signs in at launch as the client's launcher does: with the credentials that the login wizard
 * remembered for the preferred server, else anonymously. It borrows PulseWizard's password
 * encryption and shows no pages.
 */
public class LaunchSignIn extends PulseWizard {

	/** The offline placeholder user, whose profiles are kept on this machine only. */
	private static final int OFFLINE_USER = -1;

	public static void signIn() {
		CommonCollabUIServices services = CommonCollabUIServices.getInstance();
		services.setChangeUserHandler(new ChangeUserHandler());
		services.setRunLazyBlueprintAction(new RunLazyBlueprintAction());
		services.setActiveRealmID(0);
		IProgressMonitor monitor = new NullProgressMonitor();
		int userId = OFFLINE_USER;
		try {
			int remembered = new LaunchSignIn().loginRemembered(monitor);
			userId = remembered != CommonCollabUIServices.NO_ID_CHANGE ? remembered
					: CommonCollabUIServices.checkAnonymousLogin(monitor);
		} catch (Exception e) {
			CommonCollabUIActivator.getDefault().getLog().log(new Status(IStatus.ERROR,
					CommonCollabUIActivator.PLUGIN_ID, "Could not sign in at launch", e)); //$NON-NLS-1$
		}
		services.setUserID(userId);
	}

	/** Logs in with the remembered credentials; NO_ID_CHANGE when none are kept or they are refused. */
	private int loginRemembered(IProgressMonitor monitor) throws Exception {
		DefaultLocalEnvironment env = new DefaultLocalEnvironment(CommunicationsServices.getPreferredServerURI());
		if (env.getLastLoginApproach() != LastLoginApproach.REGISTERED || env.getEmailAddress() == null)
			return CommonCollabUIServices.NO_ID_CHANGE;
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("login"); //$NON-NLS-1$
		Element data = request.getRequestData();
		data.setAttribute("_authenticate", Boolean.TRUE.toString()); //$NON-NLS-1$
		data.setAttribute("username", env.getEmailAddress()); //$NON-NLS-1$
		data.setAttribute("password", encode(env.getPassword(), getPublicKey(monitor))); //$NON-NLS-1$
		data.setAttribute("client_time", Long.toString(System.currentTimeMillis())); //$NON-NLS-1$
		MaynstallActionResponse response = request.execute();
		if (response.isError())
			return CommonCollabUIServices.NO_ID_CHANGE;
		return LoginResponse.fromLoginActionResponse(response, true).getUser().getId();
	}

	@Override
	public boolean performFinish() {
		return false;
	}
}
