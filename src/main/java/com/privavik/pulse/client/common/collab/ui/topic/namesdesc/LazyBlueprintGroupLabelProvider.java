/*
 * Labels viewer elements: empty text for the no-group marker, a create prompt for the add-group
 * marker, the group name for LazyBlueprintGroup elements, and LabelProvider's default text for
 * anything else.
 */
package com.privavik.pulse.client.common.collab.ui.topic.namesdesc;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class LazyBlueprintGroupLabelProvider extends LabelProvider {

	@Override
	public Image getImage( Object element ) {
		return super.getImage( element );
	}
	@Override
	public String getText( Object element ) {
		if ( element == LazyBlueprintGroupContentProvider.NO_GROUP )
			return "";
		else if ( element == LazyBlueprintGroupContentProvider.ADD_GROUP )
			return "Create profile category...";
		if ( element instanceof LazyBlueprintGroup )
			return ((LazyBlueprintGroup)element).getName();
		return super.getText( element );
	}

}
