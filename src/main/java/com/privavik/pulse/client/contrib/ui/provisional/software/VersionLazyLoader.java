package com.privavik.pulse.client.contrib.ui.provisional.software;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * The base of the version lazy loaders: it calculates values in a background job, keeps them by
 * key, and tells its listeners versionCalculated after each batch.
 */
abstract class VersionLazyLoader {

	private static final Logger LOG = Logger.getLogger(VersionLazyLoader.class.getName());

	private final List<IVersionLazyLoaderListener> listeners = new CopyOnWriteArrayList<IVersionLazyLoaderListener>();
	private final Map<String, Object> results = new ConcurrentHashMap<String, Object>();

	/** The calculations asked for and not yet done, with their failure values, by key; guarded by itself. */
	private final Map<String, Object[]> queue = new LinkedHashMap<String, Object[]>();
	/** Counts the resets, so that a value calculated before one is not kept; guarded by queue. */
	private int generation;
	private final Job job;

	VersionLazyLoader(String jobName) {
		job = new Job(jobName) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				calculateQueued();
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
	}

	public void addListener(IVersionLazyLoaderListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(IVersionLazyLoaderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The value calculated for the key, or null while it is not known yet: the first ask queues
	 * the calculation, which must not return null. A calculation that fails gives failed.
	 */
	@SuppressWarnings("unchecked")
	<T> T get(String key, Callable<T> calculation, T failed) {
		Object result = results.get(key);
		if (result != null)
			return (T) result;
		synchronized (queue) {
			if (!queue.containsKey(key))
				queue.put(key, new Object[] { calculation, failed });
		}
		job.schedule();
		return null;
	}

	/**
	 * The highest version on the sites of what provides the capability in the range, empty when
	 * there is none, or null while it is looked for.
	 */
	Optional<Version> getLatestVersion(final String namespace, final String name, final VersionRange range,
			final Collection<URI> sites) {
		return get(key(namespace, name, range, sites), new Callable<Optional<Version>>() {
			public Optional<Version> call() {
				IInstallableUnit latest = CollabP2Tools.getInstance().findLatestInstallableUnit(namespace, name, range, sites);
				return latest != null ? Optional.of(latest.getVersion()) : Optional.<Version> empty();
			}
		}, Optional.<Version> empty());
	}

	/** Forgets every value (the update sites changed); the listeners hear of it. */
	void reset() {
		synchronized (queue) {
			generation++;
			results.clear();
		}
		fireVersionCalculated();
	}

	private void calculateQueued() {
		while (true) {
			String key;
			Object[] work;
			int started;
			Object value;
			synchronized (queue) {
				started = generation;
				Iterator<Map.Entry<String, Object[]>> first = queue.entrySet().iterator();
				if (!first.hasNext())
					break;
				Map.Entry<String, Object[]> entry = first.next();
				key = entry.getKey();
				work = entry.getValue();
			}
			try {
				value = ((Callable<?>) work[0]).call();
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Could not calculate the versions of " + key, e); //$NON-NLS-1$
				value = work[1];
			}
			synchronized (queue) {
				if (generation == started) {
					results.put(key, value);
					queue.remove(key);
				}
			}
		}
		fireVersionCalculated();
	}

	private void fireVersionCalculated() {
		for (IVersionLazyLoaderListener listener : listeners)
			listener.versionCalculated();
	}

	/** A key naming a capability, its range and the sites it is looked for on. */
	static String key(String namespace, String name, VersionRange range, Collection<URI> sites) {
		return namespace + "/" + name + " " + range + " " + (sites != null ? new TreeSet<URI>(sites) : "[]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
