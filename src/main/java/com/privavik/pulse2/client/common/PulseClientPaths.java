package com.privavik.pulse2.client.common;

import java.io.File;

/**
 * The client's folders on this machine, all under one base directory: the system property
 * com.privavik.pulse.client.base.dir when set, else ".pulse-client" in the user's home. Nothing
 * is created here; callers create what they write.
 */
public class PulseClientPaths {

	private static final String BASE_DIR_PROPERTY = "com.privavik.pulse.client.base.dir"; //$NON-NLS-1$

	private static final PulseClientPaths INSTANCE = new PulseClientPaths();

	private final File base;

	private PulseClientPaths() {
		String dir = System.getProperty(BASE_DIR_PROPERTY);
		base = dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".pulse-client"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static PulseClientPaths getInstance() {
		return INSTANCE;
	}

	/** The base directory. */
	public File getBaseDirectory() {
		return base;
	}

	/** Files shared by the client's programs: support bundles, .oneinstall files, settings. */
	public File getCommonBaseDirectory() {
		return new File(base, "common"); //$NON-NLS-1$
	}

	/** The configuration area: update sites, p2 data, catalogs and installs. */
	public File getConfigurationDirectory() {
		return new File(base, "configuration"); //$NON-NLS-1$
	}

	/** Downloaded features, plug-ins and properties. */
	public File getCacheBaseDirectory() {
		return new File(base, "cache"); //$NON-NLS-1$
	}

	/** Downloads shared between installs. */
	public File getSharedCacheDirectory() {
		return new File(getCacheBaseDirectory(), "shared"); //$NON-NLS-1$
	}

	/** The launcher (Explorer) home, which holds its workspace. */
	public File getLauncherBaseDirectory() {
		return new File(base, "launcher"); //$NON-NLS-1$
	}

	/** The profile folder the running Explorer locks. */
	public File getActualLauncherBaseDirectory() {
		return new File(getLauncherBaseDirectory(), "profile"); //$NON-NLS-1$
	}

	/** Log files of the Explorer, the installer and each profile. */
	public File getLogsDirectory() {
		return new File(base, "logs"); //$NON-NLS-1$
	}

	/** Installed profiles. */
	public File getProfilesBaseDirectory() {
		return new File(base, "profiles"); //$NON-NLS-1$
	}

	/** The file that records where the client is installed. */
	public File getLocatorFile() {
		return new File(base, "locator.properties"); //$NON-NLS-1$
	}
}
