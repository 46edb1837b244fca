/*
 * Pairs an update type with the argument it applies to, plus the previous argument in the case of
 * edits.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

public class ArgumentUpdate {

	private UpdateType type;
	private Argument argument;
	private Argument oldArgument;

	public ArgumentUpdate(UpdateType type, Argument argument) {
		this.type = type;
		this.argument = argument;
	}

	public void setOldArgument(Argument oldArgument) {
		// Only an EDITACTION update keeps the previous argument. For any other type the call is
		// ignored and getOldArgument stays null.
		if (type.equals(UpdateType.EDITACTION)) {
			this.oldArgument = oldArgument;
		}
	}

	public Argument getOldArgument() {
		return oldArgument;
	}

	public UpdateType getType() {
		return type;
	}

	public void setType(UpdateType type) {
		this.type = type;
	}

	public Argument getArgument() {
		return argument;
	}

	public void setArgument(Argument argument) {
		this.argument = argument;
	}
}
