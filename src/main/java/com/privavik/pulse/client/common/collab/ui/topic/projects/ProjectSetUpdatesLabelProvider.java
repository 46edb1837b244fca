/*
 * Supplies table labels for pending project set changes: elements wrapping an IProjectSetDelta
 * take their column text from the delta and their first-column image from a
 * ProjectSetLabelProvider applied to the delta's definition. Other elements show toString in the
 * first column only.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ProjectSetUpdatesLabelProvider extends LabelProvider implements
        ITableLabelProvider {
	
    ProjectSetLabelProvider delegate = new ProjectSetLabelProvider();

    public Image getColumnImage(Object element, int colIndex) {
        if ( colIndex > 0 ) return null;
        if ( element instanceof ClientBlueprintSelectableItem ) {
            ClientBlueprintSelectableItem item = (ClientBlueprintSelectableItem) element;
            // The item's data must be an IProjectSetDelta, otherwise this cast throws.
            IProjectSetDelta delta = (IProjectSetDelta) item.getData();
            return delegate.getImage( delta.getDefinition() );
        }
        return null;
    }

    public String getColumnText(Object element, int colIndex) {
        if ( element instanceof ClientBlueprintSelectableItem ) {
            ClientBlueprintSelectableItem item = (ClientBlueprintSelectableItem) element;
            IProjectSetDelta delta = (IProjectSetDelta) item.getData();
            return delta.getSelectableItemText( colIndex );
        }
        else {
	        // Non-delta elements show text only in the first column and an empty string elsewhere.
	        if ( colIndex > 0 ) return "";
            return element.toString();
        }
    }
    
    @Override
    public String getText(Object element) {
    	// Single-column viewers get the same text as the first table column.
    	return getColumnText( element, 0 );
    }
}
