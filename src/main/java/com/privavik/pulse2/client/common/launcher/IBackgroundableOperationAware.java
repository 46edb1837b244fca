package com.privavik.pulse2.client.common.launcher;

import org.eclipse.core.runtime.IStatus;

/**
 * Handles the failures of an operation that no listener reported to the user.
 */
public interface IBackgroundableOperationAware {

	void operationFailed(BackgroundableOperation operation, IStatus status);
}
