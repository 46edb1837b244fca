/*
 * Section part that shows a fixed message in a titled section with an icon, used by the
 * invitation-resend dialog. Its controls are built right after the superclass constructor runs. It
 * follows no blueprint requirements: none is treated as interesting and refresh does nothing, so
 * the message stays as it was built.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard.dialog;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AlreadyInvitedUsersSectionPart extends
		BlueprintAwareSectionPart {
	private String message;

	public AlreadyInvitedUsersSectionPart(Composite parent,
			FormToolkit toolkit, String message) {
		// The message field is set before createControls runs because the label is created from
		// it.
		super(parent, toolkit, BlueprintAwareSectionPart.FidelityAware.FULLY_AWARE);
		this.message = message;
		createControls(toolkit);
	}

	private void createControls(FormToolkit toolkit) {
		SizzleSection section = getSection();
		section.setText("Invitation Resend");
		section.setImage(CommonCollabUIActivator
				.getImage("/icons/sections48/reSendInvite.png"));
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite client = toolkit.createComposite(getContentsParent());
		section.setClient(client);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginRight = 4;
		layout.verticalSpacing = 4;
		layout.horizontalSpacing = 4;
		if ("macosx".equals(Platform.getOS()))
			layout.verticalSpacing = 2;
		client.setLayout(layout);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Label label = toolkit.createLabel(client, message,
				SWT.WRAP);
		GridData ld = new GridData(SWT.FILL, SWT.TOP, true, true);
		// The width hint limits the wrapped label to 250 pixels, so long messages wrap onto more
		// lines instead of widening the dialog.
		ld.widthHint = 250;
		label.setLayoutData(ld);
	}

	@Override
	protected boolean isInterestingRequirement(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// Returning false for every requirement means no blueprint requirement counts as relevant
		// to this section.
		return false;
	}

	@Override
	protected void refresh(LazyBlueprint blueprint,
			RefreshTrigger refreshTrigger,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// no-op
	}
}
