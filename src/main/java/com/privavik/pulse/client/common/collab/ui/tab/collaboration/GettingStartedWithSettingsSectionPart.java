/*
 * Shows a fixed help section telling the user to pick one of the collaboration areas above, and
 * that changes are shared with others once Apply Updates is clicked. The constructor builds the
 * widgets at once. The blueprint hooks do nothing: no requirement counts as interesting and
 * refresh ignores every call, so the text never changes.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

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

public class GettingStartedWithSettingsSectionPart extends
		BlueprintAwareSectionPart {

	public GettingStartedWithSettingsSectionPart(Composite container,
			FormToolkit toolkit) {
		// The base part is created FULLY_AWARE, and the contents are built straight after it, so
		// getSection and getContentsParent already refer to the constructed base part.
		super(container, toolkit, FidelityAware.FULLY_AWARE);
		createContents(toolkit);
	}

	public void createContents(FormToolkit toolkit) {
		
		SizzleSection section = getSection();
		
		section.setText("Getting Started with Settings");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/gettingstarted.png"));
		
		String message = "Choose from one of the above collaboration areas to tailor how you are collaborating with other users and systems.  Changes will be saved and made available for others once you click Apply Updates.";
		Label label = toolkit.createLabel(getContentsParent(), message, SWT.WRAP);
		
		// The label fills horizontally and grabs extra width but not height. The width hint of 200
		// gives the wrapping label a preferred width, so the SWT.WRAP text wraps instead of asking
		// for one long line.
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.widthHint = 200;
		label.setLayoutData(gd);
		
		// The wrapped label itself is the whole client of the section.
		section.setClient( label );

	}

	@Override
	protected void refresh(LazyBlueprint blueprint, RefreshTrigger trigger,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement req) {
		//ignore
		
	}

	@Override
	protected boolean isInterestingRequirement(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope, ClientBlueprintRequirement req) {
		// Returning false means no blueprint requirement change is treated as relevant, so refresh
		// has nothing to react to.
		return false;
	}

}
