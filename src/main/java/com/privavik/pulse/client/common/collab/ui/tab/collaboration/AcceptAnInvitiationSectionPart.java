/*
 * Shows an invitation prompt with an ID field and a Join button; Join runs a background job that
 * drives the launcher flow's accept-invite transition and then opens the launcher wizard on the UI
 * thread. The modify listener stores the trimmed ID in inviteID and enables Join. The button
 * handler checks preconditions and schedules inviteJob, which initializeSection creates.
 * inviteJobShell parents everything the job opens later and is separate from the section's shell,
 * which may be disposed right after scheduling.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.FormTextSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.launcher.IAcceptInviteDelete;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptInviteTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.common.util.DeploymentDefaults;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AcceptAnInvitiationSectionPart extends FormTextSectionPart {

	protected Text inviteText;
	protected Button inviteButton;
	protected Job inviteJob;
	/**
	 * Holds the last trimmed text longer than INVITATION_ID_LENGTH; it is not cleared when the
	 * text gets shorter, but Join is disabled then.
	 */
	protected String inviteID;
	/**
	 * Parent for the wizard, the error dialog and blueprint application, and the source of the
	 * Display used to post work from the job thread.
	 */
	protected final Shell inviteJobShell;
	/**
	 * Chooses between a toolkit-created button and a native button adapted to the toolkit.
	 */
	private boolean flatButton;
	/**
	 * When true, the section's shell is disposed as soon as the job is scheduled.
	 */
	private boolean disposeShellOnAccept;

	/**
	 * An ID counts as complete only when it is longer than this. With 12 characters Join stays
	 * disabled and with 13 it is enabled; the hint "xxxx-yyy-zzzz" has 13.
	 */
	private static final int INVITATION_ID_LENGTH = 12;

	public AcceptAnInvitiationSectionPart(Composite parent, FormToolkit toolkit,
			boolean flatButton, boolean disposeShellOnAccept,
			Shell inviteJobShell) {
		super(parent, toolkit);
		this.flatButton = flatButton;
		this.disposeShellOnAccept = disposeShellOnAccept;
		this.inviteJobShell = inviteJobShell;
	}

	@Override
	protected String getMessage() {
		String message = "<form><p><b>Got an invite?</b></p><p>" //$NON-NLS-1$
				+ "From your invitation email, you can copy and paste the invitation ID here to start collaborating now!</p></form>"; //$NON-NLS-1$
		return message;
	}

	@Override
	protected void initializeSection(SizzleSection section) {
		section.setText("Accept an Invitation"); //$NON-NLS-1$
		section.setImage(CommonCollabUIActivator
				.getImage("/icons/sections48/acceptinvite.png")); //$NON-NLS-1$

		// The Join handler schedules inviteJob, so the job has to be created here before any
		// click.
		initializeInviteJob();
	}

	@Override
	protected void createExtraComponents(FormToolkit toolkit,
			final Composite parent) {
		// add the invitation controls
		Composite group = toolkit.createComposite(parent);
		group.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.horizontalSpacing = 4;
		group.setLayout(layout);

		inviteText = toolkit.createText(group, "");
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = 100;
		inviteText.setLayoutData(gd);
		inviteText.setMessage("xxxx-yyy-zzzz"); //$NON-NLS-1$
		inviteText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The length is measured after trimming, so surrounding spaces never enable Join.
				if (inviteText.getText().trim().length() > INVITATION_ID_LENGTH) {
					inviteID = inviteText.getText().trim();
					inviteButton.setEnabled(true);
				} else {
					inviteButton.setEnabled(false);
				}
			}
		});
		// Both paths end with a toolkit-styled button that starts disabled until a long enough ID
		// is typed.
		if (flatButton) {
			inviteButton = toolkit.createButton(group, "Join", SWT.NONE);
		} else {
			inviteButton = new Button(group, SWT.NONE);
			inviteButton.setText("Join");
			toolkit.adapt(inviteButton, true, true);
		}
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		inviteButton.setLayoutData(gd);
		inviteButton.setEnabled(false);
		inviteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Anonymous users must log in or register while accepting, which requires the
				// Explorer to be shut down; if the check fails, the click is dropped.
				if (CommonCollabUIServices.getInstance().getUser()
						.isAnonymous()) {
					if (!ExplorerRunningService
							.checkExplorerNotRunning("To accept an invitation, you must first shut down the Pulse Explorer as accepting an invitation requires you to login or register.")) { //$NON-NLS-1$
						return;
					}
				}

				// Acceptance is refused while the blueprints monitor reports another profile
				// installation in progress.
				if (CommonCollabUIServices.getInstance().getBlueprintsMonitor()
						.isBusy()) {
					MessageDialog
							.openWarning(
									getSection().getShell(),
									"Unable to Proceed",
									"You are unable to accept an invitation while installing another profile.");
					return;
				}
				// Placeholder users are treated as offline and cannot register or log in, so
				// acceptance stops here.
				if (CommonCollabUIServices.getInstance().getUser()
						.isPlaceholder()) {
					MessageDialog
							.openWarning(
									getSection().getShell(),
									"Unable to Proceed",
									"You are unable to accept an invitation while offline as doing so requires registration or login.");
					return;
				}
				// setUser(true) marks the job as user-initiated so the platform may show its
				// progress, and LONG priority schedules it behind shorter jobs.
				inviteJob.setUser(true);
				inviteJob.setPriority(Job.LONG);
				inviteJob.schedule();
				if (disposeShellOnAccept) {
					getSection().getShell().dispose();
				}
			}
		});

		parent.setTabList(new Control[] { group });

	}

	private void initializeInviteJob() {
		inviteJob = new Job("Accepting invite...") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// A fresh session map per run means each acceptance starts a new launcher flow.
				HashMap sessionState = new HashMap();
				InitialState launchFlow;
				try {
					// If flow initialization throws IOException, the job ends with an ERROR status
					// that carries the exception.
					launchFlow = LauncherFlowFactory.initialize(sessionState,
							new SystemOverrideScope());
				} catch (IOException e1) {
					return new Status(IStatus.ERROR,
							"com.privavik.pulse.client.common.collab.ui", //$NON-NLS-1$
							0,
							"Could not launch.", e1); //$NON-NLS-1$
				}
				StartAcceptInviteTransition acceptInviteTransition = launchFlow
						.viaStartAcceptInvite();
				acceptInviteTransition.setInviteID(inviteID);
				acceptInviteTransition
						.getAcceptInviteDelegate(new DefaultAcceptInviteDelegate());

				ClientUser user = CommonCollabUIServices.getInstance()
						.getUser();
				// Only non-anonymous users pass the Maynstall session's credentials string to the
				// transition.
				if (!user.isAnonymous()) {
					acceptInviteTransition.setCredentialsString((String) MaynstallActionServices
							.getInstance().getSession()
							.get("_credentials")); //$NON-NLS-1$
				}

				try {
					State nextState = acceptInviteTransition
							.transition(monitor);
					final State state = nextState;
					// The transition runs on the job thread, but SWT dialogs must be built on the
					// UI thread, so the wizard is posted with asyncExec to inviteJobShell's
					// Display.
					inviteJobShell.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							LauncherFlowWizard wizard = null;
							// If no wizard can be built from the resulting state, the
							// CoreException status is logged and no dialog opens.
							try {
								wizard = new LauncherFlowWizard(state);
							} catch (CoreException e) {
								CommonCollabUIActivator.getDefault().getLog()
										.log(e.getStatus());
								return;
							}
							DynamicWizardDialog wizardDialog = new DynamicWizardDialog(
									inviteJobShell, wizard) {
								@Override
								protected void configureShell(Shell newShell) {
									super.configureShell(newShell);
									newShell.setText(DeploymentDefaults
											.getProductName());
									Image lbl128Image = CommonCollabUIActivator
											.getImage(
													new SystemOverrideScope(),
													"com.privavik.pulse.client.image.pulse.branding.128"); //$NON-NLS-1$
									Image lbl64Image = CommonCollabUIActivator
											.getImage(
													new SystemOverrideScope(),
													"com.privavik.pulse.client.image.pulse.branding.64"); //$NON-NLS-1$
									Image lbl32Image = CommonCollabUIActivator
											.getImage(
													new SystemOverrideScope(),
													"com.privavik.pulse.client.image.pulse.branding.32"); //$NON-NLS-1$
									Image lbl16Image = CommonCollabUIActivator
											.getImage(
													new SystemOverrideScope(),
													"com.privavik.pulse.client.image.pulse.branding.16"); //$NON-NLS-1$

									// The full icon set is used only when both large branding
									// images resolve; otherwise only the 32 and 16 pixel images
									// are set, and those are not null-checked.
									if (lbl128Image != null
											&& lbl64Image != null) {
										newShell.setImages(new Image[] {
												lbl128Image, lbl64Image,
												lbl32Image, lbl16Image });
									} else {
										newShell.setImages(new Image[] {
												lbl32Image, lbl16Image });
									}
								}
							};
							wizardDialog.setTitle("Accept Invite"); //$NON-NLS-1$
							// A blocking open keeps this Runnable on the UI thread until the
							// wizard closes.
							wizardDialog.setBlockOnOpen(true);
							wizardDialog.open();
						}
					});
				} catch (TransitionFailedException e) {
					// The failure is logged and then shown, on the UI thread, in an error dialog
					// built from the exception's status; the job itself still returns OK_STATUS.
					Logger.getLogger(getClass().getName()).log(
							Level.SEVERE,
							"Could not retrieve invite", //$NON-NLS-1$
							e);
					inviteJobShell.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							new ErrorDialog(inviteJobShell,
									"Invitation failed",
									"Could not retrieve invite.", e.getStatus(),
									IStatus.ERROR).open();
						}
					});
				}

				return Status.OK_STATUS;
			}
		};
	}

	/**
	 * Callbacks for the transition: a changed user is switched in CommonCollabUIServices, and a
	 * received blueprint is looked up in that user's blueprint monitor and applied with
	 * inviteJobShell as its parent.
	 */
	private class DefaultAcceptInviteDelegate implements IAcceptInviteDelete {
		public DefaultAcceptInviteDelegate() {
		}

		@Override
		public void userChanged(LauncherUser msg) {
			CommonCollabUIServices.getInstance().changeUser(msg.getId(),
					msg.getEmail(), new NullProgressMonitor());
		}

		@Override
		public void launchBlueprint(ClientBlueprint cb) {
			LazyBlueprintsMonitor.getMonitorForUser(cb.getUserID())
					.getBlueprintFor(cb).apply(inviteJobShell);
		}
	}
}
