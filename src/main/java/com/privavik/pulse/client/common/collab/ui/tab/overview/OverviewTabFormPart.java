/*
 * Builds the overview tab as two equal-width columns of form sections and chooses which summary
 * fills the top of the left column. createContents must run first. It creates a stacked area
 * holding a software summary and a product-components section, a what-next section below them on
 * the left, and updates-available and quick-add sections on the right, adding each to the managed
 * form. refresh then shows the components section when an enabled product-components extension
 * exists for the form's input blueprint, and the software summary otherwise. It skips all of this
 * when the input is the same object as on the previous call.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.common.collab.ui.tab.software.MySoftwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.software.IProductComponentsProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class OverviewTabFormPart extends ClientBlueprintTabFormPart {

	/**
	 * Stack that shows one of the two summary sections at a time inside overviewComposite.
	 */
	private StackLayout overviewStack;
	private Composite overviewComposite;
	private MySoftwareSectionPart overviewSoftware;
	private ProductComponentsSectionPart overviewComponents;

	/**
	 * Blueprint handled by the last refresh, compared by identity to skip repeated lookups.
	 */
	private LazyBlueprint lastBlueprint;

	@Override
    public void createContents(Composite parent) {
        IManagedForm managedForm = getManagedForm();
        FormToolkit toolkit = managedForm.getToolkit();

        // Two columns of equal width, so the left and right composites share the space evenly.
        GridLayout gridLayout = new GridLayout(2, true);
        gridLayout.marginHeight = 6;
        gridLayout.marginWidth = 6;
        gridLayout.verticalSpacing = 4;
        gridLayout.horizontalSpacing = 8;
        parent.setLayout(gridLayout);
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite left = toolkit.createComposite(parent);
        GridLayout leftLayout = new GridLayout(1, true);
        leftLayout.marginHeight = 0;
        leftLayout.marginWidth = 0;
        leftLayout.verticalSpacing = 4;
        leftLayout.horizontalSpacing = 4;
        left.setLayout(leftLayout);
        left.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite right = toolkit.createComposite(parent);
        GridLayout rightLayout = new GridLayout(1, true);
        rightLayout.marginHeight = 0;
        rightLayout.marginWidth = 0;
        rightLayout.verticalSpacing = 4;
        rightLayout.horizontalSpacing = 4;
        right.setLayout(rightLayout);
        right.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Both summary sections are children of this composite, and the stack layout makes only
		// its topControl visible.
		overviewComposite = toolkit.createComposite(left);
		overviewStack = new StackLayout();
		overviewStack.marginWidth = overviewStack.marginHeight = 0;
		overviewComposite.setLayout(overviewStack);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL
				| GridData.FILL_VERTICAL);
		overviewComposite.setLayoutData(layoutData);

		overviewSoftware = new MySoftwareSectionPart(overviewComposite, toolkit, "Summary of Software", false);
		// Each section is added to the managed form, which then manages it along with the form's
		// other parts.
		managedForm.addPart(overviewSoftware);
		overviewComponents = new ProductComponentsSectionPart(overviewComposite, toolkit);
		managedForm.addPart(overviewComponents);

		// The software summary is the default until refresh finds a components extension.
		overviewStack.topControl = overviewSoftware.getSection();
		
        WhatNextSectionPart whatNextSectionPart = new WhatNextSectionPart(left, toolkit, getTab().getParent());
        // No vertical grab: the section keeps its natural height, so the summary area above gets
        // the spare height of the left column.
        GridData whatNextSectionPartLayout = new GridData(SWT.FILL, SWT.FILL, true, false);
        whatNextSectionPartLayout.grabExcessHorizontalSpace = true;
        whatNextSectionPart.getSection().setLayoutData(whatNextSectionPartLayout);
        managedForm.addPart(whatNextSectionPart);
        
        UpdatesAvailableSectionPart updatesAvailableSectionPart = new UpdatesAvailableSectionPart(right, toolkit);
        // Fills the right column and takes all the spare height beyond what the quick-add section
        // below needs.
        GridData updatesAvailableSectionPartLayout = new GridData(GridData.FILL_BOTH);
        updatesAvailableSectionPartLayout.grabExcessHorizontalSpace = true;
        updatesAvailableSectionPart.getSection().setLayoutData(updatesAvailableSectionPartLayout);
        managedForm.addPart(updatesAvailableSectionPart);
        
        QuickAddPopularPluginsSectionPart quickAddPopularPluginsSectionPart = new QuickAddPopularPluginsSectionPart(right, toolkit);
        GridData quickAddPopularPluginsSectionPartLayout = new GridData(SWT.FILL, SWT.FILL, true, false);
        quickAddPopularPluginsSectionPartLayout.grabExcessHorizontalSpace = true;
        // A 180-pixel height hint with no vertical grab, so the updates section above gets the
        // rest.
        quickAddPopularPluginsSectionPartLayout.heightHint = 180;
        quickAddPopularPluginsSectionPart.getSection().setLayoutData(quickAddPopularPluginsSectionPartLayout);
        managedForm.addPart(quickAddPopularPluginsSectionPart);
    }

    /**
     * True only once createContents has built all three pieces that refresh uses.
     */
    private boolean isCreated() {
		if(overviewSoftware == null || overviewStack == null || overviewComponents == null) return false;
		return true;
	}

    /**
     * Does nothing before createContents. It returns early while the input is the same object as
     * last time, so changes inside that blueprint do not re-run the extension lookup.
     */
    public void refresh() {
    	if (!isCreated())
    		return;
		// The cast expects the form input to be a LazyBlueprint or null.
		LazyBlueprint blueprint = (LazyBlueprint)getManagedForm().getInput();
		if (blueprint == lastBlueprint) {
			return;
		}
		
		IProductComponentsProvider provider;
		try {
			provider = ProductComponentsProviderService.getEnabledExtension(blueprint);
		} catch (CoreException e) {
			Logger.getLogger(OverviewTabFormPart.class.getName()).log(
				Level.WARNING, "Unable to access product components extension",
				e);
			provider = null;
		}
		if(provider != null) {
			overviewStack.topControl = overviewComponents.getSection();
		} else {
			overviewStack.topControl = overviewSoftware.getSection();
		}
		// The composite must be laid out again for the StackLayout to show the new topControl.
		overviewComposite.layout(true);
		
		// Stored after the switch so the next refresh with the same input returns early; a null
		// input is recorded too.
		lastBlueprint = blueprint;
	}

}
