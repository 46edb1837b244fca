package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * The outcome of a successful login or anonymous login: the user the server signed in.
 */
public class LoginResponse {

	private final LauncherUser user;

	private LoginResponse(LauncherUser user) {
		this.user = user;
	}

	/**
	 * Reads the answer to a login action: its "user" child.
	 *
	 * @param checkCredentials true to also require that the login left credentials in the
	 *            session; false when the caller checks that itself
	 * @throws CoreException when the server refused the login (the message is its reason), the
	 *             answer names no user, or credentials are required and missing
	 */
	public static LoginResponse fromLoginActionResponse(MaynstallActionResponse response, boolean checkCredentials)
			throws CoreException {
		if (response.isError()) {
			String reason = response.getErrorMessage();
			throw new CoreException(new Status(IStatus.ERROR, CommonExecActivator.PLUGIN_ID,
					reason != null ? reason : "The server refused the login")); //$NON-NLS-1$
		}
		Element user = MaynstallElements.findFirstChild(response.getResponseData(), "user"); //$NON-NLS-1$
		if (user == null)
			throw new CoreException(new Status(IStatus.ERROR, CommonExecActivator.PLUGIN_ID,
					"The server's login answer names no user")); //$NON-NLS-1$
		if (checkCredentials && !SessionServices.hasCredentials())
			throw new CoreException(new Status(IStatus.ERROR, CommonExecActivator.PLUGIN_ID,
					"Login succeeded but no credentials appear to have been returned")); //$NON-NLS-1$
		try {
			return new LoginResponse(LauncherUser.fromElement(user));
		} catch (IllegalArgumentException e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}
	}

	/** The signed-in user. */
	public LauncherUser getUser() {
		return user;
	}
}
