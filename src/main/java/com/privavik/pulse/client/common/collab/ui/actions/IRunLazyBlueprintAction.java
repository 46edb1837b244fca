/*
 * Contract for an action that is given a structured selection and then run.
 */
package com.privavik.pulse.client.common.collab.ui.actions;

import org.eclipse.jface.viewers.IStructuredSelection;

public interface IRunLazyBlueprintAction {

	void selectionChanged(IStructuredSelection selection);

	void run();
}
