package com.privavik.pulse.client.contrib.ui.provisional.software;

/**
 * Told by a version lazy loader that versions it looked for are known now, or were forgotten
 * and should be asked for again. Called from any thread.
 */
public interface IVersionLazyLoaderListener {

	void versionCalculated();
}
