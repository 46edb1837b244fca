package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Twistie;

/**
 * The heading row of a titled section: a twistie (while expandable), the title, and for a viewer
 * with an info message an info toggle at the end. Without a viewer it is a plain heading; its
 * twistie then only turns. Font and foreground set on the heading go to its title.
 */
public class TitledViewerHeading extends Composite {

	private final TitledViewer viewer;
	private final Twistie twistie;
	private final Label label;
	private ToolItem infoItem;
	private Control titleControl;

	public TitledViewerHeading(TitledViewer viewer, Composite parent, FormToolkit toolkit) {
		super(parent, SWT.NONE);
		this.viewer = viewer;
		toolkit.adapt(this);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 4;
		setLayout(layout);

		twistie = new Twistie(this, SWT.NONE);
		toolkit.adapt(twistie, false, false);
		twistie.setExpanded(true);
		twistie.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		twistie.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				if (TitledViewerHeading.this.viewer != null) {
					// the section's own state: the twistie may already show the new one
					TitledViewerHeading.this.viewer.setExpanded(!TitledViewerHeading.this.viewer.expanded);
				} else {
					twistie.setExpanded(!twistie.isExpanded());
				}
			}
		});

		label = toolkit.createLabel(this, "", SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		titleControl = label;

		if (viewer != null) {
			infoItem = PulseToolkit.getDefault().createInfoToggle(toolkit, this, shown -> TitledViewerHeading.this.viewer.showInfo(shown));
		}
		updateColumns();
	}

	/**
	 * Whether the twistie is shown. Headings start expandable.
	 */
	public void setExpandable(boolean expandable) {
		TitledViewer.show(twistie, expandable);
		updateColumns();
	}

	public void setText(String text) {
		label.setText(text == null ? "" : text);
		layout(true);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		titleControl.setFont(font);
		label.setFont(font);
	}

	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		titleControl.setForeground(color);
		label.setForeground(color);
	}

	void setExpanded(boolean expanded) {
		twistie.setExpanded(expanded);
	}

	/**
	 * Shows or hides the info toggle; hiding also releases it.
	 */
	void setInfoAvailable(boolean available) {
		if (!available) {
			infoItem.setSelection(false);
		}
		TitledViewer.show(infoItem.getParent(), available);
		updateColumns();
	}

	/**
	 * Puts a control of this heading (such as a title check box) in place of the title label.
	 */
	void setTitleControl(Control control) {
		control.moveAbove(label);
		control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		control.setFont(label.getFont());
		control.setForeground(label.getForeground());
		TitledViewer.show(label, false);
		titleControl = control;
		updateColumns();
	}

	private void updateColumns() {
		int columns = 0;
		for (Control child : getChildren()) {
			Object data = child.getLayoutData();
			if (!(data instanceof GridData && ((GridData) data).exclude)) {
				columns++;
			}
		}
		((GridLayout) getLayout()).numColumns = Math.max(columns, 1);
		layout(true);
	}
}
