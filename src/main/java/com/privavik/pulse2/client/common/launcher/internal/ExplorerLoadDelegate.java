package com.privavik.pulse2.client.common.launcher.internal;

/**
 * The launcher's side of loading the explorer. Loading the explorer belongs to its host here; the
 * class names the logger of the checks that the explorer is not running
 * (ExplorerRunningService).
 */
public class ExplorerLoadDelegate {

	private ExplorerLoadDelegate() {
	}
}
