package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.jface.viewers.Viewer;

/**
 * Told by an INotifyingContentProvider that the content it gives the viewer has changed.
 */
public interface IContentProviderListener {

	void contentChanged(INotifyingContentProvider provider, Viewer viewer);
}
