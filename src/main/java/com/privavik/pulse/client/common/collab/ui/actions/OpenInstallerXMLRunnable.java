/*
 * Reveals a saved file in the platform's file manager. It builds an OS-specific command and runs
 * it through PlatformServices, with the file's parent as the working directory. Any throwable
 * while building or running the command becomes an error dialog, posted with asyncExec, that still
 * shows where the file was saved.
 */
package com.privavik.pulse.client.common.collab.ui.actions;

import com.privavik.pulse.client.common.shortcut.PlatformServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class OpenInstallerXMLRunnable implements Runnable {

	private final File fileToOpen;

	public OpenInstallerXMLRunnable(File fileToOpen) {
		this.fileToOpen = fileToOpen;
	}

	public void run() {
		openSupportBundle();
	}

	public void openSupportBundle() {
		List<String> cmdline = new ArrayList<String>();
		try {
			String os = Platform.getOS();
			if (Platform.OS_WIN32.equals(os)) {
				String systemRoot = System.getenv("SystemRoot"); //$NON-NLS-1$
				cmdline.add(systemRoot + "\\explorer.exe"); //$NON-NLS-1$
				// Explorer opens the containing folder with the file selected; the path is quoted
				// so that spaces stay part of one argument.
				cmdline.add("/select,\"" + fileToOpen.getAbsolutePath() + '"'); //$NON-NLS-1$
			} else if (Platform.OS_MACOSX.equals(os)) {
				cmdline.add("/usr/bin/osascript"); //$NON-NLS-1$
				cmdline.add("-e"); //$NON-NLS-1$
				cmdline.add("tell application \"Finder\""); //$NON-NLS-1$
				cmdline.add("-e"); //$NON-NLS-1$
				// escape the path for use inside an AppleScript string literal
				cmdline.add("reveal POSIX file \"" //$NON-NLS-1$
						+ fileToOpen.getAbsolutePath().replace("\\", "\\\\").replace("\"", "\\\"") + "\""); //$NON-NLS-1$
				cmdline.add("-e"); //$NON-NLS-1$
				cmdline.add("activate"); //$NON-NLS-1$
				cmdline.add("-e"); //$NON-NLS-1$
				cmdline.add("end tell"); //$NON-NLS-1$
			} else if (Platform.OS_LINUX.equals(os)) {
				File dirToOpen = fileToOpen;
				// Nautilus is given a folder: the parent for an existing file, otherwise the path
				// as given.
				if (fileToOpen.isFile()) {
					dirToOpen = fileToOpen.getAbsoluteFile().getParentFile();
				}
				cmdline.add("/usr/bin/nautilus"); //$NON-NLS-1$
				cmdline.add("--browser"); //$NON-NLS-1$
				cmdline.add(dirToOpen.getAbsolutePath());
			}
			PlatformServices.getInstance().exec(fileToOpen.getParentFile(),
					cmdline);
		} catch (Throwable t) {
			// asyncExec puts the dialog on the display thread whichever thread called run.
			Display.getDefault().asyncExec(new FailedToShowInstallerXMLRunnable());
		}
	}

	public class FailedToShowInstallerXMLRunnable implements Runnable {

		public void run() {
			MessageDialog
					.openError(
							Display.getDefault().getActiveShell(),
							"Failed to Reveal File", "The OneInstall lineup has been saved to: " + fileToOpen); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
