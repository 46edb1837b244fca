/*
 * Checks, from inside the running UI, that the active workbench page holds the profile list,
 * profile page and account views, and that the activator's getImage returns a live image 48 pixels
 * wide for a bundle icon path.
 */
package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.privavik.pulse.client.common.collab.ui.app.AccountView;
import com.privavik.pulse.client.common.collab.ui.app.ProfileListView;
import com.privavik.pulse.client.common.collab.ui.app.ProfilePageView;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/** The start opens the window with the three views, and the activator loads bundle images. */
public class StartScenario extends UiScenario {

	@Override
	protected void runInUi() {
		// The active window and page exist only once start-up has opened the window, so a null
		// here fails the scenario before any view check.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// findView gives null for a view not open on this page, so each assertion fails naming the
		// missing view.
		assertNotNull(page.findView(ProfileListView.ID), "profile list");
		assertNotNull(page.findView(ProfilePageView.ID), "profile page");
		assertNotNull(page.findView(AccountView.ID), "account");

		Image image = CommonCollabUIActivator.getImage("/icons/sections48/aboutprofile.png");
		assertEquals(48, image.getBounds().width);
		// A disposed image would still report its bounds, so this separately checks that the
		// returned image remains usable.
		assertFalse(image.isDisposed());
		// cached in the plug-in's registry: the same image comes back
		assertEquals(image, CommonCollabUIActivator.getImage("/icons/sections48/aboutprofile.png"));
	}
}
