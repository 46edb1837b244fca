/*
 * A browser for picking software to add to a blueprint. A browse section fills the top of the
 * form, and a stack layout underneath holds three detail sections of which only one shows at a
 * time. The dialog listens to the browse section's selection and, on each change, picks a detail
 * part by the type of the first selected object. It hands that part the object, refreshes it and
 * brings it to the top. A single hyperlink replaces the usual buttons and just closes the dialog.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class AddSoftwareDialog extends FormDialog implements ISelectionChangedListener {
	private LazyBlueprint blueprint;
	private FormToolkit toolkit;
	private Composite stackComposite;
	private StackLayout stackLayout;
	
	private GettingStartedWithBrowseSectionPart gettingStartedPart;
	private NormalBrowseSelectionSectionPart normalSelectionPart;
	private SoftwareBrowseSelectionSectionPart softwareSelectionPart;
	
	public AddSoftwareDialog(
			Shell parentShell, LazyBlueprint blueprint) {
		super(parentShell);
		this.blueprint = blueprint;
		setShellStyle(18544);
	}

	protected void createFormContent(IManagedForm mform) {
		getShell().setText("Browse Software to Add");
		FormToolkit toolkit = mform.getToolkit();
		Composite body = mform.getForm().getBody();
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		body.setLayout(new GridLayout());
		
		this.toolkit = toolkit;

		BrowseSoftwareSectionPart browsePart = new BrowseSoftwareSectionPart(body, toolkit);
		GridData browsePartGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Hints give the browse tree a fixed initial size, matching the width of the detail stack
		// below.
		browsePartGD.widthHint = 357;
		browsePartGD.heightHint = 345;
		browsePart.getSection().setLayoutData(browsePartGD);
		mform.addPart(browsePart);

		stackComposite = toolkit.createComposite(body);
		GridData stackCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		stackCompositeGD.widthHint = 357;
		stackComposite.setLayoutData(stackCompositeGD);
		stackLayout = new StackLayout();
		stackLayout.marginHeight = 0;
		stackLayout.marginWidth = 0;
		// Only topControl is visible; all three detail parts stay created as children and are
		// switched rather than rebuilt.
		stackComposite.setLayout(stackLayout);
		
		gettingStartedPart = new GettingStartedWithBrowseSectionPart(stackComposite, toolkit);
		mform.addPart(gettingStartedPart);
		// The getting-started part is shown until the first selection arrives.
		stackLayout.topControl = gettingStartedPart.getSection();
		
		normalSelectionPart = new NormalBrowseSelectionSectionPart(stackComposite, toolkit); 
		mform.addPart(normalSelectionPart);
		softwareSelectionPart = new SoftwareBrowseSelectionSectionPart(stackComposite, toolkit);
		mform.addPart(softwareSelectionPart);

		// Registered before the input is set and refreshed, so selections that occur during
		// refresh reach the handler.
		browsePart.addSelectionListener(this);
		mform.setInput(blueprint);
		mform.refresh();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		if (selection.isEmpty()) {
			stackLayout.topControl = gettingStartedPart.getSection();
		} else {
			SoftwareSelectionAwareSectionPart sectionPart = null; 
			Object selectedTreeObject = selection.getFirstElement();
			// Checked before the type list, so a ClientCatalogSoftware always gets the software
			// details part.
			if(selectedTreeObject instanceof ClientCatalogSoftware) {
				sectionPart = softwareSelectionPart;
			} else if(isDisplayedInNormalDetails(selectedTreeObject)) {
				sectionPart = normalSelectionPart;
			} else {
				// We currently have no details to display
				sectionPart = gettingStartedPart;
			}
			// The part needs the new object before refresh, since refresh renders whatever
			// selection it currently holds.
			sectionPart.setCurrentSelection(selectedTreeObject);
			sectionPart.refresh();
			stackLayout.topControl = sectionPart.getSection();
		}
		// StackLayout only applies a new topControl when the composite is laid out again.
		stackComposite.layout(true);
	}
	
	/**
	 * True exactly for the seven listed types whose details the normal selection part shows.
	 */
	private boolean isDisplayedInNormalDetails(Object selectedTreeObject){
		if(selectedTreeObject instanceof LightweightTreeWrapper
				|| selectedTreeObject instanceof ClientCatalogPublicSite
				|| selectedTreeObject instanceof IInstallableUnit
				|| selectedTreeObject instanceof ClientBlueprintUpdateSite
				|| selectedTreeObject instanceof CustomUpdateSiteCategory
				|| selectedTreeObject instanceof ClientCatalogRoot
				|| selectedTreeObject instanceof ClientCatalogCategory) {
			return true;
		}
		return false;
	}

    @Override
	protected Control createButtonBar(Composite parent) {
		// a single hyperlink that closes the dialog replaces the usual buttons
		Composite buttonBar = toolkit.createComposite(parent, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		buttonBar.setLayout(new GridLayout());
		
		Hyperlink link = toolkit.createHyperlink(buttonBar, "finished adding software", SWT.NONE);
		link.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		link.addHyperlinkListener(new HyperlinkAdapter() {

			@Override
			public void linkActivated(HyperlinkEvent e) {
				close();
			}
			
		});
		return buttonBar;
	}

}
