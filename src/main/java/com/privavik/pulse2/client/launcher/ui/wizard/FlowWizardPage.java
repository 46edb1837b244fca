package com.privavik.pulse2.client.launcher.ui.wizard;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Control;

/**
 * A page of a {@link LauncherFlowWizard} that shows one state of the flow. The page leaves its
 * state through one of the state's transitions, from the wizard's Next, Back and Finish buttons
 * ({@link #performNext()}, {@link #performBack()}, {@link #performFinish()}) or from its own
 * controls; {@link #performTransition} makes it and shows the next state's page.
 */
public abstract class FlowWizardPage extends WizardPage {

	private State state;

	protected FlowWizardPage() {
		super(FlowWizardPage.class.getName());
	}

	/** The state this page shows; set before the page's controls are made. */
	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * Makes the transition, its progress shown in the wizard, and shows the page of the state the
	 * flow is in next (or closes the wizard when the flow has finished).
	 *
	 * @return OK when the flow moved on; CANCEL when the transition was interrupted
	 * @throws TransitionFailedException when the transition failed; its message is then this
	 *             page's error message, and the flow stays here
	 */
	public IStatus performTransition(final Transition transition) throws TransitionFailedException {
		setErrorMessage(null);
		final State[] next = new State[1];
		setControlsEnabled(false);
		try {
			getContainer().run(false, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						next[0] = transition.transition(monitor);
					} catch (TransitionFailedException e) {
						throw new InvocationTargetException(e);
					}
				}
			});
			((LauncherFlowWizard) getWizard()).showState(next[0]);
			return Status.OK_STATUS;
		} catch (InvocationTargetException e) {
			throw failed(e.getCause() instanceof TransitionFailedException ? (TransitionFailedException) e.getCause()
					: new TransitionFailedException(new Status(IStatus.ERROR, LauncherUIActivator.PLUGIN_ID,
							"The step failed: " + e.getCause(), e.getCause()))); //$NON-NLS-1$
		} catch (CoreException e) {
			throw failed(new TransitionFailedException(e.getStatus()));
		} catch (InterruptedException e) {
			return Status.CANCEL_STATUS;
		} finally {
			if (getControl() != null && !getControl().isDisposed())
				setControlsEnabled(true);
		}
	}

	private TransitionFailedException failed(TransitionFailedException e) {
		if (getControl() != null && !getControl().isDisposed())
			setErrorMessage(e.getStatus().getMessage());
		return e;
	}

	/** Called for the wizard's Next button; true when the flow moved on. */
	public boolean performNext() {
		return false;
	}

	/** Called for the wizard's Back button; true when the flow went back. */
	public boolean performBack() {
		return false;
	}

	/**
	 * Called for the wizard's Finish button. The wizard closes when this ended the flow, whatever
	 * it returns.
	 */
	public boolean performFinish() {
		return false;
	}

	/** Whether the Finish button is enabled on this page. */
	public boolean canFinish() {
		return false;
	}

	/** Whether the Back button is enabled: when the state has one to go back to. */
	public boolean canFlipToPreviousPage() {
		return getState() != null && getState().getPrevious() != null;
	}

	/** The page of the state Back returns to, while Back is possible. */
	@Override
	public IWizardPage getPreviousPage() {
		if (!canFlipToPreviousPage())
			return null;
		try {
			return ((LauncherFlowWizard) getWizard()).getPage(getState().getPrevious());
		} catch (CoreException e) {
			return null;
		}
	}

	/** The label of the Finish button on this page. */
	public String getFinishButtonText() {
		return IDialogConstants.FINISH_LABEL;
	}

	/** Enables or disables the page's own controls, for example while a transition runs. */
	protected abstract void setControlsEnabled(boolean enabled);

	/** Shows the label in the dialog font's bold variant. */
	protected void makeBold(Control label) {
		label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
	}
}
