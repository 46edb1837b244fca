/*
 * Content provider that turns a LazyBlueprint into one element, the count a topic contributor
 * reports across all requirement scopes, or into no elements when that count is not positive. It
 * tells its listeners whenever the viewer's input changes. isInterestingRequirement decides which
 * requirement events concern this contributor.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.contrib.ui.blueprint.ICollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IContentProviderListener;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.INotifyingContentProvider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;

public class CollaborationTopicContributorCountContentProvider implements INotifyingContentProvider {
	
	private final ICollaborationTopicContributor contributor;
	/**
	 * A HashSet, so adding the same listener twice registers it only once, and notification order
	 * is unspecified.
	 */
	private Set<IContentProviderListener> listeners = new HashSet<IContentProviderListener>();

	public CollaborationTopicContributorCountContentProvider(ICollaborationTopicContributor contributor) {
		this.contributor = contributor;
	}
	
	public Object[] getElements(Object inputElement) {
		// A null contributor yields an empty list instead of failing.
		if (contributor == null) {
			return new Object[0];
		}
		
		if (inputElement instanceof LazyBlueprint) {
    		LazyBlueprint blueprint = (LazyBlueprint) inputElement;
    		// All scopes are passed, so the count is not limited to one scope. For example, a
    		// count of 3 becomes the single element 3. A count of 0, a negative count or any input
    		// that is not a LazyBlueprint gives no elements.
    		int count = contributor.getApplicableCount(blueprint, Arrays.asList(ClientBlueprintRequirementScope.values()));
    		if (count > 0) {
    			return new Object[]{count};
    		}
		}
		
		return new Object[0];
	}
	
	public void dispose() {
	}

	/**
	 * Each input change is passed on to the listeners together with the viewer, so they can
	 * recompute.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		fireChangeNotification(viewer);
	}

	private void fireChangeNotification(Viewer viewer) {
		if (listeners.isEmpty()) {
			return;
		}
		
		for (IContentProviderListener listener : listeners) {
			listener.contentChanged(this, viewer);
		}
	}

	public boolean isInterestingRequirement(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
		// Without a contributor, every requirement counts as interesting.
		if (contributor == null) {
			return true;
		}
		
		// A requirement is interesting when the contributor reports a count of at least one for
		// it.
		int count = contributor.getApplicableRequirementCount(requirement);
		if (count > 0) {
			return true;
		}
		return false;
	}

	public void addListener(IContentProviderListener contentProviderListener) {
		listeners.add(contentProviderListener);
	}

	public void removeListener(IContentProviderListener contentProviderListener) {
		listeners.remove(contentProviderListener);
	}
}
