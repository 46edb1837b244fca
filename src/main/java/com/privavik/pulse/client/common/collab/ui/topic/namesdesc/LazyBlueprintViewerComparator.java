/*
 * Sorts the no-group marker first and the add-group marker last, with every other element between
 * them, using categories 0, 2 and 1.
 */
package com.privavik.pulse.client.common.collab.ui.topic.namesdesc;

import org.eclipse.jface.viewers.ViewerComparator;

public class LazyBlueprintViewerComparator extends ViewerComparator {

	@Override
	public int category( Object element ) {
		if ( element == LazyBlueprintGroupContentProvider.NO_GROUP )
			return 0;
		if ( element == LazyBlueprintGroupContentProvider.ADD_GROUP )
			return 2;
		return 1;
	}

}
