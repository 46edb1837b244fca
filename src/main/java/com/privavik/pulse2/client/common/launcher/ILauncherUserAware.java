package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.model.LauncherUser;

/**
 * Something that needs the user a launcher flow signed in, for example an operation that moves a
 * profile to that user.
 */
public interface ILauncherUserAware {

	/** Called by the flow once the user has logged in or registered. */
	void setLauncherUser(LauncherUser user);
}
