/*
 * Shows the title, scaled image and shortened description of the catalog software currently
 * selected, in a single form section. The constructor derives a bold font from the parent's first
 * font entry before building contents, because createContents uses that font to size the
 * description label. dispose frees the font. refresh ignores its blueprint arguments, reads the
 * selection held by the superclass, and does nothing unless that selection is
 * ClientCatalogSoftware.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.ui.ImageServices;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SoftwareBrowseSelectionSectionPart extends
		SoftwareSelectionAwareSectionPart {

	private Label descriptionLabel;
	/**
	 * Owned by this part: it is created in the constructor and must be freed in dispose, because
	 * SWT fonts hold native resources.
	 */
	private Font boldFont;

	public SoftwareBrowseSelectionSectionPart(Composite parent,
			FormToolkit toolkit) {
		super(parent, toolkit);
		// Only the first FontData entry is used; its name and height are kept and bold is added to
		// its style bits.
		FontData fontData = parent.getFont().getFontData()[0];
		boldFont = new Font(parent.getDisplay(), fontData.getName(), fontData
				.getHeight(), fontData.getStyle() | SWT.BOLD);
		createContents(toolkit);
	}

	public void createContents(FormToolkit toolkit) {
		final SizzleSection section = getSection();
		section.setText("This will change");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/gettingstarted.png"));
		final Composite sectionClient = toolkit.createComposite(getContentsParent(), SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		sectionClient.setLayout(layout);
		sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.setClient(sectionClient);

		// raw label
		descriptionLabel = toolkit.createLabel(sectionClient, "", SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 125;
		final GC gc = new GC(getSection().getShell());
		gc.setFont(boldFont);
		// The height is fixed at three lines of the bold font, so a 16-pixel line height gives 48.
		// The GC is disposed right after measuring.
		gd.heightHint = gc.getFontMetrics().getHeight() * 3;
		gc.dispose();
		descriptionLabel.setLayoutData(gd);
	}
	
	protected boolean isInterestingRequirement(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope requirementScope,
			ClientBlueprintRequirement requirement) {
		return false;
	}
	
	protected void refresh(LazyBlueprint blueprint, BlueprintAwareSectionPart.RefreshTrigger trigger,
			ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
		if (getContentsParent().isDisposed()) {
			return;
		}
		Object object = getCurrentSelection();
		// Any other selection, including null, leaves the section showing whatever it showed
		// before.
		if( (object == null) || !(object instanceof ClientCatalogSoftware) ) return;
		ClientCatalogSoftware software = (ClientCatalogSoftware) object;
		final SizzleSection section = getSection();
		// ensureNotNull turns a null title into an empty string for setText.
		section.setText(ensureNotNull( software.getTitle()));
		section.setImage( ImageServices.createScaled( software.getImage(), 48, 48 ));
		String description = software.getDescription();
		// Descriptions over 175 characters are cut at the last space at or before index 173, and
		// "..." is added. A space at index 160 gives 160 characters plus the ellipsis.
		if ( description.length() > 175 ) {
			int cut = description.lastIndexOf( ' ', 173 );
			// no space to break at: cut inside the word
			if ( cut < 0 ) {
				// With no space at all, the cut falls at 172, so the text is 175 characters after
				// the ellipsis is added.
				cut = 172;
			}
			description = description.substring( 0, cut ) + "...";
		}
		descriptionLabel.setText( description );
		section.childrenUpdated();
		section.layout( true, true );
	}
	
	@Override
	public void dispose() {
		
		// dispose permanent font
		if( boldFont != null ) {
			boldFont.dispose();
			boldFont = null;
		}
		
		super.dispose();
		
	}
}
