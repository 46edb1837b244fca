package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Services for anonymous users.
 */
public class AnonymousServices {

	private AnonymousServices() {
	}

	/**
	 * Hands the offline anonymous user's profiles (those held for user -1) to the user who has
	 * just gone online with newUserID.
	 */
	public static void migrateClientOnlyAnonymousProfiles(int newUserID, IProgressMonitor monitor) {
		Set<ClientBlueprint> offline = ClientBlueprintServices.getClientBlueprints(-1, monitor);
		SubMonitor progress = SubMonitor.convert(monitor, "Moving anonymous profiles", offline.size()); //$NON-NLS-1$
		for (ClientBlueprint blueprint : offline) {
			blueprint.setUserID(newUserID);
			progress.worked(1);
		}
		progress.done();
	}
}
