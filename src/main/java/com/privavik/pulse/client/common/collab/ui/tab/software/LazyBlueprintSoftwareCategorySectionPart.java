/*
 * Shows an explanatory panel for whichever software category level is selected. The constructor
 * builds the section with a placeholder title, image and wrapping label. refresh then swaps in the
 * image and help text for the selected category's scope (BASE, SHARED or PERSONAL). refresh only
 * does anything when the current selection is a LazyBlueprintSoftwareCategory.
 * isInterestingRequirement rejects every requirement.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintSoftwareCategory;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class LazyBlueprintSoftwareCategorySectionPart extends
		SoftwareSelectionAwareSectionPart {

	
	/**
	 * The section's only client widget. refresh rewrites its text, so it must already exist when
	 * refresh runs.
	 */
	private Label note;

	public LazyBlueprintSoftwareCategorySectionPart(Composite parent,
			FormToolkit toolkit) {
		super(parent, toolkit);
		// Built from the constructor so that the note label exists before any refresh call can
		// write to it.
		createContents(toolkit);
	}

	public void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();
		section.setText("Should change");
		section.setImage(CommonCollabUIActivator
				.getImage("/icons/sections48/gettingstarted.png"));
		
		// SWT.WRAP lets the long help paragraphs set in refresh break across lines rather than run
		// on one line.
		note = toolkit.createLabel(getContentsParent(),
				"This will change",
				SWT.WRAP);

		// The label becomes the section body. The cast on the next line assumes the label's layout
		// data is a GridData, and would throw otherwise. The 200-pixel width hint gives the
		// wrapping label a fixed preferred width, so the text wraps inside it.
		section.setClient(note);
		((GridData)note.getLayoutData()).widthHint = 200;
	}
	
	
	/**
	 * Returns false for every blueprint, scope and requirement, whatever their values.
	 */
	@Override
	protected boolean isInterestingRequirement(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		return false;
	}

	@Override
	protected void refresh(LazyBlueprint blueprint, BlueprintAwareSectionPart.RefreshTrigger trigger, 
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		
		
		// Any selection that is not a software category leaves the title, image and text exactly
		// as they were.
		Object selection = getCurrentSelection();
		if (selection instanceof LazyBlueprintSoftwareCategory) {
			LazyBlueprintSoftwareCategory category = (LazyBlueprintSoftwareCategory)selection;
			// Start as null and empty, so a scope matching none of the three cases below clears
			// both the image and the note text.
			Image image = null;
			StringBuffer text = new StringBuffer();
			switch (category.getScope()) {
			case BASE:
				image = CommonCollabUIActivator
					.getImage("/icons/sections48/base-level.png");
				text.append("Base software is software added by Pulse administrators.  ");
				text.append("This encompasses the basic functionality provided by the profile ");
				text.append("and serves as the basis for any customizations made by users.");
				// A blank line between paragraphs, shown as such because the label wraps.
				text.append("\n\n");
				text.append("Users cannot make changes to base software but are free ");
				text.append("to look at the details.");
				break;
			case SHARED:
				image = CommonCollabUIActivator
					.getImage("/icons/sections48/shared-level.png");
				text.append("Shared software is software shared with everyone this profile ");
				text.append("has been share with.  ");
				text.append("Users with the proper premissions can make changes to the software ");
				text.append("here; others can only look at the details.");
				text.append("\n\n");
				text.append("To share software, select the personal software ");
				text.append("from the tree on the left and either click the Share toolbar ");
				text.append("button or drag it to the Shared software section.");
				text.append("\n\n");
				text.append("To stop sharing software, select the shared software ");
				text.append("from the tree on the left and either click the Stop Sharing ");
				text.append("toolbar button or drag it to the Personal software section.");
				text.append("\n\n");
				text.append("If you stop sharing the profile, all shared software will ");
				text.append("automatically become personal software.");
				break;
			case PERSONAL:
				image = CommonCollabUIActivator
					.getImage("/icons/sections48/personal-level.png");
				text.append("Personal software is software added by you.  You have complete ");
				text.append("control over the software at this level.");
				text.append("\n\n");
				text.append("To share software, make sure the profile is shared and ");
				text.append("then select the personal software ");
				text.append("from the tree on the left and either click the Share toolbar ");
				text.append("button or drag it to the Shared software section.");
				text.append("\n\n");
				text.append("To stop sharing software, select the shared software ");
				text.append("from the tree on the left and either click the Stop Sharing ");
				text.append("toolbar button or drag it to the Personal software section.");
				break;
			}
			// After the new text is set, the section is told its children changed and is laid out
			// again. This lets it resize to fit text that may be much longer or shorter than
			// before.
			SizzleSection section = getSection();
			section.setText("Temp title");
			section.setImage(image);
			note.setText(text.toString());
			section.childrenUpdated();
			section.layout(true, true);
		}
	}
	
}
