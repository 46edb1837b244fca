/*
 * Contributes a "Names and Presentation" topic that builds its section part on demand and never
 * reports pending changes. The requirement count scores branding requirements only, adding one for
 * each of seven branding fields that is non-null.
 */
package com.privavik.pulse.client.common.collab.ui.topic.namesdesc;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Topic contributor used to allow customizing the name of the workspace and
 * plugin group, the title of the profile used when it is installed in Eclipse
 * and the presentation details.
 */
public class NamesAndPresentationCollaborationTopic extends
		AbstractCollaborationTopicContributor {

	public BlueprintAwareSectionPart createSectionPart(Composite parent,
			FormToolkit toolkit) {
		return new NamesAndPresentationCollaborationSectionPart( parent,
				toolkit );
	}

	public String getTopicName() {
		return "Names and Presentation";
	}

	public boolean hasPendingChanges(LazyBlueprint blueprint) {
		return false;
	}

	/**
	 * No label is given because hasPendingChanges never reports changes.
	 */
	public String getPendingChangesLabel(LazyBlueprint blueprint) {
		return null;
	}

	@Override
	public int getApplicableRequirementCount(
			ClientBlueprintRequirement requirement) {
		if ( requirement instanceof ClientBlueprintBranding ) {
			ClientBlueprintBranding branding = (ClientBlueprintBranding) requirement;
			// Example: a branding with only title and description set counts 2; with all seven
			// fields set it counts 7.
			int count = 0;
			if ( branding.getAudience() != null )
				count++;
			if ( branding.getDefaultWorkspaceDirectory() != null )
				count++;
			if ( branding.getDescription() != null )
				count++;
			if ( branding.getGroupName() != null )
				count++;
			if ( branding.getInstallDirectoryName() != null )
				count++;
			if ( branding.getTitle() != null )
				count++;
			if ( branding.getWorkspaceName() != null )
				count++;
			return count;
		}
		// Any other requirement type, and null (instanceof is false), counts zero.
		return 0;
	}
	
}
