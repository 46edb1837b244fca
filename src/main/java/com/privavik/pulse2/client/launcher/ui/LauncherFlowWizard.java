package com.privavik.pulse2.client.launcher.ui;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.FinishedState;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Walks a launcher flow: one page for each state the flow reaches, starting at the given state.
 * A page leaves its state through a transition ({@link FlowWizardPage#performTransition}); the
 * wizard then shows the page of the next state, and closes when the flow has finished.
 * <p>
 * Which page shows which state is contributed to the extension point {@value #PAGES_EXTENSION_POINT}:
 * {@code <page state="STATE CLASS" class="PAGE CLASS"/>}, the page class a {@link FlowWizardPage}
 * with a public constructor without arguments. Each state reached gets a page of its own; Back
 * returns to the page of the state the flow came from.
 */
public class LauncherFlowWizard extends Wizard {

	/** The extension point that maps states to pages. */
	public static final String PAGES_EXTENSION_POINT = "com.privavik.pulse2.client.launcher.ui.flowPages"; //$NON-NLS-1$

	private final Map<State, FlowWizardPage> pages = new HashMap<State, FlowWizardPage>();
	private boolean finishing;
	private boolean finished;

	/**
	 * @throws CoreException when no page is contributed for the start state
	 */
	public LauncherFlowWizard(State startState) throws CoreException {
		setNeedsProgressMonitor(true);
		setForcePreviousAndNextButtons(true);
		getPage(startState);
	}

	/** Returns true once the flow has finished; false when the wizard was cancelled. */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Goes to a state: shows its page, or closes the wizard when the flow has finished (telling
	 * the user first when its last step failed in part).
	 *
	 * @throws CoreException when no page is contributed for the state
	 */
	public void showState(State state) throws CoreException {
		if (state instanceof FinishedState) {
			finished = true;
			IStatus status = ((FinishedState) state).getStatus();
			if (!status.isOK())
				ErrorDialog.openError(getShell(), getShell().getText(), null, status);
			if (!finishing)
				((Window) getContainer()).close();
			return;
		}
		getContainer().showPage(getPage(state));
	}

	/** The page of the state, made the first time. */
	public FlowWizardPage getPage(State state) throws CoreException {
		FlowWizardPage page = pages.get(state);
		if (page == null) {
			page = createPage(state);
			page.setState(state);
			addPage(page);
			pages.put(state, page);
		}
		return page;
	}

	/** The current page decides; only a page that can finish has a Finish button enabled. */
	@Override
	public boolean canFinish() {
		IWizardPage page = getContainer() != null ? getContainer().getCurrentPage() : null;
		return page instanceof FlowWizardPage && ((FlowWizardPage) page).canFinish();
	}

	/** The flow decides what comes next; see {@link FlowWizardPage#performNext()}. */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		return null;
	}

	/** Lets the current page finish its state; the wizard closes when that ended the flow. */
	@Override
	public boolean performFinish() {
		IWizardPage page = getContainer().getCurrentPage();
		if (page instanceof FlowWizardPage) {
			finishing = true;
			try {
				((FlowWizardPage) page).performFinish();
			} finally {
				finishing = false;
			}
		}
		return finished;
	}

	private static FlowWizardPage createPage(State state) throws CoreException {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(PAGES_EXTENSION_POINT)) {
			if (state.getClass().getName().equals(element.getAttribute("state"))) //$NON-NLS-1$
				return (FlowWizardPage) element.createExecutableExtension("class"); //$NON-NLS-1$
		}
		throw new CoreException(new Status(IStatus.ERROR, LauncherUIActivator.PLUGIN_ID,
				"No wizard page shows the state " + state.getClass().getName())); //$NON-NLS-1$
	}
}
