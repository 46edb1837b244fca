package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Services of the operating system the client runs on.
 */
public class PlatformServices {

	private static final PlatformServices INSTANCE = new PlatformServices();

	public static PlatformServices getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns an ID of this machine and user that stays the same across runs: a name-based UUID
	 * of the host name and the user name.
	 */
	public String getMachineFingerprint() throws IOException {
		String name = InetAddress.getLocalHost().getHostName() + '/' + System.getProperty("user.name"); //$NON-NLS-1$
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * Starts commandLine (the program followed by its arguments) as an external process in
	 * workingDirectory, without waiting for it. Its output goes to this process's output.
	 */
	public void exec(File workingDirectory, List<String> commandLine) throws IOException {
		new ProcessBuilder(commandLine).directory(workingDirectory).inheritIO().start();
	}
}
