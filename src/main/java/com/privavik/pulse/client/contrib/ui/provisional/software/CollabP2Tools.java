package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * The client's access to p2 metadata: update sites are read with the metadata repository manager
 * of the running p2 agent, and the installable units found are kept by id (the highest version
 * found) for the labels. An empty or null set of sites stands for every site the manager knows.
 */
public class CollabP2Tools {

	private static final Logger LOG = Logger.getLogger(CollabP2Tools.class.getName());

	private static final CollabP2Tools INSTANCE = new CollabP2Tools();

	/** By id (a capability name), the highest version found of it. */
	private final Map<String, IInstallableUnit> cache = new ConcurrentHashMap<String, IInstallableUnit>();

	private CollabP2Tools() {
	}

	public static CollabP2Tools getInstance() {
		return INSTANCE;
	}

	/** The installable unit with this id found so far (its highest version), or null. */
	public IInstallableUnit getCachedInstallableUnit(String id) {
		return id != null ? cache.get(id) : null;
	}

	/** Adds the sites to those the metadata repository manager knows, so searches find them. */
	public void addRepositories(Set<URI> uris) {
		IMetadataRepositoryManager manager = getManager();
		if (manager == null || uris == null)
			return;
		for (URI uri : uris)
			manager.addRepository(uri);
	}

	/**
	 * Reads the site again, then forgets what was found on any site, so that the loaders look for
	 * it again and their listeners hear of it.
	 *
	 * @throws ProvisionException when the site cannot be read
	 */
	public void refreshUpdateSite(URI site) throws ProvisionException {
		IMetadataRepositoryManager manager = getManager();
		if (manager == null)
			throw new ProvisionException("The p2 metadata repository manager is not available"); //$NON-NLS-1$
		manager.refreshRepository(site, new NullProgressMonitor());
		cache.clear();
		IULazyLoader.getDefault().reset();
		SoftwareVersionLazyLoader.getDefault().reset();
		CapabilityVersionLazyLoader.getDefault().reset();
		AllCapabilityVersionsLazyLoader.getDefault().reset();
	}

	/**
	 * The installable units on the sites that provide the capability in the range (any version
	 * for a null range). A site that cannot be read is logged and skipped. May take long.
	 */
	public Collection<IInstallableUnit> findInstallableUnits(String namespace, String name, VersionRange range,
			Collection<URI> sites) {
		List<IInstallableUnit> found = new ArrayList<IInstallableUnit>();
		IMetadataRepositoryManager manager = getManager();
		if (manager == null || name == null)
			return found;
		IQuery<IInstallableUnit> query = createQuery(namespace, name, range);
		if (sites == null || sites.isEmpty()) {
			found.addAll(manager.query(query, new NullProgressMonitor()).toUnmodifiableSet());
		} else {
			for (URI site : sites) {
				try {
					found.addAll(manager.loadRepository(site, new NullProgressMonitor())
							.query(query, new NullProgressMonitor()).toUnmodifiableSet());
				} catch (ProvisionException e) {
					LOG.log(Level.WARNING, "Could not read the update site " + site, e); //$NON-NLS-1$
				}
			}
		}
		IInstallableUnit latest = latest(found);
		if (latest != null) {
			IInstallableUnit known = cache.get(name);
			if (known == null || known.getVersion().compareTo(latest.getVersion()) < 0)
				cache.put(name, latest);
		}
		return found;
	}

	/** The highest version on the sites of what provides the capability in the range, or null. */
	public IInstallableUnit findLatestInstallableUnit(String namespace, String name, VersionRange range,
			Collection<URI> sites) {
		return latest(findInstallableUnits(namespace, name, range, sites));
	}

	/**
	 * The installed unit that provides the capability (its highest version): one of the p2
	 * profile of the blueprint's installation. Null when the blueprint is not installed, or its
	 * p2 profile has none or cannot be read.
	 */
	public IInstallableUnit getInstalledInstallableUnit(LazyBlueprint blueprint, String namespace, String name) {
		if (blueprint == null || name == null || !blueprint.isInstalled())
			return null;
		try {
			IProfile profile = blueprint.lookupBlueprint().getProfile();
			return latest(profile.query(createQuery(namespace, name, null), new NullProgressMonitor()).toUnmodifiableSet());
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, "Could not read the p2 profile of " + blueprint.getPrimaryID(), e); //$NON-NLS-1$
			return null;
		}
	}

	private static IQuery<IInstallableUnit> createQuery(String namespace, String name, VersionRange range) {
		return QueryUtil.createMatchQuery(MetadataFactory.createRequirement(
				namespace != null ? namespace : IInstallableUnit.NAMESPACE_IU_ID, name,
				range != null ? range : VersionRange.emptyRange, null, false, false).getMatches());
	}

	private static IInstallableUnit latest(Collection<IInstallableUnit> units) {
		IInstallableUnit latest = null;
		for (IInstallableUnit unit : units) {
			if (latest == null || latest.getVersion().compareTo(unit.getVersion()) < 0)
				latest = unit;
		}
		return latest;
	}

	private static IMetadataRepositoryManager getManager() {
		try {
			return CommonCollabUIActivator.getService(IMetadataRepositoryManager.class);
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, "The p2 metadata repository manager is not available", e); //$NON-NLS-1$
			return null;
		}
	}
}
