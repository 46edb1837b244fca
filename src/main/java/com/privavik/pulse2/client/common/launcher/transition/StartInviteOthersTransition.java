package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.state.LoginState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Starts inviting others to a profile: at the operation's success state, after logging in or
 * registering when the user is anonymous (the operation then moves the profile to the user that
 * signed in, before inviting starts).
 */
public class StartInviteOthersTransition extends Transition {

	private final BackgroundableOperation operation;
	private ClientBlueprint blueprint;
	private ClientUser user;

	public StartInviteOthersTransition(InitialState source, BackgroundableOperation operation) {
		super(source);
		this.operation = operation;
	}

	/** The profile to share. */
	public void setBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	/** The user who shares it. */
	public void setUser(ClientUser user) {
		this.user = user;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		if (user.isAnonymous())
			return new LoginState(getSource().getFlow(), operation, operation.getSuccessState(),
					"Sharing \"" + blueprint.getBranding().getTitle() //$NON-NLS-1$
							+ "\" with others needs an account: log in, or register a new one. The profile then moves to that account."); //$NON-NLS-1$
		return operation.getSuccessState();
	}
}
