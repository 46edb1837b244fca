package com.privavik.pulse.client.contrib.ui.provisional.blueprint;

import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What a blueprints monitor needs from the program about its user: who the user is, and how an
 * offline anonymous user goes online.
 */
public interface IClientUserProvider {

	/** The current user, or null when none is set. */
	ClientUser getClientUser();

	/**
	 * Signs the offline anonymous user in to the server as an anonymous user and switches to that
	 * user.
	 *
	 * @return false when nothing was done (already signed in, or canceled)
	 */
	boolean convertToOnlineAnonymous(IProgressMonitor monitor) throws CoreException;
}
