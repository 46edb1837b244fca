/*
 * Extends the two-column layout to three columns by placing a left-aligned detail column between
 * the item column and the right-aligned action column, reusing the parent's column names.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import org.eclipse.swt.SWT;

/**
 * Column provider with item, detail and action columns.
 */
public class ThreeColumnProvider extends TwoColumnProvider {

	/*
	 * Columns
	 */
	private static final String DETAIL = "detail";

	/*
	 * @see IColumnProvider#getColumnName(int)
	 */
	@Override
	public String getColumnName(int columnIdx) {
		// Index 2 maps to action and index 1 to detail. Any other index, including 0, a negative
		// value or 3 and above, falls back to item.
		if (columnIdx == 2) {
 			return ACTION;
 		} else if (columnIdx == 1) {
 			return DETAIL;
 		} else {
 			return ITEM;
 		}
	}

	/*
	 * @see IColumnProvider#getColumnStyle(int)
	 */
	@Override
	public int getColumnStyle(int columnIdx) {
		// Only the action column at index 2 is right-aligned; every other index is left-aligned.
		if (columnIdx == 2) {
 			return SWT.RIGHT;
 		} else {
 			return SWT.LEFT;
 		}
	}

	/*
	 * @see IColumnProvider#getNumberOfColumns()
	 */
	@Override
	public int getNumberOfColumns() {
		return 3;
	}
	
}
