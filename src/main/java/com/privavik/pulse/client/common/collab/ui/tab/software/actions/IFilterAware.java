package com.privavik.pulse.client.common.collab.ui.tab.software.actions;

/**
 * Interface to which filter-aware actions may bind to clear the filter
 * fields. 
 *
 */
public interface IFilterAware {

    /**
     * Method to inform the action to clear the filter text field
     */
    public void clearFilter();
}
