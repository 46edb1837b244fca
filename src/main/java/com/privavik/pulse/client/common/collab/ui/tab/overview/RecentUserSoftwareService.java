package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Service to keep track of software a user has actually added to a profile as
 * opposed to software being shown as part of the software suggestion system.
 * <p>
 * Will keep the most recent {@link #MAX_RECENT_PERSIST_SIZE} software persisted
 * in the user's properties.
 * <p>
 * Will show only the most recent {@link #MAX_RECENT_DISPLAY_SIZE} software to
 * the user.
 */
public class RecentUserSoftwareService implements IUserChangedListener {

	private static final int MAX_RECENT_PERSIST_SIZE = 10;
	private static final int MAX_RECENT_DISPLAY_SIZE = 5;

	/**
	 * Persisted keys are this prefix + realmID + "." + order; values are title|version|softwareID.
	 */
	private static final String RECENT_PREFIX = "com.privavik.pulse.userProperties.recently.added.";

	private static RecentUserSoftwareService INSTANCE;
	/**
	 * Static state is replaced on each user change and holds only the current user's entries.
	 */
	private static ClientUserProperties userProperties;

	/**
	 * A map of {@link RecentSoftware} sorted by descending order, keyed by realm
	 * ID. The most recently added software has the highest order and therefore
	 * comes first.
	 */
	private static Map<Integer, SortedSet<RecentSoftware>> recentByRealm;

	/**
	 * Gets an instance of this class.
	 * 
	 * @return an instance of this class.
	 */
	public static RecentUserSoftwareService getCurrent() {
		if (INSTANCE == null) {
			INSTANCE = new RecentUserSoftwareService();
		}
		return INSTANCE;
	}

	private RecentUserSoftwareService() {
		initializeForUser(CommonCollabUIServices.getInstance().getUserID());
		CommonCollabUIServices.getInstance().addUserChangedListener(this);
	}

	/**
	 * Gets a list of recently added software to the given blueprint.
	 * 
	 * @param blueprint
	 *            the blueprint.
	 * @param catalog
	 *            the catalog from which the software comes.
	 * @return a list of {@link ClientCatalogSoftware}.
	 */
	public List<ClientCatalogSoftware> getRecentlyAddedSoftware(LazyBlueprint blueprint, ClientCatalog catalog) {
		SortedSet<RecentSoftware> recentForRealm = recentByRealm.get(blueprint.getRealmID());
		if (recentForRealm == null) {
			return new ArrayList<ClientCatalogSoftware>();
		}
		List<ClientCatalogSoftware> recentlyAdded = new ArrayList<ClientCatalogSoftware>();
		for (RecentSoftware recent : recentForRealm) {
			// Software is fetched at full fidelity unless the blueprint is LOW fidelity; IDs the
			// catalog does not return are skipped.
			ClientCatalogSoftware recentSoftware = catalog.getSoftwareByID(recent.getSoftwareID(),
					blueprint.getTransientContext().getFidelity() != TransientContext.BlueprintFidelity.LOW);
			if (recentSoftware != null) {
				recentlyAdded.add(recentSoftware);
			}
			// The limit counts only entries found in the catalog, so missing IDs do not shrink the
			// displayed list.
			if (recentlyAdded.size() >= MAX_RECENT_DISPLAY_SIZE) {
				break;
			}
		}
		return recentlyAdded;
	}

	/**
	 * Add a software to the recently added software sorted map. If the software
	 * is already existing in the list, then that is removed and the software is
	 * added as being most recent.
	 * 
	 * @param software
	 *            the software to add
	 * @param realmID
	 *            the realm on which the software was added.
	 */
	public void addSoftwareToRecentSoftware(ClientCatalogSoftware software, int realmID) {
		if (!software.isPublic()) {
			// only public software is remembered
			return;
		}
		SortedSet<RecentSoftware> recentForRealm;
		if (recentByRealm.containsKey(realmID)) {
			recentForRealm = recentByRealm.get(realmID);
		} else {
			recentForRealm = new TreeSet<RecentSoftware>();
			recentByRealm.put(realmID, recentForRealm);
		}
		int softwareID = software.getID();
		Set<RecentSoftware> existingRecent = new HashSet<RecentSoftware>();
		for (RecentSoftware recent : recentForRealm) {
			if (softwareID == recent.getSoftwareID()) {
				existingRecent.add(recent);
			}
		}
		// Existing entries for this software are removed so that adding it again moves it to the
		// front instead of duplicating it.
		recentForRealm.removeAll(existingRecent);
		int order = 0;
		if (!recentForRealm.isEmpty()) {
			// Sorting is descending, so first() holds the highest order; the new entry gets one
			// more and sorts first.
			order = recentForRealm.first().getOrder() + 1;
		}
		recentForRealm.add(new RecentSoftware(order, softwareID, software.getTitle(), "..."));
		if (recentForRealm.size() > MAX_RECENT_PERSIST_SIZE) {
			// last() is the oldest entry; dropping it keeps at most 10 per realm.
			recentForRealm.remove(recentForRealm.last());
		}
		// Orders are renumbered from size-1 down to 0, e.g. 10 entries become 9..0, keeping
		// persisted keys compact. Relative order is unchanged, so the TreeSet stays consistently
		// sorted.
		int newOrder = recentForRealm.size() - 1;
		for (RecentSoftware recent : recentForRealm) {
			recent.setOrder(newOrder);
			newOrder--;
		}
		persistChanges(realmID);
	}

	private void persistChanges(int realmID) {
		// All keys of this realm are cleared before writing, so dropped or renumbered entries
		// leave no stale keys.
		for (Object objKey : userProperties.keySet()) {
			String key = (String) objKey;
			if (key.indexOf(RECENT_PREFIX + realmID + ".") > -1) {
				userProperties.clearProperty(key);
			}
		}
		SortedSet<RecentSoftware> recentForRealm = recentByRealm.get(realmID);
		for (RecentSoftware recent : recentForRealm) {
			userProperties.setProperty(RECENT_PREFIX + realmID + "." + recent.getOrder(),
					recent.getTitle() + "|" + recent.getVersion() + "|" + recent.getSoftwareID());
		}
		userProperties.syncWithServer();
	}

	/**
	 * @see IUserChangedListener#userChanged(int)
	 */
	public void userChanged(int userID) {
		initializeForUser(userID);
	}

	private void initializeForUser(int userID) {
		userProperties = ClientUserPropertiesServices.getPropertiesForUser(userID, true);
		recentByRealm = new HashMap<Integer, SortedSet<RecentSoftware>>();
		for (Object objKey : userProperties.keySet()) {
			String key = (String) objKey;
			int prefixIndex = key.indexOf(RECENT_PREFIX);
			// For example, prefix + "3.0" yields realm 3, order 0. Entries with realm 0, order -1
			// or software ID 0, or with unparsable numbers, are skipped.
			if (prefixIndex > -1) {
				String remaining = key.substring(prefixIndex + RECENT_PREFIX.length());
				String[] parts = remaining.split("\\.");
				int realmID = 0;
				try {
					realmID = Integer.parseInt(parts[0]);
				} catch (NumberFormatException e) {
				}
				if (realmID == 0) {
					continue;
				}
				int order = -1;
				try {
					order = Integer.parseInt(parts[1]);
				} catch (NumberFormatException e) {
				}
				if (order == -1) {
					continue;
				}
				remaining = userProperties.getProperty(key);
				parts = remaining.split("\\|");
				String title = parts[0];
				String version = parts[1];
				int softwareID = 0;
				try {
					softwareID = Integer.parseInt(parts[2]);
				} catch (NumberFormatException e) {
				}
				if (softwareID == 0) {
					continue;
				}
				SortedSet<RecentSoftware> recentForRealm;
				if (recentByRealm.containsKey(realmID)) {
					recentForRealm = recentByRealm.get(realmID);
				} else {
					recentForRealm = new TreeSet<RecentSoftware>();
					recentByRealm.put(realmID, recentForRealm);
				}
				// Two entries with the same order compare equal, so the TreeSet keeps the first
				// one read and drops the other.
				recentForRealm.add(new RecentSoftware(order, softwareID, title, version));
			}
		}
	}

	/**
	 * A recently added software entry together with its order.
	 */
	private static class RecentSoftware implements Comparable<RecentSoftware> {
		private int order;
		private int softwareID;
		private String title;
		private String version;

		public RecentSoftware(int order, int softwareID, String title, String version) {
			this.order = order;
			this.softwareID = softwareID;
			this.title = title;
			this.version = version;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public int getSoftwareID() {
			return softwareID;
		}

		public String getTitle() {
			return title;
		}

		public String getVersion() {
			return version;
		}

		public int compareTo(RecentSoftware o) {
			// Higher order sorts first, so iteration runs from most to least recent.
			return o.order - this.order;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("RecentSoftware[order = ");
			builder.append(order);
			builder.append(", softwareID = ");
			builder.append(softwareID);
			builder.append("]");
			return builder.toString();
		}

	}

}
