/*
 * Shows a dialog that asks whether to remove the titled software together with the software that
 * depends on it. createFormContent places one RemoveImpliedParentsSectionPart in the form body,
 * passing it the title and the set of dependants, then refreshes the form so the part fills its
 * table. createButtonBar replaces the standard buttons with Remove and Cancel. These set the
 * return code to Window.OK or Window.CANCEL and close the dialog, so the caller reads the choice
 * from open().
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;

import java.util.Set;

import org.eclipse.jface.window.Window;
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

public class RemoveImpliedParentsFormDialog extends FormDialog {

	private Set<LazyBlueprintRequiredSoftware> impliedParents;
	private String title;
	/**
	 * Assigned in createFormContent and read in createButtonBar. JFace builds the dialog area
	 * before the button bar, so the field is set by the time the buttons are made.
	 */
	private FormToolkit toolkit;

	public RemoveImpliedParentsFormDialog( final Shell parentShell,
			final String title,
			final Set<LazyBlueprintRequiredSoftware> impliedParents ) {
		super( parentShell );
		this.title = title;
		this.impliedParents = impliedParents;
	}

	protected void createFormContent( final IManagedForm managedForm ) {
		getShell().setText( "Remove " + title );
		final Composite body = managedForm.getForm().getBody();
		// The body fills and grabs both ways, while the selection client below grabs only
		// horizontally, with a 375-pixel width hint.
		body.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		body.setLayout( new GridLayout() );
		toolkit = managedForm.getToolkit();

		final Composite selectionClient = toolkit.createComposite( body );
		GridData gd = new GridData( SWT.FILL, SWT.FILL, true, false );
		gd.widthHint = 375;

		selectionClient.setLayoutData( gd );
		selectionClient.setLayout( new GridLayout() );

		RemoveImpliedParentsSectionPart design = new RemoveImpliedParentsSectionPart( selectionClient,
				toolkit,
				this.title,
				this.impliedParents );

		gd = new GridData( SWT.FILL, SWT.FILL, true, false );
		design.getSection().setLayoutData( gd );
		// The part is added before refresh so that managedForm.refresh reaches it. The input is
		// only the title string; the part fills its table from its own impliedParents field.
		managedForm.addPart( design );
		managedForm.setInput( this.title );

		managedForm.refresh();
	}

	protected Control createButtonBar( final Composite parent ) {
		final Composite client = toolkit.createComposite( parent, SWT.NONE );
		client.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
		client.setLayout( new GridLayout() );
		final Composite buttonClient = toolkit.createComposite( client,
				SWT.NONE );
		buttonClient.setLayoutData( new GridData( SWT.END,
				SWT.FILL,
				true,
				false ) );
		// Two equal-width columns keep Remove and Cancel the same size, aligned to the right edge
		// by the END alignment above.
		buttonClient.setLayout( new GridLayout( 2, true ) );
		
		Button finish = PulseToolkit.getDefault().createSectionPushButton( toolkit, "Remove", buttonClient );
		final GridData finishButtonData = new GridData( SWT.FILL,
				SWT.CENTER,
				false,
				false );
		finish.setLayoutData( finishButtonData );
		// Making Remove the default button means pressing Enter confirms the removal.
		buttonClient.getShell().setDefaultButton( finish );
		finish.addSelectionListener( new SelectionAdapter() {

			public void widgetSelected( final SelectionEvent e ) {
				RemoveImpliedParentsFormDialog.this.setReturnCode( Window.OK );
				RemoveImpliedParentsFormDialog.this.close();
			}
		} );

		Button cancel = PulseToolkit.getDefault().createSectionPushButton( toolkit, "Cancel", buttonClient );
		final GridData cancelButtonData = new GridData( SWT.FILL,
				SWT.CENTER,
				false,
				false );
		cancel.setLayoutData( cancelButtonData );
		cancel.addSelectionListener( new SelectionAdapter() {

			public void widgetSelected( final SelectionEvent e ) {
				RemoveImpliedParentsFormDialog.this.setReturnCode( Window.CANCEL );
				RemoveImpliedParentsFormDialog.this.close();
			}
		} );

		return client;
	}

}
