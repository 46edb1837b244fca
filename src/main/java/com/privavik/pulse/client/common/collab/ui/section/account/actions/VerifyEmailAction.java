/*
 * Asks the shared services to send a verification email for the selected unverified address, under
 * a busy cursor from the workbench progress service, and then reports the outcome in a dialog. A
 * false return from the send, an exception it throws, or an InvocationTargetException from the
 * progress service are all stored in one array slot, and any of them switches the final dialog to
 * a warning. The warning text comes from a property with a built-in default, and each message puts
 * the address into {0} through MessageFormat. A cancel returns without showing any dialog.
 */
package com.privavik.pulse.client.common.collab.ui.section.account.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.provisioning.user.ClientUserEmail;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.eclipse.ui.progress.IProgressService;

public class VerifyEmailAction extends BaseSelectionListenerAction {

	public VerifyEmailAction() {
		super("Verify Email");
		setImageDescriptor(CommonCollabUIActivator
				.getImageDescriptor("/icons/actions16/verify12.png"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		IStructuredSelection selection = getStructuredSelection();
		if (!canRunAction(selection))
			return;

		final ClientUserEmail email = (ClientUserEmail) selection.getFirstElement();
		// The runnable cannot assign to a local of run, so it records a failure in this
		// one-element array, which the code after busyCursorWhile reads.
		final Exception[] exception = new Exception[1];
		IProgressService progressService = PlatformUI.getWorkbench()
				.getProgressService();
		
		try {
			progressService.busyCursorWhile(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// A null monitor is replaced with one that does nothing, so the beginTask,
					// isCanceled and done calls below have an object to call.
					if (monitor == null)
						monitor = new NullProgressMonitor();

					monitor.beginTask("Sending verification email...",
							IProgressMonitor.UNKNOWN);

					// A cancel before sending throws InterruptedException, which the outer catch
					// turns into a quiet return.
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}

					try {
						// A false result is turned into an exception so that it reaches the same
						// warning dialog as a thrown failure.
						if (!CommonCollabUIServices.getInstance().sendVerificationEmail(email))
							exception[0] = new Exception("The verification email was not sent");
					} catch (Exception e) {
						exception[0] = e;
					}

					// A cancel noticed after the send also returns quietly, even if the email has
					// already gone out, so no dialog appears.
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}
					monitor.done();
				}
			});
		} catch (java.lang.reflect.InvocationTargetException e) {
			// This is stored as the failure, so the warning is shown instead of the success
			// message.
			exception[0] = e;
		} catch (InterruptedException e) {
			// sending cancelled
			return;
		}

		Shell shell = CommonCollabUIActivator.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getShell();

		// The warning appears whenever a failure was captured. Otherwise the "sent" message is shown.
		if (exception[0] == null) {		
			MessageDialog
			.openInformation(shell,
					"Verification Email Sent",
					MessageFormat
							.format("A verification email has been sent to {0}.\n\nPlease check your mail to complete the verification process.",
									email.getEmail()));
		}
		else {
			// The property is looked up in a SystemOverrideScope and falls back to the default
			// text when it is absent. Example: for b@x the default becomes "The Pulse server could
			// not send a verification email to b@x." followed by the hint to check the address.
			MessageDialog
			.openWarning(shell,
					"Could not Verify Email",
					MessageFormat
							.format(PropertyServices.getStringProperty(
									"com.privavik.pulse.explorer.verify.email.failure",
									new SystemOverrideScope(),
									"The Pulse server could not send a verification email to {0}.\n\nPlease double check the address."),
									email.getEmail()));
		}
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		return canRunAction(selection);
	}

	/**
	 * Only the first selected element is examined. The action is enabled only when that element is
	 * a ClientUserEmail that is not yet verified, so selecting an address that is already verified
	 * disables it.
	 */
	private boolean canRunAction(IStructuredSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return false;
		}
		Object o = selection.getFirstElement();
		if (o instanceof ClientUserEmail) {
			ClientUserEmail email = (ClientUserEmail) o;
			return !email.isVerified();
		}
		return false;
	}
}
