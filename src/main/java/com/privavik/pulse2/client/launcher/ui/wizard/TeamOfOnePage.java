/*
 * Shows a fixed text naming the state's title and lets the wizard's finish button, labelled Start,
 * perform the state's start transition. Finish is always allowed because the page asks for no
 * input. A failed transition is logged, and the wizard stays open.
 */
package com.privavik.pulse2.client.launcher.ui.wizard;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.TeamOfOneState;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shows a {@link TeamOfOneState}: the signed-in user confirms starting a team of one.
 */
public class TeamOfOnePage extends FlowWizardPage {

	public TeamOfOnePage() {
		setTitle("Start a Team of One"); //$NON-NLS-1$
		setDescription("Keep this profile's shared configuration on the server."); //$NON-NLS-1$
	}

	public TeamOfOneState getTeamOfOneState() {
		// The page must be given a TeamOfOneState, or this cast throws ClassCastException.
		return (TeamOfOneState) getState();
	}

	@Override
	public void createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		panel.setLayout(layout);
		Label label = new Label(panel, SWT.WRAP);
		// Puts the state's title in quotes inside the explanation.
		label.setText("A team of one keeps the shared configuration of \"" + getTeamOfOneState().getTitle() //$NON-NLS-1$
				+ "\" on the server for you alone: you have it wherever you sign in, and you can invite others to it later. Press Start to begin."); //$NON-NLS-1$
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 300;
		label.setLayoutData(data);
		setControl(panel);
	}

	@Override
	public boolean canFinish() {
		// Nothing needs filling in, so Start is enabled as soon as the page shows.
		return true;
	}

	@Override
	public String getFinishButtonText() {
		return "Start"; //$NON-NLS-1$
	}

	@Override
	public boolean performFinish() {
		try {
			// Returns true only for an OK status; false keeps the wizard open.
			return performTransition(getTeamOfOneState().viaStart()).isOK();
		} catch (TransitionFailedException e) {
			// The failure's own status goes to the plug-in log.
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}

	@Override
	protected void setControlsEnabled(boolean enabled) {
	}
}
