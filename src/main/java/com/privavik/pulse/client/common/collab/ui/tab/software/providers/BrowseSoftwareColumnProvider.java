/*
 * Describes a single left-aligned table column titled ID; the column index passed in is ignored,
 * so every index gets the same name and style.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;

import org.eclipse.swt.SWT;

public class BrowseSoftwareColumnProvider implements IColumnProvider {

    public String getColumnName(int column) {
        return "ID";
    }

    public int getColumnStyle(int column) {
        return SWT.LEFT;
    }

    public int getNumberOfColumns() {
        return 1;
    }

}
