/*
 * Holds one launch argument row: its action string, phase, argument type, scope, a display order
 * and a first-load flag. Equality and hashing use only action, argument type, phase and scope. Two
 * arguments that differ only in order or first-load are therefore equal, while sorting looks at
 * order alone.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

public class Argument implements Comparable<Argument> {

	private String action;
	private String phase;
	private String argumentType;
	private String scope;
	/**
	 * This stays -1 until setOrder is called, so unordered arguments sort before any that have
	 * order 0 or more.
	 */
	private int order = -1;
	/**
	 * Package-visible flag that the label provider reads to choose between "Shared" and "To
	 * Shared" in the scope column.
	 */
	boolean firstLoad;

	public Argument(String action, String phase, String argumentType,
			String scope, boolean firstLoad) {
		this.action = action;
		this.phase = phase;
		this.argumentType = argumentType;
		this.scope = scope;
		this.firstLoad = firstLoad;
	}

	@Override
	public String toString() {
		return action;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPhase() {
		return this.phase;
	}

	public String getArgumentType() {
		return this.argumentType;
	}

	public String getScope() {
		return this.scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public boolean isFirstLoad() {
		return firstLoad;
	}

	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0, which matches equals treating two null fields as equal.
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result
				+ ((argumentType == null) ? 0 : argumentType.hashCode());
		result = prime * result + ((phase == null) ? 0 : phase.hashCode());
		result = prime * result + ((scope == null) ? 0 : scope.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Argument other = (Argument) obj;
		if (action == null) {
			if (other.action != null)
				return false;
		} else if (!action.equals(other.action))
			return false;
		if (argumentType == null) {
			if (other.argumentType != null)
				return false;
		} else if (!argumentType.equals(other.argumentType))
			return false;
		if (phase == null) {
			if (other.phase != null)
				return false;
		} else if (!phase.equals(other.phase))
			return false;
		if (scope == null) {
			if (other.scope != null)
				return false;
		} else if (!scope.equals(other.scope))
			return false;
		return true;
	}

	@Override
	public int compareTo(Argument o) {

		// Sorts ascending by order. For example, order 2 compared with order 5 gives -3, so the
		// first argument comes first.
		return (this.order - o.getOrder());
	}
}
