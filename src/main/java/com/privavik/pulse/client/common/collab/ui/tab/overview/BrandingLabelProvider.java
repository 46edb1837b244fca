/*
 * Supplies table text for branding requirements: only column 0 of a ClientBlueprintBranding gets
 * the fixed label "Shortcut name changed". Every other column or element gets an empty string, and
 * no row has an image.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class BrandingLabelProvider extends LabelProvider implements
		ITableLabelProvider {

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex != 0 || !(element instanceof ClientBlueprintBranding)) {
			return "";
		}
		return "Shortcut name changed";
	}

}
