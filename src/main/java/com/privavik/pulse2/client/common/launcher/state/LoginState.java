package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.ILauncherUserAware;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An anonymous user must log in or register before the flow can go on. Once signed in, the
 * flow's operation (if any) gets the user. When a state follows, the operation runs at once,
 * since that state goes on from what it did; otherwise the flow ends and the operation runs once
 * the wizard has closed.
 */
public class LoginState extends State {

	private final BackgroundableOperation operation;
	private final State next;
	private final String message;

	/**
	 * @param operation the flow's operation, or null
	 * @param next the state after signing in, or null to end the flow there
	 * @param message why the user must sign in
	 */
	public LoginState(LauncherFlow flow, BackgroundableOperation operation, State next, String message) {
		super(flow, null);
		this.operation = operation;
		this.next = next;
		this.message = message;
	}

	/** Why the user must sign in. */
	public String getMessage() {
		return message;
	}

	/** On with the user who has just logged in or registered. */
	public Transition viaSignedIn(final LauncherUser user) {
		return new Transition(this) {
			@Override
			public State transition(IProgressMonitor monitor) throws TransitionFailedException {
				getFlow().setLauncherUser(user);
				if (operation instanceof ILauncherUserAware)
					((ILauncherUserAware) operation).setLauncherUser(user);
				if (next == null)
					return new FinishedState(getFlow(), LoginState.this, Status.OK_STATUS);
				if (operation != null) {
					IStatus status = runOperation(operation, monitor);
					if (status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.CANCEL)
						throw new TransitionFailedException(status);
				}
				return next;
			}
		};
	}
}
