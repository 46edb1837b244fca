/*
 * Describes a two-column table with "ID" left-aligned and "Scope" right-aligned.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;

import org.eclipse.swt.SWT;

public class RelatedSoftwareColumnProvider implements IColumnProvider {

	@Override
	public int getNumberOfColumns() {
		return 2;
	}

	@Override
	public String getColumnName(int index) {
		if( index == 0 )
			return "ID";
		if( index == 1 )
			return "Scope";
		// Any index other than 0 or 1 gets an empty name and style 0.
		return "";
	}

	@Override
	public int getColumnStyle(int index) {
		if( index == 0 )
			return SWT.LEFT;
		if( index == 1 )
			return SWT.RIGHT;
		return 0;
	}

}
