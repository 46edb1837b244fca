/*
 * Modal form dialog that asks whether to share a piece of software together with the software it
 * implies. createFormContent places a PromoteImpliedSectionPart in a fixed-width container, sets
 * the given software as the managed form's input and refreshes it, so the part fills itself from
 * that input. createButtonBar then adds Share and Cancel buttons whose handlers set the OK or
 * CANCEL return code and close the dialog. The toolkit saved during form creation is reused for
 * the buttons, so the form content must be built before the button bar, which is the order JFace
 * dialogs use.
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

public class PromoteImpliedFormDialog
  extends FormDialog
{
  /**
   * The software to describe; it becomes the managed form input, which the section part reads on
   * refresh.
   */
  private LazyBlueprintRequiredSoftware software;

  /**
   * Set in createFormContent and read in createButtonBar, so it stays null until the form content
   * has been created.
   */
  private FormToolkit toolkit;

  public PromoteImpliedFormDialog( Shell parentShell,
                                   LazyBlueprintRequiredSoftware software )
  {
    super( parentShell );
    this.software = software;
  }

  @Override
  protected void createFormContent( IManagedForm mform )
  {
    getShell( ).setText( "Share Implied Software" );

    Composite parent = mform.getForm( ).getBody( );
    GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
    parent.setLayoutData( gridData );
    parent.setLayout( new GridLayout( ) );

    toolkit = mform.getToolkit( );

    Composite c = toolkit.createComposite( parent );
    gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
    // A 375-pixel width hint keeps the dialog narrow enough for the part's wrapped text to break
    // into lines.
    gridData.widthHint = 375;
    c.setLayoutData( gridData );
    c.setLayout( new GridLayout( ) );

    PromoteImpliedSectionPart part = new PromoteImpliedSectionPart( c,
                                                                     toolkit );
    gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
    part.getSection( ).setLayoutData( gridData );
    // The part is added before setInput so that it is part of the form when the input is set and
    // the form refreshes.
    mform.addPart( part );
    // The input must be in place before the refresh that follows, because the part's refresh casts
    // the form input and reads requirements from it.
    mform.setInput( software );
    mform.refresh( );
  }

  @Override
  protected Control createButtonBar( Composite parent )
  {
    Composite buttonPanel = toolkit.createComposite( parent, SWT.NONE );
    buttonPanel.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
    buttonPanel.setLayout( new GridLayout( ) );

    Composite buttonContainer = toolkit.createComposite( buttonPanel,
                                                         SWT.NONE );
    buttonContainer.setLayoutData( new GridData( SWT.END,
                                                 SWT.FILL,
                                                 true,
                                                 false ) );
    // Two equal-width columns keep Share and Cancel the same size, and SWT.END on the container
    // pushes them to the right edge.
    GridLayout gl = new GridLayout( 2, true );
    buttonContainer.setLayout( gl );

    final Button registerButton = PulseToolkit.getDefault( )
                                              .createSectionPushButton( toolkit,
                                                                        "Share",
                                                                        buttonContainer ); //$NON-NLS-1$
    GridData gridData = new GridData( SWT.FILL, SWT.CENTER, false, false );
    registerButton.setLayoutData( gridData );
    // Making Share the default button lets Enter confirm the dialog.
    buttonContainer.getShell( ).setDefaultButton( registerButton );
    registerButton.addSelectionListener( new SelectionAdapter( ){
      @Override
      public void widgetSelected( SelectionEvent event )
      {
        // Callers tell the outcome from the return code: OK means share.
        setReturnCode( OK );
        close( );
      }
    } );

    Button cancelButton = PulseToolkit.getDefault( )
                                      .createSectionPushButton( toolkit,
                                                                "Cancel",
                                                                buttonContainer ); //$NON-NLS-1$
    gridData = new GridData( SWT.FILL, SWT.CENTER, false, false );
    cancelButton.setLayoutData( gridData );
    cancelButton.addSelectionListener( new SelectionAdapter( ){
      @Override
      public void widgetSelected( SelectionEvent event )
      {
        // Cancel closes with the CANCEL return code so callers do not share.
        setReturnCode( CANCEL );
        close( );
      }
    } );
    return buttonPanel;
  }

}
