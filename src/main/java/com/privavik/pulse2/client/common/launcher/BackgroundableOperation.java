package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Work on a profile that a launcher flow starts and that runs at most once: either in the
 * background as a job ({@link #runInProgressDialogIfNeeded()}), or at once in the caller's thread
 * with its progress shown in a monitor the caller has ({@link #linkToProgressMonitor}). Listeners
 * hear when its progress can be followed and how it ended.
 * <p>
 * An operation knows the states of the flow around it: the state it is active in (where its
 * wizard reopens), the state the flow goes on with once it succeeded, and the state to return to
 * when it failed.
 */
public abstract class BackgroundableOperation extends Job {

	/** The profile the operation works on. */
	protected ClientBlueprint blueprint;

	private final String description;
	private final PropertyScope scope;
	private final IBackgroundableOperationAware errorHandler;
	private final State errorReturnState;
	private final ListenerList<IBackgroundableOperationListener> listeners = new ListenerList<IBackgroundableOperationListener>();
	private final AtomicBoolean started = new AtomicBoolean();
	private volatile State activeState;
	private volatile State successState;

	/**
	 * @param name the title of the operation
	 * @param errorHandler told of a failure that no listener reported; null to only log it
	 * @param errorReturnState the state a flow returns to when the operation failed; null to stay
	 *            where it was
	 */
	protected BackgroundableOperation(ClientBlueprint blueprint, String name, String description, PropertyScope scope,
			IBackgroundableOperationAware errorHandler, State errorReturnState) {
		super(name);
		this.blueprint = blueprint;
		this.description = description;
		this.scope = scope;
		this.errorHandler = errorHandler;
		this.errorReturnState = errorReturnState;
		addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void running(IJobChangeEvent event) {
				fireDetailsAvailable();
			}

			@Override
			public void done(IJobChangeEvent event) {
				completed(event.getResult());
			}
		});
	}

	/** Does the work; runs at most once. */
	@Override
	public abstract IStatus run(IProgressMonitor monitor);

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	/** The title of the operation, for example "Invite Collaborators". */
	public String getTitle() {
		return getName();
	}

	public String getDescription() {
		return description;
	}

	public PropertyScope getPropertyScope() {
		return scope;
	}

	/** Sets the state of the flow the operation is active in. */
	public void initActiveState(State state) {
		this.activeState = state;
	}

	/** The state the operation's wizard reopens at: the state it is active in. */
	public State getRestoreState() {
		return activeState;
	}

	/** Sets the state the flow goes on with once the operation succeeded. */
	public void initSuccessState(State state) {
		this.successState = state;
	}

	/** The state the flow goes on with once the operation succeeded, or null when it ends. */
	public State getSuccessState() {
		return successState;
	}

	/** The state a flow returns to when the operation failed, or null. */
	public State getErrorReturnState() {
		return errorReturnState;
	}

	public void addListener(IBackgroundableOperationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IBackgroundableOperationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Runs the operation now in the calling thread, reporting its progress to monitor; listeners
	 * then hear how it ended. Does nothing when the operation ran or was scheduled before, or
	 * should not run.
	 */
	public void linkToProgressMonitor(IProgressMonitor monitor) {
		if (!shouldRun() || !started.compareAndSet(false, true))
			return;
		fireDetailsAvailable();
		IStatus status;
		try {
			status = run(monitor);
		} catch (RuntimeException e) {
			status = new Status(IStatus.ERROR, LauncherFlow.PLUGIN_ID, "Could not " + getTitle(), e); //$NON-NLS-1$
		}
		completed(status != null ? status : Status.OK_STATUS);
	}

	/**
	 * Schedules the operation as a user job when it should run and has not run yet; the platform
	 * shows its progress dialog if it takes long.
	 */
	public void runInProgressDialogIfNeeded() {
		if (!shouldRun() || !started.compareAndSet(false, true))
			return;
		setUser(true);
		schedule();
	}

	private void fireDetailsAvailable() {
		for (IBackgroundableOperationListener listener : listeners)
			listener.detailsAvailable();
	}

	private void completed(IStatus status) {
		boolean reported = false;
		for (IBackgroundableOperationListener listener : listeners) {
			listener.detailsNotAvailable();
			reported |= listener.operationCompleted(status);
		}
		if (reported || status.isOK() || status.getSeverity() == IStatus.CANCEL)
			return;
		if (errorHandler != null)
			errorHandler.operationFailed(this, status);
		else
			Logger.getLogger(getClass().getName()).log(Level.WARNING, getTitle() + ": " + status.getMessage(), //$NON-NLS-1$
					status.getException());
	}
}
