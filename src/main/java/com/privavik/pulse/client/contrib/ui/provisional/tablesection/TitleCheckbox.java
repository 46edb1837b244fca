package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A single check box standing for a whole titled section. Listeners hear only the user's clicks
 * (the event's element is this check box); setChecked fires nothing.
 */
public class TitleCheckbox implements ICheckable {

	private final Button button;
	private final ListenerList<ICheckStateListener> listeners = new ListenerList<ICheckStateListener>();

	public TitleCheckbox(Composite parent, FormToolkit toolkit) {
		button = toolkit.createButton(parent, "", SWT.CHECK);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CheckStateChangedEvent event = new CheckStateChangedEvent(TitleCheckbox.this,
						TitleCheckbox.this, button.getSelection());
				for (ICheckStateListener listener : listeners) {
					listener.checkStateChanged(event);
				}
			}
		});
	}

	public void addCheckStateListener(ICheckStateListener listener) {
		listeners.add(listener);
	}

	public void removeCheckStateListener(ICheckStateListener listener) {
		listeners.remove(listener);
	}

	public boolean isChecked() {
		return button.getSelection();
	}

	public void setChecked(boolean checked) {
		button.setSelection(checked);
	}

	/**
	 * Same as isChecked: the element is ignored.
	 */
	public boolean getChecked(Object element) {
		return isChecked();
	}

	/**
	 * Same as setChecked(state): the element is ignored.
	 */
	public boolean setChecked(Object element, boolean state) {
		setChecked(state);
		return true;
	}

	public void setText(String text) {
		button.setText(text == null ? "" : text);
	}

	public Button getControl() {
		return button;
	}
}
