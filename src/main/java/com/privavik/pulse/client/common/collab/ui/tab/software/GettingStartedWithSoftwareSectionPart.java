/*
 * Shows a fixed label in its section that tells the user to choose an item in the tree and
 * explains that changes are shared once Apply Updates is clicked. It fits the
 * SoftwareSelectionAwareSectionPart hooks but declines every requirement and does nothing on
 * refresh. So the label text never changes after createContents.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class GettingStartedWithSoftwareSectionPart extends SoftwareSelectionAwareSectionPart {

	public GettingStartedWithSoftwareSectionPart( Composite parent, FormToolkit toolkit ) {
		super( parent, toolkit );
		
		createContents(toolkit);
	}

	public void createContents( FormToolkit toolkit ) {
		SizzleSection section = getSection();
		section.setText( "Getting Started with Software");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/gettingstarted.png"));
		
		Label label = toolkit.createLabel( 
				getContentsParent(), 
				"Choose one of the items in the tree to the left to view details or make changes.  Changes will be saved and made available for others once you click Apply Updates.", 
				SWT.WRAP );
		GridData gd = new GridData( SWT.FILL, SWT.TOP, true, false );
		// With SWT.WRAP and a 200 pixel width hint, the label's height comes from how many lines
		// the text wraps into, since no height hint is set.
		gd.widthHint = 200;
		label.setLayoutData( gd );
		section.setClient( label );
	}

	/**
	 * Returns false for every blueprint, scope and requirement.
	 */
	protected boolean isInterestingRequirement( LazyBlueprint blueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement ) {
		return false;
	}

	/**
	 * Left empty, since the section shows only static text.
	 */
	protected void refresh( LazyBlueprint blueprint, BlueprintAwareSectionPart.RefreshTrigger trigger, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement ) {}

}
