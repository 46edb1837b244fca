package com.privavik.pulse2.client.common.exec;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Helpers of the client's execution layer (server sessions and requests). Not a bundle
 * activator here: the layer lives in this plug-in and needs no start or stop.
 */
public class CommonExecActivator {

	/** The id that statuses of this layer carry. */
	public static final String PLUGIN_ID = "com.privavik.pulse2.client.common.exec"; //$NON-NLS-1$

	private CommonExecActivator() {
	}

	/**
	 * An ERROR status for a failure of this layer, carrying the exception, with its message (or
	 * its class name when it has none).
	 */
	public static IStatus createErrorStatus(Throwable t) {
		String message = t.getLocalizedMessage();
		if (message == null || message.length() == 0)
			message = t.getClass().getName();
		return new Status(IStatus.ERROR, PLUGIN_ID, message, t);
	}
}
