/*
 * Contributes the Software collaboration topic: it names the topic, creates the
 * SoftwareCollaborationSectionPart that shows it, counts which blueprint requirements belong to it
 * and supplies one label provider for listing them.
 */
package com.privavik.pulse.client.common.collab.ui.topic.software;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ICollaborationTopicContributor;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SoftwareCollaborationTopic extends
		AbstractCollaborationTopicContributor implements
		ICollaborationTopicContributor {
	/**
	 * Created on the first call to getTableLabelProvider and then returned to every later caller.
	 */
	private SoftwareLabelProvider softwareLabelProvider;

	public BlueprintAwareSectionPart createSectionPart(Composite sectionParent,
			FormToolkit toolkit) {
		return new SoftwareCollaborationSectionPart(sectionParent, toolkit);
	}

	public String getTopicName() {
		return "Software";
	}

	/**
	 * Each required or related software counts as one. A required capability counts as one only in
	 * the installable-unit ID namespace, so a capability in any other namespace counts 0, as does
	 * any other requirement type.
	 */
	public int getApplicableRequirementCount(ClientBlueprintRequirement req) {
		if (req instanceof ClientBlueprintRequiredSoftware)
			return 1;
		if (req instanceof ClientBlueprintRelatedSoftware)
			return 1;
		if (req instanceof ClientBlueprintRequiredCapability) {
			ClientBlueprintRequiredCapability cap = (ClientBlueprintRequiredCapability) req;
			if (IInstallableUnit.NAMESPACE_IU_ID.equals(cap.getNamespace()))
				return 1;
		}
		return 0;
	}

	public ITableLabelProvider getTableLabelProvider() {
		if (softwareLabelProvider == null)
			softwareLabelProvider = new SoftwareLabelProvider();
		return softwareLabelProvider;
	}
}
