package com.privavik.pulse2.client.launcher.ui.providers;

/**
 * The launcher's software trees. Nothing in this plug-in builds them; the software search filters
 * only pass over their grouping nodes.
 */
public class SoftwareContentProvider {

	private SoftwareContentProvider() {
	}

	/**
	 * A grouping node of a software tree: it matches no search itself and stays visible only
	 * through a matching child.
	 */
	public static class Bucket {
	}
}
