package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A section that shows the form input, a LazyBlueprint. It listens to that blueprint and calls
 * the refresh hooks on the UI thread: on a new input, on structural changes, on state changes
 * when {@link #isStateChangeInteresting()}, on requirement changes that
 * {@link #isInterestingRequirement} accepts, and on pending-changes selection changes when
 * {@link #isSelectionChangeInteresting()}.
 * <p>
 * A part made without a {@link FidelityAware} shows a blueprint only once it is loaded at HIGH
 * fidelity; FULLY_AWARE parts show every blueprint; FULLY_AWARE_CONDITIONAL parts show those
 * that {@link #canHandleFidelity} accepts. A blueprint that could not be shown is shown
 * (INPUT_CHANGED) on the first state change that makes it showable.
 * <p>
 * Between {@link #beginUpdate()} and {@link #endUpdate()} the part changes the blueprint
 * itself and refreshes itself, so the events it causes on the UI thread are dropped.
 */
public abstract class BlueprintAwareSectionPart extends SizzleSectionPart {

	/** Which blueprints below HIGH fidelity the part shows. */
	public static enum FidelityAware {
		/** Every fidelity. */
		FULLY_AWARE,
		/** The fidelities that canHandleFidelity accepts. */
		FULLY_AWARE_CONDITIONAL
	}

	/** Why a refresh hook is called. */
	public static enum RefreshTrigger {
		INPUT_CHANGED, STRUCTURE_CHANGED, STATE_CHANGED, REQUIREMENT_ADDED, REQUIREMENT_REMOVED, REQUIREMENT_UPDATED,
		/** A pending-changes group or item changed (the group/item hook). */
		SELECTION_CHANGED
	}

	private final FidelityAware fidelityAware;

	/** The blueprint listened to, and whether it has been shown yet. UI thread only. */
	private LazyBlueprint blueprint;
	private boolean shown;
	private int updateDepth;

	private final ILazyBlueprintListener listener = new ILazyBlueprintListener() {

		public void lazyBlueprintStructuralChange(final LazyBlueprint lazyBlueprint) {
			onEvent(lazyBlueprint, new Runnable() {
				public void run() {
					refresh(lazyBlueprint, RefreshTrigger.STRUCTURE_CHANGED, (ClientBlueprintRequirementScope) null,
							null);
				}
			});
		}

		public void lazyBlueprintStateChange(final LazyBlueprint lazyBlueprint) {
			onEvent(lazyBlueprint, new Runnable() {
				public void run() {
					if (isStateChangeInteresting())
						refresh(lazyBlueprint, RefreshTrigger.STATE_CHANGED, (ClientBlueprintRequirementScope) null,
								null);
				}
			});
		}

		public void lazyBlueprintSelectItemsUpdatedForGroup(final LazyBlueprint lazyBlueprint,
				final ClientBlueprintSelectableGroup group) {
			onEvent(lazyBlueprint, new Runnable() {
				public void run() {
					if (isSelectionChangeInteresting())
						refresh(lazyBlueprint, RefreshTrigger.SELECTION_CHANGED, group, null);
				}
			});
		}

		public void lazyBlueprintSelectItemChanged(final LazyBlueprint lazyBlueprint,
				final ClientBlueprintSelectableItem item) {
			onEvent(lazyBlueprint, new Runnable() {
				public void run() {
					if (isSelectionChangeInteresting())
						refresh(lazyBlueprint, RefreshTrigger.SELECTION_CHANGED, item.getGroup(), item);
				}
			});
		}

		public void lazyBlueprintRequirementRemoved(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			onRequirement(lazyBlueprint, RefreshTrigger.REQUIREMENT_REMOVED, scope, requirement);
		}

		public void lazyBlueprintRequirementChanged(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			onRequirement(lazyBlueprint, RefreshTrigger.REQUIREMENT_UPDATED, scope, requirement);
		}

		public void lazyBlueprintRequirementAdded(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			onRequirement(lazyBlueprint, RefreshTrigger.REQUIREMENT_ADDED, scope, requirement);
		}
	};

	public BlueprintAwareSectionPart(Composite parent, FormToolkit toolkit) {
		this(parent, toolkit, null);
	}

	public BlueprintAwareSectionPart(Composite parent, FormToolkit toolkit, FidelityAware fidelityAware) {
		super(parent, toolkit);
		this.fidelityAware = fidelityAware;
	}

	/**
	 * Opens an update bracket: until the matching {@link #endUpdate()} the part is changing the
	 * blueprint itself, and the events that causes on the UI thread do not refresh it.
	 */
	public void beginUpdate() {
		updateDepth++;
	}

	/**
	 * Closes the bracket that {@link #beginUpdate()} opened. Requirements may have been changed
	 * in place inside it (a site's name or URL), so closing the outermost bracket stores the
	 * blueprint, queues it for the next sync and has the other parts show it.
	 */
	public void endUpdate() {
		if (updateDepth == 1 && blueprint != null)
			blueprint.edited();
		if (updateDepth > 0)
			updateDepth--;
	}

	/**
	 * Returns true when a change of this requirement in this scope (the scope may be null)
	 * should refresh the part.
	 */
	protected abstract boolean isInterestingRequirement(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement);

	/**
	 * Shows the blueprint. The scope and requirement are those of a requirement event, else
	 * null. Called on the UI thread, possibly after the widgets were disposed.
	 */
	protected abstract void refresh(LazyBlueprint blueprint, RefreshTrigger trigger, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement);

	/**
	 * Shows a change of the blueprint's pending-changes selection: the group, and the item when
	 * one item changed (else null). Called on the UI thread when
	 * {@link #isSelectionChangeInteresting()}. Does nothing by default.
	 */
	protected void refresh(LazyBlueprint blueprint, RefreshTrigger trigger, ClientBlueprintSelectableGroup group,
			ClientBlueprintSelectableItem item) {
	}

	/**
	 * For FULLY_AWARE_CONDITIONAL parts: returns true when the part can show the blueprint at its
	 * current fidelity. True by default.
	 */
	protected boolean canHandleFidelity(LazyBlueprint blueprint) {
		return true;
	}

	/** Returns true when state changes refresh the part; false by default. */
	protected boolean isStateChangeInteresting() {
		return false;
	}

	/** Returns true when pending-changes selection changes reach the part; false by default. */
	protected boolean isSelectionChangeInteresting() {
		return false;
	}

	@Override
	public boolean setFormInput(Object input) {
		show(input instanceof LazyBlueprint ? (LazyBlueprint) input : null);
		return false;
	}

	/**
	 * Shows the form's input again: as a new input when it is not the one shown, else as a
	 * structural change.
	 */
	@Override
	public void refresh() {
		super.refresh();
		if (getManagedForm() == null)
			return;
		Object input = getManagedForm().getInput();
		LazyBlueprint next = input instanceof LazyBlueprint ? (LazyBlueprint) input : null;
		if (next != blueprint || !shown) {
			show(next);
		} else if (!getContentsParent().isDisposed()) {
			refresh(next, RefreshTrigger.STRUCTURE_CHANGED, (ClientBlueprintRequirementScope) null, null);
		}
	}

	@Override
	public void dispose() {
		if (blueprint != null)
			blueprint.removeListener(listener);
		blueprint = null;
		super.dispose();
	}

	/** Moves the listener to the new input and shows it if the part can. */
	private void show(LazyBlueprint next) {
		if (next != blueprint) {
			if (blueprint != null)
				blueprint.removeListener(listener);
			blueprint = next;
			shown = false;
			if (next != null)
				next.addListener(listener);
		}
		if (next != null && !getContentsParent().isDisposed() && canShow(next)) {
			shown = true;
			refresh(next, RefreshTrigger.INPUT_CHANGED, (ClientBlueprintRequirementScope) null, null);
		}
	}

	private boolean canShow(LazyBlueprint lazyBlueprint) {
		if (fidelityAware == null)
			return lazyBlueprint.getTransientContext().getFidelity() == TransientContext.BlueprintFidelity.HIGH;
		if (fidelityAware == FidelityAware.FULLY_AWARE_CONDITIONAL)
			return canHandleFidelity(lazyBlueprint);
		return true;
	}

	private void onRequirement(final LazyBlueprint lazyBlueprint, final RefreshTrigger trigger,
			final ClientBlueprintRequirementScope scope, final ClientBlueprintRequirement requirement) {
		onEvent(lazyBlueprint, new Runnable() {
			public void run() {
				if (isInterestingRequirement(lazyBlueprint, scope, requirement))
					refresh(lazyBlueprint, trigger, scope, requirement);
			}
		});
	}

	/**
	 * Runs the hook call on the UI thread (now when already there) if the event is about the
	 * blueprint shown, no update bracket is open and the widgets are alive. A blueprint not yet
	 * shown is shown instead, once it can be.
	 */
	private void onEvent(final LazyBlueprint source, final Runnable hook) {
		Runnable runnable = new Runnable() {
			public void run() {
				if (source != blueprint || updateDepth > 0 || getContentsParent().isDisposed())
					return;
				if (!shown) {
					show(source);
					return;
				}
				hook.run();
			}
		};
		if (Display.getCurrent() != null) {
			runnable.run();
			return;
		}
		try {
			getContentsParent().getDisplay().asyncExec(runnable);
		} catch (SWTException e) {
			// the widgets or the display are gone: nothing to refresh
		}
	}
}
