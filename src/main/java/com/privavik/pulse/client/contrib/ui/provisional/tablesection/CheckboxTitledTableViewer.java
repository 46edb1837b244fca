package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A titled table with a check box on every row; its viewer is a CheckboxTableViewer.
 */
public class CheckboxTitledTableViewer extends TitledTableViewer {

	/**
	 * @param multi true lets several rows be selected at once
	 */
	public CheckboxTitledTableViewer(Composite parent, FormToolkit toolkit,
			IColumnProvider columnProvider, boolean multi) {
		super(parent, toolkit, columnProvider, SWT.CHECK | (multi ? SWT.MULTI : SWT.SINGLE));
	}

	/**
	 * Hears the user's row check changes; the event's element is the row element.
	 */
	public void addCheckStateListener(ICheckStateListener listener) {
		checkboxViewer().addCheckStateListener(listener);
	}

	public void setChecked(Object element, boolean state) {
		checkboxViewer().setChecked(element, state);
	}

	public boolean getGrayed(Object element) {
		return checkboxViewer().getGrayed(element);
	}

	public void setCheckedElements(Object[] elements) {
		checkboxViewer().setCheckedElements(elements);
	}

	public void setGrayedElements(Object[] elements) {
		checkboxViewer().setGrayedElements(elements);
	}

	private CheckboxTableViewer checkboxViewer() {
		return (CheckboxTableViewer) getViewer();
	}
}
