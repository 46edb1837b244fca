/*
 * Feeds a table with the pending changes of one selectable group of a LazyBlueprint and keeps the
 * table in step with that blueprint. inputChanged moves a listener from the old blueprint to the
 * new one. Requirement added, changed and removed events ask the pending changes to rebuild this
 * group. Structure, state and selection events queue a viewer refresh and checkbox updates on the
 * UI thread through Display.asyncExec. getElements reads the group's dynamic content and collapses
 * pairs of similar requirement diffs into one update entry.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.CheckboxTitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.SingleCheckboxTitledTableViewer;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintRequirementFacade;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ManagedChangesContentProvider implements
        IStructuredContentProvider {

    /**
     * Shared empty result, returned when the input is not a blueprint or the group has no dynamic
     * content.
     */
    private static final Object[] NO_ELEMENTS = new Object[0];

    /**
     * ID of the one pending-changes group this provider shows; selection events for other groups
     * are ignored, and requirement events rebuild only this group.
     */
    private final String groupId;
    /**
     * Blueprint the listener is registered on, kept so inputChanged can detach it before attaching
     * to the next input; null when the input is not a LazyBlueprint and after dispose.
     */
    private volatile LazyBlueprint blueprint;
    /**
     * Viewer from the last inputChanged; the queued runnables read this field when they run, so a
     * null here makes them return early.
     */
    private Viewer viewer;

    /**
     * Requirement events do not touch the viewer directly; they only ask the blueprint's pending
     * changes to rebuild this group.
     */
    private ILazyBlueprintListener blueprintListener = new ILazyBlueprintListener() {

        public void lazyBlueprintStructuralChange(LazyBlueprint blueprint) {
            refreshViewer();
        }

        public void lazyBlueprintStateChange(LazyBlueprint blueprint) {
            refreshViewer();
        }

        public void lazyBlueprintSelectItemsUpdatedForGroup(
                LazyBlueprint blueprint, ClientBlueprintSelectableGroup group) {
            // Events for other groups are dropped, so this table reacts only to its own group.
            if (!group.getGroupID().equals(groupId))
                return;
            refreshViewer();
            // A null item limits the work to the group-wide checkbox update.
            updateCheckboxState(group, null);
        }

        public void lazyBlueprintSelectItemChanged(LazyBlueprint blueprint,
                ClientBlueprintSelectableItem item) {
            if (!item.getGroup().getGroupID().equals(groupId))
                return;
            refreshViewer();
            // A null group limits the work to this single item's checkbox.
            updateCheckboxState(null, item);
        }

        public void lazyBlueprintRequirementRemoved(LazyBlueprint blueprint,
                ClientBlueprintRequirementScope scope,
                ClientBlueprintRequirement requirement) {
            blueprint.getTransientContext().getPendingChanges()
                    .refreshGroup(blueprint, groupId);
        }

        public void lazyBlueprintRequirementChanged(LazyBlueprint blueprint,
                ClientBlueprintRequirementScope scope,
                ClientBlueprintRequirement requirement) {
            blueprint.getTransientContext().getPendingChanges()
                    .refreshGroup(blueprint, groupId);
        }

        public void lazyBlueprintRequirementAdded(LazyBlueprint blueprint,
                ClientBlueprintRequirementScope scope,
                ClientBlueprintRequirement requirement) {
            blueprint.getTransientContext().getPendingChanges()
                    .refreshGroup(blueprint, groupId);
        }
    };

	/**
	 * The group ID is fixed for the provider's life, so one instance always shows the same group.
	 */
	public ManagedChangesContentProvider(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * Any input other than a LazyBlueprint yields no rows. Otherwise the rows are the group's
	 * dynamic content with similar requirement diffs merged, returned as an array in HashSet
	 * order, so the order is not fixed.
	 */
	public Object[] getElements(Object inputElement) {
		if(!(inputElement instanceof LazyBlueprint)) return NO_ELEMENTS;
		LazyBlueprint blueprint = (LazyBlueprint)inputElement;
		
        Set<Object> dynamicContent = blueprint.getTransientContext().getPendingChanges()
                .getDynamicContent(getGroup(blueprint));

        // A null set means no rows rather than an error.
        if (dynamicContent == null)
            return NO_ELEMENTS;

        Set<Object> mergedRequirements = mergeSimilarRequirements(dynamicContent);

        return mergedRequirements.toArray();
    }

	/**
	 * Walks the content once. Items that are not diff entries are kept as they are, and diff
	 * entries are bucketed by the concrete class of their requirement, with facades unwrapped.
	 * When a diff's requirement is similar to an earlier entry in its bucket, both give way to one
	 * UPDATE entry. For example, an ADDITION of requirement A and a later REMOVAL of a similar
	 * requirement B become a single UPDATE built on A.
	 */
	private Set<Object> mergeSimilarRequirements(Set<Object> dynamicContent) {
		Set<Object> result = new HashSet<Object>(dynamicContent.size());
		Map<Class<? extends ClientBlueprintRequirement>,Set<ClientBlueprintDiffEntry>> classMap = new HashMap<Class<? extends ClientBlueprintRequirement>, Set<ClientBlueprintDiffEntry>>();
		// The label lets the inner bucket loop move straight on to the next content element once
		// the current diff is placed.
		elementLoop:
		for (Object candidate : dynamicContent) {
			if(!(candidate instanceof ClientBlueprintDiffEntry)) {
				result.add(candidate);
			} else {
				ClientBlueprintDiffEntry diff = (ClientBlueprintDiffEntry)candidate;
				ClientBlueprintRequirement req = diff.getRequirement();
				
				// Facades are unwrapped so that a facade and the requirement it wraps share a
				// bucket.
				Class<? extends ClientBlueprintRequirement> reqClass = getClass(req);
				Set<ClientBlueprintDiffEntry> bucket = classMap.get(reqClass);
				
				// The first diff of a class starts its bucket and is shown as is. It is the only
				// entry ever put in that bucket, because later diffs of the class go only into the
				// result.
				if(bucket == null) {
					Set<ClientBlueprintDiffEntry> newBucket = new HashSet<ClientBlueprintDiffEntry>();
					classMap.put(reqClass, newBucket);
					newBucket.add(diff);
					result.add(diff);
					continue elementLoop;
				}
				
				for(ClientBlueprintDiffEntry other : bucket) {
					if(req.isSimilarTo(other.getRequirement())) {
						// The earlier entry leaves the result and the current diff is never added,
						// so the pair shows as one row.
						result.remove(other);
						// If the earlier entry is the ADDITION, its requirement is the base.
						// Otherwise the current requirement is used, e.g. an earlier REMOVAL
						// followed by a current ADDITION also uses the current one.
						ClientBlueprintRequirement baseRequirement =
								(ClientBlueprintDiffEntry.Operation.ADDITION == other.getOperaton() ? 
										other.getRequirement() : req);
						ClientBlueprintDiffEntry updateDiff = new ClientBlueprintDiffEntry(
								ClientBlueprintDiffEntry.Operation.UPDATE,
								baseRequirement);
						result.add(updateDiff);
						continue elementLoop;
					}
				}
				
				// not similar to any entry of the same class
				result.add(candidate);
			}
		}
		return result;
	}

	/**
	 * Key for the buckets: the wrapped requirement's runtime class for a facade, otherwise the
	 * requirement's own runtime class.
	 */
	private Class<? extends ClientBlueprintRequirement> getClass(ClientBlueprintRequirement req) {
		if(req instanceof IClientBlueprintRequirementFacade) {
			return ((IClientBlueprintRequirementFacade)req).getActualRequirement().getClass();
		}
		return req.getClass();
	}

	/**
	 * Looks the group up by this provider's ID in the blueprint's pending changes; getElements
	 * passes the result straight to getDynamicContent.
	 */
	private ClientBlueprintSelectableGroup getGroup(LazyBlueprint blueprint) {
		return blueprint.getTransientContext().getPendingChanges()
				.getGroup(groupId);
	}

	/**
	 * Clearing viewer makes the runnables queued by refreshViewer and by the group branch of
	 * updateCheckboxState return without touching the table.
	 */
	public void dispose() {
		viewer = null;
		blueprint = null;
	}

	/**
	 * Detaches from the previous blueprint before attaching to the new one, so at most one
	 * blueprint notifies this provider at a time. A non-blueprint input leaves it listening to
	 * none.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = viewer;
        
		if (blueprint != null) {
            blueprint.removeListener(blueprintListener);
        }

        if (newInput instanceof LazyBlueprint) {
            blueprint = (LazyBlueprint) newInput;
            blueprint.addListener(blueprintListener);
        } else
            blueprint = null;
	}
	/**
	 * asyncExec runs the refresh later on the display's UI thread, so this method can be called
	 * from the listener whatever thread delivers the event.
	 */
	protected void refreshViewer() {
		Display display = getDisplay();
		if (display == null)
			return;
		display.asyncExec(new Runnable() {
			public void run() {
				// The viewer and its control are checked again because they may be gone by the
				// time the runnable runs.
				if (viewer == null)
					return;
				Control control = viewer.getControl();
				if (control == null || control.isDisposed())
					return;

				if (viewer != null && viewer.getInput() != null)
					viewer.refresh();
			}
		});
	}

	/**
	 * Returns null when there is no viewer, when its control is missing or disposed, or when its
	 * display is disposed; callers then queue nothing.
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
	 * At the listener's call sites exactly one argument is non-null. A group resyncs the
	 * checkboxes of the titled viewer that encloses this table. An item sets just its own row's
	 * checkbox, and only when this viewer is a CheckboxTableViewer.
	 */
	protected void updateCheckboxState(
			final ClientBlueprintSelectableGroup group,
			final ClientBlueprintSelectableItem item) {
		if (group != null) {
			Display display = getDisplay();
			if (display != null) {
				display.asyncExec(new Runnable() {
					public void run() {
						if (viewer == null)
							return;
						Control control = viewer.getControl();
						if (control == null || control.isDisposed())
							return;

						Composite parent = control.getParent();
						// The titled viewer is found through the "titled.viewer" data on the table
						// control's parent composite.
						Object data = parent.getData("titled.viewer");
						if (data instanceof SingleCheckboxTitledTableViewer) {
							SingleCheckboxTitledTableViewer singleViewer = (SingleCheckboxTitledTableViewer) data;
							// A single-checkbox viewer is checked only when the whole group is
							// SELECTED.
							singleViewer.setChecked(group.getState() == ClientBlueprintSelectableGroup.GroupState.SELECTED);
						}
						if (data instanceof CheckboxTitledTableViewer) {
							CheckboxTitledTableViewer titledViewer = (CheckboxTitledTableViewer) data;
							List<ClientBlueprintSelectableItem> selectedItems = new ArrayList<ClientBlueprintSelectableItem>();
							// A null item list and null children are skipped; with no SELECTED
							// children the empty array unchecks every row.
							if(group.getItems() != null) {
								for(ClientBlueprintSelectableItem child : group.getItems()) {
									if(child != null && 
											child.getState() == ClientBlueprintSelectableItem.ItemState.SELECTED) {
										selectedItems.add(child);
									}
								}
							}
							// Without input there are no rows to check, so the update is skipped.
							if(titledViewer.getInput() != null) {
								titledViewer.setCheckedElements(selectedItems.toArray());
							}
						}
					}
				});
			}
		}
		// The item branch captures the viewer now, not when the runnable runs, and relies on the
		// control check inside the runnable.
		if (item != null && viewer instanceof CheckboxTableViewer) {
			final CheckboxTableViewer tableViewer = (CheckboxTableViewer) viewer;
			Display display = getDisplay();
			if (display != null) {
				display.asyncExec(new Runnable() {
					public void run() {
						Control control = tableViewer.getControl();
						if (control == null || control.isDisposed())
							return;
						if(tableViewer.getInput() != null) {
							// The checkbox mirrors the item's state: checked only when it is
							// SELECTED.
							tableViewer.setChecked(
									item,
									item.getState() == ClientBlueprintSelectableItem.ItemState.SELECTED);
						}
					}
				});
			}
		}
	}

}
