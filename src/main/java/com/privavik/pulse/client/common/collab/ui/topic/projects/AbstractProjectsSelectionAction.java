/*
 * Base for the project-set actions: it enables an action only when the selection is non-empty and
 * every element passes the subclass's canHandle test, and holds the LazyBlueprint that subclasses
 * read scope rules from and save to.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public abstract class AbstractProjectsSelectionAction extends BaseSelectionListenerAction {

    private LazyBlueprint blueprint;

    protected AbstractProjectsSelectionAction(String text) {
        super( text );
    }

    @SuppressWarnings("rawtypes")
    protected boolean updateSelection(IStructuredSelection selection) {
        for (Object obj : selection.toArray() ) {
            if (!canHandle(obj))
                return false;
        }
        // Reached only when no element failed; an empty selection passes the loop untouched, so
        // this test disables the action for it.
        return !selection.isEmpty();
    }

    
    public LazyBlueprint getBlueprint() {
        return blueprint;
    }

    
    public void setBlueprint(LazyBlueprint blueprint) {
        this.blueprint = blueprint;
    }
    
    abstract public boolean canHandle(Object enabler);

}
