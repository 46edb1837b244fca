package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.ILauncherUserAware;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * A signed-in user confirms starting a team of one for a profile. The operation that does it runs
 * once the wizard has closed.
 */
public class TeamOfOneState extends State {

	private final BackgroundableOperation operation;
	private final String title;

	/**
	 * @param title the profile's title
	 */
	public TeamOfOneState(LauncherFlow flow, BackgroundableOperation operation, String title) {
		super(flow, null);
		this.operation = operation;
		this.title = title;
	}

	/** The profile's title. */
	public String getTitle() {
		return title;
	}

	/** Starts it: the operation gets the flow's user, and the flow ends. */
	public Transition viaStart() {
		return new Transition(this) {
			@Override
			public State transition(IProgressMonitor monitor) {
				if (operation instanceof ILauncherUserAware)
					((ILauncherUserAware) operation).setLauncherUser(getFlow().getLauncherUser());
				return new FinishedState(getFlow(), TeamOfOneState.this, Status.OK_STATUS);
			}
		};
	}
}
