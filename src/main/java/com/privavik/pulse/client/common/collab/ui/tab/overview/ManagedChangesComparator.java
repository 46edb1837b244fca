/*
 * Orders rows of the managed-changes table by category, so uncategorised elements come first,
 * software requirements second and touchpoint data last; ViewerComparator compares labels only
 * within the same category.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;

import org.eclipse.jface.viewers.ViewerComparator;

public class ManagedChangesComparator extends ViewerComparator {

	@Override
	public int category(Object element) {
		if (isSoftwareRequirement(element)) {
			return 1;
		} else if (element instanceof ClientBlueprintTouchpointData) {
			return 2;
		}
		return 0;
	}

	private boolean isSoftwareRequirement(Object element) {
		if (element instanceof ClientBlueprintRequiredSoftware) {
			return true;
		}
		if (element instanceof ClientBlueprintRelatedSoftware) {
			return true;
		}
		if (element instanceof ClientBlueprintRequiredCapability) {
			// A required capability counts as software only when its namespace is the p2
			// installable-unit namespace; a capability in any other namespace falls to category 0.
			if ("org.eclipse.equinox.p2.iu"
					.equals(((ClientBlueprintRequiredCapability) element)
							.getNamespace())) {
				return true;
			}
		}
		return false;
	}
}
