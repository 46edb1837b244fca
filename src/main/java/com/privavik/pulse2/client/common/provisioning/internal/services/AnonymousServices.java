package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Services for anonymous users.
 */
public class AnonymousServices {

	private AnonymousServices() {
	}

	/**
	 * Hands the offline anonymous user's profiles (those held for user -1, which exist on this
	 * client only) to the user who has just gone online with newUserID; their next sync creates
	 * them on the server.
	 */
	public static void migrateClientOnlyAnonymousProfiles(int newUserID, IProgressMonitor monitor) throws CoreException {
		Set<ClientBlueprint> offline = ClientBlueprintServices.getClientBlueprints(-1, monitor);
		SubMonitor progress = SubMonitor.convert(monitor, "Moving anonymous profiles", offline.size()); //$NON-NLS-1$
		for (ClientBlueprint blueprint : offline) {
			ClientBlueprintServices.changeUser(blueprint, newUserID);
			progress.worked(1);
		}
		progress.done();
	}
}
