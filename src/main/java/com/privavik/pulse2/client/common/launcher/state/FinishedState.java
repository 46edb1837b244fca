package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IStatus;

/**
 * The end of a flow: the wizard closes. The status says how the last step went: OK, or a warning
 * whose children say what part of it failed.
 */
public class FinishedState extends State {

	private final IStatus status;

	public FinishedState(LauncherFlow flow, State previous, IStatus status) {
		super(flow, previous);
		this.status = status;
	}

	public IStatus getStatus() {
		return status;
	}
}
