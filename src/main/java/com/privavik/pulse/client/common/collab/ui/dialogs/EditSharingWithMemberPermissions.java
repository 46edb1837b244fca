/*
 * Lets the user edit which permissions a profile shared with a single member carries, following
 * the same flow as the group dialog. The resizable dialog has a checkbox table listing every
 * Permission value except RESHARE, plus a pane that describes the selected row. Initial checks
 * come from the member's permission set, and a checked OWNER grays the other rows. okPressed
 * stores the checked rows, plus RESHARE if the member held it, for getCheckedPermissions.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember.Permission;

import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormText;

public class EditSharingWithMemberPermissions extends TitleAreaDialog {
	/**
	 * Read for the initial checks and to decide whether RESHARE must be kept on OK; this dialog
	 * does not modify it.
	 */
	private ClientBlueprintSharedWithMember member;
	private CheckboxTableViewer viewer;
	private FormText formText;
	private Permission[] checkedPermissions;

	public EditSharingWithMemberPermissions(Shell parentShell, ClientBlueprintSharedWithMember member) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);
		this.member = member;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Edit Profile Permissions");
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		
		setTitle("Select Profile Permissions");
		setMessage("Check permissions for the profile shared with the group. " +
					   " You can also view more information about each permission by selecting it.");
		
		Composite comp = new Composite(area, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		comp.setLayout(new GridLayout());
		
		// Single selection matches updateFormText, which describes only the first selected row.
		viewer = CheckboxTableViewer.newCheckList(comp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new ClientBlueprintSharedWithMemberPermissionLabelProvider());
		viewer.setSorter(new ClientBlueprintSharedWithMemberPermissionSorter());

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.getTable().setLayoutData(data);
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateFormText();
			}
		});
		
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateCheckState(event);
			}
		});
		
		formText = new FormText(comp, SWT.WRAP | SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		formText.setLayoutData(layoutData);
		
		// Hides only the RESHARE row. provider.getElements still returns the full enum array, so
		// loops over it also reach RESHARE, where setGrayed finds no row and has no effect.
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (Permission.RESHARE.equals(element))
					return false;
				
				return true;
			}
		});
		// setInitialCheckedElements must follow setInput, since check and gray marks apply only to
		// rows that already exist.
		Object input = Permission.values();
		viewer.setInput(input);
		setInitialCheckedElements();
		
		return area;
	}
	
	/**
	 * Describes the selected row in the lower pane; an empty selection yields null, matches no
	 * branch and clears the pane. The two false flags keep FormText from parsing tags or expanding
	 * URLs.
	 */
	protected void updateFormText() {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		Permission permission = (Permission) selection.getFirstElement();
		
		String text = "";
		if (Permission.EDIT.equals(permission)) {
			text = "The user can make changes to the profile.  This includes adding software, removing software, adding launch arguments, and adding a workspace configuration";
		} else if (Permission.OWNER.equals(permission)) {
			text = "The user owns the profile.  This means that the user can manage all aspects of this profile including deleting it.";
		}
		formText.setText(text, false, false);
	}

	/**
	 * Checks the rows for the permissions the member holds; a held RESHARE has no row, so it stays
	 * unchecked here and is added back by okPressed. If OWNER is held, every other row is grayed
	 * to mark it as covered by ownership, while its check state stays unchanged.
	 */
	private void setInitialCheckedElements() {
		Set<Permission> permissions = member.getPermissions();
		viewer.setCheckedElements(permissions.toArray());
		
		if (permissions.contains(Permission.OWNER)) {
			IStructuredContentProvider provider = (IStructuredContentProvider) viewer.getContentProvider();
			Object[] elements = provider.getElements(viewer.getInput());
			
			for (int i = 0; i < elements.length; i++) {
				Object element = elements[i];
				
				if (Permission.OWNER.equals(element)) {
					continue;
				}
				
				viewer.setGrayed(element, true);
			}
		}	
	}
	
	/**
	 * Keeps the gray marks in step with the OWNER box: checking it grays every other row and
	 * clearing it ungrays them. Toggling any other row changes nothing here.
	 */
	protected void updateCheckState(CheckStateChangedEvent event) {
		Object element = event.getElement();

		if (element instanceof Permission && Permission.OWNER.equals(element)) {
			IStructuredContentProvider provider = (IStructuredContentProvider) viewer.getContentProvider();
			Object[] elements = provider.getElements(viewer.getInput());
			
			for (int i = 0; i < elements.length; i++) {
				Object possibleElement = elements[i];
				
				if (Permission.OWNER.equals(possibleElement)) {
					continue;
				}
				
				viewer.setGrayed(possibleElement, event.getChecked());
			}
		}
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the table.
		Object[] checked = viewer.getCheckedElements();
		// The filtered RESHARE permission has no table row, so it is carried over if the member holds it.
		boolean reshare = member.getPermissions().contains(Permission.RESHARE);
		// Example: the member holds EDIT and RESHARE, and the user adds OWNER. checked is [OWNER,
		// EDIT] in sorter order, and the array grows by one slot so RESHARE goes last.
		checkedPermissions = new Permission[checked.length + (reshare ? 1 : 0)];
		
		for(int i = 0; i < checked.length; i++) {
			checkedPermissions[i] = (Permission) checked[i];
		}
		if (reshare)
			checkedPermissions[checked.length] = Permission.RESHARE;
		
		super.okPressed();
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(500, 400);
	}
	
	/**
	 * Null until OK is pressed, so Cancel leaves it null. After OK it is empty if nothing was
	 * checked and RESHARE was not held.
	 */
	public Permission[] getCheckedPermissions() {
		return checkedPermissions;
	}
	
	/**
	 * Gives each Permission a short row label, falling back to the element's toString for anything
	 * unmatched.
	 */
	private static class ClientBlueprintSharedWithMemberPermissionLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof Permission) {
				Permission permission = (Permission) element;
				if (Permission.EDIT.equals(permission)) {
					return "The user can make changes to the profile";
				} else if (Permission.OWNER.equals(permission)) {
					return "The user owns the profile";
				} else if (Permission.RESHARE.equals(permission)) {
					return "The user can reshare the profile";
				}
			}
			
			return super.getText(element);
		}
	}
	
	/**
	 * Puts OWNER first, then EDIT, then RESHARE. Unlisted values get rank -1 and sort ahead of
	 * these, and the small ranks keep the subtraction from overflowing.
	 */
	private static class ClientBlueprintSharedWithMemberPermissionSorter extends ViewerSorter {
		@Override
		public int compare(Viewer viewer, Object obj1, Object obj2) {
			if (obj1 instanceof Permission && obj2 instanceof Permission) {
				Permission permission1 = (Permission) obj1;
				Permission permission2 = (Permission) obj2;
				
				return getPermissionValue(permission1) - getPermissionValue(permission2);
			}
			
			return super.compare(viewer, obj1, obj2);
		}
		
		private int getPermissionValue(Permission permission) {
			int value = -1;
			
			if (Permission.OWNER.equals(permission)) {
				value = 1;
			} else if (Permission.EDIT.equals(permission)) {
				value = 2;
			} else if (Permission.RESHARE.equals(permission)) {
				value = 3;
			} 

			
			return value;
		}
	}
}
