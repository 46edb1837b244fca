package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.provisional.blueprint.IClientUserProvider;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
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
 * monitor per user id. A later issue adds the profiles themselves; for now a sync checks that the
 * server answers and, when the current user is the offline anonymous user, has the
 * {@link IClientUserProvider} take them online.
 * <p>
 * The reachability check sends the action "ping", which the server answers with
 * {@code <data authenticated="true|false"/>}.
 */
public class LazyBlueprintsMonitor {

	private static final Map<Integer, LazyBlueprintsMonitor> monitors = new HashMap<Integer, LazyBlueprintsMonitor>();

	private final int userId;
	private volatile IClientUserProvider clientUserProvider;
	private final Job syncJob;

	private LazyBlueprintsMonitor(int userId) {
		this.userId = userId;
		this.syncJob = new Job("Syncing profiles") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				checkOnline(true, monitor);
				return Status.OK_STATUS;
			}
		};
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

	/**
	 * Returns true while a profile is being installed or updated. This client installs nothing
	 * yet (a later issue adds it), so false.
	 */
	public boolean isBusy() {
		return false;
	}

	/**
	 * Syncs the user's profiles with the server in the background (a job); a sync already
	 * running is followed by another.
	 */
	public void syncNow() {
		syncJob.schedule();
	}

	/**
	 * Checks that the server answers.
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
				return false;
		} catch (HttpErrorResponse | IOException | RemoteCoreException e) {
			Logger.getLogger(getClass().getName()).log(Level.INFO, "The server cannot be reached", e); //$NON-NLS-1$
			return false;
		}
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
}
