/*
 * Builds a wizard page where the user gathers invitees into the PendingInvites held by the page's
 * AddCollaboratorsState. Invitees can be people found by searching an entered ID or email, new
 * placeholder users, or groups picked from a combo box, and they are shown in a two-column tree.
 * The tree's content provider, label provider and input all use that same PendingInvites object,
 * so each add or remove changes it and then calls viewer.refresh(). Page completeness and column
 * widths are then recomputed, and the group combo is rebuilt when groups change. createControl
 * must run before the other helpers, because they use the viewer, combo and labels it creates.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.dialogs.SearchResultUser;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.share.wizard.dialog.AlreadyCollaboratingDialog;
import com.privavik.pulse.client.common.collab.ui.share.wizard.dialog.ChooseCollabUserDialog;
import com.privavik.pulse.client.common.collab.ui.share.wizard.dialog.CollabWizardMessageDialog;
import com.privavik.pulse.client.common.collab.ui.share.wizard.dialog.CollaborateDirectlyDialog;
import com.privavik.pulse.client.common.collab.ui.share.wizard.dialog.InviteNewUserDialog;
import com.privavik.pulse.client.common.collab.ui.wizards.EmailAddress;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites.PlaceholderUser;
import com.privavik.pulse2.client.common.launcher.state.AddCollaboratorsState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UserIDServices;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class AddCollaboratorsPage extends FlowWizardPage {

	/**
	 * Enabled only while the tree selection holds at least one invitee, because it is registered
	 * as a selection listener on the viewer.
	 */
	private RemoveAction removeAction;
	/**
	 * Created with the page, but its ToolBar control is only made inside createControl.
	 */
	private ToolBarManager toolbarManager = new ToolBarManager( SWT.FLAT | SWT.HORIZONTAL );
	private ToolBar bar;
	private Label groupMembersLabel;
	private TreeViewer viewer;

	/**
	 * Kept index-aligned with the items of groupCombo: a combo selection index is used directly as
	 * an index into this list, so both are rebuilt together.
	 */
	private List<ClientGroup> visibleGroups;

	private Combo groupCombo;

	/**
	 * Still null when updateVisibleGroups first runs during createControl, which is why that
	 * method checks it for null.
	 */
	private Button addGroupButton;
	

	public AddCollaboratorsPage( ) {
		super();
		setTitle(  "Invite Collaborators" );
		setMessage(  "Choose others to start collaborating with." );
	}
	
	/**
	 * The cast assumes the wizard gave this page an AddCollaboratorsState; any other state type
	 * throws ClassCastException.
	 */
	public AddCollaboratorsState getAddCollaboratorsState() {
		return (AddCollaboratorsState) getState();
	}

	
	@Override
	public void createControl(Composite parent) {
		// Starts incomplete; updatePageComplete at the end of this method sets the real value from
		// any invites already pending.
		this.setPageComplete( false );
		
		Composite wrapper = new Composite(parent, SWT.NONE);
		// Three columns: a label, an input control and an "Add to Invite" button; full-width rows
		// span all three.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		layout.horizontalSpacing = 6;
		layout.verticalSpacing = 6;
		wrapper.setLayout(layout);
		wrapper.setLayoutData( new GridData( GridData.FILL_BOTH));
		
		Label readyToCollabLabel = new Label(wrapper, SWT.WRAP );
		readyToCollabLabel.setText(   
					    "You are about to begin sharing this configuration with others. " +
					    "Choose who you would like to now share this with and next you'll " +
						"specify a short email message to send them. Invited users will " +
						"be able to share any configuration or software you wish to be " +
						"shared. You have control over what subset of configuration is " +
						"shared and what portion remains personal to your configuration." 
						);
		GridData data = new GridData( SWT.FILL, SWT.CENTER, false, false ); 
		data.horizontalSpan = 3;
		data.widthHint = 400;
		readyToCollabLabel.setLayoutData( data);
		
		Composite descriptiveLabelWrapper = new Composite(wrapper, SWT.NONE);
		// Two equal columns hold the heading label and the remove toolbar side by side.
		GridLayout layout2 = new GridLayout(2, true);
		layout2.marginHeight = 0;
		layout2.marginWidth = 0;
		layout2.horizontalSpacing = 6;
		layout2.verticalSpacing = 6;
		descriptiveLabelWrapper.setLayout(layout2);
		data = new GridData( GridData.FILL_HORIZONTAL); 
		data.horizontalSpan = 3;
		descriptiveLabelWrapper.setLayoutData( data);
		
		Label l = new Label( descriptiveLabelWrapper, SWT.NONE );
		makeBold( l );
		l.setText( "Getting ready to invite these users and groups:" );
		l.setLayoutData( new GridData( GridData.FILL_HORIZONTAL));

		// The action must exist before initializeToolBar adds it, and stays disabled until the
		// viewer reports a selection.
		removeAction = new RemoveAction();
		removeAction.setEnabled( false );
		bar =  toolbarManager.createControl( descriptiveLabelWrapper );
		data = new GridData( SWT.END, SWT.CENTER, true, false );
		bar.setLayoutData( data );
		
		initializeToolBar( toolbarManager );
		
		// SWT.MULTI lets the remove action delete several invitees in one run.
		Tree tree = new Tree(wrapper, SWT.FULL_SELECTION |
                SWT.BORDER | SWT.MULTI);
		data = new GridData( GridData.FILL_BOTH); 
		data.horizontalSpan = 3;
		data.heightHint = 160;
		data.widthHint = 400;
		tree.setLayoutData(data);
		tree.addTreeListener( new CollaboratorsTreeListener() );
		TreeColumn column1 = new TreeColumn(tree, SWT.LEFT);
		column1.setWidth(200);
		column1.setText("name"); //$NON-NLS-1$
		TreeColumn column2 = new TreeColumn(tree, SWT.LEFT);
		column2.setWidth(200);
		column2.setText("email"); //$NON-NLS-1$
		viewer = new TreeViewer( tree );
		// Content provider, label provider and input all get the same PendingInvites instance, so
		// later changes made through getPendingInvites show up on refresh.
		viewer.setContentProvider( new CollaboratorsContentProvider( getPendingInvites() ) );
		CollaboratorsLabelProvider labelProvider = 
				new CollaboratorsLabelProvider( getPendingInvites() );
		viewer.setLabelProvider( labelProvider );
		// The sorter orders by kind and then by the label provider's text.
		viewer.setSorter( new CollaboratorsViewerSorter( labelProvider ) );
		viewer.addSelectionChangedListener( removeAction );
		viewer.setInput( getPendingInvites() );
		
		Label l2 = new Label(wrapper, SWT.NONE);
		data = new GridData( SWT.FILL, SWT.CENTER, false, false ); 
		data.horizontalSpan = 3;
		data.verticalIndent = 6;
		l2.setLayoutData( data);
		l2.setText( "Who else do you want to share with?" );
		makeBold( l2);
		
		Label l3 = new Label(wrapper, SWT.NONE);
		l3.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ));
		// The prompt text before the ID field is read from a property in the system override
		// scope.
		String promptLabel = PropertyServices.getStringProperty( "com.privavik.pulse.client.login.wizard.userid.prompt", new SystemOverrideScope() );
		l3.setText( promptLabel );
		
		final Text emailText = new Text(wrapper, SWT.BORDER);
		emailText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL));
		
		Button addUser = new Button( wrapper, SWT.FLAT );
		addUser.setText( "Add to Invite" );
		addUser.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ));
		addUser.addSelectionListener( new AddEmailButtonSelectionListener( emailText ) );
		// Disabled until the modify listener sees non-blank text in the field.
		addUser.setEnabled( false );
		
		emailText.addModifyListener(new EmailTextModifyListener( emailText, addUser));
		// Handles Enter in the field through widgetDefaultSelected; the modify listener above
		// keeps the button state in step with the text.
		emailText.addSelectionListener( new EmailTextSelectionListener( emailText, addUser ) );

		Label l4 = new Label(wrapper, SWT.NONE);
		l4.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ));
		l4.setText( "Your group(s):" );
		
		groupCombo = new Combo( wrapper, SWT.READ_ONLY);
		data = new GridData( GridData.FILL_HORIZONTAL );
		groupCombo.setLayoutData( data);
		// Runs before addGroupButton and groupMembersLabel are created, so those two fields are
		// still null here.
		updateVisibleGroups();
		
		addGroupButton = new Button( wrapper, SWT.FLAT );
		addGroupButton.setText( "Add to Invite" );
		addGroupButton.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false ));
		addGroupButton.addSelectionListener( new AddGroupButtonSelectionListener());
		addGroupButton.setEnabled( false );
		// Selecting a group shows its members and enables the group add button.
		groupCombo.addSelectionListener( new GroupComboSelectionListener() );

		// Empty filler in the first column, so the members label lines up under the combo.
		Label l5 = new Label(wrapper, SWT.NONE);
		l5.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false ));
		
		groupMembersLabel = new Label(wrapper, SWT.WRAP);
		data = new GridData( SWT.FILL, SWT.FILL, false, false ); 
		data.horizontalSpan = 2;
		data.widthHint = 200;
		data.heightHint = 40;
		groupMembersLabel.setLayoutData( data);
		
		// Done after setInput, so invites already pending count toward completeness and column
		// widths.
		updatePageComplete();
		packColumns();
		setControl(wrapper);
	}

	/**
	 * With external authentication any text is accepted as an ID; otherwise
	 * EmailAddress.isValidEmail decides, so for example "bob" is rejected and the invalid-address
	 * dialog is shown.
	 */
	private boolean validateEmail( String text ) {
		if ( isExternalAuthentication() ) {
			// we just accept any text for the ID
			return true;
		}
		return EmailAddress.isValidEmail( text );
	}
	
	private boolean isExternalAuthentication() {
		// Defaults to false when the property is not set.
		return PropertyServices.getProperty( "com.privavik.pulse.common.capability.external.authentication", new SystemOverrideScope(), false );
	}

	/***
	 * Updates the set of visible groups, i.e. those groups that are not yet invited/joined to display in the dropdown. 
	 */
	private void updateVisibleGroups() {
		// A group is offered only if the user holds ADMIN or SHAREBLUEPRINTS on it and it is
		// neither an existing share nor one already being shared with.
		this.visibleGroups = new ArrayList<ClientGroup>();
		PendingInvites invites = getPendingInvites();
		for ( ClientGroup clientGroup : invites.getAvailableGroups() ) {
			Set<RealmGroupMemberPermissions> permissions = clientGroup.getPermissions();
			if( permissions.contains( RealmGroupMemberPermissions.ADMIN )  || permissions.contains( RealmGroupMemberPermissions.SHAREBLUEPRINTS ) ) {
				if ( !invites.isExistingGroup( clientGroup.getGroupID() ) &&  !invites.isNowSharingWithGroup( clientGroup.getGroupID() )) {
					visibleGroups.add( clientGroup);
				}
			}
		}
		
		// Sorts by name ignoring case, with ties broken by ascending ID: for "dev" (ID 7) and
		// "Dev" (ID 3) the name test gives 0, then 7 - 3 = 4, so "Dev" comes first.
		Collections.sort( visibleGroups, new Comparator<ClientGroup>() {
			@Override
			public int compare(ClientGroup g1, ClientGroup g2) {
				int rc = g1.getGroupName().compareToIgnoreCase( g2.getGroupName() );
				if ( rc != 0 ) {
					return rc;
				}
				return g1.getGroupID() - g2.getGroupID();
			}
		} );
		
		// Items are re-added in sorted order, so combo item i names visibleGroups.get(i).
		this.groupCombo.removeAll();
		this.groupCombo.clearSelection();
		for ( ClientGroup group : visibleGroups ) {
			groupCombo.add( group.getGroupName() );
		}
		// An empty list disables the combo, so no selection events can fire against it.
		this.groupCombo.setEnabled( !visibleGroups.isEmpty() );
		if ( addGroupButton !=  null ) {
			// After the rebuild nothing is selected, so the add button is disabled and the member
			// list is blanked until a new selection is made.
			addGroupButton.setEnabled( false );
		}
		if ( groupMembersLabel != null ) {
			groupMembersLabel.setText( "" );
		}
	}
	
	@Override
	public String getFinishButtonText() {
		return "Invite";
	}
		

	private PendingInvites getPendingInvites() {
		return getAddCollaboratorsState().getPendingInvites();
	}

	/**
	 * Searches the realm for the trimmed and normalized ID. With no hits it warns under external
	 * authentication, or else offers to invite a new user. One hit is added directly, and several
	 * hits open a chooser. In every case the field is cleared and refocused, and completeness and
	 * column widths are recomputed.
	 */
	private void inviteUser( TreeViewer viewer, Text text ) {
		// remove any leading or trailing spaces
		String enteredValue = UserIDServices.normalizeUserID(text.getText().trim());

		SearchResultUser[] profiles = CommonCollabUIServices.getInstance().searchUser( getRealmID(), enteredValue, false );
		if ( profiles == null || profiles.length == 0 ) {
			if ( isExternalAuthentication() ) {
				MessageDialog.openWarning( getShell(), "User Not Found",  "User " + enteredValue + " could not be found; please recheck the user's ID." );
				
			} else {
			// The dialog receives the raw field text, while the placeholder below stores the
			// normalized value.
			InviteNewUserDialog inviteNewUser = new InviteNewUserDialog( getShell(), text.getText() );
			inviteNewUser.open();
			
				// Only OK adds a PlaceholderUser; cancelling leaves the pending invites unchanged.
				if ( inviteNewUser.getReturnCode() == Window.OK) {
					PlaceholderUser invited = new PlaceholderUser( inviteNewUser.getDisplayname(), enteredValue, -1, -1 );
					getPendingInvites().addNewUserToInvite( invited);
					viewer.refresh();
				}
			}			
		} else if ( profiles.length == 1 ) {
			addInvitedUser( profiles[0] );
		} else {
			ChooseCollabUserDialog userDialog = new ChooseCollabUserDialog( getShell(), profiles );
			userDialog.open();
			SearchResultUser profile = userDialog.getSelectedUser();
			// A null selection (chooser dismissed) adds nobody.
			if ( profile != null ) {
				addInvitedUser( profile);
			}
		}
		// The field is cleared even when nothing was added.
		text.setText( "" );
		text.setFocus();
		updatePageComplete();
		packColumns();
	}

	/**
	 * Checks run in order: realm access, then the current user themself, then an existing direct
	 * share. Each of the last two shows a dialog and blocks the add. A share through a group asks
	 * for confirmation, and only OK lets the user be added as a ClientBlueprintSharedWithMember.
	 */
	private void addInvitedUser(SearchResultUser profile) {
		if ( profile.isAuthorizedForRealm() ) {
			boolean addUser = true;
			if ( getAddCollaboratorsState().getUser().getID() == profile.getUserId()) {
				new AlreadyCollaboratingDialog( getShell(), profile.getEmail(), true ).open();
				addUser = false;
			} else if ( getPendingInvites().isSharedWithMemberDirectly( profile.getMemberId() ) ) {
				new AlreadyCollaboratingDialog( getShell(), profile.getEmail() ).open();
				addUser = false;
			}			
			// Reached with addUser true only when the person is neither the current user nor
			// shared with directly.
			if ( addUser && getPendingInvites().isSharedWithMemberViaGroup( profile.getMemberId() ) ) {
				CollaborateDirectlyDialog dialog = new CollaborateDirectlyDialog( getShell(), profile.getEmail(),
						getPendingInvites().getGroupName( profile.getMemberId() ) );
				dialog.open();
				if ( dialog.getReturnCode() != Window.OK ) {
					addUser = false;
				}
			}

			if ( addUser ) {
				ClientBlueprintSharedWithMember invite = new ClientBlueprintSharedWithMember();
				invite.setDisplayedAs( profile.getDisplayName() );
				invite.setMemberID( profile.getMemberId() );
				getPendingInvites().addExistingUserToInvite( invite );
				// Only refreshes the tree; the caller, inviteUser, updates completeness and column
				// widths afterwards.
				viewer.refresh();
			}
		} else {
			MessageDialog.openInformation( getShell(), "Unable To Invite User", "User " + profile.getDisplayName() + 
					" does not have access to profiles in this profile's realm; contact your realm administrator to add " +
					"this user to the realm if desired." );
		}
	}

	/**
	 * The realm of the blueprint being shared scopes the user search.
	 */
	private int getRealmID() {
		return getPendingInvites().getBlueprint().getRealmID();
	}

	/**
	 * Adds the group as a ClientBlueprintSharedWithGroup and then rebuilds the combo. The rebuild
	 * clears the combo selection and disables the group add button, so the same selection cannot
	 * be added twice in a row.
	 */
	private void inviteGroup(TreeViewer viewer, ClientGroup group) {
		ClientBlueprintSharedWithGroup invite = new ClientBlueprintSharedWithGroup();
		invite.setDisplayedAs(  group.getGroupName() );
		invite.setGroupID(group.getGroupID());
		getPendingInvites().addExistingGroupToInvite( invite );
		viewer.refresh();
		updateVisibleGroups();
		updatePageComplete();
		packColumns();
	}

	/**
	 * Complete whenever the content provider returns at least one top-level element; relies on the
	 * viewer created in createControl.
	 */
	protected void updatePageComplete(){
		IStructuredContentProvider contentProvider = (IStructuredContentProvider) viewer.getContentProvider();
		setPageComplete( contentProvider.getElements( viewer.getInput() ).length > 0);
	}

	private void refreshGroupMembers(ClientGroup group) {
		// Members are joined with ", " after the first: members Ann and Bo give "Members: Ann,
		// Bo", and no members gives "Members: ".
		StringBuffer sb = new StringBuffer();
		sb.append( "Members: ");
		int i = 0;
		for ( ClientGroupMember member : group.getMembers() ) {
			if ( i > 0) {
				sb.append( ", " );
			}
			sb.append( member.getDisplayName() );
			i++;
		}
		groupMembersLabel.setText( sb.toString());
	}

	private void initializeToolBar(ToolBarManager toolbar) {
		toolbar.add(removeAction);
		// update(true) forces the toolbar to create its item for the newly added action.
		toolbar.update(true);
	}

	@Override
	public boolean canFinish() {
		// Finish is never offered from this page; the wizard has to move on with Next.
		return false;
	}

	@Override
	public boolean canFlipToNextPage() {
		// Next needs the page complete and at least one of the new-user, existing-group or
		// existing-user lists to be non-empty.
		if ( isPageComplete() && (!getPendingInvites().getNewUsersToInvite().isEmpty() || 
				!getPendingInvites().getExistingGroupsToInvite().isEmpty() ||
				!getPendingInvites().getExistingUsersToInvite().isEmpty())  ) {
			return true;
		}
		return false;
	}

	protected void packColumns(){
		// Each column is resized to fit its widest content after the tree changes.
		TreeColumn[] columns = viewer.getTree().getColumns();
		for ( TreeColumn treeColumn : columns ) {
			treeColumn.pack();
		}
	}
	
	@Override
	protected void setControlsEnabled(boolean enabled) {
	}

	/**
	 * Static because it needs only the two widgets passed in.
	 */
	private static class EmailTextModifyListener implements ModifyListener {
		private final Text emailText;
		private final Button addUser;

		private EmailTextModifyListener(Text emailText, Button addUser) {
			this.emailText = emailText;
			this.addUser = addUser;
		}

		@Override
		public void modifyText(ModifyEvent e) {
			// Whitespace-only input such as "  " trims to length 0 and keeps the button disabled.
			addUser.setEnabled( emailText.getText().trim().length() > 0 );
		}
	}

	private class AddEmailButtonSelectionListener extends SelectionAdapter {
		private final Text emailText;

		private AddEmailButtonSelectionListener(Text emailText) {
			this.emailText = emailText;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// remove leading and trailing spaces
			String enteredText = emailText.getText().trim();
			// Validation uses the trimmed text, while inviteUser trims again and also normalizes
			// the ID.
			if ( validateEmail( enteredText ) ) {
				inviteUser( viewer, emailText );
			} else {
				MessageDialog dialog = new CollabWizardMessageDialog( 
								getShell(), "Invalid Email Address", null,
						        "The used email address is not valid; please verify it.",
						        MessageDialog.WARNING, new String[] { "OK" }, Window.OK);
						dialog.open();
			}
		}
	}
	
	private class EmailTextSelectionListener extends SelectionAdapter {
		private final Text emailText;
		private final Button addUser;

		private EmailTextSelectionListener(Text emailText, Button addUser) {
			this.emailText = emailText;
			this.addUser = addUser;
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// Enter acts only when the button would, so blank input does nothing.
			if ( addUser.isEnabled() ) {
				String enteredText = emailText.getText().trim();
				if ( validateEmail( enteredText ) ) {
					inviteUser( viewer, emailText );
				} else {
					MessageDialog dialog = new CollabWizardMessageDialog( 
									getShell(), "Invalid Email Address", null,
							        "The used email address is not valid; please verify it.",
							        MessageDialog.WARNING, new String[] { "OK" }, Window.OK);
							dialog.open();
				}
			}
		}
	}
	
	/**
	 * Categories order placeholders (1), existing members (2) and groups (3); any other element
	 * gets 0 and sorts first.
	 */
	private static class CollaboratorsViewerSorter extends ViewerSorter {
		private final ILabelProvider labelProvider;

		private CollaboratorsViewerSorter(ILabelProvider labelProvider) {
			this.labelProvider = labelProvider;
		}

		@Override
		public int category(Object element) {
			if ( element instanceof PlaceholderUser) {
				return 1;
			} else if ( element instanceof ClientBlueprintSharedWithMember) {
				return 2;				
			} else if ( element instanceof ClientBlueprintSharedWithGroup ) {
				return 3;				
			}
			return 0;
		}

		/**
		 * Orders by category, then by displayed text, ignoring case. The label provider must return
		 * non-null text, or compareToIgnoreCase throws.
		 */
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			int cat1 = category( e1 );
			int cat2 = category( e2 );
			// Different kinds compare by category difference, so a placeholder always sorts before
			// a group.
			if ( cat1 != cat2 ) {
				return cat1 - cat2;
			}
			return labelProvider.getText( e1 ).compareToIgnoreCase( labelProvider.getText( e2 ) ); 
		}
	}

	private class GroupComboSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The combo index is used directly on visibleGroups, which relies on
			// updateVisibleGroups keeping the two aligned.
			ClientGroup group = visibleGroups.get( groupCombo.getSelectionIndex() );
			refreshGroupMembers( group );
			addGroupButton.setEnabled( true );
		}
	}

	private class CollaboratorsTreeListener implements TreeListener {
		@Override
		public void treeExpanded(TreeEvent e) {
			// pack the columns later, once the tree has redrawn the item
			Display.getCurrent().asyncExec( new Runnable() {
				@Override
				public void run() {
					packColumns();
				}
			} );
		}

		@Override
		public void treeCollapsed(TreeEvent e) {
			// Collapsing changes the visible rows too, so the columns are repacked after the tree
			// has redrawn.
			Display.getCurrent().asyncExec( new Runnable() {
				@Override
				public void run() {
					packColumns();
				}
			} );
		}
	}

	private class RemoveAction extends BaseSelectionListenerAction {
		public RemoveAction() {
			super("Remove Invitee(s)");
			setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Cancel12.png"));
		}

		@Override
		protected boolean updateSelection(IStructuredSelection selection) {
			for ( Object element : selection.toArray() ) {
				if ( element instanceof PlaceholderUser ) {
					return true;
				} else if ( element instanceof ClientBlueprintSharedWithMember ) {
					return true;
				} else if ( element instanceof ClientBlueprintSharedWithGroup) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void run() {
			// Reads the viewer's current selection at run time.
			IStructuredSelection ctreeselection = (IStructuredSelection) viewer.getSelection();
			for ( Object element : ctreeselection.toArray() ) {
				if ( element instanceof PlaceholderUser ) {
					// Each element is removed from the pending list that matches its type;
					// separate ifs keep each type test independent.
					getPendingInvites().getNewUsersToInvite().remove( element );
				} 
				
				if ( element instanceof ClientBlueprintSharedWithMember ) {
					getPendingInvites().getExistingUsersToInvite().remove( element );
				}
				
				if ( element instanceof ClientBlueprintSharedWithGroup ) {
					getPendingInvites().getExistingGroupsToInvite().remove( element );
				}
			}
			
			viewer.refresh();
			updatePageComplete();
			// Rebuilding the combo lets a removed group appear in the drop-down again.
			updateVisibleGroups();
			packColumns();
		}
	}

	@Override
	public boolean performNext() {
		try {
			// The transition is chosen by the group-modification capability property in the realm
			// scope, which defaults to true; the page advances only if the resulting status is OK.
			return performTransition( 
					getAddCollaboratorsState().getTransition( PropertyServices.getProperty( "com.privavik.pulse.common.capability.group.modification",
					CommonCollabUIServices.getInstance().getRealmScope(), true )) ).isOK();
		} catch (TransitionFailedException e) {
			// The failure message is shown on the page and the status is logged; returning false
			// keeps the wizard on this page.
			setErrorMessage( e.getStatus().getMessage() );
			LauncherUIActivator.getDefault().getLog().log( e.getStatus() );
			return false;
		}
	}
	
	
	private class AddGroupButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Uses the same index mapping between combo and visibleGroups as the combo listener.
			ClientGroup group = visibleGroups.get( groupCombo.getSelectionIndex() );
			inviteGroup( viewer, group );
		}
	}	
}
