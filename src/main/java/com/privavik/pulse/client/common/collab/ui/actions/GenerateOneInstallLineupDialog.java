/*
 * Shows an OK/Cancel confirmation that asks where to save a .oneinstall lineup. It has a path
 * field, a Browse button and an error decoration beside the field. Every edit to the field,
 * whether typed or filled in by Browse, replaces pathToFile and runs validate. validate enables OK
 * only for an absolute path to a non-directory file ending in .oneinstall inside an existing
 * directory. Pressing OK on a path that already exists closes the dialog with OVERWRITE_CONFIRM
 * instead of the OK code, and getPathToFile gives the chosen file after close.
 */
package com.privavik.pulse.client.common.collab.ui.actions;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class GenerateOneInstallLineupDialog extends MessageDialog {

	/**
	 * Starts as defaultPath and is replaced on every edit of the field, even when that edit fails
	 * validation.
	 */
	private File pathToFile;
	private File defaultPath;
	private ControlDecoration decoratorError;

	public File getPathToFile() {
		return pathToFile;
	}

	public GenerateOneInstallLineupDialog(File defaultPath) {
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Confirm OneInstall Lineup Creation", //$NON-NLS-1$
				null, // accept the default window icon
				"Your current configuration, when saved as a .oneinstall OneInstall lineup allows you to share this configuration with others and reinstantiate it later using the OneInstall Agent installer.",
				MessageDialog.CONFIRM,
				new String[] { IDialogConstants.OK_LABEL,
						IDialogConstants.CANCEL_LABEL }, 0);
		this.defaultPath = defaultPath;
		pathToFile = defaultPath;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);
		Label lblPathToWorkspaceFile = new Label(container, SWT.NONE);
		lblPathToWorkspaceFile.setText("Path to OneInstall file to create:"); //$NON-NLS-1$
		lblPathToWorkspaceFile.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 2, 1));

		final Text txtPath = new Text(container, SWT.BORDER);
		// The text is set before the modify listener is attached, so this does not call validate
		// while the OK button, built later in createButtonBar, does not yet exist.
		txtPath.setText(defaultPath.getAbsolutePath());
		// Opened again after a refused overwrite, the field shows the default path again, so OK
		// must write that path, not the refused one.
		pathToFile = defaultPath;
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.widthHint = 100;
		txtPath.setLayoutData(layoutData);
		txtPath.addModifyListener(new PathModifyListener(txtPath));
		decoratorError = new ControlDecoration(txtPath, SWT.LEFT
				| SWT.TOP);

		Button btnBrowse = new Button(container, SWT.NONE);
		btnBrowse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		btnBrowse.setText("Browse"); //$NON-NLS-1$
		btnBrowse.addSelectionListener(new PathBrowseListener(txtPath));

		return container;
	}

	private final class PathBrowseListener extends SelectionAdapter {
		private final Text directory;

		private PathBrowseListener(Text directory) {
			this.directory = directory;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			FileDialog fdlg = new FileDialog(getShell(), SWT.SAVE);
			fdlg.setFileName(directory.getText());
			fdlg.setOverwrite(true);
			fdlg.setText("Save As OneInstall File"); //$NON-NLS-1$
			// Null means the user cancelled and the field is left as it was; setting the text
			// fires PathModifyListener, which validates the new path.
			String path = fdlg.open();
			if (path != null)
				directory.setText(path);
		}
	}

	private final class PathModifyListener implements ModifyListener {
		private Text directory;

		public PathModifyListener(Text directory) {
			this.directory = directory;
		}

		public void modifyText(ModifyEvent e) {
			File file = new File(directory.getText());
			validate(file);
			pathToFile = file;
		}
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		// The button bar is built after the custom area, so this is the first point where
		// getButton(0) exists; the finally block runs the initial check of defaultPath right after
		// super returns and disables OK if that path is not valid.
		try {
			return super.createButtonBar(parent);
		} finally {
			validate(defaultPath);
		}
	}
	
	/**
	 * Return code used in place of OK when the target file already exists; it lies outside the
	 * button indexes 0 and 1.
	 */
	static public final int OVERWRITE_CONFIRM = 99;
	
	@Override
	protected void buttonPressed(int buttonId) {
		File file = getPathToFile();
		// Index 0 is OK. For example, OK on an existing /home/u/a.oneinstall closes with 99, while
		// OK on a new file or Cancel goes through MessageDialog, which sets the return code to the
		// button index and closes.
		if (buttonId == 0 && file.exists()) {
			setReturnCode(OVERWRITE_CONFIRM);
			close();
		} else
			super.buttonPressed(buttonId);
	}

	/**
	 * Checks run in order and only the first failing one is reported. For example, /tmp/lineup.zip
	 * with /tmp present passes the first three checks and fails on the extension, and a root path
	 * such as / has no parent and fails the first check. The error text becomes the decoration's
	 * description next to the error icon.
	 */
	protected void validate(File file) {
		String error = null;

		if (!file.isAbsolute() || file.getParentFile() == null) {
			error = "An absolute path to save to must be specified."; //$NON-NLS-1$
		} else if (!file.getParentFile().exists()) {
			error = "The directory [" + file.getParentFile().getPath()
					+ "] does not exist.";
		} else if (file.isDirectory()) {
			error = "The path [" + file.getPath()
					+ "] is an existing directory; specify a file.";
		} else if (!file.getName().endsWith(".oneinstall")) { //$NON-NLS-1$
			error = "The filename must end with .oneinstall to proceed."; //$NON-NLS-1$
		}

		if (error == null) {
			decoratorError.hide();
			getButton(0 /*Dialog.OK*/ ).setEnabled(true);
		} else {
			getButton(0 /*Dialog.OK*/ ).setEnabled(false);
			decoratorError.setDescriptionText(error);
			Image errorImage = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			decoratorError.setImage(errorImage);
			decoratorError.show();
		}
	}

}
