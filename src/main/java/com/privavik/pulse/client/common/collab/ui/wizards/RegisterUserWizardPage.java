/*
 * Builds and validates a wizard page that collects one or more email addresses, a display name,
 * and a password with its confirmation. createControl lays out a four-column grid and hooks each
 * input so that edits, list selection and address additions ask the wizard container to refresh
 * its buttons. validatePage re-checks every field, shows or hides the error decorations, and
 * enables or disables the add and remove links. Committed addresses live in the emails list, and
 * emailList is redrawn from it after each add or remove. The getters read the widgets directly, so
 * they give values only after createControl has run.
 */
package com.privavik.pulse.client.common.collab.ui.wizards;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.util.ArrayList;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class RegisterUserWizardPage extends PulseWizardPage {

    private Text emailText;
    /**
     * Error marker at the top-left of emailText; validatePage shows it when no address has been
     * given at all or when the typed text is not a valid address.
     */
    private ControlDecoration emailDecoration;
    /**
     * Displays the contents of emails; SWT.SINGLE allows at most one selected entry, which the
     * remove link relies on.
     */
    private List emailList;
    
    private ControlDecoration displayAsDecoration;
    private Text displayAsText;
    
    private Text passwordText;
    private ControlDecoration passwordDecoration;
    private Text confirmText;
    private ControlDecoration confirmDecoration;
    
    /**
     * Addresses committed with Enter or the add link. Duplicates are kept, so an address added
     * twice appears twice, and removing it deletes only the first copy.
     */
    private java.util.List<String> emails = new ArrayList<String>();
    private ImageHyperlink emailAdd;
    private ImageHyperlink emailRemove;
    
    public RegisterUserWizardPage() {
        super("registerPage");
        // Title and description come from system-override properties, with the literal English
        // text passed as the default.
        setTitle(PropertyServices.getStringProperty("com.privavik.pulse.explorer.register.wizard.page.title", new SystemOverrideScope(), "Register with Pulse for Free!"));
        setDescription(PropertyServices.getStringProperty("com.privavik.pulse.explorer.register.wizard.page.description", new SystemOverrideScope(), "Complete the information below to register with Pulse."));
    }

    public void createControl( Composite parent ) {
        Composite container = new Composite( parent, SWT.NONE );

        // Each row fills exactly four cells in order: label, input, link or spacer, then example
        // or note text. Adding or removing a widget shifts every later row.
        GridLayout containerLayout = new GridLayout( 4, false );
        containerLayout.marginHeight = 0;
        containerLayout.marginWidth = 0;
        containerLayout.marginTop = 8;
        containerLayout.marginLeft = 8;
        containerLayout.marginRight = 8;
        containerLayout.verticalSpacing = 2;
        containerLayout.horizontalSpacing = 4;
        container.setLayout( containerLayout );
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label emailLabel = new Label(container, SWT.NONE );
        emailLabel.setText( "Email(s):" );
        emailText = new Text(container, SWT.BORDER );
        emailText.setDoubleClickEnabled(false);
        GridData emailTextGD = new GridData( SWT.FILL, SWT.CENTER, true, false );
        emailTextGD.horizontalIndent = 8;
        emailText.setLayoutData( emailTextGD );
        
        // Every edit asks the wizard container to refresh its buttons.
        emailText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				getContainer().updateButtons();
			}
		});
        
        // Enter commits the trimmed text to emails only when it is a valid address; invalid text
        // is left in the field. Clearing the field also fires the modify listener.
        emailText.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetDefaultSelected(SelectionEvent event) {
				if (!EmailAddress.isValidEmail(emailText.getText().trim())) {
					return;
				}
				emails.add(emailText.getText().trim());
				emailList.setItems( emails.toArray(new String[emails.size()]) );
				emailText.setText("");
				emailText.setFocus();
				getContainer().updateButtons();

        	}
		});
        
        // Error marker for the email field, shared by both email checks in validatePage.
        emailDecoration = new ControlDecoration(emailText, SWT.LEFT | SWT.TOP);
        
        emailAdd = new ImageHyperlink(container, SWT.NONE);
        emailAdd.setImage(CommonCollabUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.add.action.disabled"));
        GridData emailAddGD = new GridData(SWT.CENTER, SWT.TOP, false, false);
        emailAddGD.verticalIndent = 2;
        emailAdd.setLayoutData(emailAddGD);
        // Starts disabled with the disabled image; validatePage enables it and swaps the image
        // only while the field holds a valid address.
        emailAdd.setEnabled(false);
        
        emailAdd.addHyperlinkListener(new HyperlinkAdapter() {
        	@Override
        	public void linkActivated(HyperlinkEvent e) {
				// Adds the text without checking it, relying on the link being enabled only when
				// validatePage accepted the field's current text.
				emails.add(emailText.getText().trim());
				emailList.setItems( emails.toArray(new String[emails.size()]) );
				emailText.setText("");
				emailText.setFocus();
				getContainer().updateButtons();
        	}
		});
        
        Label emailExample = new Label(container, SWT.NONE );
        emailExample.setText( "(ex. js@smith.org)" );

        // Spacer in the first column so that the list lines up under the email field.
        Label emailBlankSpace = new Label(container, SWT.NONE );
        emailBlankSpace.setText( " " );

        emailList = new List(container, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        GridData emailListGD = new GridData( SWT.FILL, SWT.FILL, true, false );
        emailListGD.horizontalIndent = 8;
        emailList.setLayoutData( emailListGD );
    
        // Selecting an entry triggers a button refresh so that the remove link's state can follow
        // the selection.
        emailList.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		getContainer().updateButtons();
        	}
		});
        
        emailRemove = new ImageHyperlink(container, SWT.NONE);
        emailRemove.setImage(CommonCollabUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.delete.action.disabled"));
        // Disabled until an entry is selected.
        emailRemove.setEnabled(false);
        GridData emailRemoveGD = new GridData(SWT.CENTER, SWT.TOP, false, false);
        emailRemoveGD.verticalIndent = 2;
        emailRemove.setLayoutData(emailRemoveGD);

        emailRemove.addHyperlinkListener(new HyperlinkAdapter() {
        	@Override
        	public void linkActivated(HyperlinkEvent e) {	
        		// Requires one selected entry, because getSelection returns an empty array
        		// otherwise; the link is enabled only while validatePage sees a selection.
        		String selected = emailList.getSelection()[0];
				emails.remove(selected);
				// Rebuilding the items clears the list selection, so the next refresh finds
				// nothing selected.
				emailList.setItems( emails.toArray(new String[emails.size()]) );
				getContainer().updateButtons();
        	}
		});
        
        Label emailNoteLabel = new Label(container, SWT.WRAP);
        emailNoteLabel.setText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.register.wizard.page.email.note", new SystemOverrideScope(), "Specify multiple emails to allow users to find you more easily.\n\nPulse will not expose your email to others."));
        GridData emailNoteGD = new GridData(SWT.FILL, SWT.TOP, false, false);
        emailNoteGD.verticalIndent = 2;
        // The width hint keeps the wrapping note narrow instead of widening the fourth column to
        // the note's full length.
        emailNoteGD.widthHint = 130;
        emailNoteLabel.setLayoutData(emailNoteGD);


        Label displayAsLabel = new Label(container, SWT.NONE );
        displayAsLabel.setText( "Display as:" );
        GridData displayAsGD = new GridData();
        displayAsGD.verticalIndent = 6;
        displayAsLabel.setLayoutData(displayAsGD);

        displayAsText = new Text( container, SWT.BORDER );
        displayAsText.setDoubleClickEnabled(false);
        GridData displayAsTextGD = new GridData( SWT.FILL, SWT.CENTER, true, false );
        displayAsTextGD.verticalIndent = 6;
        displayAsTextGD.horizontalIndent = 8;
        displayAsText.setLayoutData( displayAsTextGD );
        displayAsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				getContainer().updateButtons();
			}
		});
        
        displayAsDecoration = new ControlDecoration(displayAsText, SWT.LEFT | SWT.TOP);
        
        // Spacer for the link column, keeping the example label in the fourth cell.
        Label displayAsBlankSpace = new Label(container, SWT.NONE );
        displayAsBlankSpace.setText( " " );

        Label displayAsExample = new Label(container, SWT.NONE );
        displayAsExample.setText( "(ex. Johnny Smith)" );
        GridData displayAsExampleGD = new GridData();
        displayAsExampleGD.verticalIndent = 6;
        displayAsExample.setLayoutData(displayAsExampleGD);
        
        Label passwordLabel = new Label(container, SWT.NONE );
        passwordLabel.setText( "Password:" );
        GridData passwordGD = new GridData();
        passwordGD.verticalIndent = 6;
        passwordLabel.setLayoutData(passwordGD);

        passwordText = new Text( container, SWT.BORDER | SWT.PASSWORD );
        passwordText.setDoubleClickEnabled(false);
        GridData passwordTextGD = new GridData( SWT.FILL, SWT.CENTER, true, false );
        passwordTextGD.verticalIndent = 6;
        passwordTextGD.horizontalIndent = 8;
        passwordText.setLayoutData( passwordTextGD );
        passwordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				getContainer().updateButtons();
			}
		});
        
        passwordDecoration = new ControlDecoration(passwordText, SWT.LEFT | SWT.TOP);

        Label passwordBlankSpace = new Label(container, SWT.NONE );
        passwordBlankSpace.setText( " " );

        Label passwordExample = new Label(container, SWT.NONE );
        passwordExample.setText( "(4 characters minimum)" );
        GridData passwordExampleGD = new GridData();
        passwordExampleGD.verticalIndent = 6;
        passwordExample.setLayoutData(passwordExampleGD);
        
        Label confirmLabel = new Label(container, SWT.NONE );
        confirmLabel.setText( "Confirm:" );
        GridData confirmGD = new GridData();
        confirmGD.verticalIndent = 6;
        confirmLabel.setLayoutData(confirmGD);

        confirmText = new Text( container, SWT.BORDER | SWT.PASSWORD );
        confirmText.setDoubleClickEnabled(false);
        GridData confirmTextGD = new GridData( SWT.FILL, SWT.CENTER, true, false );
        confirmTextGD.verticalIndent = 6;
        confirmTextGD.horizontalIndent = 8;
        confirmText.setLayoutData( confirmTextGD );
        confirmText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				getContainer().updateButtons();
			}
		});
        
        confirmDecoration = new ControlDecoration(confirmText, SWT.LEFT | SWT.TOP);
        
        Label confirmBlankSpaceLeft = new Label(container, SWT.NONE );
        confirmBlankSpaceLeft.setText( " " );

        Label confirmBlankSpaceRight = new Label(container, SWT.NONE );
        confirmBlankSpaceRight.setText( " " );

        // Checked once while the page is built, so the warning row does not appear or disappear
        // later if profiles change.
        if (hasInstalledProfiles()) {
        	Label confirmBlankSpaceBottom = new Label(container, SWT.NONE );
        	confirmBlankSpaceBottom.setText(" ");
        	// Spans all four columns as a gap above the warning bar.
        	GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1);
        	confirmBlankSpaceBottom.setLayoutData(gridData);
        
        	// The same white is applied to both the bar and its label so the label blends into the
        	// bar.
        	Color bgColor = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE); 
        
        	Composite warningBarContainer = new Composite(container, SWT.BORDER);
        	gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1);
        	warningBarContainer.setLayoutData(gridData);
        	warningBarContainer.setBackground(bgColor);
        	GridLayout layout = new GridLayout(1, false);
        	warningBarContainer.setLayout(layout);
        
        	Label warningText = new Label(warningBarContainer, SWT.WRAP);
        	gridData = new GridData(GridData.BEGINNING, SWT.CENTER, true, false);
        	warningText.setLayoutData(gridData);
        	warningText.setBackground(bgColor);
        	warningText.setText("WARNING: You must close all running profiles before registering");
        }
        
        setControl( container );
    }

    private boolean hasInstalledProfiles() {
        NullProgressMonitor monitor = new NullProgressMonitor();
        // Fetches the current user's client blueprints without progress reporting.
        Set clientBlueprints = ClientBlueprintServices.getClientBlueprints(CommonCollabUIServices.getInstance().getUserID(), monitor);
        
        boolean isInstalled = false;
        // The set is raw, so each element is cast; the loop stops at the first installed
        // blueprint, and an empty set yields false.
        for (Object oBp: clientBlueprints) {
        	ClientBlueprint bp = (ClientBlueprint) oBp;
        	if (bp.isInstalled()) {
        		isInstalled = true;
        		break;
        	}
        }
        
		return isInstalled;
	}

	/**
	 * Runs every check instead of stopping at the first error, so each decoration reflects its own
	 * field and the result is true only if all checks pass.
	 */
	@Override
	public boolean validatePage() {
        boolean valid = true;

        String text = emailText.getText().trim();
        boolean singleEmailValid = false;
        // An empty field is an error only when no address has been added yet; with entries already
        // in emails, the decoration is left as it was. Example: blank field plus one listed
        // address passes.
        if( text == null || text.length() < 1 ) {
            if (emails.isEmpty()) {
            	emailDecoration.setDescriptionText("Email address is required");
            
            	Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
            	emailDecoration.setImage(image);
            	emailDecoration.show();
            	
            	valid = false;
            }
        } else if( !EmailAddress.isValidEmail( text )) {
            emailDecoration.setDescriptionText("Invalid email address");
        
        	Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
        	emailDecoration.setImage(image);
        	emailDecoration.show();
        	
            valid = false;
        } else {
        	emailDecoration.setDescriptionText(null);
        	emailDecoration.hide();
        	
            singleEmailValid = true;
        }

        // The add link follows only the typed text: a valid address in the field enables it even
        // if other fields are invalid.
        emailAdd.setEnabled(singleEmailValid);
        String emailAddImageKey = "com.privavik.pulse.explorer.image.add.action.disabled";
        if (singleEmailValid) {
        	emailAddImageKey = "com.privavik.pulse.explorer.image.add.action";
        }
        emailAdd.setImage(CommonCollabUIActivator.getImage(new SystemOverrideScope(), emailAddImageKey));

        
        // Drives the remove link from the list selection, independent of the overall result.
        boolean hasEmailSelected = emailList.getSelection().length > 0;
        emailRemove.setEnabled(hasEmailSelected);
        String emailRemoveImageKey = "com.privavik.pulse.explorer.image.delete.action.disabled";
        if (hasEmailSelected) {
        	emailRemoveImageKey = "com.privavik.pulse.explorer.image.delete.action";
        }
        emailRemove.setImage(CommonCollabUIActivator.getImage(new SystemOverrideScope(), emailRemoveImageKey));

        // The display name is checked after trimming, so a value of only spaces counts as empty.
        text = displayAsText.getText().trim();
        if( text == null || text.length() < 1 ) {
        	displayAsDecoration.setDescriptionText("Display as is required");
            
        	Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
        	displayAsDecoration.setImage(image);
        	displayAsDecoration.show();

        	valid = false;
        } else {
        	displayAsDecoration.setDescriptionText(null);
        	displayAsDecoration.hide();
        }

        // text is reused and now holds the raw, untrimmed password, which the confirmation check
        // compares against.
        text = passwordText.getText();
        if( text == null || text.trim().length() < 1 ) {
        	passwordDecoration.setDescriptionText("Password is required");
            
        	Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
        	passwordDecoration.setImage(image);
        	passwordDecoration.show();

        	valid = false;
        } else {
        	// Length is counted after trimming: " ab " has 2 characters and is too short, while
        	// "ab c" has 4 and passes.
        	if (text.trim().length() < 4 ) {
        		passwordDecoration.setDescriptionText("Password is too short");
                
        		Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
        		passwordDecoration.setImage(image);
        		passwordDecoration.show();

        		valid = false;
        	} else {
        		passwordDecoration.setDescriptionText(null);
        		passwordDecoration.hide();
        	}
        }

        String ctext = confirmText.getText();
        // Not trimmed, so a confirmation of a single space counts as present and then fails the
        // match.
        if( ctext == null || ctext.length() < 1) {
        	confirmDecoration.setDescriptionText("Confirmation is required");
            
        	Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
        	confirmDecoration.setImage(image);
        	confirmDecoration.show();
        	
        	valid = false;
        } else {
        	// Exact, untrimmed comparison: "pass" and "pass " do not match. This check runs even
        	// when the password itself failed.
        	if (!ctext.equals(text)) {
        		confirmDecoration.setDescriptionText("Passwords don't match");
                
        		Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
        		confirmDecoration.setImage(image);
        		confirmDecoration.show();

        		valid = false;
        	} else {
        		confirmDecoration.setDescriptionText(null);
        		confirmDecoration.hide();
        	}
        }
        
        return valid;
    }

    /**
     * Returns what is currently typed, not the list. Once an address has been committed, the field
     * is cleared and this returns an empty string.
     */
    public String getEmailAddress() {
        return( emailText.getText().trim() );
    }
    
    /**
     * Returns the page's own list rather than a copy, so changes made by the caller change the
     * page's state.
     */
    public java.util.List<String> getAdditionalEmails() {
		return this.emails;
	}

    public String getPassword() {
        // Reads the confirmation field, which equals the password only when validatePage passed.
        return( confirmText.getText() );
    }
    
    public String getDisplayAs() {
        return( displayAsText.getText().trim() );
    }
    
}
