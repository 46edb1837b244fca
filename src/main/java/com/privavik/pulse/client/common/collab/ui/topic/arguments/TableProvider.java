/*
 * Lays out the argument tables as two columns: a wide, left-aligned "Argument" column and a
 * narrow, right-aligned "Scope" column.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;

class TableProvider implements IColumnProvider {

  public ColumnWeightData getColumnData(int columnIndex) {
    if (columnIndex == 0)
      return new ColumnWeightData(8, false);
    return new ColumnWeightData(2, false);
  }

  public String getColumnName(int columnIndex) {
    // Any index other than 0 is treated as the scope column.
    if (columnIndex == 0)
      return "Argument";
    else
      return "Scope";
  }

  public int getColumnStyle(int columnIndex) {
    if (columnIndex == 0)
      return SWT.LEFT;
    return SWT.RIGHT;
  }

  public int getNumberOfColumns() {
    return 2;
  }
}
