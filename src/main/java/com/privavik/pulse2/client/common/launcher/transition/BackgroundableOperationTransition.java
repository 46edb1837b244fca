package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.FinishedState;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Runs an operation within the flow, its progress shown in the wizard. When it succeeds, or
 * fails only in part, the flow goes on to the operation's success state, else it ends. When it
 * fails, the flow returns to the operation's error return state, or stays where it was.
 */
public class BackgroundableOperationTransition extends Transition {

	private BackgroundableOperation operation;

	public BackgroundableOperationTransition(State source) {
		super(source);
	}

	/** The operation to run; it must be set before the transition is made. */
	public void setOperation(BackgroundableOperation operation) {
		this.operation = operation;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		operation.initActiveState(getSource());
		IStatus status = runOperation(operation, monitor);
		if (status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.CANCEL) {
			if (operation.getErrorReturnState() != null)
				return operation.getErrorReturnState();
			throw new TransitionFailedException(status);
		}
		if (operation.getSuccessState() != null)
			return operation.getSuccessState();
		return new FinishedState(getSource().getFlow(), getSource(), status);
	}
}
