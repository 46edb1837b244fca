/*
 * Builds the software tab as two equal-width columns and switches the detail pane on the left to
 * match what is selected in the browse tree. The left column holds the browse section above a
 * stacked pane with three detail sections, and the right column holds the user's software list
 * above a fixed-height updates section. Every section is added to the managed form. The form part
 * listens to the browse section, and on each change it picks a detail section by the type of the
 * first selected element. It passes that element to the section, refreshes it and brings it to the
 * top of the stack. createContents must run before any selection event, because selectionChanged
 * uses the stack fields it sets.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogPublicSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SoftwareTabFormPart extends ClientBlueprintTabFormPart
        implements ISelectionChangedListener {
    private Composite stackComposite;
    private StackLayout stackLayout;
    private GettingStartedWithBrowseSectionPart gettingStartedPart;
    private NormalBrowseSelectionSectionPart normalSelectionPart;
    private SoftwareBrowseSelectionSectionPart softwareSelectionPart;

    @Override
    public void createContents(Composite parent) {
        IManagedForm mform = getManagedForm();
        FormToolkit toolkit = mform.getToolkit();

        // The second argument makes both columns equal width, so browsing and the user's software
        // each get half the tab.
        GridLayout gl = new GridLayout(2, true);
        gl.marginWidth = 6;
        gl.marginHeight = 6;
        gl.verticalSpacing = 4;
        gl.horizontalSpacing = 8;
        parent.setLayout(gl);
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite leftComposite = toolkit.createComposite(parent);
        gl = new GridLayout(1, true);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.verticalSpacing = 4;
        gl.horizontalSpacing = 4;
        leftComposite.setLayout(gl);
        leftComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite rightComposite = toolkit.createComposite(parent);
        gl = new GridLayout(1, true);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.verticalSpacing = 4;
        gl.horizontalSpacing = 4;
        rightComposite.setLayout(gl);
        rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final BrowseSoftwareSectionPart browseSectionPart = new BrowseSoftwareSectionPart(
                leftComposite, toolkit);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        browseSectionPart.getSection().setLayoutData(gd);
        mform.addPart(browseSectionPart);

        // pane to switch
        stackComposite = toolkit.createComposite(leftComposite);
        // The stack grabs horizontal space but not vertical space, so any extra height goes to the
        // browse section above it.
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        stackComposite.setLayoutData(gd);
        stackLayout = new StackLayout();
        stackLayout.marginHeight = 0;
        stackLayout.marginWidth = 0;
        stackComposite.setLayout(stackLayout);

        // add the text with getting started info
        gettingStartedPart = new GettingStartedWithBrowseSectionPart(stackComposite,toolkit);
        mform.addPart(gettingStartedPart);
        // The getting started section is shown at first; the other two detail sections sit hidden
        // in the same stack until a selection calls for them.
        stackLayout.topControl = gettingStartedPart.getSection();

        normalSelectionPart = new NormalBrowseSelectionSectionPart(stackComposite,toolkit);
        mform.addPart(normalSelectionPart);

        softwareSelectionPart = new SoftwareBrowseSelectionSectionPart(stackComposite,toolkit);
        mform.addPart(softwareSelectionPart);

        // setup details listener
        browseSectionPart.addSelectionListener(this);

        MySoftwareSectionPart mySoftwareSectionPart = new MySoftwareSectionPart(rightComposite, toolkit, "My Software",true);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        mySoftwareSectionPart.getSection().setLayoutData(gd);
        mform.addPart(mySoftwareSectionPart);

        AvailableSoftwareUpdatesSectionPart availableUpdatesPart = new AvailableSoftwareUpdatesSectionPart(rightComposite,  toolkit);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        // A fixed 150-pixel height with no vertical grab leaves all the remaining right-column
        // height to My Software.
        gd.heightHint = 150;
        availableUpdatesPart.getSection().setLayoutData(gd);
        mform.addPart(availableUpdatesPart);
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        // The cast assumes the browse section only fires structured selections; any other
        // selection type would throw a ClassCastException here.
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        if (selection.isEmpty()) {
            stackLayout.topControl = gettingStartedPart.getSection();
        } else {
            // Only the first element of a multi-selection decides which detail section appears.
            Object selected = selection.getFirstElement();

            SoftwareSelectionAwareSectionPart selectionPart = null;
            if (selected instanceof ClientCatalogSoftware) {
                selectionPart = softwareSelectionPart;
            } else if (isDisplayedInNormalDetails(selected)) {
                selectionPart = normalSelectionPart;
            } else {
                // any other selection falls back to the getting started info
                selectionPart = gettingStartedPart;
            }
            // The selection is set before refresh so the section redraws for the new element, and
            // only then is it raised to the top.
            selectionPart.setCurrentSelection(selected);
            selectionPart.refresh();
            stackLayout.topControl = selectionPart.getSection();
        }
        // A StackLayout only shows a new topControl after the composite is laid out again; without
        // this the old section would stay visible.
        stackComposite.layout(true);
    }

    /**
     * Returns true for exactly the seven listed types and false for anything else, including null,
     * since instanceof is false for null.
     */
    private boolean isDisplayedInNormalDetails(Object selected) {
        if (selected instanceof LightweightTreeWrapper) {
            return true;
        } else if (selected instanceof ClientCatalogPublicSite) {
            return true;
        } else if (selected instanceof IInstallableUnit) {
            return true;
        } else if (selected instanceof ClientBlueprintUpdateSite) {
            return true;
        } else if (selected instanceof CustomUpdateSiteCategory) {
            return true;
        } else if (selected instanceof ClientCatalogRoot) {
            return true;
        } else if (selected instanceof ClientCatalogCategory) {
            return true;
        }
        return false;
    }
}
