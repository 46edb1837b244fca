/*
 * Asks whether to add a software item together with the software it requires. createFormContent
 * places one AddImpliedSectionPart in a fixed-width composite and hands it the implied set. It
 * then sets the software as the managed form input and refreshes, so the part replaces its
 * placeholder text with the title. JFace builds the dialog area before the button bar, so the
 * toolkit stored in createFormContent is already set when createButtonBar uses it. The Add and
 * Cancel buttons set OK or CANCEL before closing, and open() returns that code to the caller.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AddImpliedFormDialog extends FormDialog {

	/**
	 * Becomes the managed form input, from which the section part reads the title for its texts.
	 */
	private ClientCatalogSoftware software;
	/**
	 * Passed unchanged to the section part, which shows each element as a row of the
	 * required-software table.
	 */
	private Set<ClientCatalogSoftware> impliedSoftware;
	private FormToolkit toolkit;
	
	public AddImpliedFormDialog(Shell parentShell, ClientCatalogSoftware software, Set<ClientCatalogSoftware> impliedSoftware) {
		super(parentShell);
		this.software = software;
		this.impliedSoftware = impliedSoftware;
	}

	protected void createFormContent(IManagedForm mform) {
		getShell().setText("Add Software");
		FormToolkit toolkit = mform.getToolkit();
		Composite body = mform.getForm().getBody();
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		body.setLayout(new GridLayout());
		
		// Kept so createButtonBar, which gets no managed form, can build its widgets with the same
		// toolkit.
		this.toolkit = toolkit;

		Composite composite = toolkit.createComposite(body);
		GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Fixes the preferred width so the wrapping form text does not stretch the dialog to one
		// long line.
		compositeGD.widthHint = 375;
		composite.setLayoutData(compositeGD);
		GridLayout compositeLayout = new GridLayout();
		composite.setLayout(compositeLayout);

		AddImpliedSectionPart addPart = new AddImpliedSectionPart(composite, toolkit,
				impliedSoftware);
		GridData addPartGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		addPart.getSection().setLayoutData(addPartGD);
		mform.addPart(addPart);

		// Input must be set before refresh because the part's refresh reads
		// getManagedForm().getInput(); without refresh the placeholder texts would remain.
		mform.setInput(software);
		mform.refresh();
	}
	
    @Override
	protected Control createButtonBar(Composite composite) {
		// custom bar with just an "Add" and a "Cancel" button
		Composite buttonBar = toolkit.createComposite(composite, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		buttonBar.setLayout(new GridLayout());
		
		Composite buttonPull = toolkit.createComposite(buttonBar, SWT.NONE);
		buttonPull.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));	
		buttonPull.setLayout(new GridLayout(2,true));
		
		Button yesButton = PulseToolkit.getDefault().createSectionPushButton(toolkit, "Add", buttonPull);	
		yesButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// Making Add the default button lets Enter confirm the dialog.
		buttonPull.getShell().setDefaultButton(yesButton);
		yesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The return code is set explicitly because close() alone does not record which
				// button ended the dialog.
				setReturnCode(OK);
				close();
			}
		});

		Button noButton = PulseToolkit.getDefault().createSectionPushButton(toolkit, "Cancel", buttonPull);
		noButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		noButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setReturnCode(CANCEL);
				close();
			}
		});

		return buttonBar;			
	}
}
