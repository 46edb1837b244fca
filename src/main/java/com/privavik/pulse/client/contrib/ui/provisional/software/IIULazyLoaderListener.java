package com.privavik.pulse.client.contrib.ui.provisional.software;

/**
 * Told by the {@link IULazyLoader} that installable units it looked for have been loaded, so
 * that placeholders can be replaced. Called from any thread, possibly several times in a row.
 */
public interface IIULazyLoaderListener {

	void iuLoaded();
}
