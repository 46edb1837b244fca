/*
 * Wraps DemoteRelatedSectionPart in a form dialog with its own two buttons, so the caller can read
 * the return code to learn the user's choice. createFormContent builds the section, registers it
 * with the managed form, sets the software as input and refreshes so the section fills in.
 * createButtonBar uses the toolkit stored by createFormContent, so the form content must be built
 * first. Stop Sharing closes the dialog with OK and Cancel closes it with CANCEL.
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

public class DemoteRelatedFormDialog extends FormDialog {

	/**
	 * The software to describe, held from construction until createFormContent hands it to the
	 * managed form.
	 */
	private LazyBlueprintRequiredSoftware software;
	/**
	 * Set in createFormContent and read by createButtonBar, which would fail if it were still
	 * null.
	 */
	private FormToolkit toolkit;
	
	public DemoteRelatedFormDialog( Shell parentShell, LazyBlueprintRequiredSoftware software ) {
		super( parentShell );
		this.software = software;
	}

	protected void createFormContent( IManagedForm mform ) {
		getShell().setText("Stop Sharing Related Software");

		Composite formBody = mform.getForm().getBody();
		formBody.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );
		formBody.setLayout( new GridLayout() );
		
		toolkit = mform.getToolkit();
		
		Composite composite = toolkit.createComposite( formBody );
		GridData gd = new GridData( GridData.FILL, GridData.FILL, true, false );
		gd.widthHint = 375; // control section size
		composite.setLayoutData( gd );
		composite.setLayout( new GridLayout() );

		DemoteRelatedSectionPart section = new DemoteRelatedSectionPart( composite, toolkit );
		GridData sectiongd = new GridData( GridData.FILL, GridData.FILL, true, false );
		section.getSection().setLayoutData( sectiongd );
		// The part is added before setInput and refresh, so the refresh reaches it and its own
		// refresh can read the software through the managed form.
		mform.addPart( section );
		
		mform.setInput( software );
		mform.refresh();
	}
	
	protected Control createButtonBar( Composite parent ) {
		// This replaces the dialog's standard button bar with toolkit-styled composites, so the
		// buttons share the form's look.
		Composite composite = toolkit.createComposite( parent, SWT.NONE );
		composite.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, false ) );
		
		GridLayout layout = new GridLayout();
		composite.setLayout( layout );

		Composite container = toolkit.createComposite( composite, SWT.NONE );
		container.setLayoutData( new GridData( SWT.END, GridData.FILL, true, false ) );
		
		// Two equal-width columns, one per button, aligned to the right edge by the SWT.END layout
		// data above.
		GridLayout containerLayout = new GridLayout( 2, true );
		container.setLayout( containerLayout );

		Button refreshButton = PulseToolkit.getDefault().createSectionPushButton( toolkit, "Stop Sharing", container );
		refreshButton.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ) );
		// As the shell's default button, Stop Sharing is triggered by the Enter key.
		container.getShell().setDefaultButton( refreshButton );
		refreshButton.addSelectionListener( new SelectionAdapter() {

			@Override
			public void widgetSelected( SelectionEvent e ) {
				setReturnCode( OK );
				close();
			}
		});

		Button closeButton = PulseToolkit.getDefault().createSectionPushButton( toolkit, "Cancel", container );
		closeButton.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ) );
		closeButton.addSelectionListener( new SelectionAdapter() {

			@Override
			public void widgetSelected( SelectionEvent e ) {
				setReturnCode( CANCEL );
				close();
			}
		});
		
		return composite;
	}
}
