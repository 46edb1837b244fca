package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

/**
 * One step of a launcher flow. A wizard shows each state on a page of its own; the page leaves
 * the state through one of the state's transitions (its "via" methods), which yields the next
 * state.
 */
public abstract class State {

	private final LauncherFlow flow;
	private final State previous;

	/**
	 * @param previous the state that Back returns to, or null when this state cannot be left
	 *            backwards
	 */
	protected State(LauncherFlow flow, State previous) {
		this.flow = flow;
		this.previous = previous;
	}

	/** The flow this state belongs to. */
	public LauncherFlow getFlow() {
		return flow;
	}

	/** The state that Back returns to, or null. */
	public State getPrevious() {
		return previous;
	}
}
