/*
 * Describes a two-column table in which column 0 is "ID", left-aligned, and column 1 is "Action",
 * right-aligned. Any other index gets an empty name and style 0.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;

import org.eclipse.swt.SWT;

public class PopularSoftwareColumnProvider implements IColumnProvider {

    public String getColumnName(int index) {
        if (index == 0)
            return "ID";
        if (index == 1)
            return "Action";
        return "";
    }

    public int getColumnStyle(int index) {
        if (index == 0)
            return SWT.LEFT;
        if (index == 1)
            return SWT.RIGHT;
        return 0;
    }

    public int getNumberOfColumns() {
        return 2;
    }

}
