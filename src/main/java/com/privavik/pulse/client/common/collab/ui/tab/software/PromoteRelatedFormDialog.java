/*
 * Form dialog that asks whether to share software that is related to a chosen item. The form
 * content is a PromoteRelatedSectionPart in a 375-pixel-wide container, with the given software
 * set as the managed form input and refreshed so the part can read it. The button bar offers
 * "Share Related", which closes the dialog with OK, and "Skip", which closes it with CANCEL. The
 * toolkit kept from form creation is reused to build the buttons.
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

public class PromoteRelatedFormDialog
  extends FormDialog
{
  /**
   * Used as the managed form input, from which the section part reads what to show.
   */
  private LazyBlueprintRequiredSoftware software;

  /**
   * Assigned only in createFormContent; createButtonBar depends on the dialog area having been
   * created first.
   */
  private FormToolkit toolkit;

  public PromoteRelatedFormDialog( Shell parentShell,
                                   LazyBlueprintRequiredSoftware software )
  {
    super( parentShell );
    this.software = software;
  }

  @Override
  protected void createFormContent( IManagedForm mform )
  {
    getShell( ).setText( "Share Related Software" );

    Composite parent = mform.getForm( ).getBody( );
    GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
    parent.setLayoutData( gridData );
    parent.setLayout( new GridLayout( ) );

    toolkit = mform.getToolkit( );

    Composite c = toolkit.createComposite( parent );
    gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
    gridData.widthHint = 375;
    c.setLayoutData( gridData );
    c.setLayout( new GridLayout( ) );

    PromoteRelatedSectionPart part = new PromoteRelatedSectionPart( c,
                                                                    toolkit );
    gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
    part.getSection( ).setLayoutData( gridData );
    // Adding the part before setting the input lets the part be notified of the input and
    // refreshed with it.
    mform.addPart( part );
    // Must precede the refresh, since the part shows data taken from this input.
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
    // Two equal columns size both buttons alike, and the END alignment of the container places
    // them on the right.
    GridLayout gl = new GridLayout( 2, true );
    buttonContainer.setLayout( gl );

    final Button registerButton = PulseToolkit.getDefault( )
                                              .createSectionPushButton( toolkit,
                                                                        "Share Related",
                                                                        buttonContainer ); //$NON-NLS-1$
    GridData gridData = new GridData( SWT.FILL, SWT.CENTER, false, false );
    registerButton.setLayoutData( gridData );
    // Enter activates "Share Related" because it is the shell's default button.
    buttonContainer.getShell( ).setDefaultButton( registerButton );
    registerButton.addSelectionListener( new SelectionAdapter( ){
      @Override
      public void widgetSelected( SelectionEvent event )
      {
        // Return code OK tells the caller to share the related software.
        setReturnCode( OK );
        close( );
      }
    } );

    Button cancelButton = PulseToolkit.getDefault( )
                                      .createSectionPushButton( toolkit,
                                                                "Skip",
                                                                buttonContainer ); //$NON-NLS-1$
    gridData = new GridData( SWT.FILL, SWT.CENTER, false, false );
    cancelButton.setLayoutData( gridData );
    cancelButton.addSelectionListener( new SelectionAdapter( ){
      @Override
      public void widgetSelected( SelectionEvent event )
      {
        // Skip uses CANCEL, so a caller cannot tell it apart from closing the window by other
        // means that also leave CANCEL.
        setReturnCode( CANCEL );
        close( );
      }
    } );
    return buttonPanel;
  }

}
