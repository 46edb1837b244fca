package com.privavik.pulse.client.common.collab.ui.app;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IChangeUserHandler;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Switches the signed-in user: the services take the new user (refreshing it and syncing its
 * profiles), then every user-changed listener hears of it.
 */
public class ChangeUserHandler implements IChangeUserHandler {

	@Override
	public void changeUser(int userId, String handshakeId, IProgressMonitor monitor) {
		CommonCollabUIServices services = CommonCollabUIServices.getInstance();
		services.setUserID(userId);
		for (IUserChangedListener listener : new ArrayList<>(services.getUserChangedListeners()))
			listener.userChanged(userId);
	}

	@Override
	public void migrateUser(int fromUserId, int toUserId, String handshakeId, IProgressMonitor monitor) {
		changeUser(toUserId, handshakeId, monitor);
	}
}
