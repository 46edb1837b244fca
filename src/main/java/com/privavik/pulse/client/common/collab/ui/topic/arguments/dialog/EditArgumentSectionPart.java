/*
 * Shows an edit form for a single existing argument action, prefilled from that action's text. The
 * constructor first lets the superclass build the section, which is expected to create the type
 * combo and argument text through createControls. It then calls setup, which picks the argument
 * type from markers in the old action and fills the text box with the unescaped value. The type
 * combo stays disabled, so the user can change the value but not the kind of argument. Blueprint
 * hooks are neutralised: no requirement is treated as interesting, and refresh does nothing.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.ArgumentsCollaborationSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section part for the edit argument dialog form.
 */
public class EditArgumentSectionPart extends InsertArgumentSectionPart
{
	/**
	 * Full action string being edited; setup parses both the type marker and the value from it.
	 */
	private final String oldAction;
	private final String phase;
	private final String scope;
	
	
	public EditArgumentSectionPart (Composite parent, FormToolkit toolkit, ClientUserProperties properties, String oldAction, String phase, String scope) 
	{
		super(parent, toolkit, properties, false);
		
		this.oldAction = oldAction;
		this.phase = phase;
		this.scope = scope;
		// Must run last, because it writes into typeCombo and argumentText, which have to exist by
		// this point.
		setup();
	}

	
	protected  void createControls (FormToolkit toolkit) 
	{
		SizzleSection section = getSection ();
		section.setText ("Edit Argument: ");
		section.setImage (CommonCollabUIActivator.getImage ("/icons/sections48/managedsoftware.png"));
		section.setLayoutData (new GridData (SWT.FILL, SWT.TOP, true, false));

		Composite client = toolkit.createComposite (getContentsParent ());
		section.setClient (client);
		GridLayout layout = new GridLayout (2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginRight = 4;
		
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		// macOS gets tighter rows, 2 pixels instead of 4.
		if ("macosx".equals(Platform.getOS()) ){
			layout.verticalSpacing = 2;
		}
		client.setLayout (layout);
		client.setLayoutData (new GridData (SWT.FILL, SWT.TOP, true, false));
		FormText formText = toolkit.createFormText (client, false);
		// The second argument makes FormText parse the markup from getSummaryText as form tags
		// rather than showing it as plain text.
		formText.setText (getSummaryText (), true, false);
		GridData gd = new GridData (SWT.FILL, SWT.NONE, true, false);
		gd.horizontalSpan = 2;
		gd.widthHint = 200;
		formText.setLayoutData (gd);
		Label l = toolkit.createLabel (client, "Type of argument: ");
		l.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		typeCombo = new Combo(client, SWT.READ_ONLY);
		// Combo items are copied in the key-set order of argTypeUIMask, and setup later selects by
		// index into this same order.
		typeCombo.setItems(argTypeUIMask.keySet().toArray(new String[argTypeUIMask.keySet().size()]));
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		typeCombo.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent event) {
				
			}

			public void widgetSelected(SelectionEvent event){
				Combo cb = (Combo) event.widget;
				// Passes the chosen item text, such as "VM Argument", so the selected type follows
				// the combo. While the combo stays disabled, this listener never fires.
				setSelectedType(cb.getItem(cb.getSelectionIndex()));
			}});
		
		// Disabled so the argument's type cannot change during an edit.
		typeCombo.setEnabled(false);
		
		
		Label argLabel = toolkit.createLabel (client, "Write your argument");
		// Spans two columns and two rows so the label sits on its own line above the text box.
		GridData multiColumnGridData = new GridData (SWT.FILL, SWT.BOTTOM, true, false, 2, 2);
		multiColumnGridData.verticalIndent = 8;
		argLabel.setLayoutData(multiColumnGridData);
	    
		argumentText = new Text (client, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
	    GridData multiRowGridData = new GridData (SWT.FILL, SWT.FILL, true, false,2,1);
	    multiRowGridData.heightHint = 45;
	    multiRowGridData.widthHint = 150;
	    
	    argumentText.setLayoutData(multiRowGridData);
	    
	}
	
	/**
	 * The three checks are independent ifs, not else-ifs, so if oldAction holds more than one
	 * marker, the later check wins; "jvmHome" beats the other two. If no marker matches,
	 * selectedType and the combo selection are left as they were.
	 */
	protected void setup(){
		//check what type of action we have
		
		if (oldAction.contains("jvmArg")){
			typeCombo.select(1);
			selectedType = "VM Argument";
			typeCombo.setEnabled(false);
		} 
		
		if (oldAction.contains("programArg")){
			typeCombo.select(0);
			typeCombo.setEnabled(false);
			selectedType = "Program Argument";
		} 	
		
		if (oldAction.contains("jvmHome")){
			typeCombo.select(2);
			typeCombo.setEnabled(false);
			selectedType = "Virtual Machine";
		} 
		
		// Takes the text between the last ':' and the last ')'; for "addJvmArg(jvmArg:-Xmx512m)"
		// this yields "-Xmx512m". The action must contain a ')' after its last ':', or substring
		// throws.
		String properyCommand = oldAction.substring(oldAction.lastIndexOf(':') + 1, oldAction.lastIndexOf(')'));
		properyCommand = ArgumentsCollaborationSectionPart.unescape(properyCommand);
		argumentText.setText(properyCommand.trim());
		
	}
	
	
	private String getSummaryText () 
	{
		StringBuffer rc = new StringBuffer();
		// The empty "noFocus" anchor sits inside the paragraph with the prompt text.
		rc.append("<form><br></br>" +
				"<p>Edit your argument " +
				"<a href=\"noFocus\"></a></p>" +
				"</form>"
		);
		return rc.toString ();
	}


	@SuppressWarnings("unused")
	protected boolean isInterestingRequirement (LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement feature) 
	{
		// Reports every blueprint requirement as uninteresting to this part.
		return false;
	}


	@SuppressWarnings("unused")
	protected void refresh (LazyBlueprint lazyBlueprint, BlueprintAwareSectionPart.RefreshTrigger trigger, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement blueprint) 
	{
	}
	

}
