package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A titled section around a TableViewer whose columns come from an IColumnProvider. Headers are
 * hidden; the columns after the first are sized to their contents and the first takes the rest of
 * the width.
 */
public class TitledTableViewer extends TitledViewer {

	/**
	 * @param multi true lets several rows be selected at once
	 */
	public TitledTableViewer(Composite parent, FormToolkit toolkit, IColumnProvider columnProvider,
			boolean multi) {
		this(parent, toolkit, columnProvider, multi ? SWT.MULTI : SWT.SINGLE);
	}

	/**
	 * With SWT.CHECK in the style the viewer is a CheckboxTableViewer.
	 */
	TitledTableViewer(Composite parent, FormToolkit toolkit, IColumnProvider columnProvider, int style) {
		super(parent, toolkit);
		Table table = toolkit.createTable(body, style | SWT.FULL_SELECTION);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The width comes from the section, not from the columns.
		data.widthHint = 100;
		table.setLayoutData(data);
		for (int i = 0; i < columnProvider.getNumberOfColumns(); i++) {
			TableColumn column = new TableColumn(table, columnProvider.getColumnStyle(i));
			column.setText(columnProvider.getColumnName(i));
		}
		table.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				layoutColumns();
			}
		});
		viewer = (style & SWT.CHECK) != 0 ? new CheckboxTableViewer(table) : new TableViewer(table);
	}

	@Override
	public void setInput(Object input) {
		super.setInput(input);
		layoutColumns();
	}

	@Override
	public void refresh() {
		super.refresh();
		layoutColumns();
	}

	private void layoutColumns() {
		Table table = ((TableViewer) getViewer()).getTable();
		if (table.isDisposed() || table.getColumnCount() == 0) {
			return;
		}
		TableColumn[] columns = table.getColumns();
		int rest = table.getClientArea().width;
		for (int i = 1; i < columns.length; i++) {
			columns[i].pack();
			rest -= columns[i].getWidth();
		}
		columns[0].setWidth(Math.max(rest, 20));
	}
}
