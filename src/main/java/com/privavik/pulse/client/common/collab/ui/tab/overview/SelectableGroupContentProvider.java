/*
 * Supplies the items of one pending-changes group, chosen by its id, from a LazyBlueprint input to
 * a JFace structured viewer, and keeps that viewer's rows and check marks in step with the
 * blueprint. When the input changes, the provider moves its blueprint listener to the new
 * blueprint and schedules an initial refresh. Listener events are turned into refreshes and
 * check-state updates on the SWT UI thread through Display.asyncExec. The provider also builds the
 * presentation definition for its group.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.common.collab.ui.tab.software.SoftwareUpdatesLabelProvider;
import com.privavik.pulse.client.contrib.ui.blueprint.CollaborationTopicContributorService;
import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.IUserSelectableCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.PendingChangesPresentationDefinition;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.CheckboxTitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.SingleCheckboxTitledTableViewer;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class SelectableGroupContentProvider implements IStructuredContentProvider {
	/**
	 * One shared zero-length array, returned whenever there is nothing to show.
	 */
	private static final Object[] EMPTY_CONTENTS = new Object[0];
	private final String groupId;
	private Viewer viewer;
	private LazyBlueprint blueprint;
	/**
	 * Structural, state and requirement events refresh the whole viewer, while the two selection
	 * events are dropped unless they belong to this provider's group.
	 */
	private ILazyBlueprintListener blueprintListener = new ILazyBlueprintListener() {
		public void lazyBlueprintStructuralChange(LazyBlueprint lazyBlueprint) {
			refreshViewer();
		}
		public void lazyBlueprintStateChange(LazyBlueprint lazyBlueprint) {
			refreshViewer();
		}
		public void lazyBlueprintSelectItemsUpdatedForGroup(LazyBlueprint lazyBlueprint, ClientBlueprintSelectableGroup group) {
			if (!group.getGroupID().equals(groupId)) return;
			refreshAndUpdateCheckState(group, null);
		}
		public void lazyBlueprintSelectItemChanged(LazyBlueprint lazyBlueprint, ClientBlueprintSelectableItem item) {
			if (!item.getGroup().getGroupID().equals(groupId)) return;
			refreshAndUpdateCheckState(null, item);
		}
		public void lazyBlueprintRequirementRemoved(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
			refreshViewer();
		}
		public void lazyBlueprintRequirementChanged(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
			refreshViewer();
		}
		public void lazyBlueprintRequirementAdded(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
			refreshViewer();
		}
	};

	public SelectableGroupContentProvider(String groupId) {
		this.groupId = groupId;
	}
	
	/**
	 * Either argument may be null, and each non-null one schedules its own UI-thread task. The
	 * shown callers pass exactly one of them.
	 */
	protected void refreshAndUpdateCheckState(final ClientBlueprintSelectableGroup group, final ClientBlueprintSelectableItem item) {
		if (group != null) {
			Display display = getDisplay();
			if (display != null) {
				display.asyncExec(new Runnable() {
					public void run() {
						// The viewer can be disposed between scheduling and running, so both the
						// viewer and its control are checked again here.
						if (viewer == null)
							return;
						Control control = viewer.getControl();
						if (control == null || control.isDisposed())
							return;
						viewer.refresh();
						// The titled wrapper is looked up through the "titled.viewer" data key on
						// the parent of the table control. The two instanceof checks are
						// independent of each other.
						Object titledViewer = control.getParent().getData("titled.viewer");
						if (titledViewer instanceof SingleCheckboxTitledTableViewer)
							((SingleCheckboxTitledTableViewer)titledViewer).setChecked(group.getState() == ClientBlueprintSelectableGroup.GroupState.SELECTED);
						if (titledViewer instanceof CheckboxTitledTableViewer) {
							CheckboxTitledTableViewer checkboxViewer = (CheckboxTitledTableViewer) titledViewer;
							// Example: a group holding item A SELECTED and item B in any other
							// state leaves only A checked.
							List<ClientBlueprintSelectableItem> checked = new ArrayList<ClientBlueprintSelectableItem>();
							if (group.getItems() != null) {
								for (ClientBlueprintSelectableItem item : (Collection<ClientBlueprintSelectableItem>) (Collection) group.getItems())
									if (item.getState() == ClientBlueprintSelectableItem.ItemState.SELECTED)
										checked.add(item);
							}
							checkboxViewer.setCheckedElements(checked.toArray());
						}
					}
				});
			}
		}
		// A single item's check mark is updated in place without a refresh, and only when the
		// viewer is a CheckboxTableViewer.
		if (item != null && viewer instanceof CheckboxTableViewer) {
			final CheckboxTableViewer tableViewer = (CheckboxTableViewer) viewer;
			Display display = getDisplay();
			if (display == null)
				return;
			display.asyncExec(new Runnable() {
				public void run() {
					Control control = tableViewer.getControl();
					if (control == null || control.isDisposed())
						return;
					tableViewer.setChecked(item, item.getState() == ClientBlueprintSelectableItem.ItemState.SELECTED);
				}
			});
		}
	}
	
	protected void refreshViewer() {
		Display display = getDisplay();
		if (display == null)
			return;
		display.asyncExec(new Runnable() {
			public void run() {
				if (viewer == null)
					return;
				Control control = viewer.getControl();
				if (control == null || control.isDisposed())
					return;
				viewer.refresh();
			}
		});
	}

	/**
	 * Returns null when there is no viewer yet, when its control is missing or disposed, or when
	 * the display is disposed; callers then schedule nothing.
	 */
	private Display getDisplay() {
		if (viewer == null)
			return null;
		Control control = viewer.getControl();
		if (control == null || control.isDisposed())
			return null;
		Display display = control.getDisplay();
		if (display == null || display.isDisposed())
			return null;
		return display;
	}

	/**
	 * Yields the items of the group whose id matches groupId. The shared empty array is returned
	 * for a non-blueprint input, a missing group or a null item collection.
	 */
	public Object[] getElements(Object inputElement) {
		if (!(inputElement instanceof LazyBlueprint))
			return EMPTY_CONTENTS;
		ClientBlueprintSelectableGroup group = ((LazyBlueprint)inputElement).getTransientContext().getPendingChanges().getGroup(groupId);
		if (group == null)
			return EMPTY_CONTENTS;
		if (group.getItems() == null)
			return EMPTY_CONTENTS;
		return group.getItems().toArray();
	}

	public void dispose() {
		
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The viewer is stored first, because getDisplay, which refreshAndUpdateCheckState uses on
		// the next lines, reads this field.
		this.viewer = viewer; 
		// The listener is detached from the old blueprint so its events no longer reach this
		// viewer.
		if (this.blueprint != null)
			this.blueprint.removeListener(blueprintListener);
		// for safety, check that the newInput isn't an arbitrary object
		if (newInput instanceof LazyBlueprint) {
			this.blueprint = (LazyBlueprint) newInput;
			((LazyBlueprint) newInput).addListener(blueprintListener);
			ClientBlueprintSelectableGroup group = ((LazyBlueprint)newInput).getTransientContext().getPendingChanges().getGroup(groupId);
			// The group may be null here, and in that case no task is scheduled.
			refreshAndUpdateCheckState(group, null);
		}
	}

	public PendingChangesPresentationDefinition getPresentationDefinition() {
		// The "software.updates" group gets a fixed definition. Every other id is resolved through
		// the contributor service.
		if (groupId.equals("software.updates")) {
			PendingChangesPresentationDefinition providers = new PendingChangesPresentationDefinition();
			providers.detailsText = "Available software updates:";
			providers.labelProvider = new SoftwareUpdatesLabelProvider();
			providers.singleItemPattern = "Update {0} software version; {1} excluded";
			providers.multiItemPattern = "Update {0} software versions; {1} excluded";
			providers.summaryDescription = "Use details to view available software updates.";
			return providers;
		}
		
		IUserSelectableCollaborationTopicContributor contributor;
		try {
			contributor = (IUserSelectableCollaborationTopicContributor) CollaborationTopicContributorService
					.getCollaborationTopicContributor(groupId);
		} catch (CoreException e) {
			// If the contributor lookup fails, a default definition is returned rather than an
			// error.
			return new PendingChangesPresentationDefinition();
		}
		return contributor.getPresentation();
	}
}
