package com.privavik.pulse2.client.common.launcher;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.w3c.dom.Element;

/**
 * A way out of a state: {@link #transition(IProgressMonitor)} does what leaving the state takes
 * (talking to the server, running an operation) and returns the state the flow is in next.
 */
public abstract class Transition {

	private final State source;

	protected Transition(State source) {
		this.source = source;
	}

	/** The state this transition leaves. */
	public State getSource() {
		return source;
	}

	/**
	 * Leaves the source state.
	 *
	 * @return the next state, never null
	 * @throws TransitionFailedException when the state cannot be left; the flow stays in it
	 */
	public abstract State transition(IProgressMonitor monitor) throws TransitionFailedException;

	/**
	 * Sends a server action and returns its response data (an empty element when the server
	 * sent none).
	 *
	 * @throws TransitionFailedException when the server cannot be reached or refuses the action;
	 *             the message is the server's reason where it gave one
	 */
	protected static Element execute(MaynstallActionRequest request) throws TransitionFailedException {
		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (HttpErrorResponse e) {
			throw new TransitionFailedException("The server could not be reached: " + e.getMessage(), e); //$NON-NLS-1$
		} catch (IOException e) {
			throw new TransitionFailedException(e.getMessage() != null ? e.getMessage() : "The server could not be reached.", e); //$NON-NLS-1$
		} catch (RemoteCoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		if (response.isError())
			throw new TransitionFailedException(response.getErrorMessage() != null ? response.getErrorMessage()
					: "The server refused " + request.getAction() + ".", null); //$NON-NLS-1$ //$NON-NLS-2$
		Element data = response.getResponseData();
		return data != null ? data : request.getRequestData().getOwnerDocument().createElement("data"); //$NON-NLS-1$
	}

	/**
	 * Runs the operation now, in this thread, reporting its progress to monitor, and returns how
	 * it ended: CANCEL when it did not run (it ran before, or it should not run).
	 */
	protected static IStatus runOperation(BackgroundableOperation operation, IProgressMonitor monitor) {
		final IStatus[] outcome = new IStatus[1];
		IBackgroundableOperationListener listener = new IBackgroundableOperationListener() {
			@Override
			public void detailsNotAvailable() {
			}

			@Override
			public void detailsAvailable() {
			}

			@Override
			public boolean operationCompleted(IStatus status) {
				outcome[0] = status;
				// the transition reports the outcome to its caller
				return true;
			}
		};
		operation.addListener(listener);
		try {
			operation.linkToProgressMonitor(monitor);
		} finally {
			operation.removeListener(listener);
		}
		return outcome[0] != null ? outcome[0] : Status.CANCEL_STATUS;
	}
}
