/*
 * Checks, before an operation runs, whether the Pulse Explorer still holds its profile lock, and
 * asks the user to close it and retry. It returns true when the operation may go ahead and false
 * only when the user cancels. If the check itself cannot run, it logs a warning and lets the
 * operation proceed.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.launcher.internal.ExplorerLoadDelegate;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ExplorerRunningService {
	
	/**
	 * Must run on the SWT UI thread, because Display.getCurrent() returns null on other threads
	 * and the dialog needs the active shell. The given message is shown above fixed instructions.
	 */
	public static boolean checkExplorerNotRunning(String message) {
		
		ProfileLock privateProfileLock = null;
		File profileFolder = PulseClientPaths.getInstance().getActualLauncherBaseDirectory();
		if (profileFolder.exists()) {
			try {
				privateProfileLock = ProfileLock.getProfileLock(profileFolder, 2);
				try {
					boolean first = true;
					// Loops until the lock check passes. The first dialog says the Explorer is
					// running, later ones say it is still running, and Retry, the default button,
					// checks again.
					while(!privateProfileLock.verifyOnlyLock().isOK()) {
						MessageDialog dlg = new MessageDialog(
								Display.getCurrent().getActiveShell(),
								first ? "Pulse Explorer is Running" : 
									"Pulse Explorer is Still Running", 
								null,  
								message + "\n\nPlease close the Pulse Explorer and click Retry or Cancel and wait until later to perform this operation.  You may need to wait a moment for the Explorer to shut down before clicking Retry.", 
								MessageDialog.WARNING, 
								new String[] { "Retry", "Cancel"}, 
								0);
						// Index 1 in the button array is Cancel.
						if (dlg.open() == 1) {
							return false;
						}
						first = false;
					}
					
					return true;
				} finally {
					// Releases the lock on every exit from the inner try, including a return from
					// inside the loop.
					privateProfileLock.release();
				}
			} catch (Exception e) {
				Logger.getLogger(ExplorerLoadDelegate.class.getName()).log(Level.WARNING, "Unable to check profile lock for the Pulse Explorer; Could not obtain private lock", e);
				return true;
			}
		} else {
			// Without the launcher directory there is nothing to check, so the operation goes
			// ahead.
			Logger.getLogger(ExplorerLoadDelegate.class.getName()).log(Level.WARNING, "Unable to check profile lock for the Pulse Explorer; Explorer directory not found");
			return true;
		}
	}

}
