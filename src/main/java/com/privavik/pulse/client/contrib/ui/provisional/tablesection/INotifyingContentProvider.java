package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * A content provider that tells its listeners when its content changes.
 */
public interface INotifyingContentProvider extends IStructuredContentProvider {

	void addListener(IContentProviderListener listener);

	void removeListener(IContentProviderListener listener);
}
