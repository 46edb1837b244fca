/*
 * Builds a form section offering a personal shared configuration, with one button that starts a
 * team-of-one launcher flow. The button handler runs the same three user checks as the
 * team-sharing section before doing anything else. It then resolves the blueprint from the managed
 * form's input and initializes a flow from the blueprint's property scope. Next it applies the
 * start-team-of-one transition with a new StartTeamOfOneBackgroundableOperation and opens a 500 by
 * 500 wizard dialog that shows a Cancel button. After that blocking dialog closes, the handler
 * asks the same operation instance to run in a progress dialog if needed.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.FormTextSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.transition.StartTeamOfOneTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.maynstall.common.util.DeploymentDefaults;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section that offers to set up a shared configuration as a team of one.
 */
public class TeamOfOneSectionPart extends FormTextSectionPart {

	/**
	 * Constructor.
	 * @param parent The parent composite in which this part is hosted.
	 * @param toolkit The toolkit that should be used to build this section part.
	 */
	public TeamOfOneSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
	}

	/*
	 * @see FormTextSectionPart#getMessage()
	 */
	protected String getMessage() {
		// Form-text markup with a bold heading paragraph followed by one body paragraph; it must
		// stay well formed, from the opening form tag to the closing one.
		String output = "<form><p><b>Want to start sharing now?" +  "</b></p><p>";
		output += "Want to setup a shared configuration just for yourself? ";
		output += "Want to pre-configure a setup for a team before making it available to ";
		output += "others?  You can setup a configuration for yourself and later share it with a team.";
		output += "</p></form>";
		return output;
	}
	
	/*
	 * @see FormTextSectionPart#initializeSection(SizzleSection)
	 */
	protected void initializeSection(SizzleSection section) {
		section.setText("A Team of One");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/teamofone.png"));
	}
	
	/*
	 * @see FormTextSectionPart#createExtraComponents(FormToolkit, Composite)
	 */
	protected void createExtraComponents(FormToolkit toolkit, Composite parent) {
		Button button = toolkit.createButton(parent, "Let Me At It", SWT.NONE);
		// Centres the button in its cell without taking extra space, so it keeps its preferred
		// size.
		button.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		// With only the button in the tab list, keyboard focus in the parent stops on it alone.
		parent.setTabList(new Control[] { button });
		button.addSelectionListener(new SelectionAdapter() {

			/*
			 * @see SelectionAdapter#widgetSelected(SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The short-circuit && means only anonymous users reach the explorer check. A
				// false result ends the handler before any flow is built.
				if (CommonCollabUIServices.getInstance().getUser().isAnonymous() && 
						!ExplorerRunningService.checkExplorerNotRunning("To start using the services of a team of one, you must first shut down the Pulse Explorer as the conversion to team of one requires you to login or register.")) {
					return;
				}
				
				// While the blueprints monitor is busy, an anonymous user is blocked with a
				// warning on the section's shell. Signed-in users pass straight through.
				if (CommonCollabUIServices.getInstance().getUser().isAnonymous() &&
						CommonCollabUIServices.getInstance().getBlueprintsMonitor().isBusy()) {
					MessageDialog.openWarning(getSection().getShell(), "Unable to Proceed", "You are unable to start a team of one " +
							"while installing another profile as doing so requires registration or login.");
					return;
				}
				
				// Placeholder users are blocked unconditionally, so the flow is built only for
				// users who clear all three checks.
				if (CommonCollabUIServices.getInstance().getUser().isPlaceholder()) {
					MessageDialog.openWarning(getSection().getShell(), "Unable to Proceed", "You are unable to start a team of one " +
							"while offline as doing so requires registration or login.");
					return;
				}
				

				// define our context
				HashMap<Object, Object> map = new HashMap<Object, Object>();
				// The cast requires the form input to be a LazyBlueprint. The blueprint it yields
				// feeds the flow's property scope, the operation and the transition.
				ClientBlueprint blueprint = ((LazyBlueprint) getManagedForm().getInput()).lookupBlueprint();
				
				// start our initial state
				InitialState init;
				try {
					// Starts from an empty context map. An IOException is logged as a warning and
					// the handler returns with nothing opened.
					init = LauncherFlowFactory.initialize(map, blueprint.getPropertyScope());
				} catch (IOException e1) {
					Logger.getLogger(ShareWithATeamSectionPart.class.getName()).
						log(Level.WARNING, "Could not initialize to share with a team", e1);
					return;
				}
				
				// transition to the next step
				StartTeamOfOneBackgroundableOperation operation = new StartTeamOfOneBackgroundableOperation(blueprint, init.getFlow());
				// The transition receives the operation, and the handler keeps its own reference
				// so it can run the operation after the dialog closes.
				StartTeamOfOneTransition startInvite = init.viaStartTeamOfOne(operation);
				startInvite.setBlueprint(blueprint);
				startInvite.setUser(CommonCollabUIServices.getInstance().getUser());
				State state;
				try {
					// The transition runs synchronously against a monitor that reports nowhere. On
					// failure the handler logs and returns before any wizard is built.
					state = startInvite.transition(new NullProgressMonitor());
				} catch (TransitionFailedException e1) {
					Logger.getLogger(ShareWithATeamSectionPart.class.getName()).
						log(Level.WARNING, "Could not initialize to share with a team", e1);
					return;
				}
				
				// create our wizard
				LauncherFlowWizard wizard;
				try {
					// A CoreException here is logged and ends the handler like the earlier
					// failures.
					wizard = new LauncherFlowWizard(state);
				} catch (CoreException e1) {
					Logger.getLogger(ShareWithATeamSectionPart.class.getName()).
						log(Level.WARNING, "Could not initialize to share with a team", e1);
					return;
				}
				// The anonymous subclass brands the shell and overrides showCancel to return true.
				DynamicWizardDialog dialog = new DynamicWizardDialog(getSection().getShell(), wizard) {

					/*
					 * @see Window#configureShell(Shell)
					 */
					@Override
					protected void configureShell(Shell shell) {
						super.configureShell( shell );
						
						shell.setText( DeploymentDefaults.getProductName() );
						
						Image img128 = CommonCollabUIActivator.getImage( new SystemOverrideScope( ), "com.privavik.pulse.client.image.pulse.branding.128" );
						Image img64 = CommonCollabUIActivator.getImage( new SystemOverrideScope( ), "com.privavik.pulse.client.image.pulse.branding.64" );
						Image img32 = CommonCollabUIActivator.getImage( new SystemOverrideScope( ), "com.privavik.pulse.client.image.pulse.branding.32" );
						Image img16 = CommonCollabUIActivator.getImage( new SystemOverrideScope( ), "com.privavik.pulse.client.image.pulse.branding.16" );
						
						// Four icon sizes are set only when both the 128 and 64 images resolve;
						// otherwise the shell gets just the 32 and 16 images.
						if (img128 != null && img64 != null) {
							shell.setImages(new Image[] { img128, img64, img32, img16 });
						}
						else {
							shell.setImages(new Image[] { img32, img16 });
						}
					}
					
					/*
					 * @see DynamicWizardDialog#showCancel()
					 */
					protected boolean showCancel() {
						return true;
					}
					
				};
				// Sets the wizard area to a fixed 500 by 500 pixels before the dialog opens.
				dialog.setWizardSize(new Point(500, 500));
				dialog.setTitle("Invite Collaborators");
				dialog.setBlockOnOpen( true );
				// Because blocking is on, this call returns only after the dialog closes, so the
				// next line runs after the wizard ends.
				dialog.open();
				operation.runInProgressDialogIfNeeded();
			}
			
		});
	}

}
