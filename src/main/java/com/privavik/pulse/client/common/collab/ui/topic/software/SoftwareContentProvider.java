/*
 * Supplies a table's rows from a LazyBlueprint input, limited to the one requirement scope fixed
 * at construction. Required software is wrapped together with its blueprint through
 * LazyBlueprintRequiredSoftware.of, while related software and required capabilities pass through
 * unchanged. Every other requirement type is dropped.
 */
package com.privavik.pulse.client.common.collab.ui.topic.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IContentProviderListener;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SoftwareContentProvider implements IStructuredContentProvider {
	/**
	 * Fixed for each instance. The section part makes one provider for SHARED and one for
	 * PERSONAL.
	 */
	private ClientBlueprintRequirementScope scope;
	/**
	 * A set, so adding the same listener twice keeps one entry.
	 */
	private Set<IContentProviderListener> listeners = new HashSet<IContentProviderListener>();

	public SoftwareContentProvider(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

	public Object[] getChildren(Object parent) {
		// Any input other than a LazyBlueprint yields null rather than an empty array.
		if (parent instanceof LazyBlueprint) {
			// Rows are gathered in a HashSet, so the returned order is unspecified and
			// requirements that are equal by equals appear once.
			Set<ClientBlueprintRequirement> result = new HashSet<ClientBlueprintRequirement>();
			for (ClientBlueprintRequirement req : ((LazyBlueprint) parent)
					.getRequirementsByScope(scope)) {
				// Software is seen with its catalog entry, as the Software tab sees it, so that Share
				// and Stop Sharing move its related and implied software too.
				if (req instanceof ClientBlueprintRequiredSoftware)
					result.add(LazyBlueprintRequiredSoftware.of((LazyBlueprint) parent, (ClientBlueprintRequiredSoftware) req));
				if (req instanceof ClientBlueprintRelatedSoftware)
					result.add(req);
				if (req instanceof ClientBlueprintRequiredCapability)
					result.add(req);
			}
			return result.toArray();
		}
		return null;
	}

	public Object[] getElements(Object inputElement) {
		// Top-level rows come from the same path as getChildren, so both entry points filter the
		// same way.
		return getChildren(inputElement);
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public void addListener(IContentProviderListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IContentProviderListener listener) {
		listeners.remove(listener);
	}
}
