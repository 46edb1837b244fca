/*
 * Supplies image and text for a three-column table of available software updates, where rows may
 * arrive wrapped in a selectable item. Wrapped rows are unwrapped to their data, except that
 * column 2 is read from the wrapper's state. Column 0 shows the update's name and image, column 1
 * its latest version, and column 2 "To Update" for selected rows.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.blueprint.AvailableSoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SoftwareUpdatesLabelProvider extends LabelProvider implements ITableLabelProvider {

    public Image getColumnImage(Object element, int columnIndex) {
        // Only the first column carries an icon; all other columns return no image.
        if (columnIndex != 0)
            return null;
        
        if (element instanceof ClientBlueprintSelectableItem) {
            element = ((ClientBlueprintSelectableItem)element).getData();
        }
        
        if (element instanceof AvailableSoftwareUpdate) {
            return ((AvailableSoftwareUpdate)element).getImage();
        }
        
        return null;
    }

    public String getColumnText(Object element, int columnIndex) {
        if (element instanceof ClientBlueprintSelectableItem) {
            ClientBlueprintSelectableItem item = (ClientBlueprintSelectableItem) element;
            // Column 2 depends on the wrapper's state, so it is answered before unwrapping; a bare
            // AvailableSoftwareUpdate falls through and gets "" for column 2.
            if (columnIndex == 2){
                boolean isSelected = item.getState().equals(ClientBlueprintSelectableItem.ItemState.SELECTED);
                if (isSelected)
                    return "To Update";
                return "";
            }
            element = ((ClientBlueprintSelectableItem)element).getData();
        }
        
        if (element instanceof AvailableSoftwareUpdate) {            
            AvailableSoftwareUpdate update = (AvailableSoftwareUpdate)element;
            if (columnIndex == 0){
                return update.getName();
            }
            if (columnIndex == 1){
                Version v = update.getLatestVersion();
                // Only the first three version segments are joined, so a version 4.7.1 with a
                // qualifier is shown as "4.7.1".
                String text  = v.getSegment(0) + "." + v.getSegment(1) + "." + v.getSegment(2);
                return text;
            }            
        }
        
        return "";
    }
    
    /**
     * The single-text label is the name from column 0.
     */
    public String getText(Object element) {
        return getColumnText(element, 0);
    }

}
