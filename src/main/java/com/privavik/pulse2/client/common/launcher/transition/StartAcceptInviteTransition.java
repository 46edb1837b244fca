package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.IAcceptInviteDelete;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.AcceptInvitationState;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.state.LoginState;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * Starts accepting an invitation: reads it from the server (the action "retrieveInvitation") and
 * puts it before the user, who logs in or registers first unless signed in already.
 */
public class StartAcceptInviteTransition extends Transition {

	private String inviteID;
	private IAcceptInviteDelete delegate;

	public StartAcceptInviteTransition(InitialState source) {
		super(source);
	}

	/** The invitation's ID, as the invitation e-mail gives it. */
	public void setInviteID(String inviteID) {
		this.inviteID = inviteID;
	}

	/** Sets the callbacks that switch the user and install the joined profile. */
	public void getAcceptInviteDelegate(IAcceptInviteDelete delegate) {
		this.delegate = delegate;
	}

	/** The credentials of the signed-in registered user; none for an anonymous user. */
	public void setCredentialsString(String credentials) {
		getSource().getFlow().setCredentials(credentials);
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("retrieveInvitation"); //$NON-NLS-1$
		request.getRequestData().setAttribute("invite_id", inviteID); //$NON-NLS-1$
		Element invitation = MaynstallElements.findFirstChild(execute(request), "invitation"); //$NON-NLS-1$
		if (invitation == null)
			throw new TransitionFailedException("There is no invitation " + inviteID + ".", null); //$NON-NLS-1$ //$NON-NLS-2$
		State accept = new AcceptInvitationState(getSource().getFlow(), null, inviteID,
				invitation.getAttribute("blueprint_id"), invitation.getAttribute("title"), //$NON-NLS-1$ //$NON-NLS-2$
				invitation.getAttribute("from_name"), delegate); //$NON-NLS-1$
		if (getSource().getFlow().getCredentials() != null)
			return accept;
		return new LoginState(getSource().getFlow(), null, accept,
				"Accepting the invitation needs an account: log in, or register a new one (with the address the invitation was sent to, if you have none)."); //$NON-NLS-1$
	}
}
