/*
 * Describes three table columns: ID aligned left, then Version and Action aligned right.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;

import org.eclipse.swt.SWT;

public class ManagedSoftwareColumnProvider implements IColumnProvider {

    public String getColumnName(int column) {
        if (column == 0)
            return "ID";
        else if (column == 1)
            return "Version";
        else if (column == 2)
            return "Action";
        // Indexes past 2 get an empty name, matching the style 0 returned for them below.
        return ""; //$NON-NLS-1$
    }

    public int getColumnStyle(int column) {
        if (column == 0)
            return SWT.LEFT;
        else if (column == 1) {
            return SWT.RIGHT;
        } else if (column == 2) {
            return SWT.RIGHT;
        }
        return 0;
    }

    public int getNumberOfColumns() {
        return 3;
    }

}
