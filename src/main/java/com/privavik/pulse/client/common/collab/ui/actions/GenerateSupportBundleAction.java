/*
 * Creates a support bundle after the user confirms, then may offer to upload it. Generation and
 * upload each run in a user-visible Eclipse Job off the UI thread, and every dialog after the
 * first is posted back to the display thread with asyncExec. The blueprint is read when each job
 * runs and is passed to both SupportBundleService calls. Whether the upload choice is offered
 * depends on a system-override property that defaults to false; otherwise only the file location
 * is shown.
 */
package com.privavik.pulse.client.common.collab.ui.actions;

import com.privavik.pulse.client.common.collab.ui.SupportBundleService;
import com.privavik.pulse.client.common.collab.ui.dialogs.SupportBundleUploadInformationDialog;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUserEmail;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class GenerateSupportBundleAction extends Action {

	/**
	 * Not set by the constructor; setBlueprint supplies it, and each job reads whatever value it
	 * holds when that job runs.
	 */
	protected ClientBlueprint blueprint;

	public GenerateSupportBundleAction() {
		// TODO Externalize string
		super("Create Support Bundle", CommonCollabUIActivator //$NON-NLS-1$
				.getImageDescriptor("/icons/actions16/support_bundle.png")); //$NON-NLS-1$
	}

	@Override
	public void run() {
		// Declining returns before any job is scheduled.
		if (!MessageDialog
				.openConfirm(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"Confirm Bundle Creation", //$NON-NLS-1$
						"A support bundle contains logs and configuration files from your installation which can be used by this software's administrator to help diagnose problems with your configuration.\n\nAre you sure you would like to create a support bundle at this time?  You will be given an opportunity to either manually review the file, or automatically send it to the server for review once the bundle has been created.")) { //$NON-NLS-1$
			return;
		}

		// kick off the support bundle generation
		Job job = new Job("Creating Support Bundle") { //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				final File supportArchive;
				try {
					supportArchive = SupportBundleService
							.generateSupportBundle(blueprint, monitor);
				} catch (Exception e) {
					// The failure is both logged and returned as an error status, and the UI
					// runnable below is never posted.
					String message = "Could not create support bundle"; //$NON-NLS-1$
					Logger.getLogger(GenerateSupportBundleAction.class.getName()).log(
							Level.SEVERE, message, e);
					return new Status(Status.ERROR,
							"com.privavik.pulse.client.common.collab.ui", //$NON-NLS-1$
							message, e);
				}
				// The job runs on a worker thread and SWT widgets may only be created on the
				// display thread, so the dialogs are queued there.
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						final String title = "Support Bundle Created"; //$NON-NLS-1$

						// The property is read with a default of false, and only when it is true
						// is the Upload choice shown.
						if (PropertyServices
								.getProperty(
										"com.privavik.pulse.client.capability.upload.support.bundle", new SystemOverrideScope(), false)) { //$NON-NLS-1$
							// The doubled quote in software''s is MessageFormat escaping and
							// prints as one apostrophe.
							String message = MessageFormat
									.format("A support bundle has been created containing logs and configuration files from your installation which can be used by this software''s administrator to help diagnose problems with your configuration.\n\nThe file is located at:\n{0}\n\nWould you like to automatically upload this bundle for investigation as part of an ongoing support case?", //$NON-NLS-1$
											supportArchive.getAbsolutePath());
							Shell activeShell = PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell();
							// Button 1, Close, is the default, so pressing Enter does not start an
							// upload; index 0 is Upload.
							MessageDialog dialog = new MessageDialog(
									activeShell, title, null, message,
									MessageDialog.INFORMATION, new String[] {
											"Upload", "Close" }, 1); //$NON-NLS-1$ //$NON-NLS-2$
							dialog.setBlockOnOpen(true);
							if (dialog.open() == 0) {
								SupportBundleUploadInformationDialog sbuid = new SupportBundleUploadInformationDialog(
										activeShell);
								// Cancelling the information dialog drops the upload.
								if (sbuid.open() == Window.OK) {
									String issueDescription = sbuid.getDescriptionOfIssue();
									String who = sbuid.getUserDisplayName();
									String replyToEmail = sbuid.getReplyToEmail();
									ClientUserEmail clientUserEmail = sbuid.getSelectedUserEmail();
									// The upload runs as its own job, so this callback returns
									// right after scheduling it.
									uploadBundle(supportArchive, who, replyToEmail, clientUserEmail, issueDescription);
								}
							}
						} else {
							String message = MessageFormat
									.format("A support bundle has been created containing logs and configuration files from your installation which can be used by this software''s administrator to help diagnose problems with your configuration.\n\nThe file is located at:\n{0}", //$NON-NLS-1$
											supportArchive.getAbsolutePath());
							MessageDialog.openInformation(PlatformUI
									.getWorkbench().getActiveWorkbenchWindow()
									.getShell(), title, message);
						}
					}
				});
				return Status.OK_STATUS;
			}

		};
		// setUser(true) marks the job as user-initiated, so the workbench shows its progress to
		// the user.
		job.setUser(true);
		job.schedule();
	}

	public void setBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	private void uploadBundle(final File supportArchive, final String who,
			final String replyToEmail, final ClientUserEmail clientUserEmail, final String messageToUpload) {
		Job job = new Job("Uploading Bundle") { //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// The returned ID is the reference shown to the user on success.
					final String uniqueID = SupportBundleService
							.uploadSupportBundle(supportArchive, who, replyToEmail, clientUserEmail,
									messageToUpload,
									blueprint, monitor);
					Display.getDefault().asyncExec(new Runnable() {

						public void run() {
							String message = MessageFormat
									.format("Your support bundle has been uploaded to the server.  Reference the uploaded bundle using the ID:\n\nBundle ID: {0}", //$NON-NLS-1$
											uniqueID);
							MessageDialog.openInformation(PlatformUI
									.getWorkbench().getActiveWorkbenchWindow()
									.getShell(), "Bundle Uploaded", //$NON-NLS-1$
									message);
						}
					});
					return Status.OK_STATUS;
				} catch (Exception e) {
					// Unlike a generation failure, this one is not logged here; the exception
					// travels only in the returned status.
					return new Status(Status.ERROR,
							"com.privavik.pulse.client.common.collab.ui", //$NON-NLS-1$
							"Unable to upload support bundle at this time; see details for more information", e); //$NON-NLS-1$
				}
			}

		};
		job.setUser(true);
		job.schedule();
	}
}
