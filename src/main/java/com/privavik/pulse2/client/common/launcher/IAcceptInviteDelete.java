package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * Callbacks of the accept-invite flow into the program that started it.
 */
public interface IAcceptInviteDelete {

	/** The invitation was accepted by this user: the program switches to them. */
	void userChanged(LauncherUser user);

	/** The user asked to install the profile they joined. */
	void launchBlueprint(ClientBlueprint blueprint);
}
