package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A transition could not be made; the flow stays in the state it was in. The status message is
 * shown to the user as it is.
 */
public class TransitionFailedException extends CoreException {

	private static final long serialVersionUID = 1L;

	public TransitionFailedException(IStatus status) {
		super(status);
	}

	/** An ERROR status with a message the user can read, and the cause (may be null). */
	public TransitionFailedException(String message, Throwable cause) {
		super(new Status(IStatus.ERROR, LauncherFlow.PLUGIN_ID, message, cause));
	}
}
