package com.privavik.pulse2.client.launcher.ui.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog of a launcher flow wizard: its pages come and go as the flow moves. Next, Back and
 * Finish are handed to the current {@link FlowWizardPage}, whose transition shows the next page;
 * the Finish button carries the page's label. There is no Cancel button unless
 * {@link #showCancel()} asks for one (closing the dialog cancels), and the shell keeps the text
 * its creator gave it unless the wizard has a window title.
 */
public class DynamicWizardDialog extends WizardDialog {

	private Point wizardSize;

	public DynamicWizardDialog(Shell parentShell, IWizard wizard) {
		super(parentShell, wizard);
	}

	/** Gives the dialog a fixed initial size. */
	public void setWizardSize(Point size) {
		this.wizardSize = size;
	}

	/** Whether the dialog has a Cancel button; it has none by default. */
	protected boolean showCancel() {
		return false;
	}

	@Override
	protected Point getInitialSize() {
		return wizardSize != null ? wizardSize : super.getInitialSize();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		if (!showCancel()) {
			Button cancel = getButton(IDialogConstants.CANCEL_ID);
			((GridData) cancel.getLayoutData()).exclude = true;
			cancel.setVisible(false);
			((GridLayout) parent.getLayout()).numColumns--;
		}
	}

	@Override
	protected void nextPressed() {
		IWizardPage page = getCurrentPage();
		if (page instanceof FlowWizardPage)
			((FlowWizardPage) page).performNext();
		else
			super.nextPressed();
	}

	@Override
	protected void backPressed() {
		IWizardPage page = getCurrentPage();
		if (page instanceof FlowWizardPage)
			((FlowWizardPage) page).performBack();
		else
			super.backPressed();
	}

	@Override
	public void updateButtons() {
		super.updateButtons();
		Button finish = getButton(IDialogConstants.FINISH_ID);
		IWizardPage page = getCurrentPage();
		if (finish != null && page instanceof FlowWizardPage) {
			String text = ((FlowWizardPage) page).getFinishButtonText();
			if (!text.equals(finish.getText())) {
				finish.setText(text);
				setButtonLayoutData(finish);
				finish.getParent().layout();
			}
		}
	}

	@Override
	public void updateWindowTitle() {
		if (getWizard().getWindowTitle() != null)
			super.updateWindowTitle();
	}
}
