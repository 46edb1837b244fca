/*
 * Table label provider that returns no column image and the same fixed text for every element and
 * every column.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ProjectsLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		return "TODO";
	}

}
