/*
 * Runs as a background launcher step once a launcher user has been set. It migrates the blueprint
 * from its current user ID to that user, then switches the client session to the new user. The
 * constructor sets the success state to an AddCollaboratorsState that holds the pending invites
 * for the blueprint and the given user. runAs later puts the changed user into that state and asks
 * that user's blueprint monitor to sync. runAs is reached only through the base class's final run,
 * which first marks the operation as having run.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.state.AddCollaboratorsState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.MaynstallActionServices;

public class InviteUsersBackgroundableOperation extends
		LauncherUserBackgroundableOperation {

	public InviteUsersBackgroundableOperation(ClientBlueprint blueprint, ClientUser user, LauncherFlow flow) {
		// There is no error handler and no error return state, so failures below are logged and reported through the returned status.
		super(blueprint, "Invite Collaborators", "Select users and groups you would like to collaborate with.", blueprint.getPropertyScope(), null, null );
		// runAs casts the success state back to AddCollaboratorsState, so it must stay of that
		// type.
		initSuccessState( new AddCollaboratorsState(flow, new PendingInvites(blueprint, user)) );
	}

	@Override
	public IStatus runAs(IProgressMonitor monitor) {
		// With no launcher user set, nothing is migrated and OK is returned.
		if( user != null ) {
			SubMonitor progress = SubMonitor.convert(monitor);
			// There are two units of work, one for the migration and one for the user change, and
			// each gets its own child monitor.
			progress.beginTask("Applying user", 2);
			// The credentials are read from the install session under the key _credentials and
			// passed to the migration. This call is outside the try, so an exception from it
			// leaves runAs instead of producing an error status.
			String credentials = (String)MaynstallActionServices.getInstance().getSession().get( "_credentials" );
			CommonCollabUIServices
				.getInstance()
				.migrateUser(blueprint.getUserID(), user.getId(), credentials, progress.newChild(1));
			
			try {
				String username = SessionServices.getUsername();
				// The new user ID is paired with the current session username. The success state
				// then receives whatever user CommonCollabUIServices reports after the change.
				CommonCollabUIServices.getInstance().changeUser(user.getId(), username, progress.newChild(1) );
				((AddCollaboratorsState)getSuccessState()).setUser(CommonCollabUIServices.getInstance().getUser());
				
				// A failed sync is only logged and does not turn the result into an error.
				try {
					LazyBlueprintsMonitor.getMonitorForUser(user.getId()).getBlueprintFor(blueprint).syncNow(false);
				} catch (CoreException e) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not sync the blueprint after mgiration", e);
				}
				
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not update to the new user identifier", e);
				return new Status(IStatus.ERROR, getClass().getName(), "Could not update to the new user identifier", e);
			} finally {
				// Runs on both the success path and the error return, so the progress monitor is
				// completed either way.
				progress.done();
			}
		}
		// OK is returned unless the user change failed.
		return Status.OK_STATUS;
	}

}
