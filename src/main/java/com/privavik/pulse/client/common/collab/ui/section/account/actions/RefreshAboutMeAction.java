/*
 * Reloads the current user through the shared UI services while the workbench progress service
 * shows a busy cursor. The runnable only queues the reload on the display thread, so the busy
 * period covers the queuing and not the reload itself. A cancel before or after the queuing ends
 * the action quietly, and a failure recorded while queuing is rethrown once the busy cursor is
 * gone.
 */
package com.privavik.pulse.client.common.collab.ui.section.account.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class RefreshAboutMeAction extends Action {

	public RefreshAboutMeAction() {
		super("Refresh", CommonCollabUIActivator
				.getImageDescriptor("/icons/actions16/refresh12.png"));
	}

	public void run() {
		// The anonymous runnable cannot assign to a local of the enclosing method, so it writes
		// any failure into this one-element array instead.
		final RuntimeException[] exception = new RuntimeException[1];
		IProgressService progressService = PlatformUI.getWorkbench()
				.getProgressService();

		try {
			progressService.busyCursorWhile(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					if (monitor == null)
						monitor = new NullProgressMonitor();

					monitor.beginTask("Refreshing user information...",
							IProgressMonitor.UNKNOWN);

					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}

					try {
						// asyncExec returns as soon as the task is queued, so this catch only sees
						// failures from the queuing call; exceptions thrown later inside
						// refreshCurrentUser do not reach it.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								CommonCollabUIServices.getInstance()
										.refreshCurrentUser();
							}
						});
					} catch (Exception e) {
						((Exception[]) exception)[0] = e;
					}

					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
					monitor.done();
				}
			});
		} catch (java.lang.reflect.InvocationTargetException e) {
			// ignore
		} catch (InterruptedException e) {
			// refresh cancelled
			return;
		}

		// A failure recorded by the runnable is rethrown wrapped in an unchecked exception,
		// whereas an InvocationTargetException from the progress service is dropped.
		if (exception[0] != null) {
			throw new RuntimeException(exception[0]);
		}
	}

}
