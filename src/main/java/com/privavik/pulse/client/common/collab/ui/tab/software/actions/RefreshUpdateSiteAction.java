/*
 * Refreshes the update site behind the first selected element, which may be a blueprint update
 * site or a public catalog site, in a background job. The optional selection test enables the
 * action only for those two types, and setUpdateSite can drive the same path without a viewer. The
 * callback brackets each refresh: siteRefreshing runs on the calling thread before the job is
 * scheduled, and siteRefreshed is posted to the display thread once the job finishes.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.actions;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogPublicSite;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Action to refresh a software update site. Will notify any passed
 * callback that the refresh is beginning and completed.
 *
 */
public class RefreshUpdateSiteAction extends BaseSelectionListenerAction {

        /**
         * Receives the start and end of each refresh so the UI can show a pending state; both
         * calls carry the same URI.
         */
        public interface IRefreshSiteCallback {
                
                /**
                 * Call just prior to kicking off a refresh job
                 * @param uri location of the update site
                 */
                public void siteRefreshing( URI uri );
                
                /**
                 * Call after the refresh job has completed.
                 * @param uri location of the update site
                 */
                public void siteRefreshed( URI uri );
        }
        
        /**
         * Set once in the constructor and called unconditionally by run, so it has to be non-null.
         */
        private IRefreshSiteCallback callback;
        
        public RefreshUpdateSiteAction( IRefreshSiteCallback callback ) {
                super("Refresh Update Site");
                setImageDescriptor( CommonCollabUIActivator.getImageDescriptor("/icons/actions16/refresh12.png") );
                this.callback = callback;
        }
        
        public void run() {
                // Runs are ignored when nothing is selected, so neither callback method fires.
                if( getStructuredSelection() == null || getStructuredSelection().isEmpty() )
                        return;
                
                // Final because the job and the display runnable below both capture it.
                final URI site;
                Object selected = getStructuredSelection().getFirstElement();
                if( selected instanceof ClientBlueprintUpdateSite ) {
                        ClientBlueprintUpdateSite blueSite = (ClientBlueprintUpdateSite)selected;
                        site = blueSite.getUpdateSiteURI();
                } else {
                        // Any first element that is not a blueprint update site is treated as a
                        // catalog site, matching the two types updateSelection accepts.
                        ClientCatalogPublicSite catSite = (ClientCatalogPublicSite)selected;
                        site = catSite.getURI();
                }
                         
                callback.siteRefreshing( site );
                
                // The refresh runs off the UI thread so a slow or unreachable repository does not
                // block the workbench.
                Job refreshJob = new Job( "refreshing-site" ) {
                        @Override
                        protected IStatus run(IProgressMonitor monitor) {
                                monitor.beginTask( "Refreshing site...", 1 );
                                
                                try {
                                        CollabP2Tools.getInstance().refreshUpdateSite( site );
                                        
                                } catch( ProvisionException e ) {
                                        // A failed refresh is only logged; the job still reports
                                        // OK and the callback is still told the site was
                                        // refreshed.
                                        Logger.getLogger(RefreshUpdateSiteAction.class.getName()).log(Level.WARNING,  "Unable to refresh repository for URI " + URIUtil.toUnencodedString(site), e);
                                }
                                
                                // Hands siteRefreshed to the display thread because the job thread
                                // cannot touch SWT widgets; asyncExec lets the job finish without
                                // waiting for it.
                                Display.getDefault().asyncExec( new Runnable() {
                                        @Override
                                        public void run() {
                                                callback.siteRefreshed( site );
                                        }
                                });
                                
                                monitor.done();
                                return Status.OK_STATUS;
                        }
                };
                
                // Neither a user job nor a system job, so no progress dialog opens but the job
                // still shows in the progress view.
                refreshJob.setUser(false);
                refreshJob.setSystem(false);
                refreshJob.schedule();
        }
        
        @Override
        protected boolean updateSelection(IStructuredSelection selection) {
                // Only the first element decides, so a multi-selection starting with a site
                // enables the action even if later elements are other types.
                Object selected = selection.getFirstElement();
                if( selected instanceof ClientBlueprintUpdateSite ){
                        return true;
                        
                } else if ( selected instanceof ClientCatalogPublicSite ){
                        return true;
                        
                } else {
                        return false;
                }
                
        }
        
        public void setUpdateSite( ClientBlueprintUpdateSite selectedUpdateSite ) {
                // Wrapping the site in a one-element selection routes it through the normal
                // selection handling, which calls updateSelection and sets the enabled state.
                selectionChanged( new StructuredSelection( selectedUpdateSite ) );
        }
        
}
