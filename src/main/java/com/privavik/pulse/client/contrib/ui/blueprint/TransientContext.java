package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;

/**
 * What the client knows of a LazyBlueprint while it runs, beside the profile itself: how fully
 * it is loaded, its pending changes, and whether an operation holds it. The out-of-sync flag is
 * the profile's own, so it survives a restart.
 */
public class TransientContext {

	/** How fully the blueprint is loaded. */
	public static enum BlueprintFidelity {
		/** Read from the client's storage only. */
		LOW,
		/** Synced with the server (or tried, when offline) and its pending changes known. */
		HIGH
	}

	private final LazyBlueprint blueprint;
	private final PendingChanges pendingChanges;
	private volatile BlueprintFidelity fidelity = BlueprintFidelity.LOW;
	private int busyCount;
	private volatile boolean operationRunning;

	TransientContext(LazyBlueprint blueprint) {
		this.blueprint = blueprint;
		this.pendingChanges = new PendingChanges(blueprint);
	}

	public BlueprintFidelity getFidelity() {
		return fidelity;
	}

	/** Sets the fidelity and tells the blueprint's listeners when it changed. */
	void setFidelity(BlueprintFidelity fidelity) {
		if (this.fidelity == fidelity)
			return;
		this.fidelity = fidelity;
		blueprint.fireStateChange();
	}

	public PendingChanges getPendingChanges() {
		return pendingChanges;
	}

	/**
	 * Returns true while the profile is held: while its changes are applied, or between
	 * {@link #markBusy()} and {@link #clearBusy()}. Changes to it are refused then.
	 */
	public synchronized boolean isBusy() {
		return busyCount > 0 || operationRunning;
	}

	/** Holds the profile until the matching {@link #clearBusy()}. */
	public void markBusy() {
		synchronized (this) {
			busyCount++;
		}
		blueprint.fireStateChange();
	}

	public void clearBusy() {
		synchronized (this) {
			if (busyCount > 0)
				busyCount--;
		}
		blueprint.fireStateChange();
	}

	/**
	 * The backgroundable operation (an invitation, a team start...) whose wizard runs for the
	 * profile, or null. The operations of this client do not run one for a profile, so null.
	 */
	public BackgroundableOperation getActiveOperation() {
		return null;
	}

	/** Returns true while the profile's pending changes are being applied. */
	public boolean isOperationRunning() {
		return operationRunning;
	}

	/**
	 * Marks the apply of the pending changes started, unless the profile is busy; returns
	 * whether it was.
	 */
	boolean startOperation() {
		synchronized (this) {
			if (isBusy())
				return false;
			operationRunning = true;
		}
		blueprint.fireStateChange();
		return true;
	}

	void endOperation() {
		operationRunning = false;
		blueprint.fireStateChange();
	}

	/**
	 * Returns true when the last sync found this client's changes and another member's in the
	 * same scope, so this client's changes cannot be stored on the server until a revert.
	 */
	public boolean isOutOfSync() {
		return blueprint.lookupBlueprint().isOutOfSync();
	}

	/** Sets the out-of-sync flag of the profile (the next sync sets it again if it still is). */
	public void setOutOfSync(boolean outOfSync) {
		blueprint.setOutOfSync(outOfSync);
	}

	/**
	 * Starts the pending changes over.
	 *
	 * @param resetSelections whether each group goes back to its default selection
	 * @param reprocess whether the groups that are computed in the background are computed again
	 */
	public void resetPendingChanges(boolean resetSelections, boolean reprocess) {
		pendingChanges.reset(resetSelections, reprocess);
	}
}
