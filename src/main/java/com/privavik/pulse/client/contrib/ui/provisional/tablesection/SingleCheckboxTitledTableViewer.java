package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A titled table whose title is one check box for the whole table.
 */
public class SingleCheckboxTitledTableViewer extends TitledTableViewer {

	private final TitleCheckbox checkbox;

	public SingleCheckboxTitledTableViewer(Composite parent, FormToolkit toolkit,
			IColumnProvider columnProvider) {
		super(parent, toolkit, columnProvider, false);
		checkbox = new TitleCheckbox(heading, toolkit);
		heading.setTitleControl(checkbox.getControl());
	}

	/**
	 * Hears the user's clicks on the check box; read the state with isChecked.
	 */
	public void addCheckStateListener(ICheckStateListener listener) {
		checkbox.addCheckStateListener(listener);
	}

	public boolean isChecked() {
		return checkbox.isChecked();
	}

	/**
	 * Sets the check box without notifying the listeners.
	 */
	public void setChecked(boolean checked) {
		checkbox.setChecked(checked);
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		updateTitle();
	}

	/**
	 * Shows the current title on the check box.
	 */
	protected void updateTitle() {
		checkbox.setText(getTitle());
		heading.layout(true);
	}
}
