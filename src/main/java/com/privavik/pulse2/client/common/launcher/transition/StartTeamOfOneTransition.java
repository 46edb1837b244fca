package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.state.LoginState;
import com.privavik.pulse2.client.common.launcher.state.TeamOfOneState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Starts a team of one: a signed-in user confirms it; an anonymous user logs in or registers,
 * which starts it. The operation runs once the wizard has closed.
 */
public class StartTeamOfOneTransition extends Transition {

	private final BackgroundableOperation operation;
	private ClientBlueprint blueprint;
	private ClientUser user;

	public StartTeamOfOneTransition(InitialState source, BackgroundableOperation operation) {
		super(source);
		this.operation = operation;
	}

	/** The profile to start the team of one for. */
	public void setBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	/** The user who starts it. */
	public void setUser(ClientUser user) {
		this.user = user;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		String title = blueprint.getBranding().getTitle();
		if (user.isAnonymous())
			return new LoginState(getSource().getFlow(), operation, null, "A team of one for \"" + title //$NON-NLS-1$
					+ "\" needs an account: log in, or register a new one. The profile then moves to that account."); //$NON-NLS-1$
		getSource().getFlow().setLauncherUser(
				new LauncherUser(user.getID(), user.getAuthenticatedEmail(), user.getDisplayName(), false));
		return new TeamOfOneState(getSource().getFlow(), operation, title);
	}
}
