/*
 * Reuses the source state's recorded predecessor object rather than building a new state, so
 * whatever that step held, such as the shared pending invites, is still there on return.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Back to the state the flow came from, as it was left.
 */
public class GoBackTransition extends Transition {

	public GoBackTransition(State source) {
		super(source);
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		State previous = getSource().getPrevious();
		// States built with no predecessor (InitialState, LoginState, AddCollaboratorsState) land
		// here, so Back from them fails with a message rather than returning null.
		if (previous == null)
			throw new TransitionFailedException("There is no step to go back to.", null); //$NON-NLS-1$
		return previous;
	}
}
