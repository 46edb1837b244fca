package com.privavik.pulse.client.contrib.ui;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Adds its own files to support bundles; contributed through the extension point
 * com.privavik.pulse.client.contrib.ui.supportBundleContributor (attribute class).
 */
public interface ISupportBundleContributor {

	void addSupportFiles(ISupportBundleBuilder builder, IProgressMonitor monitor);
}
