/*
 * Shows a fixed label in its section that tells the user to pick an item in the tree above and use
 * the toolbar actions to add software or an update site. It fits the
 * SoftwareSelectionAwareSectionPart hooks but declines every requirement and leaves its refresh
 * hook empty. So the text set in createContents is the only content the section ever has.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class GettingStartedWithBrowseSectionPart extends
		SoftwareSelectionAwareSectionPart {

	public GettingStartedWithBrowseSectionPart( Composite parent, FormToolkit toolkit ) {
		super( parent, toolkit );
		
		createContents(toolkit);
	}
	
	public void createContents( FormToolkit toolkit ) {
		SizzleSection section = getSection();
		section.setText( "Getting Started with Browse Software");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/gettingstarted.png"));
		
		Label label = toolkit.createLabel( 
				getContentsParent(), 
				"Choose one of the items in the tree above to view details.  Use the actions in the toolbar to add software or an update site to the profile.", 
				SWT.WRAP );
		GridData gd = new GridData( SWT.FILL, SWT.TOP, true, false );
		gd.widthHint = 200;
		// The GC only supplies a line height for three lines of wrapped text. At 15 pixels that is
		// a 45 pixel height hint at the 200 pixel width hint. The GC is disposed once the label is
		// the section's client.
		GC gc = new GC(getSection().getShell());
		gd.heightHint = gc.getFontMetrics().getHeight() * 3;
		label.setLayoutData( gd );
		section.setClient( label );
		gc.dispose();
	}

	/**
	 * Returns false for every blueprint, scope and requirement.
	 */
	protected boolean isInterestingRequirement( LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement ) {
		return false;
	}

	/**
	 * Left empty, since nothing in this section depends on the blueprint or requirement.
	 */
	protected void refresh( LazyBlueprint blueprint, BlueprintAwareSectionPart.RefreshTrigger trigger,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement ) {
	}

}
