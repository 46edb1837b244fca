/*
 * An action labelled "Resend Invite" that takes the selected members and groups a blueprint is
 * shared with, builds a new PendingInvites with a fixed subject and body, and submits it through
 * an InviteUsersOperation named "resendInvitations". setBlueprint has to be called before the
 * action is enabled or run, because both canRunAction and run dereference the blueprint.
 * Enablement follows canRunAction: the user needs permission to change collaborators, and a lone
 * selection that is the user's own membership is refused. When the operation completes, a listener
 * opens a message dialog on the UI thread, listing per-invitee failures when the result is a
 * warning.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.internal.UserPermissionServices;
import com.privavik.pulse.client.common.collab.ui.share.wizard.dialog.AlreadyInvitedUsers;
import com.privavik.pulse.client.common.collab.ui.tab.collaboration.ShareWithATeamSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationListener;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class ResendInviteAction extends BaseSelectionListenerAction {

	/**
	 * Supplies the realm used to find the current user's member ID, plus the branding title and
	 * property scope.
	 */
	private LazyBlueprint blueprint;

	public ResendInviteAction() {
		super("Resend Invite");
		setImageDescriptor(CommonCollabUIActivator
				.getImageDescriptor("/icons/actions16/reSendEmail.png"));
	}

	public void setBlueprint(LazyBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	@Override
	public void run() {

		IStructuredSelection selection = getStructuredSelection();
		// Repeats the enablement rules at run time, since updateSelection only governs whether the
		// action is enabled.
		if (!canRunAction(selection)) {
			return;
		}

		ClientUser user = CommonCollabUIServices.getInstance().getUser();
		// The current user's member ID in the blueprint's realm, used below to skip the user's own
		// membership.
		int currentMemberId = ( user.getRealmByID( blueprint.getRealmID() )).getMemberID();
		
		if (selection == null || selection.isEmpty()) {
			return;
		}

		PendingInvites invites = new PendingInvites(blueprint.lookupBlueprint(),
				user);

		invites
				.setBody("I've finished setting up our development environment and am sharing the '"
						+ blueprint.getBranding().getTitle()
						+ "' setup with you.  You can follow the simple "
						+ "instructions below to quickly get up and going allowing us to collaborate "
						+ "on our development.\n\nThanks,\n"
						+ invites.getUser().getDisplayName());
		invites.setSubject("Start using " + blueprint.getBranding().getTitle() + " via Pulse");
		// The sender is the first verified email in the set's iteration order, or null when the
		// user has none.
		Set<String> emails = user.getVerifiedEmails();
		String from = null;
		if (!emails.isEmpty()) {
			from = emails.iterator().next();
		}
		invites.setFrom(from);
		
		for (Object obj : selection.toArray()) {
			// The member and group checks are independent, so an element is added under each type
			// it matches. Elements of other types are ignored.
			if (obj instanceof ClientBlueprintSharedWithMember) {
				ClientBlueprintSharedWithMember clientBlueprintSharedWithMember = (ClientBlueprintSharedWithMember) obj;
				
				// You cannot invite yourself to the team
				if( currentMemberId != clientBlueprintSharedWithMember.getMemberID() ){
					invites.addExistingUserToInvite(clientBlueprintSharedWithMember);	
				}					
			} 
			if (obj instanceof ClientBlueprintSharedWithGroup) {
				invites.addExistingGroupToInvite((ClientBlueprintSharedWithGroup) obj);
			}
		}
		
		Map<String,String> properties = new HashMap<String, String>();
		ClientBlueprint blueprint = this.blueprint.lookupBlueprint();
		
		// Initialize state
		InitialState state;
        try {
	        // Starts a fresh flow from an empty property map in the blueprint's scope. An
	        // IOException is only logged, and the resend is abandoned without any dialog.
	        state = LauncherFlowFactory.initialize(properties, blueprint.getPropertyScope());
			
        } catch (IOException e) {
        	Logger.getLogger(ShareWithATeamSectionPart.class.getName()).log(Level.WARNING,"Could not initialize to resend an invite", e);
        	return;
        }

		InviteUsersOperation operation = new InviteUsersOperation(invites, "resendInvitations");
		operation.initActiveState(state);
		operation.addListener(new IBackgroundableOperationListener() {
			
			@Override
			public void detailsNotAvailable() {
			}
			
			@Override
			public void detailsAvailable() {											
			}

			@Override
			public boolean operationCompleted(final IStatus status) {
				// The completion callback is not assumed to be on the UI thread, so all dialog
				// work is posted to the display thread.
				Display.getDefault().asyncExec(new Runnable(){
					public void run(){
						IWorkbenchWindow window = CommonCollabUIActivator.getDefault().getWorkbench().getActiveWorkbenchWindow();
						Shell parentShell = window != null ? window.getShell() : null;
						
						// The dialog gets its own shell, parented to the active workbench window
						// when there is one and otherwise top-level.
						Shell shellNonBlocking = new Shell(parentShell);
						if(status.equals(Status.OK_STATUS)) {
							new AlreadyInvitedUsers(
									shellNonBlocking,
									"Pulse has succesfully resent your requested invitations.").open();
						} else {
							// On a warning, the loop walks two levels of child statuses and keeps
							// only messages coded INVITEE_FAILED. For example, a single child
							// holding one failed and one successful grandchild yields the header
							// plus the failed one's message.
							if(status.getSeverity() == IStatus.WARNING) {
								IStatus[] children = status.getChildren();
								StringBuffer errorMsg = new StringBuffer();
								errorMsg.append("Pulse could not resend all invitations: \n\n");
								
								for(IStatus s:children) {
									IStatus[] childStatus = s.getChildren();
									for(IStatus t:childStatus) {
										if(t.getCode() == InviteUsersOperation.INVITEE_FAILED) {
											errorMsg.append(t.getMessage()).append("\n");
										}
									}									
								}
								new AlreadyInvitedUsers(
										shellNonBlocking,
										errorMsg.toString()).open();													
							} else {
								new AlreadyInvitedUsers(
										shellNonBlocking,
										"Pulse could not resend your invitations, please try again later.").open();
								
							}
						}
					}
				});
				
				// Returns true once the dialog is queued, whatever the outcome.
				return true;
			}
		});
		// A NullProgressMonitor means no progress is shown for the background operation.
		operation.linkToProgressMonitor(new NullProgressMonitor());
	}

	protected boolean updateSelection(IStructuredSelection selection) {
		return canRunAction(selection);
	}

	private boolean canRunAction(IStructuredSelection selection) {

		if (UserPermissionServices.canChangeCollaborativeUsers(
				CommonCollabUIServices.getInstance().getUser(), blueprint)) {

			// This shouldn't be shown if current user is the selection	
			int currentMemberId = ( CommonCollabUIServices.getInstance().getUser().getRealmByID( blueprint.getRealmID() )).getMemberID();
			
			if (selection == null || selection.isEmpty()) {
				return false;
			}

			if (selection.size() > 1) {
				return true;
			} else {
				Object obj = selection.getFirstElement();
				if (obj instanceof ClientBlueprintSharedWithMember) {
					if( currentMemberId != ((ClientBlueprintSharedWithMember)obj).getMemberID() ){
						return true;
					}
					else {
						return false;
					}					
				} else {
					return true;
				}
			}
		} else {
			return false;
		}
	}

}
