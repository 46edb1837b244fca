package com.privavik.pulse.client.common.collab.ui.tests.inside;

import org.eclipse.ui.PlatformUI;

/** Closes the workbench, so that the application returns. */
public class CloseWorkbench extends UiScenario {

	@Override
	protected void runInUi() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
