/*
 * Builds a section with a name field, a two-line error label and an explanation text whose link
 * goes to the caller's hyperlink listener. Each edit runs the caller's IInputValidator. The
 * validator's message fills the error label, and once a rename button is attached, the button is
 * enabled only when the validator returns null. When the base part refreshes for a branding
 * requirement, the field is reset to the blueprint's uncustomized title.
 */
package com.privavik.pulse.client.common.collab.ui.topic.namesdesc;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section used to define the personal name of a blueprint.
 */
public class RenameSectionPart extends BlueprintAwareSectionPart {
	
	private final IInputValidator validator;
	private final IHyperlinkListener hyperlinkListener;
	
	private Text personalNameText;
	private Label errorLabel;
	private FormText explanationFormText;
	private Button button;

	public RenameSectionPart( Composite parent, FormToolkit toolkit,
			IInputValidator validator, IHyperlinkListener hyperlinkListener ) {
		super( parent, toolkit, FidelityAware.FULLY_AWARE );
		this.validator = validator;
		this.hyperlinkListener = hyperlinkListener;
		// Both listener fields must be assigned before this call, since createContents registers
		// hyperlinkListener and edits use validator.
		createContents( toolkit );
	}
	
	public void createContents( FormToolkit toolkit ) {
		SizzleSection section = getSection();
		section.setText( "Rename Profile" );
		section.setImage( CommonCollabUIActivator.getImage( "/icons/sections48/namesdesc.png" ) );
		
		Composite client = toolkit.createComposite( getContentsParent(),
				SWT.NONE );
		section.setClient( client );
		// The cast requires the new composite to already carry GridData from its parent setup.
		GridData gd = (GridData) client.getLayoutData();
		gd.verticalAlignment = GridData.FILL;
		toolkit.paintBordersFor( client );
		
		GridLayout layout = new GridLayout( 2, false );
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		client.setLayout( layout );
		
		Label label = toolkit.createLabel( client, "Name:", SWT.NONE );
		label.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false,
				false ) );
		PulseToolkit.getDefault().adaptFieldLabel( toolkit, label );
		
		personalNameText = toolkit.createText( client, "" );
		gd = new GridData( SWT.FILL, SWT.CENTER, true, false );
		personalNameText.setLayoutData( gd );
		
		personalNameText.addModifyListener( new ModifyListener() {
			
			public void modifyText( ModifyEvent e ) {
				validateInput();
			}
		});
		
		// This empty label fills the first grid column so the error label sits under the text
		// field.
		toolkit.createLabel( client, "", SWT.NONE );
		
		errorLabel = toolkit.createLabel( client, "", SWT.WRAP );
		gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
		gd.widthHint = 200;
		
		// Font height sets room for two wrapped lines plus 3 pixels; a 15-pixel height gives 33.
		// The GC is an OS resource, disposed at the end of this method.
		GC gc = new GC( getSection().getShell() );
		gc.setFont( errorLabel.getFont() );
		gd.heightHint = gc.getFontMetrics().getHeight() * 2 + 3;
		errorLabel.setLayoutData( gd );
		
		explanationFormText = toolkit.createFormText( client, false );
		gd = new GridData( SWT.FILL, SWT.FILL, false, true, 2, 1 );
		gd.widthHint = 250;
		explanationFormText.setLayoutData( gd );
		PulseToolkit.getDefault().adaptFormText( toolkit, explanationFormText );
		
		// Tags are parsed and URLs are not expanded; clicking the link passes its href
		// "goToCollaborationTab" to the caller's listener.
		explanationFormText.setText( getExplanation(), true, false );
		explanationFormText.addHyperlinkListener( hyperlinkListener );
		
		gc.dispose();
		getSection().childrenUpdated();
	}
	
	/**
	 * A null message means valid. A whitespace-only message keeps the label hidden but still
	 * disables the button because it is non-null; " " behaves this way.
	 */
	protected void validateInput() {
		String errorMessage = validator.isValid( personalNameText.getText() );
		errorLabel.setText( errorMessage == null ? "" : errorMessage );
		boolean errorVisible = errorMessage != null
				&& StringConverter.removeWhiteSpaces( errorMessage ).length() > 0;
		errorLabel.setVisible( errorVisible );
		getSection().childrenUpdated();
		// Until setRenameButton is called, edits only update the error label.
		if ( button != null )
			button.setEnabled( errorMessage == null );
	}
	
	public void setRenameButton( Button button ) {
		this.button = button;
		// Validating at once makes the button state match the current text.
		validateInput();
	}
	
	public String getNewName() {
		// The validator sees the untrimmed text, while callers receive "  Foo " as "Foo".
		return personalNameText.getText().trim();
	}
	
	private String getExplanation() {
		StringBuffer text = new StringBuffer();
		text.append( "<form><p>" );
		text.append( "This will only change the name for your personal use.  To change " );
		text.append( "the name for all shared users, you need to go to the " );
		text.append( "<a href=\"goToCollaborationTab\">Collaboration</a> " );
		text.append( "tab of the profile details.  There, you can also change additional " );
		text.append( "settings such as the description or profile category for the profile." );
		text.append( "</p></form>" );
		return text.toString();
	}

	@Override
	protected boolean isInterestingRequirement(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// Only branding requirements trigger the refresh below.
		return requirement instanceof ClientBlueprintBranding;
	}

	@Override
	protected void refresh(LazyBlueprint blueprint,
			RefreshTrigger trigger, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// Any typed text is replaced by the uncustomized title, and setText fires the modify
		// listener, so validation reruns. selectAll lets new typing overwrite the title.
		String personalName = blueprint.getUncustomizedBranding().getTitle();
		personalNameText.setText( personalName );
		personalNameText.selectAll();
	}
	
	public LazyBlueprint getBlueprint() {
		// Assumes the managed form's input is a LazyBlueprint; otherwise the cast throws.
		return (LazyBlueprint) getManagedForm().getInput();
	}
	
}
