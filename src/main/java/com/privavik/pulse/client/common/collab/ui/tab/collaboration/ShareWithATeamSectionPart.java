/*
 * Builds a form section that explains sharing a profile with a team and adds a single button that
 * starts an invite-others launcher flow. Pressing the button runs three user checks; if they pass,
 * the handler reads the blueprint from the managed form's input and initializes a launcher flow
 * from it. It then moves the flow through the start-invite-others transition and shows the
 * resulting state in a modal wizard dialog. The invite operation is created before the transition
 * and the handler keeps it, so the same instance can be run in a progress dialog once the dialog
 * closes.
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
import com.privavik.pulse2.client.common.launcher.transition.StartInviteOthersTransition;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section that offers to share the current profile with a team.
 */
public class ShareWithATeamSectionPart extends FormTextSectionPart {

	/**
	 * Constructor.
	 * @param parent The parent composite in which this part is hosted.
	 * @param toolkit The toolkit that should be used to build this section part.
	 */
	public ShareWithATeamSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
	}

	/*
	 * @see FormTextSectionPart#getMessage()
	 */
	protected String getMessage() {
		// The result is form-text markup. A list item with style "text" shows its value, such as
		// "1)", in place of a bullet. The string must stay well formed from the opening form tag
		// to the closing one.
		String output = "<form><p><b>Want to start a team?</b></p><p>";
		output += "You can easily share your software and workspace with others.  It's super ";
		output += "easy with just three steps to take!</p><p><b>It's as easy as:</b></p>";
		output += "<li style=\"text\" value=\"1)\">Choose who to share with</li>";
		output += "<li style=\"text\" value=\"2)\">Send them an invitation by email</li>";
		output += "<li style=\"text\" value=\"3)\">Others follow 3 easy steps to get up and going!</li>";
		output += "</form>";
		return output;
	}
	
	/*
	 * @see FormTextSectionPart#initializeSection(SizzleSection)
	 */
	protected void initializeSection(SizzleSection section) {
		section.setText("Share with a Team");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/users.png"));
	}
	
	/*
	 * @see FormTextSectionPart#createExtraComponents(FormToolkit, Composite)
	 */
	protected void createExtraComponents(FormToolkit toolkit, Composite parent) {
		Button button = toolkit.createButton(parent, "Start Sharing Now", SWT.NONE);
		// Centres the button in its cell without grabbing extra space, so it keeps its preferred
		// size.
		button.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		// The button is the only control added here, so making it the whole tab list gives the
		// parent a single keyboard focus stop.
		parent.setTabList(new Control[] { button });
		button.addSelectionListener(new SelectionAdapter() {

			/*
			 * @see SelectionAdapter#widgetSelected(SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Because the && short-circuits, the explorer check runs only for anonymous users.
				// When it returns false the handler stops before any flow is created.
				if (CommonCollabUIServices.getInstance().getUser()
						.isAnonymous()
						&& !ExplorerRunningService
								.checkExplorerNotRunning("To start sharing with a team, you must first shut down the Pulse Explorer as sharing requires you to login or register.")) {
					return;
				}
				
				// An anonymous user is also blocked while the blueprints monitor reports busy. A
				// signed-in user skips this test and gets no warning.
				if (CommonCollabUIServices.getInstance().getUser().isAnonymous() &&
						CommonCollabUIServices.getInstance().getBlueprintsMonitor().isBusy()) {
					MessageDialog.openWarning(getSection().getShell(), "Unable to Proceed", "You are unable to start sharing this profile " +
							"with others while installing another profile as doing so requires registration or login.");
					return;
				}
				
				// A placeholder user is blocked whatever the earlier tests found. Only a user who
				// passes all three checks reaches the flow setup below.
				if (CommonCollabUIServices.getInstance().getUser().isPlaceholder()) {
					MessageDialog.openWarning(getSection().getShell(), "Unable to Proceed", "You are unable to start sharing this profile " +
							"with others while offline as doing so requires registration or login.");
					return;
				}
				
				// define our context
				HashMap<Object, Object> map = new HashMap<Object, Object>();
				// The form input must be a LazyBlueprint, or the cast throws. The resolved
				// blueprint supplies the property scope, the operation's target and the
				// transition's blueprint.
				ClientBlueprint blueprint = ((LazyBlueprint) getManagedForm().getInput()).lookupBlueprint();

				// start our initial state
				InitialState init;
				try {
					// The flow starts from an empty context map and the blueprint's property
					// scope. An IOException is logged as a warning and ends the handler with no
					// dialog shown.
					init = LauncherFlowFactory.initialize(map, blueprint.getPropertyScope());
				} catch (IOException e1) {
					Logger.getLogger(ShareWithATeamSectionPart.class.getName()).
						log(Level.WARNING, "Could not initialize to share with a team", e1);
					return;
				}
				
				// transition to the next step
				InviteUsersBackgroundableOperation operation = new InviteUsersBackgroundableOperation(blueprint, 
						CommonCollabUIServices.getInstance().getUser(), init.getFlow());
				// The operation must exist before this call because the transition takes it as an
				// argument. The handler also keeps its own reference to run it after the wizard.
				StartInviteOthersTransition startInvite = init.viaStartInviteOthers(operation);
				startInvite.setBlueprint(blueprint);
				startInvite.setUser(CommonCollabUIServices.getInstance().getUser());
				State state;
				try {
					// Runs synchronously with a monitor that reports nowhere, and the state it
					// returns seeds the wizard. A failed transition is logged and ends the
					// handler.
					state = startInvite.transition(new NullProgressMonitor());
				} catch (TransitionFailedException e1) {
					Logger.getLogger(ShareWithATeamSectionPart.class.getName()).
						log(Level.WARNING, "Could not initialize to share with a team", e1);
					return;
				}
				
				// create our wizard
				LauncherFlowWizard wizard;
				try {
					// A CoreException from building the wizard is handled like the earlier
					// failures: logged, then return.
					wizard = new LauncherFlowWizard(state);
				} catch (CoreException e1) {
					Logger.getLogger(ShareWithATeamSectionPart.class.getName()).
						log(Level.WARNING, "Could not initialize to share with a team", e1);
					return;
				}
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
						
						// Four icon sizes are set when both large images resolve. If either the
						// 128 or 64 image is null, only the 32 and 16 images are set.
						if (img128 != null && img64 != null) {
							shell.setImages(new Image[] { img128, img64, img32, img16 });
						} else {
							shell.setImages(new Image[] { img32, img16 });
						}
					}
					
				};
				dialog.setTitle("Invite Collaborators");
				// With blocking on, open() returns only after the dialog closes, so the call below
				// runs after the user finishes or leaves the wizard.
				dialog.setBlockOnOpen( true );
				dialog.open();
				// Uses the same operation instance that was handed to the transition before the
				// wizard opened.
				operation.runInProgressDialogIfNeeded();
			}
			
		});
	}

}
