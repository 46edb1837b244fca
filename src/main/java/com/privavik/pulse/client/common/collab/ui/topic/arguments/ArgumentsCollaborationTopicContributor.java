/*
 * Plugs the "Launch Settings" topic into the blueprint collaboration view. It creates the section
 * part that shows the arguments and reports how many of a requirement's actions belong to this
 * topic.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ArgumentsCollaborationTopicContributor extends
		AbstractCollaborationTopicContributor {

	@Override
	public BlueprintAwareSectionPart createSectionPart(Composite parent,
			FormToolkit toolkit) {
		return new ArgumentsCollaborationSectionPart(parent, toolkit);
	}

	@Override
	public String getTopicName() {
		return "Launch Settings";
	}

	@Override
	public int getApplicableRequirementCount(ClientBlueprintRequirement req) {

		// Only touchpoint data counts; any other kind of requirement gives 0.
		if (req instanceof ClientBlueprintTouchpointData) {
			ClientBlueprintTouchpointData tpData = (ClientBlueprintTouchpointData) req;
			Set<String> selectedTPActions = new HashSet();
			SortedSet<String> phases = tpData.getPhases();
			int count = 0;
			// Action counts are summed only for phases named "configure" in any letter case, and a
			// phase with no action list is skipped. For example, configure with 3 actions and
			// unconfigure with 2 gives 3.
			for (String phase : phases) {
				List<String> actions = tpData.getActionsByPhase(phase);
				if (actions == null) {
					continue;
				}

				if (phase.equalsIgnoreCase("configure")) {
					selectedTPActions.addAll(actions);
					// The count adds list sizes, so an action listed twice is counted twice, even
					// though the set holds it once.
					count += actions.size();
				}
			}

			return count;
		}

		return 0;

	}
}
