/*
 * Describes one left-aligned column titled ID; indexes other than 0 get an empty name and style 0,
 * though getNumberOfColumns reports only one column.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;

import org.eclipse.swt.SWT;

public class InstalledRelatedSoftwareColumnProvider implements IColumnProvider {

    public String getColumnName(int column) {
        if (column == 0)
            return "ID";
        return ""; //$NON-NLS-1$
    }

    public int getColumnStyle(int column) {
        if (column == 0)
            return SWT.LEFT;
        return 0;
    }

    public int getNumberOfColumns() {
        return 1;
    }

}
