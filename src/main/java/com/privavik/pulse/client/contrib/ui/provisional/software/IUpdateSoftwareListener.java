package com.privavik.pulse.client.contrib.ui.provisional.software;

/**
 * Told that the software update check of a profile's pending changes has finished. Called on
 * the user-interface thread when the workbench runs.
 */
public interface IUpdateSoftwareListener {

	void refreshSoftwareUpdate();
}
