package com.privavik.pulse.compatibility;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A lock on a profile folder that several processes may share. The folder has a fixed number of
 * lock files (".lock0", ".lock1", ...), and each process that uses the profile holds one of them
 * with a file lock. A process can then tell whether it is the only user of the profile.
 */
public class ProfileLock {

	private static final String PLUGIN_ID = "com.privavik.pulse.compatibility"; //$NON-NLS-1$

	private final File folder;
	private final int slots;
	private final int slot;
	private final FileChannel channel;

	private ProfileLock(File folder, int slots, int slot, FileChannel channel) {
		this.folder = folder;
		this.slots = slots;
		this.slot = slot;
		this.channel = channel;
	}

	/**
	 * Takes the first of the folder's lock files (one per slot) that nobody holds, and returns the
	 * lock that holds it. Throws an IOException when every slot is held.
	 */
	public static ProfileLock getProfileLock(File profileFolder, int slots) throws IOException {
		for (int slot = 0; slot < slots; slot++) {
			FileChannel channel = open(profileFolder, slot);
			FileLock lock;
			try {
				lock = tryLock(channel);
			} catch (IOException e) {
				channel.close();
				throw e;
			}
			if (lock != null)
				return new ProfileLock(profileFolder, slots, slot, channel);
			channel.close();
		}
		throw new IOException("All " + slots + " locks of " + profileFolder + " are held"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Returns OK when no other user holds any of the folder's other lock files, and a warning
	 * when one does.
	 */
	public IStatus verifyOnlyLock() {
		for (int other = 0; other < slots; other++) {
			if (other == slot)
				continue;
			try (FileChannel probe = open(folder, other)) {
				if (tryLock(probe) == null)
					return new Status(IStatus.WARNING, PLUGIN_ID,
							"The profile in " + folder + " is in use by another process"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
				return new Status(IStatus.ERROR, PLUGIN_ID,
						"Could not check the lock of " + folder, e); //$NON-NLS-1$
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Releases this lock by closing its channel. The lock file stays.
	 */
	public void release() {
		try {
			channel.close();
		} catch (IOException e) {
			// the lock goes with the channel even when closing fails
		}
	}

	private static FileChannel open(File folder, int slot) throws IOException {
		return FileChannel.open(new File(folder, ".lock" + slot).toPath(), //$NON-NLS-1$
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
	}

	/**
	 * Returns null when another process holds the lock, or another channel of this process.
	 */
	private static FileLock tryLock(FileChannel channel) throws IOException {
		try {
			return channel.tryLock();
		} catch (OverlappingFileLockException e) {
			return null;
		}
	}
}
