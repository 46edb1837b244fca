package com.privavik.pulse.client.contrib.ui.sizzle;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;

/**
 * A form section laid out as one column: a header row (48x48 title image, bold title, the
 * section's tool bar and an info toggle), the info message (FormText markup, shown while the
 * toggle is pressed), an error line (shown while an error is set), then the client.
 * <p>
 * The client is created with the section as its parent and gets GridData (filling horizontally
 * and grabbing both ways) unless it already carries GridData, so callers may adjust it.
 */
public class SizzleSection extends Composite {

	private final Label imageLabel;
	private final Label titleLabel;
	private final ToolBarManager toolBarManager;
	private final ToolItem infoItem;
	private final FormText infoText;
	private final Label errorLabel;
	private String infoMessage;

	/**
	 * @param titleBar true gives the header row the toolkit's section title bar background
	 */
	public SizzleSection(Composite parent, FormToolkit toolkit, boolean titleBar) {
		super(parent, SWT.NONE);
		toolkit.adapt(this);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		Composite header = toolkit.createComposite(this);
		GridLayout headerLayout = new GridLayout(4, false);
		headerLayout.marginWidth = 2;
		headerLayout.marginHeight = 2;
		header.setLayout(headerLayout);
		header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		imageLabel = toolkit.createLabel(header, null);
		GridData imageData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		// No room is taken until an image is set.
		imageData.exclude = true;
		imageLabel.setLayoutData(imageData);

		titleLabel = toolkit.createLabel(header, "", SWT.WRAP);
		titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		titleLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		toolBarManager = new ToolBarManager(SWT.FLAT);
		ToolBar toolBar = toolBarManager.createControl(header);
		toolkit.adapt(toolBar, false, false);
		toolBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		// A tool bar of its own, so that the manager's updates never touch the toggle.
		infoItem = PulseToolkit.getDefault().createInfoToggle(toolkit, header, shown -> {
			show(SizzleSection.this.infoText, shown);
			reflow();
		});

		if (titleBar) {
			toolkit.getColors().initializeSectionToolBarColors();
			header.setBackground(toolkit.getColors().getColor(IFormColors.TB_BG));
			for (Control child : header.getChildren()) {
				child.setBackground(header.getBackground());
			}
		}

		infoText = toolkit.createFormText(this, false);
		GridData infoData = new GridData(SWT.FILL, SWT.TOP, true, false);
		infoData.widthHint = 100;
		infoText.setLayoutData(infoData);
		show(infoText, false);

		errorLabel = toolkit.createLabel(this, "", SWT.WRAP);
		errorLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		GridData errorData = new GridData(SWT.FILL, SWT.TOP, true, false);
		errorData.widthHint = 100;
		errorLabel.setLayoutData(errorData);
		show(errorLabel, false);
	}

	public void setText(String text) {
		titleLabel.setText(text == null ? "" : text);
		header().layout(true);
	}

	public String getText() {
		return titleLabel.getText();
	}

	/**
	 * Title image, shown at its own size (48x48 at callers); null removes it.
	 */
	public void setImage(Image image) {
		imageLabel.setImage(image);
		show(imageLabel, image != null);
		header().layout(true);
	}

	/**
	 * Sets the FormText markup behind the info toggle; null removes the toggle.
	 */
	public void setInfoMessage(String message) {
		infoMessage = message;
		if (message != null) {
			infoText.setText(message, true, false);
		} else {
			infoItem.setSelection(false);
			show(infoText, false);
		}
		show(infoItem.getParent(), message != null);
		header().layout(true);
		reflow();
	}

	/**
	 * Registers an image under a key that the info markup references (an img href or the value
	 * of an image list item).
	 */
	public void setInfoMessageImage(String key, Image image) {
		infoText.setImage(key, image);
		if (infoMessage != null) {
			// Parsed again so that the new image is measured.
			infoText.setText(infoMessage, true, false);
		}
	}

	public ToolBarManager getToolBarManager() {
		return toolBarManager;
	}

	/**
	 * Tells the section that the client's children changed: the cached sizes up to the enclosing
	 * scrolled forms are flushed and those forms reflow.
	 */
	public void childrenUpdated() {
		reflow();
	}

	/**
	 * Shows an error line under the header; null clears it.
	 */
	public void setErrorMessage(String message) {
		errorLabel.setText(message == null ? "" : message);
		show(errorLabel, message != null);
		reflow();
	}

	/**
	 * Makes the control, created with this section as its parent, the section's client: it comes
	 * below the header and gets GridData unless it already has some.
	 */
	public void setClient(Control client) {
		if (!(client.getLayoutData() instanceof GridData)) {
			client.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		}
	}

	private Composite header() {
		return titleLabel.getParent();
	}

	private static void show(Control control, boolean visible) {
		((GridData) control.getLayoutData()).exclude = !visible;
		control.setVisible(visible);
	}

	private void reflow() {
		if (isDisposed()) {
			return;
		}
		layout(true, true);
		getShell().layout(new Control[] { this });
		for (Composite c = getParent(); c != null; c = c.getParent()) {
			if (c instanceof SharedScrolledComposite) {
				((SharedScrolledComposite) c).reflow(true);
			}
		}
	}
}
