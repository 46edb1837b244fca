package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.IAcceptInviteDelete;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * A signed-in user has an invitation before them and may accept it. Accepting shares the profile
 * with them on the server; the program then switches to them, so that the profile is in their
 * list, and installs it if they asked to.
 */
public class AcceptInvitationState extends State {

	private final String inviteID;
	private final String blueprintID;
	private final String title;
	private final String inviter;
	private final IAcceptInviteDelete delegate;

	/**
	 * @param blueprintID the id of the profile the invitation is for
	 * @param title the profile's title
	 * @param inviter who sent the invitation
	 * @param delegate told of the user and of the profile to install; may be null
	 */
	public AcceptInvitationState(LauncherFlow flow, State previous, String inviteID, String blueprintID, String title,
			String inviter, IAcceptInviteDelete delegate) {
		super(flow, previous);
		this.inviteID = inviteID;
		this.blueprintID = blueprintID;
		this.title = title;
		this.inviter = inviter;
		this.delegate = delegate;
	}

	public String getInviteID() {
		return inviteID;
	}

	public String getTitle() {
		return title;
	}

	public String getInviter() {
		return inviter;
	}

	/**
	 * Accepts the invitation (the server action "acceptInvitation"), then tells the delegate of
	 * the user, and of the profile when install is true.
	 */
	public Transition viaAccept(final boolean install) {
		return new Transition(this) {
			@Override
			public State transition(IProgressMonitor monitor) throws TransitionFailedException {
				SubMonitor progress = SubMonitor.convert(monitor, "Accepting the invitation", 3); //$NON-NLS-1$
				MaynstallActionRequest request = new MaynstallActionRequest();
				request.setAction("acceptInvitation"); //$NON-NLS-1$
				request.getRequestData().setAttribute("invite_id", inviteID); //$NON-NLS-1$
				Element data = execute(request);
				progress.worked(1);
				Element userElement = MaynstallElements.findFirstChild(data, "user"); //$NON-NLS-1$
				if (userElement == null)
					throw new TransitionFailedException("The server's answer names no user.", null); //$NON-NLS-1$
				LauncherUser user = LauncherUser.fromElement(userElement);
				getFlow().setLauncherUser(user);
				if (delegate != null) {
					delegate.userChanged(user);
					progress.worked(1);
					if (install)
						launch(user, progress.split(1));
				}
				return new FinishedState(getFlow(), AcceptInvitationState.this, Status.OK_STATUS);
			}
		};
	}

	/** Hands the joined profile, as the user's list now holds it, to the delegate to install. */
	private void launch(LauncherUser user, IProgressMonitor monitor) {
		for (Object element : ClientBlueprintServices.getClientBlueprints(user.getId(), monitor)) {
			ClientBlueprint blueprint = (ClientBlueprint) element;
			if (blueprint.getPrimaryID().equals(blueprintID)) {
				delegate.launchBlueprint(blueprint);
				return;
			}
		}
		Logger.getLogger(getClass().getName()).log(Level.WARNING,
				"The joined profile " + blueprintID + " is not in the list of user " + user.getId() + " yet; not installed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
