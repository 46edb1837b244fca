package com.privavik.pulse2.client.launcher.ui;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

/**
 * The launcher UI's log. Not a bundle activator here: the launcher UI lives in this plug-in and
 * needs no start or stop.
 */
public class LauncherUIActivator {

	/** The id that statuses of the launcher UI carry. */
	public static final String PLUGIN_ID = "com.privavik.pulse2.client.launcher.ui"; //$NON-NLS-1$

	private static final LauncherUIActivator INSTANCE = new LauncherUIActivator();

	private LauncherUIActivator() {
	}

	public static LauncherUIActivator getDefault() {
		return INSTANCE;
	}

	/** The log of the plug-in that holds the launcher UI. */
	public ILog getLog() {
		return Platform.getLog(LauncherUIActivator.class);
	}
}
