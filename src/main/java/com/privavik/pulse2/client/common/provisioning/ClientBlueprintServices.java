package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The profiles (blueprints) this client holds, by user. A later issue reads and syncs them with
 * the server; until then the client holds the profiles added here.
 */
public class ClientBlueprintServices {

	private static final Set<ClientBlueprint> blueprints = new LinkedHashSet<ClientBlueprint>();

	private ClientBlueprintServices() {
	}

	/**
	 * The profiles of the user (-1: the offline anonymous user); empty when there are none.
	 */
	public static Set<ClientBlueprint> getClientBlueprints(int userID, IProgressMonitor monitor) {
		Set<ClientBlueprint> result = new LinkedHashSet<ClientBlueprint>();
		synchronized (blueprints) {
			for (ClientBlueprint blueprint : blueprints) {
				if (blueprint.getUserID() == userID)
					result.add(blueprint);
			}
		}
		return result;
	}

	/** Adds a profile to those the client holds. */
	public static void addClientBlueprint(ClientBlueprint blueprint) {
		synchronized (blueprints) {
			blueprints.add(blueprint);
		}
	}

	/**
	 * The profile this program was installed from and runs from, or null when it runs from none.
	 * This program is the profile manager itself, which no profile installs, so there is none.
	 */
	public static ClientBlueprint getThisBlueprint(ClientBlueprintFreshness freshness, IProgressMonitor monitor)
			throws CoreException {
		return null;
	}
}
