package com.privavik.pulse.client.contrib.ui;

import java.util.function.Consumer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Shared styling on top of a FormToolkit: gray field labels and explanatory texts, bold headings
 * in the form title color, section push buttons and info toggles.
 */
public class PulseToolkit {

	private static final PulseToolkit DEFAULT = new PulseToolkit();

	private PulseToolkit() {
	}

	public static PulseToolkit getDefault() {
		return DEFAULT;
	}

	/**
	 * Field labels (such as "Installed:") are drawn in the label gray.
	 */
	public void adaptFieldLabel(FormToolkit toolkit, Label label) {
		label.setForeground(getLabelForeground());
	}

	/**
	 * Headings are bold and drawn in the form title color. The control may also be a composite
	 * that passes font and color on to its own label.
	 */
	public void adaptHeadingLabel(FormToolkit toolkit, Control label) {
		label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
	}

	/**
	 * Explanatory form texts are drawn in the label gray; their links keep the toolkit's
	 * hyperlink colors.
	 */
	public void adaptFormText(FormToolkit toolkit, FormText text) {
		text.setHyperlinkSettings(toolkit.getHyperlinkGroup());
		text.setForeground(getLabelForeground());
	}

	public Button createSectionPushButton(FormToolkit toolkit, String text, Composite parent) {
		return toolkit.createButton(parent, text, SWT.PUSH);
	}

	/**
	 * The info toggle of a heading (in a grid layout): a check item on a tool bar of its own,
	 * hidden until there is information to show. onToggle hears whether it is pressed.
	 */
	public ToolItem createInfoToggle(FormToolkit toolkit, Composite heading, Consumer<Boolean> onToggle) {
		ToolBar infoBar = new ToolBar(heading, SWT.FLAT);
		toolkit.adapt(infoBar, false, false);
		GridData data = new GridData(SWT.END, SWT.CENTER, false, false);
		data.exclude = true;
		infoBar.setLayoutData(data);
		infoBar.setVisible(false);
		ToolItem infoItem = new ToolItem(infoBar, SWT.CHECK);
		infoItem.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
		infoItem.setToolTipText("Show information about this section");
		infoItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onToggle.accept(infoItem.getSelection());
			}
		});
		return infoItem;
	}

	/**
	 * A system color: shared by every caller and never to be disposed by them.
	 */
	public Color getLabelForeground() {
		return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
	}
}
