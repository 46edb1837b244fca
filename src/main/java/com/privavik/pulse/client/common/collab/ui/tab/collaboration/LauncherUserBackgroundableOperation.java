/*
 * Base class for launcher operations that need a launcher user and run at most once. The user is
 * injected through setLauncherUser. shouldRun is true only while a user is set and run has not yet
 * been called. run is final: it sets the has-run flag and then delegates to the subclass's runAs.
 * runInProgressDialogIfNeeded drives that same run through the workbench progress service, using
 * the inner runnable.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.ILauncherUserAware;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;

public abstract class LauncherUserBackgroundableOperation extends
		BackgroundableOperation implements ILauncherUserAware {

	protected LauncherUser user;
	/**
	 * Set before runAs starts, so even a run that fails or throws makes shouldRun false
	 * afterwards.
	 */
	private boolean hasRun;
	
	protected LauncherUserBackgroundableOperation(ClientBlueprint blueprint,
			String name, String description, PropertyScope scope,
			IBackgroundableOperationAware errorHandler, State errorReturnState) {
		super(blueprint, name, description, scope, errorHandler, errorReturnState);
	}
	
	@Override
	public void setLauncherUser(LauncherUser user) {
		this.user = user;
	}
	
	@Override
	public boolean shouldRun() {
		if( user != null && !hasRun ) {
			return true;
		} 
		
		return false;
	}
	
	@Override
	public void runInProgressDialogIfNeeded() {
		if( shouldRun() ) {
			try {
				// fork false runs the runnable in the UI thread and cancelable false offers no
				// cancel. Any exception is logged, and the IStatus returned by run is dropped
				// here.
				PlatformUI.getWorkbench().getProgressService().run(false, false, new RunThisOperationRunnable());
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not run the background operation", e);
			}
		}
	}

	@Override
	public final IStatus run(IProgressMonitor monitor) {
		// Because the flag is set first, a second call to runInProgressDialogIfNeeded does
		// nothing.
		hasRun = true;
		return runAs(monitor);
	}

	protected abstract IStatus runAs(IProgressMonitor monitor);
	
	public class RunThisOperationRunnable implements IRunnableWithProgress {
		
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException,
				InterruptedException {
			// The returned status is ignored, and no InvocationTargetException is raised for a
			// failed run.
			LauncherUserBackgroundableOperation.this.run(monitor);
		}
	}

}
