package com.privavik.pulse.client.contrib.ui.provisional.software;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * Stands in for installable units not loaded yet: a placeholder is given at once and the unit is
 * looked for on the update sites in the background. Once found it is in
 * {@link CollabP2Tools#getCachedInstallableUnit(String)} and the listeners get iuLoaded. A unit
 * is looked for once; a refreshed update site has them looked for again.
 */
public class IULazyLoader {

	private static final IULazyLoader DEFAULT = new IULazyLoader();

	private final List<IIULazyLoaderListener> listeners = new CopyOnWriteArrayList<IIULazyLoaderListener>();

	/** By namespace and name, the placeholders given. */
	private final Map<String, IInstallableUnit> placeholders = new ConcurrentHashMap<String, IInstallableUnit>();

	/** By namespace and name, the units looked for (with their sites) or to look for; guarded by itself. */
	private final Map<String, Object[]> requested = new LinkedHashMap<String, Object[]>();
	private final Set<String> queued = new LinkedHashSet<String>();
	private final Job job;

	private IULazyLoader() {
		job = new Job("Loading installable units") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				loadQueued();
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
	}

	public static IULazyLoader getDefault() {
		return DEFAULT;
	}

	public void addListener(IIULazyLoaderListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(IIULazyLoaderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The unit that provides the capability when it is loaded already, else a placeholder whose id
	 * is the name, with no name of its own, while the unit is looked for on the update sites.
	 *
	 * @param uris the sites, as URIs or their text; null or empty for every site p2 knows
	 */
	public IInstallableUnit getPlaceholderRequirement(String namespace, String name, Set<?> uris) {
		IInstallableUnit loaded = CollabP2Tools.getInstance().getCachedInstallableUnit(name);
		if (loaded != null)
			return loaded;
		String key = namespace + "/" + name; //$NON-NLS-1$
		synchronized (requested) {
			if (!requested.containsKey(key)) {
				requested.put(key, new Object[] { namespace, name, toURIs(uris) });
				queued.add(key);
				job.schedule();
			}
		}
		IInstallableUnit placeholder = placeholders.get(key);
		if (placeholder == null) {
			InstallableUnitDescription description = new InstallableUnitDescription();
			description.setId(name);
			description.setVersion(Version.emptyVersion);
			placeholder = MetadataFactory.createInstallableUnit(description);
			placeholders.put(key, placeholder);
		}
		return placeholder;
	}

	/** Has every unit looked for again when next asked for; the listeners hear of it. */
	void reset() {
		synchronized (requested) {
			requested.clear();
			queued.clear();
		}
		fireLoaded();
	}

	@SuppressWarnings("unchecked")
	private void loadQueued() {
		boolean loaded = false;
		while (true) {
			Object[] request;
			synchronized (requested) {
				Iterator<String> first = queued.iterator();
				if (!first.hasNext())
					break;
				request = requested.get(first.next());
				first.remove();
			}
			if (request != null && CollabP2Tools.getInstance().findLatestInstallableUnit((String) request[0],
					(String) request[1], null, (Set<URI>) request[2]) != null)
				loaded = true;
		}
		if (loaded)
			fireLoaded();
	}

	private void fireLoaded() {
		for (IIULazyLoaderListener listener : listeners)
			listener.iuLoaded();
	}

	/** The sites as URIs; texts that are not URIs are left out. */
	private static Set<URI> toURIs(Set<?> uris) {
		Set<URI> result = new LinkedHashSet<URI>();
		if (uris == null)
			return result;
		for (Object uri : uris) {
			if (uri instanceof URI) {
				result.add((URI) uri);
			} else if (uri != null) {
				try {
					result.add(new URI(uri.toString()));
				} catch (URISyntaxException e) {
					// not a site
				}
			}
		}
		return result;
	}
}
