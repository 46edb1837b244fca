/*
 * Shows a resizable form dialog where the user enters a name and URL for a new update site, with
 * the blueprint passed in supplying existing entries for duplicate checks. createFormContent
 * builds a NewUpdateSiteSectionPart that holds the text fields, and each edit there calls back
 * into validate, which runs both field checks and enables or disables OK. On OK the dialog
 * validates again, trims the inputs and parses the URL, and closes only if all of that succeeds.
 * Callers read getUpdateSiteURI and getUpdateSiteAlias after the dialog returns.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.compatibility.URIUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class NewUpdateSiteDialog extends FormDialog {

	LazyBlueprint blueprint;
	private URI valueOfURI;
	private String valueOfAlias;
	private NewUpdateSiteSectionPart newUpdateSitePart;

	public NewUpdateSiteDialog(Shell parentShell, LazyBlueprint blueprint) {
		super(parentShell);
		setShellStyle(SWT.RESIZE | SWT.CLOSE | SWT.TITLE
				| SWT.BORDER);
		this.blueprint = blueprint;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		Button okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		// OK starts disabled and is enabled only by validate, once both fields pass.
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	protected void createFormContent(IManagedForm mform) {
		getShell().setText("Add Update Site");
		Composite parent = mform.getForm().getBody();
		FormToolkit toolkit = mform.getToolkit();

		Composite body = parent;
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 4;
		gridLayout.marginHeight = 4;
		gridLayout.verticalSpacing = 4;
		gridLayout.horizontalSpacing = 4;
		body.setLayout(gridLayout);
		newUpdateSitePart = new NewUpdateSiteSectionPart(this, body,
				toolkit);
		mform.addPart(newUpdateSitePart);

	}

	/**
	 * Fields are checked again before accepting; a failed check or an unparseable URL opens an
	 * error box and returns without closing.
	 */
	@Override
	protected void okPressed() {

		if (!validate()) {

			MessageDialog
					.openError(
							getShell(),
							"Invalid Update Site URL",
							"The specified URL is not valid or could not be resolved; please fix the URL.");
			return;
		}

		valueOfAlias = newUpdateSitePart.getUpdateSiteAlias().trim();
		String uriAsString = newUpdateSitePart.getUpdateSiteURI().trim();
		try {
			valueOfURI = URIUtil.fromString(uriAsString);
		} catch (URISyntaxException e) {
			MessageDialog
					.openError(
							getShell(),
							"Invalid Update Site URL",
							"The specified URL is not valid or could not be resolved; please fix the URL.");
			return;
		}
		super.okPressed();
	}

	@Override
	protected Control createContents(Composite parent) {
		// The section part only exists after super.createContents has run createFormContent, so
		// the first decoration pass must come after it; with empty fields it marks both fields as
		// required.
		Control contents = super.createContents(parent);
		newUpdateSitePart.validate();
		return contents;
	}

	public URI getUpdateSiteURI() {
		return valueOfURI;
	}

	public String getUpdateSiteAlias() {
		return valueOfAlias;
	}

	public LazyBlueprint getBlueprint() {
		return blueprint;
	}

	/**
	 * Runs both field checks, sets the OK button to match, and returns the combined result.
	 */
	protected boolean validate() {
		boolean valid = newUpdateSitePart.validateAlias();
		// validateURI is called before the && so it still runs when the alias is invalid, keeping
		// both decorations current.
		valid = newUpdateSitePart.validateURI() && valid;
		getButton(IDialogConstants.OK_ID).setEnabled(valid);
		return valid;
	}

}
