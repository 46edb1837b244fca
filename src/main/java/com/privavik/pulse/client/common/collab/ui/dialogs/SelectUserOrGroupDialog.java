/*
 * Lets the user pick either a user found by a search in one realm or one of the current member's
 * groups, and returns that pick through getSelectedItem. Two radio buttons switch a StackLayout
 * between a user search page and a group list page. Selection changes on either viewer, and radio
 * changes, all go through updateButtonEnablement. That method recomputes the shared selectedItem
 * from the visible page's viewer and enables OK. The group list is loaded, and the user page is
 * shown, only in createContents, after the dialog area and button bar exist.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientRealm;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UserIDServices;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormText;

/**
 * Allows selection of a user (found by search) or of a group the current
 * member belongs to.
 */
public class SelectUserOrGroupDialog extends TitleAreaDialog {
	/**
	 * This holds the item chosen in the viewer of the currently selected tab. It is shared by
	 * the user and group tabs and is refreshed when the radio choice changes.
	 */
	protected Object selectedItem;
	private String shellTitle;
		
	private Button userRadio;
	private Button groupRadio;
	
	protected StackLayout stackLayout;
	protected Composite stackContainer;
	
	protected Composite userComposite;
	protected Composite groupComposite;
		
	protected Text userSearchText;
	protected Button searchUsers;
	protected TableViewer usersViewer;

	protected TableViewer groupsViewer;
	
	/**
	 * Realm record of the signed-in user for realmID, looked up once in the constructor; it
	 * supplies the group list and the member ID used to keep that user from picking themselves.
	 */
	protected ClientRealm member;
	protected int realmID;
		
	public SelectUserOrGroupDialog(Shell parentShell, int realmID, String shellTitle) {
		super( parentShell );
		
		this.member = CommonCollabUIServices.getInstance().getUser().getRealmByID( realmID );		
		this.realmID = realmID;
				
		this.shellTitle = shellTitle;
		// SHELL_TRIM adds the standard resize, minimize and maximize trim, so the stacked tables
		// can be enlarged.
		setShellStyle( getShellStyle() | SWT.SHELL_TRIM );
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		newShell.setText( shellTitle );
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent){
		//OK is disabled initially
		createButton( parent, OK, IDialogConstants.OK_LABEL, true )
			.setEnabled( false );
		
		createButton( parent, CANCEL, IDialogConstants.CANCEL_LABEL, false );
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite)super.createDialogArea(parent);
		
		setTitle( "Add User or Group to Profile" );
		setMessage( "Search for users or select a group to which you already belong." );
		
		//contents
		Composite content = new Composite( container, SWT.NONE );
		content.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		content.setLayout( new GridLayout() );
		
		//user or group choice
		Composite radioComp = new Composite( content, SWT.NONE );
		radioComp.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = true;
		radioComp.setLayout( gridLayout );
		
		userRadio = new Button( radioComp, SWT.RADIO );
		GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
		userRadio.setLayoutData( gridData );
		userRadio.setText( "Search users" );
		// Shows the user page and recomputes selectedItem and the OK state from the users viewer.
		userRadio.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				stackLayout.topControl = userComposite;
				stackContainer.layout();
				updateButtonEnablement();
			};
		});
		groupRadio = new Button( radioComp, SWT.RADIO );
		gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
		groupRadio.setLayoutData( gridData );
		groupRadio.setText( "Select group" );
		// Shows the group page; selectedItem then comes from the groups viewer, so a user picked
		// earlier is no longer returned.
		groupRadio.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				stackLayout.topControl = groupComposite;
				stackContainer.layout();
				updateButtonEnablement();
			};
		});
		
		new Label( content, SWT.HORIZONTAL | SWT.SEPARATOR )
			.setLayoutData( new GridData( GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER ) );
		
		stackContainer = new Composite( content, SWT.NONE );
		gridData = new GridData( GridData.FILL_BOTH );
		stackContainer.setLayoutData( gridData );

		stackLayout = new StackLayout();
		stackContainer.setLayout( stackLayout );
		
		// Two-column grid: the search field and Search button share a row, while the help text,
		// the results label and the table span both columns.
		userComposite = new Composite( stackContainer, SWT.NONE );
		GridLayout layout = new GridLayout( 2, false );
		userComposite.setLayout( layout );
		userComposite.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		
		FormText ft = new FormText( userComposite, SWT.WRAP );
		String text = PropertyServices.getStringProperty("com.privavik.pulse.explorer.search.user.or.group.message", new SystemOverrideScope() );
		// The property text is parsed for form tags (second argument) but URLs in it are not
		// turned into links (third argument).
		ft.setText( text, true, false);
		gridData = new GridData( SWT.FILL, SWT.FILL, false, false, 2, 1 );
		gridData.widthHint = 450;
		ft.setLayoutData( gridData );

		userSearchText = new Text( userComposite, SWT.BORDER );
		gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
		userSearchText.setLayoutData( gridData );
		// Keeps Search disabled while the field is blank or only whitespace.
		userSearchText.addModifyListener( new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String s = userSearchText.getText().trim();
				searchUsers.setEnabled( s.length() > 0 );
			}
		});
		userSearchText.addKeyListener( new KeyAdapter(){
			@Override
			public void keyReleased(KeyEvent event) {
				// Enter starts a search even while the Search button is disabled; searchForUsers
				// then returns on empty text.
				if (event.keyCode == SWT.CR){
					searchForUsers();
				}
			}			
		});
		
		searchUsers = new Button( userComposite, SWT.PUSH );
		searchUsers.setText( "Search" );
		gridData = new GridData( SWT.FILL, SWT.CENTER, false, false );
		searchUsers.setLayoutData( gridData );
		searchUsers.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				searchForUsers();
			}			
		});
		searchUsers.setEnabled( false );
		
		Label searchResultsLabel = new Label( userComposite, SWT.NONE );
		searchResultsLabel.setText( "Search results:" );
		gridData = new GridData( SWT.FILL, SWT.FILL, false, false, 2, 1 );
		searchResultsLabel.setLayoutData( gridData );
		
		usersViewer = new TableViewer( userComposite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
		gridData = new GridData( SWT.FILL, SWT.FILL, false, true, 2, 1 );
		gridData.heightHint = 50;
		gridData.widthHint = 400;
		Table table = usersViewer.getTable();
		table.setLayoutData( gridData );
		table.setHeaderVisible( true );
		table.setLinesVisible( true );
		usersViewer.setUseHashlookup( true );
		usersViewer.setLabelProvider( new UsersLabelProvider() );
		usersViewer.setContentProvider( new ArrayContentProvider() );
		// Message rows such as "Searching for users..." are plain Strings, so selecting one clears
		// selectedItem rather than returning the string.
		usersViewer.addSelectionChangedListener( new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection)usersViewer.getSelection();
				Object selectedObject = selection.getFirstElement();
				selectedItem = null; 
				if (selectedObject instanceof SearchResultUser){
					selectedItem = selectedObject;
				}
				updateButtonEnablement();				
			}			
		});		
		// Double-clicking or otherwise opening a row closes the dialog only when OK is already
		// enabled. A message row or the member's own entry therefore does nothing.
		usersViewer.addOpenListener( new IOpenListener(){
			public void open(OpenEvent event) {
				handleFinishDialog();				
			}			
		});
		
		TableLayout userTableLayout = new TableLayout();
		table.setLayout( userTableLayout );
		TableColumn tc = new TableColumn( table, SWT.LEFT );
		tc.setText( "Display Name" );
		// Weights 1 and 3 split the table width 1:3, so with the 400-pixel width hint the display
		// name gets about 100 pixels and the second column about 300.
		userTableLayout.addColumnData( new ColumnWeightData( 1 ) );
		TableColumn tc2 = new TableColumn( table, SWT.LEFT );
		tc2.setText( PropertyServices.getStringProperty("com.privavik.pulse.explorer.select.user.userid", new SystemOverrideScope() ) );
		userTableLayout.addColumnData( new ColumnWeightData( 3 ) );
		
		groupComposite = new Composite( stackContainer, SWT.NONE );
		layout = new GridLayout();
		groupComposite.setLayout( layout );
		groupComposite.setLayoutData( new GridData( GridData.FILL_BOTH ) );		
		
		groupsViewer = new TableViewer( groupComposite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
		groupsViewer.setUseHashlookup( true );
		groupsViewer.setLabelProvider( new GroupsLabelProvider() );
		groupsViewer.setContentProvider( new ArrayContentProvider() );
		// Only groups in which the member holds ADMIN or SHAREBLUEPRINTS permission are listed;
		// see GroupsAdminFilter.
		groupsViewer.addFilter( new GroupsAdminFilter() );
		groupsViewer.addSelectionChangedListener( new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection iss = (IStructuredSelection)groupsViewer.getSelection();
				selectedItem = iss.getFirstElement();
				updateButtonEnablement();				
			}			
		} );
		gridData = new GridData( GridData.FILL_BOTH );
		gridData.heightHint = 150;
		gridData.widthHint = 400;
		groupsViewer.getTable().setLayoutData( gridData );
		
		return container;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control result = super.createContents(parent);
		
		// This runs after super.createContents, because that call builds the dialog area and the
		// OK button that the lines below need.
		groupsViewer.setInput( member.getGroups() );
		
		// Setting the radio in code sends no selection event, so the stack's top control is set by
		// hand here.
		userRadio.setSelection( true );
		stackLayout.topControl = userComposite;
		
		updateButtonEnablement();
		return result;
	}

	protected void searchForUsers(){
		// The normalized ID is written back into the field; this fires the modify listener again
		// and updates the Search button.
		userSearchText.setText( UserIDServices.normalizeUserID( userSearchText.getText().trim() ) );
		final String searchText = userSearchText.getText();
		if (searchText.length() < 1){
			return;
		}
		
		// The table first shows a one-row placeholder, which the results or an error row replace.
		usersViewer.setInput( new String[]{ "Searching for users..."} );
		
		// asyncExec runs the search later on the UI thread. This lets the placeholder row paint
		// first, but the search call still blocks the UI until it returns. A failure is logged and
		// an error message row is shown.
		getShell().getDisplay().asyncExec( new Runnable(){
			public void run() {
				SearchResultUser[] found = null;
				try{
					found = CommonCollabUIServices.getInstance().searchUser( realmID, searchText, true );
				}catch(Exception e){
					Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.dialogs")
						.log( Level.SEVERE, "Error searching for users: {0}", new Object[]{e.getLocalizedMessage()} );
					usersViewer.setInput( new String[]{ "Error searching for users" } );
					return;
				}
				displaySearchResults( found );
			}			
		});
	}
	
	/**
	 * A null result shows a "No matches found" row. An empty array gives an empty table with no
	 * message.
	 */
	protected void displaySearchResults(SearchResultUser[] results){
		if (results == null){
			usersViewer.setInput( new String[]{ "No matches found" } );
		}else{
			usersViewer.setInput( Arrays.asList( results ) );			
		}
	}
	
	protected void handleFinishDialog(){
		// OK's enabled state already encodes the selection rules, so it is reused here as the
		// single check.
		if (getButton( OK ).isEnabled()){
			okPressed();
		}
	}
	
	/**
	 * Called on every radio or viewer selection change; it overwrites selectedItem from the
	 * visible page so the returned item always matches that page.
	 */
	protected void updateButtonEnablement(){
		boolean enabled = false;
		
		if (userRadio.getSelection()){
			IStructuredSelection iss = (IStructuredSelection)usersViewer.getSelection();
			Object first = iss.getFirstElement();
			selectedItem = (first instanceof SearchResultUser) ? first : null;
			if (selectedItem != null){
				SearchResultUser selectedUser = (SearchResultUser)selectedItem;
				// Picking the signed-in member's own search result leaves OK disabled. For
				// example, if getMemberId() equals member.getMemberID(), enabled stays false.
				enabled = selectedUser.getMemberId() != member.getMemberID();
			}
		}else{
			selectedItem = ((IStructuredSelection)groupsViewer.getSelection()).getFirstElement();
			enabled = selectedItem != null;
		}
		
		getButton( OK ).setEnabled( enabled );
	}

	/**
	 * Holds a SearchResultUser, an element of the groups viewer, or null. The value is whatever
	 * the last selection update left.
	 */
	public Object getSelectedItem() {
		return selectedItem;
	}
	
	private static class GroupsLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			if (element instanceof ClientGroup){
				ClientGroup group = (ClientGroup)element;
				// Groups where the member is ADMIN get a separate icon from all other groups.
				if (group.getPermissions().contains( RealmGroupMemberPermissions.ADMIN )){
					return CommonCollabUIActivator.getImage( CommonCollabUIServices.getInstance().getRealmScope(), "com.privavik.pulse.explorer.image.group.admin" );
				}else{
					return CommonCollabUIActivator.getImage( CommonCollabUIServices.getInstance().getRealmScope(), "com.privavik.pulse.explorer.image.group" );
				}
			}else{
				return super.getImage(element);
			}
		}
		
		@Override
		public String getText(Object element) {
			if (element instanceof ClientGroup){
				ClientGroup group = (ClientGroup)element;
				return group.getGroupName();
			}else{
				return super.getText(element);
			}
		}
	}

	/**
	 * Users/message
	 */
	private static class UsersLabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof SearchResultUser){
				if (columnIndex == 0){
					return CommonCollabUIActivator.getImage( CommonCollabUIServices.getInstance().getRealmScope(), "com.privavik.pulse.explorer.image.user" );
				}else{
					return null;
				}
			}else{
				return null;
			}
		}

		public String getColumnText(Object element, int columnIndex) {
			// String elements are the status rows: the text fills the first column and the second
			// stays blank.
			if (element instanceof String){
				if (columnIndex == 0){
					return (String)element;
				}else if (columnIndex == 1){
					return "";
				}
			}
			if (element instanceof SearchResultUser){
				SearchResultUser user = (SearchResultUser)element;
				if (columnIndex == 0){
					return user.getDisplayName();
				}else if (columnIndex == 1){
					// Column 1 shows the user's email, under a header whose text comes from a
					// property.
					return user.getEmail();
				}
			}
			return "";
		}

		public void addListener(ILabelProviderListener listener) {}
		public void dispose() {}
		public boolean isLabelProperty(Object element, String property) { return false; }
		public void removeListener(ILabelProviderListener listener) {}
	}
	
	private static class GroupsAdminFilter extends ViewerFilter {
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof ClientGroup){
				ClientGroup group = (ClientGroup)element;
				Set permissions = group.getPermissions();
				// Groups with neither permission, and any element that is not a ClientGroup, are
				// hidden.
				if (permissions.contains( RealmGroupMemberPermissions.ADMIN) || permissions.contains( RealmGroupMemberPermissions.SHAREBLUEPRINTS)){
					return true;
				}
			}
			return false;
		}
	}
	
}
