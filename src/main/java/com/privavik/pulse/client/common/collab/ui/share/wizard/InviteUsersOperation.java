package com.privavik.pulse.client.common.collab.ui.share.wizard;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites.PlaceholderUser;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * Sends the pending invites to the server with one action: "collabInviteUsers" to invite (the
 * profile is then synced, so that its new collaborators show) or "resendInvitations" to send the
 * invitations of registered users and groups again.
 * <p>
 * The outcome is Status.OK_STATUS when every invitee was invited; WARNING when some were not,
 * with one child whose children (code {@value #INVITEE_FAILED}) say who and why; ERROR when none
 * was, or the server could not be reached or refused the action.
 */
public class InviteUsersOperation extends BackgroundableOperation {

	/** The code of the status that says why one invitee was not invited. */
	public static final int INVITEE_FAILED = 101;

	private static final String INVITE_ACTION = "collabInviteUsers"; //$NON-NLS-1$

	private final PendingInvites invites;
	private final String action;

	/**
	 * @param action the server action: "collabInviteUsers" or "resendInvitations"
	 */
	public InviteUsersOperation(PendingInvites invites, String action) {
		super(invites.getBlueprint(), INVITE_ACTION.equals(action) ? "Invite Collaborators" : "Resend Invitations", //$NON-NLS-1$ //$NON-NLS-2$
				"Sending the invitations", invites.getBlueprint().getPropertyScope(), null, null); //$NON-NLS-1$
		this.invites = invites;
		this.action = action;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, getTitle(), 3);
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction(action);
		writeInvites(request.getRequestData());
		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (HttpErrorResponse e) {
			return error("The server could not be reached.", e); //$NON-NLS-1$
		} catch (IOException e) {
			return error(e.getMessage() != null ? e.getMessage() : "The server could not be reached.", e); //$NON-NLS-1$
		} catch (RemoteCoreException e) {
			return e.getStatus();
		}
		progress.worked(2);
		if (response.isError())
			return error(response.getErrorMessage() != null ? response.getErrorMessage() : "The server refused the invitations.", null); //$NON-NLS-1$
		Element data = response.getResponseData();
		int invited = MaynstallElements.findChildren(data, "invitation").size(); //$NON-NLS-1$
		if (invited > 0 && INVITE_ACTION.equals(action))
			sync(progress.split(1));
		List<Element> failed = MaynstallElements.findChildren(data, "failure"); //$NON-NLS-1$
		if (failed.isEmpty())
			return Status.OK_STATUS;
		// part of it failed when anyone was invited, else all of it
		int severity = invited > 0 ? IStatus.WARNING : IStatus.ERROR;
		List<IStatus> failures = new ArrayList<IStatus>();
		for (Element failure : failed)
			failures.add(new Status(severity, CommonCollabUIActivator.PLUGIN_ID, INVITEE_FAILED,
					failure.getAttribute("message"), null)); //$NON-NLS-1$
		MultiStatus notInvited = new MultiStatus(CommonCollabUIActivator.PLUGIN_ID, 0,
				failures.toArray(new IStatus[failures.size()]), "These invitees were not invited:", null); //$NON-NLS-1$
		return new MultiStatus(CommonCollabUIActivator.PLUGIN_ID, 0, new IStatus[] { notInvited },
				invited > 0 ? "Some invitations could not be sent." : "No invitation could be sent.", null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The request: the profile, sender, subject, body, whether registered users get the e-mail,
	 * the group the invitees go into, and the invitees.
	 */
	private void writeInvites(Element data) {
		data.setAttribute("blueprint_id", blueprint.getPrimaryID()); //$NON-NLS-1$
		data.setAttribute("realm", String.valueOf(blueprint.getRealmID())); //$NON-NLS-1$
		if (invites.getFrom() != null)
			data.setAttribute("from", invites.getFrom()); //$NON-NLS-1$
		if (invites.getSubject() != null)
			data.setAttribute("subject", invites.getSubject()); //$NON-NLS-1$
		data.setAttribute("send_to_all", String.valueOf(invites.isSendToAll())); //$NON-NLS-1$
		data.setAttribute("group_mode", invites.getGroupMode().name()); //$NON-NLS-1$
		switch (invites.getGroupMode()) {
		case NEW_GROUP:
			data.setAttribute("group_name", (String) invites.getGroupModeData()); //$NON-NLS-1$
			break;
		case ADD_TO_GROUP:
			data.setAttribute("group_id", String.valueOf(((ClientGroup) invites.getGroupModeData()).getGroupID())); //$NON-NLS-1$
			break;
		case NO_GROUP:
			break;
		}
		if (invites.getBody() != null)
			MaynstallElements.createElement(data, "body").setTextContent(invites.getBody()); //$NON-NLS-1$
		for (ClientBlueprintSharedWithMember member : invites.getExistingUsersToInvite()) {
			Element element = MaynstallElements.createElement(data, "member"); //$NON-NLS-1$
			element.setAttribute("member_id", String.valueOf(member.getMemberID())); //$NON-NLS-1$
			element.setAttribute("display_name", String.valueOf(member.getDisplayedAs())); //$NON-NLS-1$
		}
		for (ClientBlueprintSharedWithGroup group : invites.getExistingGroupsToInvite()) {
			Element element = MaynstallElements.createElement(data, "group"); //$NON-NLS-1$
			element.setAttribute("group_id", String.valueOf(group.getGroupID())); //$NON-NLS-1$
			element.setAttribute("display_name", String.valueOf(group.getDisplayedAs())); //$NON-NLS-1$
		}
		for (PlaceholderUser user : invites.getNewUsersToInvite()) {
			Element element = MaynstallElements.createElement(data, "new_user"); //$NON-NLS-1$
			element.setAttribute("email", user.getEmail()); //$NON-NLS-1$
			element.setAttribute("display_name", user.getDisplayName()); //$NON-NLS-1$
		}
	}

	/** Syncs the profile, so that the collaborators the server added show; a failure is logged. */
	private void sync(IProgressMonitor monitor) {
		try {
			LazyBlueprintsMonitor.getMonitorForUser(blueprint.getUserID()).getBlueprintFor(blueprint).syncNow(false);
		} catch (CoreException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not sync the profile after inviting", e); //$NON-NLS-1$
		} finally {
			monitor.done();
		}
	}

	private static IStatus error(String message, Throwable cause) {
		return new Status(IStatus.ERROR, CommonCollabUIActivator.PLUGIN_ID, message, cause);
	}
}
