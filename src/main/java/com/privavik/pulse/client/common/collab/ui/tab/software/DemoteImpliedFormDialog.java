/*
 * Asks whether to stop sharing one item of required software. createFormContent puts one
 * DemoteImpliedSectionPart in a fixed-width composite, sets the software as the managed form input
 * and refreshes so the part can render it. The toolkit stored there is reused by createButtonBar,
 * which JFace calls after the dialog area. Stop Sharing returns OK and Skip returns CANCEL through
 * open(), which lets the caller act only on OK.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;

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

public class DemoteImpliedFormDialog extends FormDialog {
	/**
	 * Set as the managed form input, which is how the section part finds the item it describes.
	 */
	private LazyBlueprintRequiredSoftware software;
	private FormToolkit toolkit;

	public DemoteImpliedFormDialog(Shell parentShell,
			LazyBlueprintRequiredSoftware software) {
		super(parentShell);
		this.software = software;
	}

	protected void createFormContent(IManagedForm mform) {
		getShell().setText("Stop Sharing Implied Software");
		FormToolkit toolkit = mform.getToolkit();
		Composite body = mform.getForm().getBody();
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		body.setLayout(new GridLayout());
		
		// Kept so createButtonBar can build its composites and buttons with the same toolkit.
		this.toolkit = toolkit;

		Composite composite = toolkit.createComposite(body);
		GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		compositeGD.widthHint = 375;
		composite.setLayoutData(compositeGD);
		GridLayout compositeLayout = new GridLayout();
		composite.setLayout(compositeLayout);

		DemoteImpliedSectionPart addPart = new DemoteImpliedSectionPart(
				composite, toolkit);
		GridData addPartGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		addPart.getSection().setLayoutData(addPartGD);
		mform.addPart(addPart);

		// The input has to be set before refresh so the part renders this item rather than an
		// empty form.
		mform.setInput(software);
		mform.refresh();
	}
	
    @Override
	protected Control createButtonBar(Composite composite) {
    		// custom bar with just a "Stop Sharing" and a "Skip" button
    		Composite buttonBar = toolkit.createComposite(composite, SWT.NONE);
    		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    		buttonBar.setLayout(new GridLayout());
    		
    		Composite buttonPull = toolkit.createComposite(buttonBar, SWT.NONE);
    		buttonPull.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));	
    		buttonPull.setLayout(new GridLayout(2,true));
    		
    		Button stopSharingButton = PulseToolkit.getDefault().createSectionPushButton(toolkit, "Stop Sharing", buttonPull);	
    		stopSharingButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    		// Enter triggers Stop Sharing because it is the shell's default button.
    		buttonPull.getShell().setDefaultButton(stopSharingButton);
    		stopSharingButton.addSelectionListener(new SelectionAdapter() {
    			@Override
    			public void widgetSelected(SelectionEvent e) {
    				// OK signals the caller to stop sharing; the code is set before close so
    				// open() reports it.
    				setReturnCode(OK);
    				close();
    			}
    		});

    		Button skipButton = PulseToolkit.getDefault().createSectionPushButton(toolkit, "Skip", buttonPull);
    		skipButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    		skipButton.addSelectionListener(new SelectionAdapter() {
    			@Override
    			public void widgetSelected(SelectionEvent e) {
    				// CANCEL means the item stays shared; no other change is made here.
    				setReturnCode(CANCEL);
    				close();
    			}
    		});

    		return buttonBar;
	}
}
