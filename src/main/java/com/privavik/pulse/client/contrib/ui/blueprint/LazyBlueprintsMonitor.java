package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.provisional.blueprint.IClientUserProvider;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;

/**
 * Watches one user's profiles (blueprints) and keeps them in step with the server. There is one
 * monitor per user id. Its sync job checks that the server answers (and, when the current user
 * is the offline anonymous user, has the {@link IClientUserProvider} take them online), reads
 * the user's profiles (ClientBlueprintServices.getClientBlueprints) and syncs each of them. It
 * runs when asked ({@link #syncNow()}), shortly after a local change is queued, and every few
 * minutes while its user is the current one.
 * <p>
 * The reachability check sends the action "ping", which the server answers with
 * {@code <data authenticated="true|false"/>}.
 */
public class LazyBlueprintsMonitor {

	private static final Logger LOG = Logger.getLogger(LazyBlueprintsMonitor.class.getName());

	/** Time between two syncs of all profiles. */
	private static final long SYNC_INTERVAL = 5 * 60 * 1000L;

	/** Time from a local change to the sync that sends it. */
	private static final long QUEUE_DELAY = 30 * 1000L;

	private static final Map<Integer, LazyBlueprintsMonitor> monitors = new HashMap<Integer, LazyBlueprintsMonitor>();

	private final int userId;
	private volatile IClientUserProvider clientUserProvider;
	private final Job syncJob;
	private final List<ILazyBlueprintsListener> listeners = new CopyOnWriteArrayList<ILazyBlueprintsListener>();

	/** The user's profiles by id, the groups, and those with changes to send; guarded by this. */
	private final Map<String, LazyBlueprint> blueprints = new LinkedHashMap<String, LazyBlueprint>();
	private final List<LazyBlueprintGroup> groups = new ArrayList<LazyBlueprintGroup>();
	private final Set<LazyBlueprint> queued = new LinkedHashSet<LazyBlueprint>();
	private long nextSyncTime;
	private boolean syncAgain;

	private volatile Boolean online;

	private LazyBlueprintsMonitor(int userId) {
		this.userId = userId;
		this.syncJob = new Job("Syncing profiles") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				syncAll(monitor);
				return Status.OK_STATUS;
			}
		};
		syncJob.setSystem(true);
	}

	/**
	 * The monitor of the user, the same one on every call for the same id.
	 */
	public static LazyBlueprintsMonitor getMonitorForUser(int userId) {
		synchronized (monitors) {
			LazyBlueprintsMonitor monitor = monitors.get(userId);
			if (monitor == null) {
				monitor = new LazyBlueprintsMonitor(userId);
				monitors.put(userId, monitor);
			}
			return monitor;
		}
	}

	/** The user whose profiles this monitor watches. */
	public int getUserId() {
		return userId;
	}

	public void setClientUserProvider(IClientUserProvider provider) {
		this.clientUserProvider = provider;
	}

	public IClientUserProvider getClientUserProvider() {
		return clientUserProvider;
	}

	/** Adds the listener; one already added is not added again. */
	public void addListener(ILazyBlueprintsListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(ILazyBlueprintsListener listener) {
		listeners.remove(listener);
	}

	// ---------------------------------------------------------------- profiles and groups

	/** The user's profiles as the last sync read them. */
	public synchronized List<LazyBlueprint> getBlueprints() {
		return new ArrayList<LazyBlueprint>(blueprints.values());
	}

	/** The LazyBlueprint of the profile, the same one for the same profile. */
	public LazyBlueprint getBlueprintFor(ClientBlueprint blueprint) {
		LazyBlueprint lazyBlueprint;
		synchronized (this) {
			lazyBlueprint = blueprints.get(blueprint.getPrimaryID());
			if (lazyBlueprint != null && lazyBlueprint.lookupBlueprint() == blueprint)
				return lazyBlueprint;
			lazyBlueprint = new LazyBlueprint(this, blueprint);
			blueprints.put(blueprint.getPrimaryID(), lazyBlueprint);
		}
		addGroupOf(lazyBlueprint);
		for (ILazyBlueprintsListener listener : listeners)
			listener.lazyBlueprintsChanged();
		return lazyBlueprint;
	}

	/** The user's profile categories: those its profiles name and those created. */
	public synchronized List<LazyBlueprintGroup> getBlueprintGroups() {
		return new ArrayList<LazyBlueprintGroup>(groups);
	}

	/** The category with this name, or null. */
	public synchronized LazyBlueprintGroup getBlueprintGroup(String groupName) {
		for (LazyBlueprintGroup group : groups) {
			if (group.getName().equals(groupName))
				return group;
		}
		return null;
	}

	/** Creates the category (or returns the one with this name); listeners hear of a new one. */
	public LazyBlueprintGroup newBlueprintGroup(String groupName) {
		LazyBlueprintGroup group;
		synchronized (this) {
			group = getBlueprintGroup(groupName);
			if (group != null)
				return group;
			group = new LazyBlueprintGroup(groupName);
			groups.add(group);
		}
		for (ILazyBlueprintsListener listener : listeners)
			listener.lazyBlueprintGroupAdded(group);
		return group;
	}

	private void addGroupOf(LazyBlueprint lazyBlueprint) {
		String name = lazyBlueprint.getBranding().getGroupName();
		if (name != null)
			newBlueprintGroup(name);
	}

	/**
	 * Returns true while a profile of the user is busy: its changes are being applied, or an
	 * operation holds it.
	 */
	public boolean isBusy() {
		for (LazyBlueprint lazyBlueprint : getBlueprints()) {
			if (lazyBlueprint.getTransientContext().isBusy())
				return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- sync

	/**
	 * Syncs the user's profiles with the server in the background (a job); a sync already
	 * running is followed by another.
	 */
	public void syncNow() {
		scheduleSync(0);
	}

	/** When the next sync runs (epoch milliseconds). */
	public synchronized long getNextSyncTime() {
		return nextSyncTime;
	}

	/** Queues the profile's local changes for a sync shortly. */
	void queueSync(LazyBlueprint lazyBlueprint) {
		synchronized (this) {
			queued.add(lazyBlueprint);
		}
		scheduleSync(QUEUE_DELAY);
	}

	synchronized void dequeue(LazyBlueprint lazyBlueprint) {
		queued.remove(lazyBlueprint);
	}

	synchronized boolean isQueued(LazyBlueprint lazyBlueprint) {
		return queued.contains(lazyBlueprint);
	}

	/**
	 * Has the sync job run after the delay, or sooner when it was to run later. A running sync
	 * schedules the next one itself when it ends: at once when one was asked for meanwhile.
	 */
	private synchronized void scheduleSync(long delay) {
		long at = System.currentTimeMillis() + delay;
		int state = syncJob.getState();
		if (state == Job.RUNNING) {
			if (delay == 0 && nextSyncTime > at) {
				// the running sync has already scheduled the next one; bring it forward
				syncJob.schedule(0);
				nextSyncTime = at;
			} else {
				syncAgain |= delay == 0;
			}
			return;
		}
		if (state == Job.NONE || at < nextSyncTime) {
			syncJob.cancel();
			syncJob.schedule(delay);
			nextSyncTime = at;
		}
	}

	/**
	 * Reads the user's profiles and syncs each with the server; when the server cannot be
	 * reached they are only marked loaded. Then schedules the next sync while the user is the
	 * current one.
	 */
	private void syncAll(IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, "Syncing profiles", 10); //$NON-NLS-1$
		try {
			boolean reachable = checkOnline(true, progress.newChild(1));
			// isSharedScopeExposed reads the user's team-of-one flags from the user's properties
			if (reachable && userId >= 0)
				ClientUserPropertiesServices.getPropertiesForUser(userId, true);
			Set<ClientBlueprint> read = ClientBlueprintServices.getClientBlueprints(userId, progress.newChild(1));
			boolean changed = false;
			synchronized (this) {
				for (LazyBlueprint lazyBlueprint : new ArrayList<LazyBlueprint>(blueprints.values())) {
					if (!read.contains(lazyBlueprint.lookupBlueprint())) {
						blueprints.remove(lazyBlueprint.getPrimaryID());
						queued.remove(lazyBlueprint);
						changed = true;
					}
				}
			}
			if (changed) {
				for (ILazyBlueprintsListener listener : listeners)
					listener.lazyBlueprintsChanged();
			}
			List<LazyBlueprint> all = new ArrayList<LazyBlueprint>();
			for (ClientBlueprint blueprint : read)
				all.add(getBlueprintFor(blueprint));
			SubMonitor each = progress.newChild(8).setWorkRemaining(all.size());
			for (LazyBlueprint lazyBlueprint : all) {
				if (reachable) {
					try {
						lazyBlueprint.syncNow(false);
					} catch (CoreException e) {
						LOG.log(Level.INFO, "Could not sync profile " + lazyBlueprint.getPrimaryID() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					lazyBlueprint.loaded(false);
				}
				addGroupOf(lazyBlueprint);
				each.worked(1);
			}
		} finally {
			progress.done();
			scheduleNext();
		}
	}

	/** Schedules the next sync, unless another user has become the current one. */
	private void scheduleNext() {
		IClientUserProvider provider = clientUserProvider;
		ClientUser current = provider != null ? provider.getClientUser() : null;
		if (current != null && current.getID() != userId)
			return;
		long delay;
		synchronized (this) {
			delay = syncAgain ? 0 : queued.isEmpty() ? SYNC_INTERVAL : QUEUE_DELAY;
			syncAgain = false;
			nextSyncTime = System.currentTimeMillis() + delay;
			syncJob.schedule(delay);
		}
	}

	/**
	 * Checks that the server answers; listeners hear when that differs from the last check.
	 *
	 * @param goOnline true to also take the offline anonymous user online (through the
	 *            provider) when the session holds no credentials
	 * @return false when the server cannot be reached, or going online failed
	 */
	public boolean checkOnline(boolean goOnline, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, "Checking the connection to the server", 3); //$NON-NLS-1$
		try {
			MaynstallActionRequest request = new MaynstallActionRequest();
			request.setAction("ping"); //$NON-NLS-1$
			MaynstallActionResponse response = request.execute();
			progress.worked(1);
			if (response.isError())
				return onlineState(false);
		} catch (HttpErrorResponse | IOException | RemoteCoreException e) {
			Logger.getLogger(getClass().getName()).log(Level.INFO, "The server cannot be reached", e); //$NON-NLS-1$
			return onlineState(false);
		}
		onlineState(true);
		if (goOnline && !SessionServices.hasCredentials()) {
			IClientUserProvider provider = clientUserProvider;
			ClientUser user = provider != null ? provider.getClientUser() : null;
			if (user != null && user.isAnonymous()) {
				try {
					provider.convertToOnlineAnonymous(progress.newChild(2));
				} catch (CoreException e) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not go online as an anonymous user", e); //$NON-NLS-1$
					return false;
				}
			}
		}
		progress.done();
		return true;
	}

	/** Records whether the server answered, tells listeners of a change, and returns it. */
	private boolean onlineState(boolean reachable) {
		Boolean before = online;
		online = reachable;
		if (before == null || before.booleanValue() != reachable) {
			for (ILazyBlueprintsListener listener : listeners)
				listener.lazyBlueprintsOnlineStateChanged();
		}
		return reachable;
	}
}
