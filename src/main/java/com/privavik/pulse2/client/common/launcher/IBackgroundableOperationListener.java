package com.privavik.pulse2.client.common.launcher;

import org.eclipse.core.runtime.IStatus;

/**
 * Hears how a {@link BackgroundableOperation} goes. The calls may come from any thread.
 */
public interface IBackgroundableOperationListener {

	/** The operation has started; its progress can be followed. */
	void detailsAvailable();

	/** The operation has ended; there is no more progress to follow. */
	void detailsNotAvailable();

	/**
	 * The operation ended: OK when it fully succeeded, WARNING when part of it failed (the
	 * children say which), otherwise it failed.
	 *
	 * @return true when the listener reported the outcome to the user
	 */
	boolean operationCompleted(IStatus status);
}
