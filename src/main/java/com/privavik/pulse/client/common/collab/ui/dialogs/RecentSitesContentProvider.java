/*
 * Shows recently used update sites as a flat list in a tree viewer, filled from a client-side
 * cache. When a blueprint input arrives and the cache is empty, a background system job syncs the
 * cache with the server. The job passes the result to setUpdateSites, which stores it under
 * refreshLock and posts a viewer refresh to the UI thread. Until then getElements returns only the
 * PROCESSING_ELEMENT placeholder.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse.client.common.collab.ui.updatesitelibrary.ISafeRefreshContentProvider;
import com.privavik.pulse.client.common.collab.ui.updatesitelibrary.RefreshViewerRunnable;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.launcher.UpdateSiteCacheServices;
import com.privavik.pulse2.client.common.launcher.model.UpdateSiteReference;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class RecentSitesContentProvider implements ITreeContentProvider,
	ISafeRefreshContentProvider {
    /**
     * Shared marker object that the label provider matches by identity to show a loading text.
     */
    public static final Object PROCESSING_ELEMENT = new Object();

    private TreeViewer viewer;
    private Set<UpdateSiteReference> updateSites;

    private final Object refreshLock = new Object();
    private boolean refreshing = false;
    
    private Job cachedSitesAccessorJob;

    /**
     * Cancels any pending accessor job and clears the viewer reference, so a later refreshViewer
     * call returns without posting anything.
     */
    public void dispose() {
	if (cachedSitesAccessorJob != null)
	    cachedSitesAccessorJob.cancel();
	updateSites = null;
	this.viewer = null;
    }

    public void setUpdateSites(Set<UpdateSiteReference> originalSites) {
	synchronized (getRefreshLock()) {
	    updateSites = originalSites;
	}
	refreshViewer();
    }

    /**
     * Polls every 100 ms while the refreshing flag is set. An interrupt ends the wait early, and
     * the lock is returned anyway.
     */
    private synchronized Object getRefreshLock() {
	while (refreshing) {
	    synchronized (refreshLock) {
		try {
		    refreshLock.wait(100L);
		} catch (InterruptedException e) {
		    break;
		}
	    }
	}
	return refreshLock;
    }

    private void refreshViewer() {
	if (viewer == null)
	    return;
	Control control = viewer.getControl();
	if (control == null || control.isDisposed())
	    return;
	// The caller may be the background job, so the refresh is posted to the display thread instead
	// of running here.
	control.getDisplay().asyncExec(new RefreshViewerRunnable(viewer, this));
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	this.viewer = (TreeViewer) viewer;
	if (newInput instanceof LazyBlueprint) {
	    updateSites = UpdateSiteCacheServices.getUpdateSites();
	    // An empty or absent cache becomes null, so getElements shows the placeholder until the
	    // job delivers sites.
	    if (updateSites == null || updateSites.isEmpty()) {
		this.updateSites = null;
		if (cachedSitesAccessorJob != null)
		    cachedSitesAccessorJob.cancel();
		cachedSitesAccessorJob = new CachedSitesAccessorJob((LazyBlueprint) newInput);
		cachedSitesAccessorJob.schedule();
	    }
	}
    }

    public Object[] getElements(Object inputElement) {
	// The placeholder also stays if the job's final cache read returns null.
	if (updateSites == null) {
	    return new Object[] { PROCESSING_ELEMENT };
	}
	return updateSites.toArray();
    }

    public Object[] getChildren(Object parentElement) {
	return new Object[0];
    }

    public Object getParent(Object element) {
	return null;
    }

    public boolean hasChildren(Object element) {
	return false;
    }

    public void setRefreshing(boolean flag, Object marker) {
	// Calls whose marker is not the current accessor job are ignored and leave the flag unchanged.
	if (cachedSitesAccessorJob == marker) {
	    synchronized (refreshLock) {
		this.refreshing = flag;
		refreshLock.notifyAll();
	    }
	}
    }
    
    public class CachedSitesAccessorJob extends Job {

	private final LazyBlueprint blueprint;

	public CachedSitesAccessorJob(LazyBlueprint blueprint) {
	    super("Accessing used update sites");
	    setUser(false);
	    setSystem(true);
	    this.blueprint = blueprint;
	}

	protected IStatus run(IProgressMonitor monitor) {
	    if (monitor.isCanceled())
		return Status.OK_STATUS;
	    // The cache is read again because it may have been filled since inputChanged checked it.
	    // The server sync runs only when the cache is still empty.
	    Set<UpdateSiteReference> sites = UpdateSiteCacheServices.getUpdateSites();
	    if (sites != null && !sites.isEmpty()) {
		setUpdateSites(sites);
		return Status.OK_STATUS;
	    }
	    UpdateSiteCacheServices.syncWithServer(blueprint.lookupBlueprint());
	    setUpdateSites(UpdateSiteCacheServices.getUpdateSites());
	    return Status.OK_STATUS;
	}

    };
}
