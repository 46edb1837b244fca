/*
 * Hosts a resizable details dialog that shows one of four form section parts at a time in a stack,
 * chosen by the kind of blueprint requirement last passed to updateForRequirement.
 * createFormContent builds the stack, registers every part with the managed form, feeds them the
 * blueprint and then replays any requirement set before the dialog existed. updateForRequirement
 * gives the chosen part the requirement, refreshes it and makes its section the visible one. The
 * usual OK/Cancel buttons are replaced by a single hyperlink that closes the dialog.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;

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

public class ViewSoftwareDetailsDialog extends FormDialog {
	private LazyBlueprint blueprint;

	/**
	 * Last requirement handed to updateForRequirement; kept even before the widgets exist so
	 * createFormContent can apply it once they do.
	 */
	private ClientBlueprintRequirement currentRequirement;
	
	/**
	 * Set in createFormContent and reused by createButtonBar, which relies on JFace building the
	 * dialog area before the button bar.
	 */
	private FormToolkit toolkit;

	private Composite stackComposite;
	private StackLayout stackLayout;

	private GettingStartedWithSoftwareSectionPart gettingStartedPart;
	private CapabilitySectionPart capabilityPart;
	private SoftwareSectionPart softwarePart;
	private UpdateSiteSectionPart updateSitePart;

	/**
	 * Guards updateForRequirement against touching stackLayout and the parts while they are still
	 * null.
	 */
	private boolean dialogCreated = false;

	public ViewSoftwareDetailsDialog(Shell parentShell,
			LazyBlueprint blueprint) {
		super(parentShell);
		this.blueprint = blueprint;

		// Close box, title and resize without minimize or maximize.
		setShellStyle(SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
	}

	protected void createFormContent(IManagedForm managedForm) {
		getShell().setText("View Details");
		
		Composite parentComposite = managedForm.getForm().getBody();
		parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		parentComposite.setLayout(new GridLayout());

		// get the toolkit
		toolkit = managedForm.getToolkit();

		// stack composite
		stackComposite = toolkit.createComposite(parentComposite);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = 357;
		gridData.heightHint = 460;
		stackComposite.setLayoutData(gridData);

		stackLayout = new StackLayout();
		stackLayout.marginHeight = 0;
		stackLayout.marginWidth = 0;
		stackComposite.setLayout(stackLayout);

		gettingStartedPart = new GettingStartedWithSoftwareSectionPart(
				stackComposite, toolkit);
		managedForm.addPart(gettingStartedPart);
		// The getting-started section is shown first; the other sections stay hidden under it
		// until a requirement selects them.
		stackLayout.topControl = gettingStartedPart.getSection();
		
		capabilityPart = new CapabilitySectionPart(stackComposite, toolkit);
		managedForm.addPart(capabilityPart);

		softwarePart = new SoftwareSectionPart(stackComposite, toolkit);
		managedForm.addPart(softwarePart);
		
		updateSitePart = new UpdateSiteSectionPart(stackComposite, toolkit);
		managedForm.addPart(updateSitePart);

		// Set before the replay below so updateForRequirement does real work instead of returning
		// early.
		dialogCreated = true;

		// Every part added above receives the blueprint as input before the first refresh.
		managedForm.setInput(blueprint);
		managedForm.refresh();

		// Applies a requirement stored by a call made before the dialog was opened; with none
		// stored, the getting-started section stays on top.
		updateForRequirement(currentRequirement);
	}
	
	public void updateForRequirement(ClientBlueprintRequirement requirement) {
		this.currentRequirement = requirement;

		// Before creation only the requirement is stored, to be shown by createFormContent.
		if (!dialogCreated)
			return;

		if (this.currentRequirement == null) {
			stackLayout.topControl = gettingStartedPart.getSection();

		} else {
			SoftwareSelectionAwareSectionPart part = null;
			// Picks the section by the requirement's runtime type; any unknown requirement type
			// falls back to the getting-started part, which still receives it as its selection.
			if (this.currentRequirement instanceof ClientBlueprintRequiredSoftware) {
				part = softwarePart;
			} else if (this.currentRequirement instanceof ClientBlueprintRequiredCapability) {
				part = capabilityPart;
			} else if (this.currentRequirement instanceof ClientBlueprintUpdateSite) {
				part = updateSitePart;
			} else {
				part = gettingStartedPart;
			}

			// The selection is set before refresh so the part redraws from the new requirement.
			part.setCurrentSelection(this.currentRequirement);
			part.refresh();
			stackLayout.topControl = part.getSection();
		}
		// StackLayout shows a new topControl only after the composite is laid out again.
		stackComposite.layout(true);
	}

	protected Control createButtonBar(Composite parent) {
		// Create the composite for the button
		Composite buttonBar = toolkit.createComposite(parent, SWT.NONE);

		// Add data to the buttonBar
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		buttonBar.setLayoutData(gridData);

		// Two columns are declared, but only the hyperlink is placed; it is pushed to the trailing
		// edge by its own layout data.
		GridLayout layout = new GridLayout(2, false);
		buttonBar.setLayout(layout);

		// Create the link to close the form
		Hyperlink closeHyperlink = toolkit.createHyperlink(buttonBar,
				"finished viewing details", SWT.NONE);
		closeHyperlink.setLayoutData(new GridData(SWT.END,
				SWT.CENTER, true, false));
		closeHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				close();
			}
		});
		return buttonBar;
	}
}
