package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * The profiles (blueprints) of each user of this client: read from the client's storage
 * ({@link ClientBlueprintStorage}), listed by the server, created, synced and reverted. Each
 * profile is one object per user for the life of the program.
 * <p>
 * Server actions (the profile's XML form is described by {@link ClientBlueprint}):
 * <ul>
 * <li>listProfiles (userID): {@code <data><profile .../>*</data>}, each profile the user may
 * see, with the shared scope and the user's personal scope;</li>
 * <li>getProfile (id): {@code <data><profile/></data>};</li>
 * <li>syncProfile (id; {@code <scope name base-version>} for each changed scope): the changes
 * are taken only when no scope sent has changed on the server since base-version; the answer is
 * {@code <data [out_of_sync="true"]><profile/></data>};</li>
 * <li>createProfile (title, realm, optional id; optional scopes as for syncProfile):
 * {@code <data><profile/></data>}.</li>
 * </ul>
 * getProfile and syncProfile answer {@code <data orphaned="true"/>} for a profile the server no
 * longer has for the user.
 */
public class ClientBlueprintServices {

	private static final Logger LOG = Logger.getLogger(ClientBlueprintServices.class.getName());
	private static final String PLUGIN_ID = "com.privavik.pulse.client.common.collab.ui"; //$NON-NLS-1$

	/** By user id, the user's profiles by id; a user is here once read from storage. */
	private static final Map<Integer, Map<String, ClientBlueprint>> blueprints = new HashMap<Integer, Map<String, ClientBlueprint>>();

	private ClientBlueprintServices() {
	}

	/**
	 * The profiles of the user (-1: the offline anonymous user), never null. The first call for
	 * a user reads the stored ones; for a user of the server, each call also takes in the
	 * profiles that the server lists and this client does not hold yet, and marks those it no
	 * longer lists orphaned. A server that cannot be reached leaves the stored ones.
	 */
	public static Set<ClientBlueprint> getClientBlueprints(int userID, IProgressMonitor monitor) {
		Map<String, ClientBlueprint> held = held(userID);
		if (userID >= 0) {
			try {
				Element data = execute("listProfiles", null, userID); //$NON-NLS-1$
				Set<String> listed = new LinkedHashSet<String>();
				for (Element profile : MaynstallElements.findChildren(data, "profile")) { //$NON-NLS-1$
					String id = profile.getAttribute("id"); //$NON-NLS-1$
					listed.add(id);
					synchronized (held) {
						if (held.containsKey(id))
							continue;
						ClientBlueprint blueprint = ClientBlueprint.fromXML(profile, userID);
						held.put(id, blueprint);
						save(blueprint);
					}
				}
				for (ClientBlueprint blueprint : snapshot(held)) {
					boolean orphaned = !blueprint.isClientOnly() && !listed.contains(blueprint.getPrimaryID());
					if (orphaned != blueprint.isOrphanedFromServer()) {
						blueprint.setOrphanedFromServer(orphaned);
						save(blueprint);
					}
				}
			} catch (CoreException e) {
				LOG.log(Level.INFO, "The server did not list the profiles of user " + userID + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return snapshot(held);
	}

	/**
	 * The profile this program was installed from and runs from, or null when it runs from none.
	 * This program is the profile manager itself, which no profile installs, so there is none.
	 */
	public static ClientBlueprint getThisBlueprint(ClientBlueprintFreshness freshness, IProgressMonitor monitor)
			throws CoreException {
		return null;
	}

	/**
	 * Creates a profile named title in the realm: on the server for a user of the server, else
	 * (the offline anonymous user) on this client only, until the user goes online.
	 */
	public static ClientBlueprint createBlueprint(int userID, int realmID, String title, IProgressMonitor monitor)
			throws CoreException {
		ClientBlueprint blueprint;
		if (userID < 0) {
			blueprint = ClientBlueprint.createClientOnly("local-" + UUID.randomUUID(), userID, realmID, title); //$NON-NLS-1$
		} else {
			MaynstallActionRequest request = new MaynstallActionRequest();
			request.getRequestData().setAttribute("title", title); //$NON-NLS-1$
			request.getRequestData().setAttribute("realm", String.valueOf(realmID)); //$NON-NLS-1$
			blueprint = ClientBlueprint.fromXML(profileOf(execute("createProfile", request, userID)), userID); //$NON-NLS-1$
		}
		Map<String, ClientBlueprint> held = held(userID);
		synchronized (held) {
			held.put(blueprint.getPrimaryID(), blueprint);
		}
		save(blueprint);
		return blueprint;
	}

	/**
	 * Syncs the profile with the server: sends the scopes this client changed (creating a
	 * client-only profile on the server) and takes the server's changes of the others. When
	 * another member changed the profile since the last sync, the server refuses this client's
	 * changes, which stay unpersisted, and the profile is out of sync
	 * ({@link ClientBlueprint#isOutOfSync()}) until a later sync is taken or {@link #revert}. A
	 * profile the server no longer has becomes orphaned. The offline anonymous user's profiles
	 * are not synced.
	 *
	 * @return true when the server's changes were taken, so the profile's requirements changed,
	 *         or when the profile has just become orphaned
	 * @throws CoreException when the server cannot be reached or refuses the sync
	 */
	public static boolean syncWithServer(ClientBlueprint blueprint, IProgressMonitor monitor) throws CoreException {
		if (blueprint.getUserID() < 0)
			return false;
		MaynstallActionRequest request = new MaynstallActionRequest();
		Element data;
		if (blueprint.isClientOnly()) {
			request.getRequestData().setAttribute("id", blueprint.getPrimaryID()); //$NON-NLS-1$
			request.getRequestData().setAttribute("title", blueprint.getBranding().getTitle()); //$NON-NLS-1$
			request.getRequestData().setAttribute("realm", String.valueOf(blueprint.getRealmID())); //$NON-NLS-1$
			blueprint.writeChanges(request.getRequestData());
			data = execute("createProfile", request, blueprint.getUserID()); //$NON-NLS-1$
		} else {
			request.getRequestData().setAttribute("id", blueprint.getPrimaryID()); //$NON-NLS-1$
			blueprint.writeChanges(request.getRequestData());
			data = execute("syncProfile", request, blueprint.getUserID()); //$NON-NLS-1$
		}
		boolean changed = false;
		if ("true".equals(data.getAttribute("orphaned"))) { //$NON-NLS-1$ //$NON-NLS-2$
			changed = !blueprint.isOrphanedFromServer();
			blueprint.setOrphanedFromServer(true);
		} else
			changed = blueprint.takeFromServer(profileOf(data), "true".equals(data.getAttribute("out_of_sync"))); //$NON-NLS-1$ //$NON-NLS-2$
		save(blueprint);
		return changed;
	}

	/**
	 * Drops this client's changes of the profile and takes the server's configuration; the
	 * profile is in sync again. A profile the server no longer has becomes orphaned instead.
	 *
	 * @throws CoreException when the server cannot be reached or refuses
	 */
	public static void revert(ClientBlueprint blueprint, IProgressMonitor monitor) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.getRequestData().setAttribute("id", blueprint.getPrimaryID()); //$NON-NLS-1$
		Element data = execute("getProfile", request, blueprint.getUserID()); //$NON-NLS-1$
		if ("true".equals(data.getAttribute("orphaned"))) //$NON-NLS-1$ //$NON-NLS-2$
			blueprint.setOrphanedFromServer(true);
		else
			blueprint.revertTo(profileOf(data));
		save(blueprint);
	}

	/** Stores the profile as it is now; a failure is logged. */
	public static void save(ClientBlueprint blueprint) {
		try {
			ClientBlueprintStorage.save(blueprint);
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Could not store profile " + blueprint.getPrimaryID(), e); //$NON-NLS-1$
		}
	}

	/** Hands the profile to another user of this client, moving its stored file. */
	public static void changeUser(ClientBlueprint blueprint, int newUserID) {
		int oldUserID = blueprint.getUserID();
		Map<String, ClientBlueprint> from = held(oldUserID);
		synchronized (from) {
			from.remove(blueprint.getPrimaryID());
		}
		blueprint.setUserID(newUserID);
		Map<String, ClientBlueprint> to = held(newUserID);
		synchronized (to) {
			to.put(blueprint.getPrimaryID(), blueprint);
		}
		save(blueprint);
		ClientBlueprintStorage.delete(blueprint.getPrimaryID(), oldUserID);
	}

	/** The user's profiles, read from storage on first use. */
	private static Map<String, ClientBlueprint> held(int userID) {
		synchronized (blueprints) {
			Map<String, ClientBlueprint> held = blueprints.get(userID);
			if (held == null) {
				held = new LinkedHashMap<String, ClientBlueprint>();
				for (ClientBlueprint blueprint : ClientBlueprintStorage.load(userID))
					held.put(blueprint.getPrimaryID(), blueprint);
				blueprints.put(userID, held);
			}
			return held;
		}
	}

	private static Set<ClientBlueprint> snapshot(Map<String, ClientBlueprint> held) {
		synchronized (held) {
			return new LinkedHashSet<ClientBlueprint>(held.values());
		}
	}

	private static Element profileOf(Element data) throws CoreException {
		Element profile = MaynstallElements.findFirstChild(data, "profile"); //$NON-NLS-1$
		if (profile == null)
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "The server sent no profile.")); //$NON-NLS-1$
		return profile;
	}

	/**
	 * Sends the action (request may be null) for the user and returns the answer's data; a
	 * refusal or a failure to reach the server is a CoreException.
	 */
	private static Element execute(String action, MaynstallActionRequest request, int userID) throws CoreException {
		if (request == null)
			request = new MaynstallActionRequest();
		request.setAction(action);
		request.getRequestData().setAttribute("userID", String.valueOf(userID)); //$NON-NLS-1$
		try {
			MaynstallActionResponse response = request.execute();
			if (response.isError())
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "The server refused " + action + ": " //$NON-NLS-1$ //$NON-NLS-2$
						+ response.getErrorMessage()));
			Element data = response.getResponseData();
			if (data == null)
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "The server answered " + action + " without data.")); //$NON-NLS-1$ //$NON-NLS-2$
			return data;
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		} catch (IOException | HttpErrorResponse e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Could not reach the server for " + action, e)); //$NON-NLS-1$
		}
	}
}
