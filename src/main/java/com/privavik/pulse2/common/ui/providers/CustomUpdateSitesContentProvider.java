package com.privavik.pulse2.common.ui.providers;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogPublicSite;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UpdateSiteServices;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * Tree of update sites and their p2 contents. The input is a ClientCatalog (its public sites), a
 * collection of update-site requirements, or a LightweightTreeWrapper around one site. Sites are
 * the roots, unwrapped; under a site come an "Uncategorized" CustomUpdateSiteCategory (only when
 * some group is in no category) and one wrapped GroupedInstallableUnitHolder per category name;
 * under a category come its wrapped units, the latest version of each id.
 * <p>
 * A site whose repository is not loaded yet shows "Loading..." while a background job loads it;
 * then the site is refreshed and the load listeners are told. A site that cannot be loaded shows
 * the error text instead, until it is refreshed (siteLoading/siteLoaded). All methods but the job
 * run on the UI thread.
 */
public class CustomUpdateSitesContentProvider implements ITreeContentProvider {

	private static final Object[] NO_CHILDREN = new Object[0];
	private static final String LOADING = "Loading...";

	private final StructuredViewer viewer;
	private final ListenerList<IUpdateSiteLoadListener> loadListeners = new ListenerList<IUpdateSiteLoadListener>();
	/**
	 * Children computed so far, by site URI and then by parent element (identity), so repeated
	 * getChildren calls return the same wrapper instances.
	 */
	private final Map<URI, Map<Object, Object[]>> childrenBySite = new HashMap<URI, Map<Object, Object[]>>();
	/** Load errors by site URI. */
	private final Map<URI, String> errors = new HashMap<URI, String>();
	/** Sites between siteLoading and siteLoaded. */
	private final Set<URI> reloading = new HashSet<URI>();
	/** Site elements waiting for the job; locked on itself. */
	private final List<Object> toLoad = new LinkedList<Object>();
	private final Set<Object> queued = new HashSet<Object>();
	private final Job loadJob = new LoadJob();

	/**
	 * @param viewer the tree viewer this provider is set on
	 */
	public CustomUpdateSitesContentProvider(StructuredViewer viewer) {
		this.viewer = viewer;
	}

	public void addLoadListener(IUpdateSiteLoadListener listener) {
		loadListeners.add(listener);
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof LightweightTreeWrapper)
			return new Object[] { ((LightweightTreeWrapper) inputElement).getModel() };
		if (inputElement instanceof ClientCatalog)
			return ((ClientCatalog) inputElement).getPublicSites().toArray();
		if (inputElement instanceof Collection)
			return ((Collection<?>) inputElement).toArray();
		return NO_CHILDREN;
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof CustomUpdateSiteCategory) {
			Object[] children = ((CustomUpdateSiteCategory) parentElement).getChildren();
			return children == null ? NO_CHILDREN : children;
		}
		Object site = getSite(parentElement);
		URI uri = getURI(site);
		if (uri == null)
			return NO_CHILDREN;
		if (reloading.contains(uri))
			return new Object[] { LOADING };

		Map<Object, Object[]> cache = childrenBySite.get(uri);
		if (cache == null) {
			cache = new IdentityHashMap<Object, Object[]>();
			childrenBySite.put(uri, cache);
		}
		Object[] children = cache.get(parentElement);
		if (children != null)
			return children;

		// An unloaded site is loaded in the background; its error is shown once the load failed.
		if (!UpdateSiteServices.getInstance().hasLoadedRepository(uri)) {
			String error = errors.get(uri);
			if (error != null)
				return new Object[] { error };
			queue(site);
			return new Object[] { LOADING };
		}
		IMetadataRepository repository;
		try {
			repository = UpdateSiteServices.getInstance().loadRepository(uri);
		} catch (ProvisionException e) {
			errors.put(uri, e.getMessage());
			return new Object[] { e.getMessage() };
		}

		if (parentElement == site)
			children = computeSiteChildren(site, repository);
		else
			children = computeCategoryChildren((LightweightTreeWrapper) parentElement, repository);
		cache.put(parentElement, children);
		return children;
	}

	/**
	 * The Uncategorized node first, then one node per category name.
	 */
	private Object[] computeSiteChildren(Object site, IMetadataRepository repository) {
		Set<IInstallableUnit> categories = repository.query(QueryUtil.createIUCategoryQuery(), null).toSet();
		List<Object> children = new ArrayList<Object>();

		Set<IInstallableUnit> uncategorized = repository.query(
				new UncategorizedIUQuery(categories.toArray(new IInstallableUnit[categories.size()])), null).toSet();
		if (!uncategorized.isEmpty()) {
			CustomUpdateSiteCategory category = new CustomUpdateSiteCategory("Uncategorized", site);
			category.setChildren(wrapLatest(uncategorized, category));
			children.add(category);
		}

		// Categories that share a localized name (e.g. one per build) become one node; unnamed
		// categories stay alone.
		Locale locale = PropertyServices.getDefinedLocale();
		Map<Object, Set<IInstallableUnit>> byName = new LinkedHashMap<Object, Set<IInstallableUnit>>();
		for (IInstallableUnit category : categories) {
			String name = IULicenseAndPropertyHelper.getIUProperty(category, IInstallableUnit.PROP_NAME, locale);
			Object key = name != null ? name : category;
			Set<IInstallableUnit> group = byName.get(key);
			if (group == null) {
				group = new HashSet<IInstallableUnit>();
				byName.put(key, group);
			}
			group.add(category);
		}
		for (Set<IInstallableUnit> group : byName.values())
			children.add(new LightweightTreeWrapper(new GroupedInstallableUnitHolder(group), site));
		return children.toArray();
	}

	/**
	 * The members of a category node (of all its grouped categories), or none for a unit that is
	 * not a category.
	 */
	private Object[] computeCategoryChildren(LightweightTreeWrapper parent, IMetadataRepository repository) {
		Collection<IInstallableUnit> categories = new ArrayList<IInstallableUnit>();
		Object model = parent.getModel();
		if (model instanceof GroupedInstallableUnitHolder)
			categories.addAll(((GroupedInstallableUnitHolder) model).getUnmodifiableItems());
		else if (model instanceof IInstallableUnit && QueryUtil.isCategory((IInstallableUnit) model))
			categories.add((IInstallableUnit) model);

		Set<IInstallableUnit> members = new HashSet<IInstallableUnit>();
		for (IInstallableUnit category : categories)
			members.addAll(repository.query(
					P2Provider.createIUsForRequirementsQuery(category.getRequirements()), null).toSet());
		return wrapLatest(members, parent);
	}

	/**
	 * Wraps the latest version of each unit id, e.g. a 1.0, a 1.1 and b 1.0 give a 1.1 and b 1.0.
	 */
	private Object[] wrapLatest(Collection<IInstallableUnit> units, Object parent) {
		Map<String, IInstallableUnit> latest = new LinkedHashMap<String, IInstallableUnit>();
		for (IInstallableUnit unit : units) {
			IInstallableUnit other = latest.get(unit.getId());
			if (other == null || unit.getVersion().compareTo(other.getVersion()) > 0)
				latest.put(unit.getId(), unit);
		}
		List<Object> wrappers = new ArrayList<Object>(latest.size());
		for (IInstallableUnit unit : latest.values())
			wrappers.add(new LightweightTreeWrapper(unit, parent));
		return wrappers.toArray();
	}

	private void queue(Object site) {
		synchronized (toLoad) {
			if (!queued.add(site))
				return;
			toLoad.add(site);
		}
		loadJob.schedule();
	}

	/**
	 * The site element an element belongs to, found through wrapper and category parents.
	 */
	private Object getSite(Object element) {
		while (true) {
			if (element instanceof LightweightTreeWrapper && ((LightweightTreeWrapper) element).getParent() != null)
				element = ((LightweightTreeWrapper) element).getParent();
			else if (element instanceof CustomUpdateSiteCategory)
				element = ((CustomUpdateSiteCategory) element).getParent();
			else
				return element;
		}
	}

	private URI getURI(Object site) {
		if (site instanceof ClientCatalogPublicSite)
			return ((ClientCatalogPublicSite) site).getURI();
		if (site instanceof ClientBlueprintUpdateSite)
			return ((ClientBlueprintUpdateSite) site).getUpdateSiteURI();
		return null;
	}

	public Object getParent(Object element) {
		if (element instanceof LightweightTreeWrapper)
			return ((LightweightTreeWrapper) element).getParent();
		if (element instanceof CustomUpdateSiteCategory)
			return ((CustomUpdateSiteCategory) element).getParent();
		return null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof ClientCatalogPublicSite || element instanceof ClientBlueprintUpdateSite
				|| element instanceof CustomUpdateSiteCategory)
			return true;
		if (element instanceof LightweightTreeWrapper)
			element = ((LightweightTreeWrapper) element).getModel();
		if (element instanceof GroupedInstallableUnitHolder)
			return true;
		if (element instanceof IInstallableUnit)
			return QueryUtil.isCategory((IInstallableUnit) element);
		return false;
	}

	/**
	 * A new input starts from fresh children, so a site shown again shows its current contents.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		childrenBySite.clear();
		errors.clear();
	}

	public void dispose() {
		loadJob.cancel();
		loadListeners.clear();
	}

	/**
	 * A refresh of the site has started: its contents are dropped and it shows "Loading..." until
	 * {@link #siteLoaded(URI)}.
	 */
	public void siteLoading(URI siteURI) {
		reloading.add(siteURI);
		UpdateSiteServices.getInstance().clearCacheForSite(siteURI);
		childrenBySite.remove(siteURI);
		errors.remove(siteURI);
	}

	/**
	 * A refresh of the site has ended: its contents are computed again from the refreshed
	 * repository.
	 */
	public void siteLoaded(URI siteURI) {
		reloading.remove(siteURI);
		UpdateSiteServices.getInstance().markSiteLoaded(siteURI);
	}

	/**
	 * Loads the queued sites one by one, then refreshes each on the UI thread and tells the
	 * listeners.
	 */
	private final class LoadJob extends Job {

		private LoadJob() {
			super("Loading update sites");
			setSystem(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			while (!monitor.isCanceled()) {
				final Object site;
				synchronized (toLoad) {
					if (toLoad.isEmpty())
						break;
					site = toLoad.remove(0);
				}
				final URI uri = getURI(site);
				String error = null;
				try {
					UpdateSiteServices.getInstance().loadRepository(uri);
				} catch (Exception e) { // any failure shows on the node, not only a ProvisionException
					error = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				final String loadError = error;
				final Control control = viewer.getControl();
				if (control.isDisposed())
					break;
				control.getDisplay().asyncExec(new Runnable() {

					public void run() {
						synchronized (toLoad) {
							queued.remove(site);
						}
						if (control.isDisposed())
							return;
						if (loadError != null)
							errors.put(uri, loadError);
						viewer.refresh(site);
						for (IUpdateSiteLoadListener listener : loadListeners)
							listener.updateSiteLoaded(site);
					}
				});
			}
			return Status.OK_STATUS;
		}
	}
}
