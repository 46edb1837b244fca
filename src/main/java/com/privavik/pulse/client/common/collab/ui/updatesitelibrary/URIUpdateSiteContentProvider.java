/*
 * Supplies tree content for library update sites and loads their p2 metadata repositories in the
 * background. When a folder is expanded before its repository is loaded, getChildren queues it and
 * schedules this Job. The Job loads queued repositories off the UI thread, then refreshes each
 * folder and notifies load listeners on the UI thread. Once a repository is loaded, a folder's
 * children are its categories merged by name plus an Uncategorized node, and each category's
 * children are the IUs that meet its requirements, all wrapped and cached per folder. siteLoading
 * and siteLoaded bracket a reload: between them, category expansions show a loading placeholder
 * and the caches are rebuilt.
 */
package com.privavik.pulse.client.common.collab.ui.updatesitelibrary;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UpdateSiteServices;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.GroupedInstallableUnitHolder;
import com.privavik.pulse2.common.ui.providers.IUpdateSiteLoadListener;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.common.ui.providers.UncategorizedIUQuery;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

public class URIUpdateSiteContentProvider extends Job implements
		ITreeContentProvider {

	private static final Object[] NO_CHILDREN = new Object[0];

	protected StructuredViewer structuredViewer;
	/**
	 * Wrappers keyed by the parent and element strings, so repeated expansions return the same
	 * wrapper instances; the whole map is replaced whenever any site's caches are cleared.
	 */
	protected Map<String, LightweightTreeWrapper> wrapperCache;

	/**
	 * Uncategorized node last built for each folder; it is read again on the next build of that
	 * folder's children.
	 */
	private Map<UpdateSiteLibraryFolder, CustomUpdateSiteCategory> categoryCache;
	/**
	 * Folders queued for loading but not yet seen as loaded, so a folder is not queued again on
	 * every getChildren call.
	 */
	private Set<UpdateSiteLibraryFolder> scheduled;
	/**
	 * Message of the last load failure for each folder, shown in place of the loading placeholder.
	 */
	private Map<UpdateSiteLibraryFolder, String> errors;
	/**
	 * Work queue shared between getChildren and the Job; every access holds the queue's own lock.
	 */
	private List<UpdateSiteLibraryFolder> toLoad;
	private ListenerList loadListeners;
	/**
	 * Folders between siteLoading and siteLoaded, guarded by synchronizing on the set itself.
	 */
	private Set<UpdateSiteLibraryFolder> sitesReloading = new HashSet<UpdateSiteLibraryFolder>();
	/**
	 * Child arrays for each folder, keyed by parent model: the folder itself for top-level results
	 * and a category IU for that category's children.
	 */
	private Map<UpdateSiteLibraryFolder, Map<Object, Object[]>> perSiteCaches = Collections
			.synchronizedMap(new HashMap<UpdateSiteLibraryFolder, Map<Object, Object[]>>());

	public URIUpdateSiteContentProvider(StructuredViewer structuredViewer) {
		super("Loading sites");
		this.structuredViewer = structuredViewer;
		wrapperCache = new HashMap<String, LightweightTreeWrapper>();
		categoryCache = new HashMap<UpdateSiteLibraryFolder, CustomUpdateSiteCategory>();
		scheduled = new HashSet<UpdateSiteLibraryFolder>();
		errors = new HashMap<UpdateSiteLibraryFolder, String>();
		toLoad = new LinkedList<UpdateSiteLibraryFolder>();
		loadListeners = new ListenerList();
	}

	/**
	 * Three kinds of parent have children: a wrapped category IU, a wrapped group of same-named
	 * categories, and a library folder. A null result from the IU helpers means the site is
	 * reloading, and it is shown as a single loading string.
	 */
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof LightweightTreeWrapper) {
			final LightweightTreeWrapper parentWrapper = (LightweightTreeWrapper) parentElement;
			final Object parentModel = parentWrapper.getModel();

			if (parentModel instanceof IInstallableUnit) {
				final LightweightTreeWrapper[] wrappers = computeWrappedChildIUsOfIU(
						(IInstallableUnit) parentModel,
						parentWrapper.getParent(), parentWrapper);
				if (wrappers == null)
					return getLoadingChildren();
				else
					return wrappers;
			}

			if (parentModel instanceof GroupedInstallableUnitHolder) {
				final Collection<IInstallableUnit> iusOfGroup = computeAllIUsInGroupWithDuplicates(
						parentWrapper,
						(GroupedInstallableUnitHolder) parentModel);
				if (iusOfGroup == null)
					return getLoadingChildren();
				else {
					// Merged categories can require the same IU, and keeping one IU per id stops
					// it from appearing twice under the group.
					Collection<IInstallableUnit> filtered = filterDuplicateIUsById(iusOfGroup);
					final Collection<Object> wrapped = wrapCollection(
							filtered, parentWrapper);
					return wrapped.toArray();
				}
			}
		}
		if (parentElement instanceof UpdateSiteLibraryFolder) {
			final UpdateSiteLibraryFolder usMetadata = (UpdateSiteLibraryFolder) parentElement;
			// A folder without an update site has no repository, so this provider gives it no
			// children.
			if (!usMetadata.hasUpdateSite())
				return NO_CHILDREN;

			// If the repository is available, load its IUs
			if (UpdateSiteServices.getInstance().hasLoadedRepository(
					usMetadata.getUpdateSite().getURI())) {

				// forget about scheduling as the model is now available
				scheduled.remove(usMetadata);

				Map<Object, Object[]> perSiteCache = perSiteCaches
						.get(usMetadata);
				if (perSiteCache == null) {
					perSiteCache = new HashMap<Object, Object[]>();
					perSiteCaches.put(usMetadata, perSiteCache);
				}

				// check for cached results
				Object[] results = perSiteCache.get(usMetadata);
				// The folder itself is the key for its top-level children, so they are computed
				// once until clearCategoryCacheFor drops the folder's map.
				if (results != null)
					return results;

				IMetadataRepository repository;
				try {
					repository = UpdateSiteServices.getInstance()
							.loadRepository(usMetadata.getUpdateSite().getURI());
				} catch (ProvisionException e) {
					Logger.getLogger(
							"com.privavik.pulse2.tools.explorer.ui.providers")
							.log(Level.SEVERE, "Error getting IU: {0}",
									new Object[] { e.getLocalizedMessage() });
					// A load failure is logged and shows an empty folder instead of the
					// placeholder; nothing is cached, so the next expansion tries again.
					return new Object[0];
				}

				// The top-level nodes are the repository's category IUs.
				IQueryResult result = repository.query(
						QueryUtil.createIUCategoryQuery(),
						new NullProgressMonitor());

				List<Object> list = new ArrayList<Object>(
						result.toSet().size() + 1);

				// Read before checkUncategorizedIUs replaces the cache entry, so this is the node
				// from the previous build of this folder, or null on the first build.
				CustomUpdateSiteCategory uncategorizedCategory = categoryCache
						.get(usMetadata);

				// Puts a fresh Uncategorized node first in the still-empty list and records it in
				// categoryCache.
				checkUncategorizedIUs(usMetadata, repository, result, list);

				// Categories that share a localized name collapse into one holder, and each holder
				// is wrapped under the folder.
				Collection categories = mergeDuplicateCategories(result.toSet());
				wrapInto(list, categories, usMetadata);
				if (uncategorizedCategory != null
						&& uncategorizedCategory.getChildren() != null
						&& uncategorizedCategory.getChildren().length > 0)
					if (!list.contains(uncategorizedCategory))
						list.add(uncategorizedCategory);

				if (uncategorizedCategory != null
						&& uncategorizedCategory.getChildren() != null
						&& uncategorizedCategory.getChildren().length > 0)
					if (!list.contains(uncategorizedCategory))
						list.add(uncategorizedCategory);

				results = list.toArray();
				perSiteCache.put(usMetadata, results);
				return results;
			}
			// Schedule loading of the repository
			if (!scheduled.contains(usMetadata)) {
				// The first expansion of an unloaded folder queues it and schedules the Job; the
				// run loop keeps draining the queue, so a folder added while it works is still
				// picked up.
				scheduled.add(usMetadata);
				synchronized (toLoad) {
					toLoad.add(usMetadata);
				}
				schedule();
			}
			// show the load error, if any, otherwise a loading placeholder
			String error = errors.get(usMetadata);
			// The error message or loading text is the folder's only child; hasChildren is false
			// for a string, so it shows as a leaf until the Job refreshes the folder.
			if (error == null)
				error = "Loading...";
			return new Object[] { error };
		}
		return new Object[0];
	}

	/**
	 * Collects the child IUs of every category in the group. The same IU can occur several times
	 * when categories overlap, and the caller filters by id. Returns null as soon as any member's
	 * site is reloading.
	 */
	private Collection<IInstallableUnit> computeAllIUsInGroupWithDuplicates(
			LightweightTreeWrapper parentWrapper,
			GroupedInstallableUnitHolder groupedInstallableUnitHolder) {
		final Collection<IInstallableUnit> result = new ArrayList<IInstallableUnit>();
		for (IInstallableUnit iu : (Collection<IInstallableUnit>) (Collection) groupedInstallableUnitHolder
				.getUnmodifiableItems()) {
			final LightweightTreeWrapper[] subIUs = computeWrappedChildIUsOfIU(
					iu, parentWrapper.getParent(), parentWrapper);
			if (subIUs == null)
				return null;

			for (LightweightTreeWrapper subsubIU : subIUs) {
				result.add((IInstallableUnit) subsubIU.getModel());
			}
		}

		return result;
	}

	private Object[] getLoadingChildren() {
		return new Object[] { "Loading..." };
	}

	/**
	 * Returns the wrapped IUs that a category requires from its site's repository. Returns an
	 * empty array for non-categories, folders without a site, or a null site URI, and null while
	 * the site reloads. Results are cached in the folder's map under the category IU.
	 */
	private LightweightTreeWrapper[] computeWrappedChildIUsOfIU(
			IInstallableUnit parentModel, Object parentBeforeWrapping,
			Object parentWrapper) {
		if (!QueryUtil.isCategory(parentModel))
			return new LightweightTreeWrapper[0];

		// Nested categories have wrapper parents; walk up to the UpdateSiteLibraryFolder.
		while (parentBeforeWrapping instanceof LightweightTreeWrapper)
			parentBeforeWrapping = ((LightweightTreeWrapper) parentBeforeWrapping).getParent();
		// After the walk up through wrapper parents, the top ancestor must be a library folder, or
		// this cast fails.
		final UpdateSiteLibraryFolder folder = (UpdateSiteLibraryFolder) parentBeforeWrapping;
		if (!folder.hasUpdateSite())
			return new LightweightTreeWrapper[0];

		final URI siteURI = folder.getUpdateSite().getURI();
		if (siteURI == null)
			return new LightweightTreeWrapper[0];

		if (isReloadingSite(siteURI)) {
			// the site is reloading; callers show a loading placeholder
			return null;
		}

		// try return previously cached results
		Map<Object, Object[]> perSiteCache = perSiteCaches.get(folder);
		if (perSiteCache == null) {
			perSiteCache = new HashMap<Object, Object[]>();
			perSiteCaches.put(folder, perSiteCache);
		}

		// Each category IU has its own entry in the folder's map; for example, two categories of
		// one site fill two entries, and clearCategoryCacheFor drops both together.
		LightweightTreeWrapper[] results = (LightweightTreeWrapper[]) perSiteCache
				.get(parentModel);
		if (results != null)
			return results;

		IMetadataRepository repository;
		try {
			repository = UpdateSiteServices.getInstance().loadRepository(
					siteURI);
		} catch (ProvisionException e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.providers")
					.log(Level.SEVERE, "Error getting IU: {0}",
							new Object[] { e.getLocalizedMessage() });
			return new LightweightTreeWrapper[0];
		}

		// The children are the IUs that satisfy the category's requirements, found with one
		// repository query.
		Set<IInstallableUnit> toSet = repository.query(
				P2Provider.createIUsForRequirementsQuery(parentModel
						.getRequirements()), new NullProgressMonitor())
				.toSet();

		List<LightweightTreeWrapper> list = new ArrayList<LightweightTreeWrapper>(
				toSet.size() + 1);
		for (IInstallableUnit iu : toSet) {
			list.add(wrap(iu, parentWrapper));
		}

		results = list.toArray(new LightweightTreeWrapper[list.size()]);
		perSiteCache.put(parentModel, results);
		return results;
	}

	/**
	 * Matches by URI, not by folder identity, so any folder that points at a reloading site counts
	 * as reloading.
	 */
	private boolean isReloadingSite(URI siteURI) {
		boolean reloading = false;
		synchronized (sitesReloading) {
			for (UpdateSiteLibraryFolder f : sitesReloading)
				if (hasSiteURI(f, siteURI))
					reloading = true;
		}
		return reloading;
	}

	/**
	 * A folder without an update site never matches.
	 */
	private static boolean hasSiteURI(UpdateSiteLibraryFolder folder, URI uri) {
		NamedUpdateSite site = folder.getUpdateSite();
		return site != null && uri.equals(site.getURI());
	}

	/**
	 * Groups category IUs by localized name, using an inner scan that is quadratic in the count.
	 * For example, categories named Tools, Tools and Docs give two holders, the first holding both
	 * Tools IUs. An IU without a name forms a group of its own.
	 */
	private Collection<GroupedInstallableUnitHolder> mergeDuplicateCategories(
			Collection<IInstallableUnit> iusIn) {
		final Set<IInstallableUnit> processed = new HashSet<IInstallableUnit>(
				iusIn.size());
		final Collection<GroupedInstallableUnitHolder> result = new ArrayList<GroupedInstallableUnitHolder>(
				iusIn.size());

		final Locale definedLocale = PropertyServices.getDefinedLocale();

		for (IInstallableUnit thisIU : iusIn) {
			if (processed.contains(thisIU))
				continue;

			// Marking the IU as processed before the inner scan keeps the scan from matching it
			// again and lets later outer iterations skip every IU already grouped.
			processed.add(thisIU);
			final Set<IInstallableUnit> allIUsInGroup = new HashSet<IInstallableUnit>();
			allIUsInGroup.add(thisIU);

			final String name = IULicenseAndPropertyHelper.getIUProperty(thisIU,
					IInstallableUnit.PROP_NAME, definedLocale);
			if (name != null) {
				for (IInstallableUnit maybeSameNameIU : iusIn) {
					if (processed.contains(maybeSameNameIU))
						continue;

					if (name.equals(IULicenseAndPropertyHelper.getIUProperty(
							maybeSameNameIU, IInstallableUnit.PROP_NAME,
							definedLocale))) {
						processed.add(maybeSameNameIU);
						allIUsInGroup.add(maybeSameNameIU);
					}
				}
			}

			result.add(new GroupedInstallableUnitHolder(allIUsInGroup));
		}

		return result;
	}

	/**
	 * Keeps the first IU of each id in input order and drops later ones; with ids a, b, a the
	 * result is the first a, then b. Every IU with a null id is kept.
	 */
	private Collection<IInstallableUnit> filterDuplicateIUsById(
			Collection<IInstallableUnit> iusIn) {
		final Set<IInstallableUnit> processed = new HashSet<IInstallableUnit>(
				iusIn.size());
		final Collection<IInstallableUnit> result = new ArrayList<IInstallableUnit>(
				iusIn.size());

		for (IInstallableUnit thisIU : iusIn) {
			if (processed.contains(thisIU))
				continue;

			processed.add(thisIU);
			final String id = thisIU.getId();
			if (id != null) {
				for (IInstallableUnit maybeSameId : iusIn) {
					if (processed.contains(maybeSameId))
						continue;

					if (id.equals(maybeSameId.getId())) {
						processed.add(maybeSameId);
					}
				}
			}

			result.add(thisIU);
		}

		return result;
	}

	private List<Object> wrapCollection(Collection<?> items, Object parentWrapper) {
		final List<Object> list = new ArrayList<Object>(items.size());
		wrapInto(list, items, parentWrapper);
		return list;
	}

	private void wrapInto(List<Object> list, Collection<?> items,
			Object parentWrapper) {
		for (Object item : items) {
			list.add(wrap(item, parentWrapper));
		}
	}

	private void checkUncategorizedIUs(UpdateSiteLibraryFolder usMetadata,
			IMetadataRepository repository,
			IQueryResult<IInstallableUnit> query_result, List<Object> list) {
		// check for uncategorized IUs
		CustomUpdateSiteCategory uncategorizedCategory = new CustomUpdateSiteCategory(
				"Uncategorized", usMetadata);

		UncategorizedIUQuery iuQuery = new UncategorizedIUQuery(
				query_result.toArray(IInstallableUnit.class));
		IQueryResult<IInstallableUnit> orphanedResult = repository.query(
				iuQuery, new NullProgressMonitor());
		List<LightweightTreeWrapper> orphanedList = new ArrayList<LightweightTreeWrapper>(
				orphanedResult.toSet().size() + 1);
		for (Iterator j = orphanedResult.iterator(); j.hasNext();) {
			IInstallableUnit iu = (IInstallableUnit) j.next();
			LightweightTreeWrapper wrapper = wrap(iu,
					uncategorizedCategory);
			orphanedList.add(wrapper);
		}

		uncategorizedCategory.setChildren(orphanedList.toArray());

		list.add(uncategorizedCategory);
		categoryCache.put(usMetadata,
				uncategorizedCategory);
	}

	/**
	 * Reuses the cached wrapper for the same key; for example, parent text SiteA and element text
	 * foo give the key SiteA::foo. Elements whose toString values match under one parent therefore
	 * share a single wrapper until the cache is replaced.
	 */
	protected LightweightTreeWrapper wrap(Object element, Object viewerParent) {
		final String wrapperKey = getWrapperKey(element, viewerParent);
		LightweightTreeWrapper result = wrapperCache.get(wrapperKey);
		if (result != null)
			return result;

		result = new LightweightTreeWrapper(element, viewerParent);
		wrapperCache.put(wrapperKey, result);
		return result;
	}

	private String getWrapperKey(Object element, Object viewerParent) {
		return new StringBuilder(viewerParent.toString()).append("::")
				.append(element.toString()).toString();
	}

	/**
	 * Wrappers and custom categories know their parent; anything else, folders included, reports
	 * none.
	 */
	public Object getParent(Object element) {
		if (element instanceof LightweightTreeWrapper)
			return ((LightweightTreeWrapper) element).getParent();
		if (element instanceof CustomUpdateSiteCategory)
			return ((CustomUpdateSiteCategory) element).getParent();
		return null;
	}

	/**
	 * A group, URI or custom category is always expandable without any loading. A folder is
	 * expandable when it has subfolders or an update site, so the viewer shows an expander before
	 * any repository is fetched.
	 */
	public boolean hasChildren(Object element) {
		if (element instanceof LightweightTreeWrapper)
			element = ((LightweightTreeWrapper) element).getModel();

		if (element instanceof GroupedInstallableUnitHolder) {
			return true;

		}
		if (element instanceof URI)
			return true;
		if (element instanceof IInstallableUnit)
			return QueryUtil.isCategory((IInstallableUnit) element);
		if (element instanceof CustomUpdateSiteCategory)
			return true;
		if (element instanceof UpdateSiteLibraryFolder) {
			UpdateSiteLibraryFolder usCategory = (UpdateSiteLibraryFolder) element;
			if (!usCategory.hasChildren() && !usCategory.hasUpdateSite())
				return false;

			return true;
		}
		return false;
	}

	/**
	 * A wrapper input shows only its model as the single root, a catalog shows its public sites,
	 * and any collection shows its items.
	 */
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof LightweightTreeWrapper) {
			LightweightTreeWrapper w = (LightweightTreeWrapper) inputElement;
			return new Object[] { w.getModel() };
		}

		else if (inputElement instanceof ClientCatalog) {
			ClientCatalog catalog = (ClientCatalog) inputElement;
			return catalog.getPublicSites().toArray();
		} else if (inputElement instanceof Collection)
			return ((Collection) inputElement).toArray();
		else
			return new Object[0];
	}

	/**
	 * Drops caches and listeners; fireUpdateSiteLoaded checks for the null listener list, so a
	 * late Job refresh notifies no one.
	 */
	public void dispose() {
		wrapperCache = null;
		categoryCache = null;
		loadListeners.clear();
		loadListeners = null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public void addLoadListener(IUpdateSiteLoadListener listener) {
		loadListeners.add(listener);
	}

	public void removeLoadListener(IUpdateSiteLoadListener listener) {
		loadListeners.remove(listener);
	}

	/**
	 * Drains the queue in batches until it is empty or the viewer's control is disposed. For each
	 * folder with an update site, it loads the repository through UpdateSiteServices, records any
	 * failure message for getChildren to show, and then refreshes that folder on the UI thread.
	 * syncExec blocks the Job until that refresh and the listener notification finish.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		while (!structuredViewer.getControl().isDisposed()) {
			final List<UpdateSiteLibraryFolder> toProcess = new ArrayList<UpdateSiteLibraryFolder>();
			synchronized (toLoad) {
				// Copying and clearing under the lock lets getChildren keep queueing while this
				// batch loads.
				toProcess.addAll(toLoad);
				toLoad.clear();
			}

			if (toProcess.isEmpty())
				break;

			for (UpdateSiteLibraryFolder usMetadata : toProcess) {
				if (structuredViewer.getControl().isDisposed()) {
					break;
				}

				final URI uri;

				if (!usMetadata.hasUpdateSite())
					continue;

				uri = usMetadata.getUpdateSite().getURI();

				try {
					IMetadataRepository repository = UpdateSiteServices
							.getInstance().loadRepository(uri);
				} catch (Throwable th) {
					errors.put(usMetadata, th.getMessage());
				}

				// Loading can take a long time, so disposal is checked again before the display is
				// used.
				if (structuredViewer.getControl().isDisposed()) {
					break;
				}

				// Refresh the viewer on the UI thread
				structuredViewer.getControl().getDisplay()
						.syncExec(new UpdateViewerRunnable(usMetadata));
			}
		}
		return Status.OK_STATUS;
	}

	protected void fireUpdateSiteLoaded(Object element) {
		if (loadListeners == null)
			return;
		for (Object element2 : loadListeners.getListeners()) {
			((IUpdateSiteLoadListener) element2).updateSiteLoaded(element);
		}
	}

	/**
	 * Ends a reload: removes every folder with this URI from the reloading set, so category
	 * expansions load again, then marks the site as loaded in UpdateSiteServices. It is expected
	 * after siteLoading for the same site.
	 */
	public void siteLoaded(URI siteLoaded) {
		synchronized (sitesReloading) {
			for (Iterator<UpdateSiteLibraryFolder> it = sitesReloading.iterator(); it.hasNext();)
				if (hasSiteURI(it.next(), siteLoaded))
					it.remove();
		}

		UpdateSiteServices.getInstance().markSiteLoaded(siteLoaded);
	}

	/**
	 * Starts a reload: clears the site's repository cache and this provider's caches for the
	 * folder, then marks the folder as reloading, so category children show a placeholder until
	 * siteLoaded.
	 */
	public void siteLoading(UpdateSiteLibraryFolder folder) {
		NamedUpdateSite updateSite = folder.getUpdateSite();
		if (updateSite != null)
			UpdateSiteServices.getInstance().clearCacheForSite(
					updateSite.getURI());
		clearCategoryCacheFor(folder);
		synchronized (sitesReloading) {
			sitesReloading.add(folder);
		}
	}

	/**
	 * The wrapper cache is replaced for every site, while the per-site and category caches are
	 * dropped only for this folder.
	 */
	private void clearCategoryCacheFor(UpdateSiteLibraryFolder us) {
		// flush all caches so that
		// children get force-reloaded
		wrapperCache = new HashMap<String, LightweightTreeWrapper>();
		perSiteCaches.remove(us);
		categoryCache.remove(us);
	}

	/**
	 * Runs on the UI thread for the Job: refreshes one folder so that getChildren now finds its
	 * repository loaded, then tells the load listeners.
	 */
	private final class UpdateViewerRunnable implements Runnable {
		private final UpdateSiteLibraryFolder next;

		private UpdateViewerRunnable(UpdateSiteLibraryFolder next) {
			this.next = next;
		}

		public void run() {
			structuredViewer.refresh(next);
			// and notify listeners
			URIUpdateSiteContentProvider.this.fireUpdateSiteLoaded(next);
		}
	}
}
