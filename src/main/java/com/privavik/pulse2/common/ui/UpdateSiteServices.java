package com.privavik.pulse2.common.ui;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Loads the p2 metadata repositories of update sites, through the provisioning agent's
 * IMetadataRepositoryManager, which keeps loaded repositories (and, after a refresh of a site,
 * the refreshed one). It remembers which sites have been loaded in this session, so that viewers
 * can show those at once and load the others in the background.
 */
public class UpdateSiteServices {

	private static UpdateSiteServices instance;

	private final Set<URI> loadedSites = ConcurrentHashMap.newKeySet();

	public static synchronized UpdateSiteServices getInstance() {
		if (instance == null)
			instance = new UpdateSiteServices();
		return instance;
	}

	/**
	 * Whether the site's repository has been loaded and not dropped since, so that
	 * {@link #loadRepository(URI)} answers quickly.
	 */
	public boolean hasLoadedRepository(URI location) {
		return loadedSites.contains(location);
	}

	/**
	 * Returns the site's repository, loading it if p2 does not hold it yet. A first load reads the
	 * site and can take long.
	 */
	public IMetadataRepository loadRepository(URI location) throws ProvisionException {
		IMetadataRepository repository = getRepositoryManager().loadRepository(location, null);
		loadedSites.add(location);
		return repository;
	}

	/**
	 * Records that the site's repository was loaded again by a refresh that has ended.
	 */
	public void markSiteLoaded(URI location) {
		loadedSites.add(location);
	}

	/**
	 * Forgets that the site was loaded, when it starts reloading: until its next load ends, it
	 * counts as not loaded.
	 */
	public void clearCacheForSite(URI location) {
		loadedSites.remove(location);
	}

	private IMetadataRepositoryManager getRepositoryManager() {
		return CommonCollabUIActivator.getService(IMetadataRepositoryManager.class);
	}
}
