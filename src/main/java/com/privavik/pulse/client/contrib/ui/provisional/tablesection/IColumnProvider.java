package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

/**
 * Describes the columns of a TitledTableViewer.
 */
public interface IColumnProvider {

	int getNumberOfColumns();

	/**
	 * SWT alignment of the column, such as SWT.LEFT or SWT.RIGHT.
	 */
	int getColumnStyle(int columnIndex);

	/**
	 * Name of the column. Table headers are not shown, so it is not displayed.
	 */
	String getColumnName(int columnIndex);
}
