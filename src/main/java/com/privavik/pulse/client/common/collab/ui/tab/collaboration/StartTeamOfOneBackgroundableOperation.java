package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.MaynstallActionServices;

/**
 * An operation that manages the process of starting a team of one for a user.
 */
public class StartTeamOfOneBackgroundableOperation extends LauncherUserBackgroundableOperation {

	/**
	 * Constructor.
	 * @param blueprint The blueprint that this operation is engaged with.
	 * @param flow The flow that this operation is associated with.
	 */
	public StartTeamOfOneBackgroundableOperation(ClientBlueprint blueprint, LauncherFlow flow) {
		super(blueprint, "Starting Team-of-One", "Starting Team-of-One for " + blueprint.getBranding().getTitle(), 
				blueprint.getPropertyScope(), null, null);
	}

	/*
	 * @see BackgroundableOperation#runAs(IProgressMonitor)
	 */
	@Override
	public IStatus runAs(IProgressMonitor monitor) {
		SubMonitor submon = SubMonitor.convert(monitor);
		// The task has 5 units. The anonymous path reports 4 at once. The signed-in path reports 1
		// for the migration step, 1 for the property and 2 for changeUser. done() in the finally
		// block completes whatever is left.
		submon.beginTask("Starting Team-of-One for " + getBlueprint().getBranding().getTitle(), 5);
		try {
			// This is the ID the blueprint currently belongs to, before any move to the signed-in
			// user.
			int orgId = blueprint.getUserID();
			if (user == null) {
				// we're anonymous, we get migrated later so just set this on the user id
				ClientUserProperties userProps = ClientUserPropertiesServices.getPropertiesForUser(blueprint.getUserID(), false);
				userProps.setProperty("com.privavik.pulse.client.blueprint.teamofone." + blueprint.getPrimaryID(), "true");
				userProps.syncWithServer();
				submon.worked(4);
			} else {
				int newUser = user.getId();
				// The user is migrated only when the signed-in ID differs from the blueprint's ID;
				// otherwise the migration unit is simply marked done.
				if (newUser != orgId) {
					String credentials = (String) MaynstallActionServices.getInstance().getSession().get("_credentials");
					CommonCollabUIServices.getInstance().migrateUser(orgId, newUser, credentials, submon.newChild(1));
				} else {
					submon.worked(1);
				}
				
				// The flag is written only after migration, so it lands on the new user's
				// properties. The key ends with the blueprint's primary ID, one flag per
				// blueprint.
				ClientUserProperties userProps = ClientUserPropertiesServices.getPropertiesForUser(newUser, false);
				userProps.setProperty("com.privavik.pulse.client.blueprint.teamofone." + blueprint.getPrimaryID(), "true");
				userProps.syncWithServer();
				submon.worked(1);

				// now press the user details upstream
				try {
					String userName = SessionServices.getUsername();
					CommonCollabUIServices.getInstance().changeUser(newUser, userName, submon.newChild(2));
					
					// get the blueprint monitor for this user and broadcast to all the listeners of this blueprint that a change has occurred
					LazyBlueprint lazy = LazyBlueprintsMonitor.getMonitorForUser(newUser).getBlueprintFor(blueprint);
					for (ILazyBlueprintListener listener : (Collection<ILazyBlueprintListener>) lazy.getAllListeners()) {
						listener.lazyBlueprintStructuralChange(lazy);
					}
				} catch (Exception e) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not update to the new user identifier", e);
					return new Status(IStatus.ERROR, getClass().getName(), "Could not update to the new user identifier", e);
				}
			}

			// The status is OK unless the upstream user change fails; other exceptions thrown
			// outside the inner try leave this method abnormally.
			return Status.OK_STATUS;
		} finally {
			// Done in finally so the monitor is completed even when an exception escapes.
			submon.done();
		}
	}

}
