/*
 * Configures the workbench that Application runs. The first window opens in Perspective at a fixed
 * size, with no cool bar or status line, and gets a menu bar built by FileMenuAdvisor. The
 * workbench has that advisor make its actions before it fills the menu bar, so the fields set in
 * makeActions are ready when fillMenuBar reads them.
 */
package com.privavik.pulse.client.common.collab.ui.app;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.wizards.RegistrationUIHelper;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * One window with the collaboration perspective and a File menu. Starting it starts the
 * plug-in's activator.
 */
public class AppWorkbenchAdvisor extends WorkbenchAdvisor {

	@Override
	public String getInitialWindowPerspectiveId() {
		return Perspective.ID;
	}

	@Override
	public void preStartup() {
		// Only the call's side effect matters: its result is dropped, and it runs before any
		// window or view is made.
		CommonCollabUIActivator.getDefault();
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			@Override
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer) {
				return new FileMenuAdvisor(actionBarConfigurer);
			}

			@Override
			public void preWindowOpen() {
				IWorkbenchWindowConfigurer c = getWindowConfigurer();
				c.setInitialSize(new Point(1200, 800));
				c.setShowCoolBar(false);
				c.setShowStatusLine(false);
				c.setTitle("Profiles"); //$NON-NLS-1$
			}
		};
	}

	/** File menu: Log In..., Register... and Exit. */
	static class FileMenuAdvisor extends ActionBarAdvisor {

		private IAction logIn;
		private IAction register;

		FileMenuAdvisor(IActionBarConfigurer configurer) {
			super(configurer);
		}

		@Override
		protected void makeActions(IWorkbenchWindow window) {
			// Registering QUIT lets the advisor dispose of it and lets fillMenuBar fetch it back
			// by id. Log In and Register are kept in fields instead.
			register(ActionFactory.QUIT.create(window));
			// Each wizard opens on this window's shell; the ampersand marks the menu mnemonic
			// letter.
			logIn = new Action("Log &In...") { //$NON-NLS-1$
				@Override
				public void run() {
					RegistrationUIHelper.openLoginWizard(window.getShell());
				}
			};
			register = new Action("&Register...") { //$NON-NLS-1$
				@Override
				public void run() {
					RegistrationUIHelper.openRegistrationWizard(window.getShell());
				}
			};
		}

		@Override
		protected void fillMenuBar(IMenuManager menuBar) {
			// M_FILE is the standard id of the File menu. Its items come in the order Log In,
			// Register, then Exit.
			MenuManager file = new MenuManager("&File", IWorkbenchActionConstants.M_FILE); //$NON-NLS-1$
			file.add(logIn);
			file.add(register);
			file.add(getAction(ActionFactory.QUIT.getId()));
			menuBar.add(file);
		}
	}
}
