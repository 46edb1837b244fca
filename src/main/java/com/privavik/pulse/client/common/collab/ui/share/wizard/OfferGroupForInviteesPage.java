/*
 * A wizard page that asks whether the users about to be invited should stay ungrouped, go into a
 * new named group, or join an existing group, and writes that choice into the PendingInvites held
 * by the page's flow state. createControl builds a table of the invitees and the three radio
 * choices; the existing-group choice and its group table appear only when PendingInvites reports
 * available groups. It then restores the previously stored group mode. Every radio, name-text and
 * group-selection change calls updateState, which stores the mode and sets page completeness, and
 * canFlipToNextPage follows that completeness. Back and Next run transitions obtained from the
 * state object.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites.InviteGroupMode;
import com.privavik.pulse2.client.common.launcher.state.OfferGroupForInviteesState;
import com.privavik.pulse2.client.common.launcher.transition.ContinueInvitingUsersTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class OfferGroupForInviteesPage extends FlowWizardPage {

	private Button noButton;
	private Button createGroup;
	/**
	 * Created only when available groups exist and otherwise left null, which is why updateState
	 * and the NEW_GROUP and NO_GROUP restore branches test it before use.
	 */
	private Button addToGroupButton;
	private Text groupNameText;
	private TableViewer viewer;
	/**
	 * Like addToGroupButton, this is only set when available groups exist.
	 */
	private TableViewer groupViewer;
	
	public OfferGroupForInviteesPage() {		
		setTitle("Add Users to a Group");
		setDescription("Would you like to create a group for these users?");		
	}
	
	public OfferGroupForInviteesState getOfferGroupForInviteesState() {
		// Assumes the flow hands this page an OfferGroupForInviteesState; any other state type
		// makes this cast throw ClassCastException.
		return (OfferGroupForInviteesState)getState();
	}

	public PendingInvites getPendingInvites() {
	    return getOfferGroupForInviteesState().getPendingInvites();
    }
	
	public boolean performBack(){
		// Runs the state's back transition and reports success only when the resulting status is
		// OK; a TransitionFailedException is logged to the launcher plug-in log and turned into
		// false.
		GoBackTransition backTx = getOfferGroupForInviteesState().viaBack();
        try {
            return performTransition(backTx).isOK();
        } catch (TransitionFailedException e) {
        	LauncherUIActivator.getDefault().getLog().log(e.getStatus());
        	return false;
        }
		
	}
	
	@Override
	public boolean performNext(){
		// The group choice is already stored in PendingInvites by updateState, so Next only has to
		// run the continue transition; failures are logged and return false as in performBack.
		ContinueInvitingUsersTransition nextTx = getOfferGroupForInviteesState().viaContinueInvitingUsers();
        try {
            return performTransition(nextTx).isOK();
        } catch (TransitionFailedException e) {
        	LauncherUIActivator.getDefault().getLog().log(e.getStatus());
        	return false;
        }		
	}

	@Override
	public void createControl(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);
		// Three columns, because the new-group name label and its text field (spanning two) share
		// a row, while every other control spans all three.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		layout.horizontalSpacing = 6;
		layout.verticalSpacing = 6;
		page.setLayout(layout);
		page.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Label lblGeneric = new Label(page, SWT.WRAP);
		lblGeneric.setText( "Before sending the invitation, you would like to add these users into a new or existing group for easier collaboration later? Adding users to a group will make it easier for you to later share another configuration with these same users.");
		GridData gdGeneric = new GridData(SWT.FILL, SWT.NONE, false, false);
		gdGeneric.horizontalSpan = 3;
		// Together with SWT.WRAP, the width hint makes the long explanation wrap instead of
		// stretching the page to the text's full width.
		gdGeneric.widthHint = 250;
		lblGeneric.setLayoutData(gdGeneric);
		
		Label lblUsers = new Label(page, SWT.NONE);
		lblUsers.setText("Users you've selected to directly invite:");
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalSpan = 3;
		lblUsers.setLayoutData(gd);
		makeBold(lblUsers);
				
		Table table = new Table(page, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd.horizontalSpan = 3;
		gd.heightHint = 90;
		table.setLayoutData(gd);

		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setWidth(200);
		column.setText("name");
		
		column = new TableColumn(table, SWT.NONE);
		column.setWidth(200);
		column.setText("email");
		
		viewer = new TableViewer(table);
		// Rows are the union of existing and new invitees; the name and email column texts come
		// from CollaboratorsLabelProvider.
		viewer.setContentProvider(new ManageCollabGroupsContentProvider());
		viewer.setLabelProvider(new CollaboratorsLabelProvider(getPendingInvites()));
		viewer.setSorter(new PulseSorter());
		viewer.setInput(getPendingInvites());

		Label lblQuestion = new Label(page, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalSpan = 3;
		lblQuestion.setLayoutData(gd);
		lblQuestion.setText("Would you like to add users to a group?");
		makeBold(lblQuestion);
		
		noButton = new Button(page, SWT.RADIO);
		noButton.setText("Not right now; do not group these users.");
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalSpan = 3;
		noButton.setLayoutData(gd);
		// Default choice only; the switch at the end of createControl overrides it from the stored
		// group mode.
		noButton.setSelection(true);
		noButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateState();
			}
		});
		
		createGroup = new Button(page, SWT.RADIO);
		createGroup.setText("Add these users to a new group:");
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalSpan = 3;
		gd.verticalIndent = 5;
		createGroup.setLayoutData(gd);
		
		Label lbl = new Label(page, SWT.NONE);
		lbl.setText("Name of new group");
		lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		groupNameText = new Text(page, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = 2;
		groupNameText.setLayoutData(gd);
		// Disabled until the new-group radio is chosen.
		groupNameText.setEnabled(false);
		// Re-evaluating on every edit lets Next become available as soon as the name is non-blank.
		groupNameText.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				updateState();				
			}			
		});
		
		// SWT sends widgetSelected to a radio both when it gains and when it loses selection, so
		// this enables the name field on selection and disables it when another choice is picked.
		createGroup.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				groupNameText.setEnabled(createGroup.getSelection());
			    updateState();
			}
		});

		
		if(!getPendingInvites().getAvailableGroups().isEmpty()){
			addToGroupButton = new Button(page, SWT.RADIO);
			addToGroupButton.setText("Include these users in the following group:");
			gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
			gd.horizontalSpan = 3;
			gd.verticalIndent = 0;
			addToGroupButton.setLayoutData(gd);
			addToGroupButton.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Runs whenever this radio's selection changes (gained or lost), clearing any
					// typed new-group name.
					groupNameText.setText("");
				}
			});
			
			// SINGLE selection because updateState only reads the first selected group.
			final Table groupTable = new Table(page, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
			gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
			gd.horizontalSpan = 3;
			gd.heightHint = 70;
			gd.verticalIndent = 2;
			groupTable.setLayoutData(gd);
			groupTable.setEnabled(false);
			
			addToGroupButton.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Enables the group table only while this radio is selected, by the same
					// selection-and-deselection event pattern as the name field.
					groupTable.setEnabled(addToGroupButton.getSelection());
				    updateState();
				}
			});
			
			groupViewer = new TableViewer(groupTable);
			// Lists only groups in which the user has ADMIN or ADDMEMBERS permission.
			groupViewer.setContentProvider(new GroupsContentProvider());
			groupViewer.setLabelProvider(new GroupsLabelProvider());
			groupViewer.setSorter(new PulseSorter());
			groupViewer.addSelectionChangedListener(new ISelectionChangedListener(){
				public void selectionChanged(SelectionChangedEvent event) {
					// Picking a group can complete the page, so the stored mode is refreshed here.
					updateState();						
				}				
			});
			groupViewer.setInput(getPendingInvites());
		}
		
        Label lblSpacer = new Label(page, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.NONE, false, false);
        gd.horizontalSpan = 3;
        gd.widthHint = 250;
        lblSpacer.setLayoutData(gd);
		
		setControl(page);
		
		// Restores the stored choice so that returning to the page shows it again.
		// Button.setSelection fires no events, but setting the text or viewer selection does
		// trigger updateState. For example, NEW_GROUP with data "Team A" selects the new-group
		// radio, enables the field and fills in "Team A", and the resulting modify event stores
		// NEW_GROUP "Team A" again.
		switch(getPendingInvites().getGroupMode()){
		case ADD_TO_GROUP:
			addToGroupButton.setSelection(true);
			groupViewer.getTable().setEnabled(true);
			createGroup.setSelection(false);
			noButton.setSelection(false);	
			// The radios are set before this call so that the updateState fired by the selection
			// change sees the add-to-group radio as selected and stores the chosen group; true
			// also scrolls it into view.
			groupViewer.setSelection(new StructuredSelection(getPendingInvites().getGroupModeData()), true);
			break;
		case NEW_GROUP:
			if(addToGroupButton != null){
				addToGroupButton.setSelection(false);
			}
			createGroup.setSelection(true);
			groupNameText.setEnabled(true);
			noButton.setSelection(false);
			// For NEW_GROUP, the mode data is the trimmed name string that updateState stores.
			groupNameText.setText((String)getPendingInvites().getGroupModeData());
			break;
		case NO_GROUP:
			if(addToGroupButton != null){
				addToGroupButton.setSelection(false);
			}
			createGroup.setSelection(false);
			noButton.setSelection(true);	
			break;
		}
		// Sizes the invitee columns to their loaded content.
		packColumns();
	}

	@Override
	protected void setControlsEnabled(boolean state) {
	}
	
	@Override
	public String getFinishButtonText(){
		return "Invite";
	}
	
	public void updateState(){
		// The radios are exclusive, so at most one branch applies. An incomplete branch only
		// clears page completeness and leaves the previously stored mode untouched. For example, a
		// name of "  " trims to empty, so the page becomes incomplete and no NEW_GROUP is
		// recorded.
		if(noButton.getSelection()){
			setPageComplete(true);
			getPendingInvites().setGroupMode(InviteGroupMode.NO_GROUP, null);
		} else if(createGroup.getSelection()){
			if(groupNameText.getText().trim().length() > 0){
				setPageComplete(true);
				getPendingInvites().setGroupMode(InviteGroupMode.NEW_GROUP, groupNameText.getText().trim());
			} else {
				setPageComplete(false);
			}
		} else if(addToGroupButton != null && addToGroupButton.getSelection()){
			// The first element of the single-selection group table, or null when nothing is
			// selected.
			ClientGroup clientGroup = (ClientGroup) ((IStructuredSelection)groupViewer.getSelection()).getFirstElement();
			if(clientGroup != null){
				setPageComplete(true);
				getPendingInvites().setGroupMode(InviteGroupMode.ADD_TO_GROUP, clientGroup);
			} else {
				setPageComplete(false);
			}
		}
	}
	
	@Override
	public boolean canFinish(){
		return false;
	}
	
	@Override
	public boolean canFlipToNextPage(){
		return isPageComplete();
	}
	
	/**
	 * Shows each ClientGroup by its group name, with no image.
	 */
	private static class GroupsLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			return null;
		}

		@Override
		public String getText(Object element) {
			return ((ClientGroup) element).getGroupName();
		}
	}
	
	private class GroupsContentProvider implements IStructuredContentProvider {
		/**
		 * Filters the available groups to those the user may add members to, with ADMIN or
		 * ADDMEMBERS permission.
		 */
		public Object[] getElements(Object inputElement) {
			List<ClientGroup> list = new ArrayList<ClientGroup>();
			for (ClientGroup group : getPendingInvites().getAvailableGroups()) {
				Set<RealmGroupMemberPermissions> permissions = group.getPermissions();
				if (permissions.contains(RealmGroupMemberPermissions.ADMIN)
						|| (permissions
								.contains(RealmGroupMemberPermissions.ADDMEMBERS))) {
					list.add(group);
				}
			}
			return list.toArray();
		}

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}
	}
	
	  private class ManageCollabGroupsContentProvider implements IStructuredContentProvider {

		    public void dispose() {
		    }

		    public void inputChanged(Viewer viewer, Object oldInput,
		        Object newInput) {
		    }

		    /**
		     * Merging into a HashSet drops an invitee that appears in both lists, going by equals
		     * and hashCode; row order comes from the PulseSorter, not from the set.
		     */
		    public Object[] getElements(Object input) {
		      Set<Object> s = new HashSet<Object>();
		      s.addAll(getPendingInvites().getExistingUsersToInvite());  
		      s.addAll(getPendingInvites().getNewUsersToInvite()); 
		      return s.toArray();
		    }
		  }
	
	/**
	 * Only the invitee table's columns are packed; the group table has no explicit columns.
	 */
	protected void packColumns(){		
	    for(TableColumn column: viewer.getTable().getColumns()){
	    	column.pack();
	    }		
    }
}
