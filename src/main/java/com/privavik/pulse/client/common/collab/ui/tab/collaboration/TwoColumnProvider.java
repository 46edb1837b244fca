/*
 * Describes a two-column table layout: a left-aligned item column at index 0 and a right-aligned
 * action column at index 1. Its column names are protected so that a subclass can reorder them and
 * add more.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;

import org.eclipse.swt.SWT;

/**
 * Column provider with item and action columns.
 */
public class TwoColumnProvider implements IColumnProvider {

	/*
	 * Columns
	 */
	protected static final String ITEM = "item";
	/**
	 * ThreeColumnProvider reuses this name for its index 2, so changing the value renames the
	 * action column in both layouts.
	 */
	protected static final String ACTION = "action";

	/*
	 * @see IColumnProvider#getColumnName(int)
	 */
	public String getColumnName(int columnIdx) {
		// Only index 1 gives action; any other index, in range or not, gives item.
		if (columnIdx == 1) {
 			return ACTION;
 		} else {
 			return ITEM;
 		}
	}

	/*
	 * @see IColumnProvider#getColumnStyle(int)
	 */
	public int getColumnStyle(int columnIdx) {
		// Right alignment goes only to the action column at index 1; every other index is
		// left-aligned.
		if (columnIdx == 1) {
 			return SWT.RIGHT;
 		} else {
 			return SWT.LEFT;
 		}
	}

	/*
	 * @see IColumnProvider#getNumberOfColumns()
	 */
	public int getNumberOfColumns() {
		// Must match the indexes handled above: 0 and 1.
		return 2;
	}
	
}
