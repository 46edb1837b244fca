/*
 * Receives the user switches and user data migrations that CommonCollabUIServices delegates, each
 * with a handshake ID and progress monitor.
 */
package com.privavik.pulse.client.common.collab.ui;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IChangeUserHandler {

	void changeUser(int userId, String handshakeId, IProgressMonitor monitor);
	void migrateUser(int fromUserId, int toUserId, String handshakeId, IProgressMonitor monitor);
}
