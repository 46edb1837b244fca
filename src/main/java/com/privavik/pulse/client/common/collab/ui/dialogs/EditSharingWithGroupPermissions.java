/*
 * Lets the user edit which permissions a profile shared with a group carries. It is a resizable
 * dialog with a checkbox table of every Permission value except the two reshare ones, plus a text
 * pane that describes the selected row. createDialogArea builds the table and sets its checks from
 * the group's permission set, and check and selection listeners then keep the grayed marks and the
 * description in step. okPressed copies the checked rows, together with any reshare permissions
 * the group already held, into checkedPermissions, which callers read through
 * getCheckedPermissions after the dialog closes.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup.Permission;

import java.util.ArrayList;
import java.util.List;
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

public class EditSharingWithGroupPermissions extends TitleAreaDialog {
	/**
	 * Source of the initial check states and of the reshare permissions kept on OK; this dialog
	 * only reads it.
	 */
	private ClientBlueprintSharedWithGroup authorizedGroup;
	private CheckboxTableViewer viewer;
	private FormText formText;
	private Permission[] checkedPermissions;

	public EditSharingWithGroupPermissions(Shell parentShell, ClientBlueprintSharedWithGroup authorizedGroup) {
		super(parentShell);
		// SHELL_TRIM adds title, close, minimize, maximize and resize to the default style, so the
		// user can enlarge the table beyond its 500 by 400 starting size.
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);
		this.authorizedGroup = authorizedGroup;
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
		
		// SWT.SINGLE allows one selected row at a time, which matches updateFormText reading only
		// the first selected element.
		viewer = CheckboxTableViewer.newCheckList(comp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new ClientBlueprintSharedWithGroupPermissionLabelProvider());
		// Rows appear in the sorter's fixed rank order rather than enum order, and
		// getCheckedElements later returns them in this order too.
		viewer.setSorter(new ClientBlueprintSharedWithGroupPermissionSorter());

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
		
		// The filter hides the reshare rows, but the content provider still returns every value,
		// so loops over provider.getElements also visit the hidden reshare permissions, where
		// setGrayed finds no row and has no effect.
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (Permission.EVERYONE_RESHARE.equals(element) || Permission.GROUPADMIN_RESHARE.equals(element))
					return false;
				
				return true;
			}
		});
		// The input is the full enum array; setInitialCheckedElements must run after setInput
		// because check and gray states can only be set on rows that already exist.
		Object input = Permission.values();
		viewer.setInput(input);
		setInitialCheckedElements();
		
		return area;
	}
	
	/**
	 * Shows the long description for the selected row; with no selection getFirstElement returns
	 * null, no branch matches and the pane is cleared to an empty string. Passing false, false
	 * makes FormText treat the text as plain, without parsing tags or turning URLs into links.
	 */
	protected void updateFormText() {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		Permission permission = (Permission) selection.getFirstElement();
		
		String text = "";
		if (Permission.EVERYONE_EDIT.equals(permission)) {
			text = "All group members can make changes to the profile.  This includes adding software, removing software, adding launch arguments, and adding a workspace configuration";
		} else if (Permission.EVERYONE_OWNER.equals(permission)) {
			text = "All group members own the profile.  This means that all members can manage all aspects of this profile including deleting it.";
		} else if (Permission.GROUPADMIN_EDIT.equals(permission)) {
			text = "Group administrators can make changes to the profile.  This includes adding software, removing software, adding launch arguments, and adding a workspace configuration";
		} else if (Permission.GROUPADMIN_OWNER.equals(permission)) {	
			text = "Group administrators own the profile.  This means that adminsitrators can manage all aspects of this profile including deleting it.";
		}
		formText.setText(text, false, false);
	}

	private void setInitialCheckedElements() {
		setInitialCheckedElementsForAuthorizedGroup();
	}

	/**
	 * Checks every row whose permission the group holds; held reshare permissions have no row, so
	 * they stay unchecked here and are added back in okPressed. An owner permission then grays the
	 * rows it covers: EVERYONE_OWNER grays EVERYONE_EDIT and any other value missing from its skip
	 * list, and GROUPADMIN_OWNER grays GROUPADMIN_EDIT the same way. Graying only changes the look
	 * of the check box: a grayed row keeps its checked state and still counts in
	 * getCheckedElements.
	 */
	private void setInitialCheckedElementsForAuthorizedGroup() {
		Set<Permission> permissions = authorizedGroup.getPermissions();
		viewer.setCheckedElements(permissions.toArray());
		
		if (permissions.contains(Permission.EVERYONE_OWNER)) {
			IStructuredContentProvider provider = (IStructuredContentProvider) viewer.getContentProvider();
			Object[] elements = provider.getElements(viewer.getInput());
			
			for (int i = 0; i < elements.length; i++) {
				Object element = elements[i];
				
				if (Permission.EVERYONE_OWNER.equals(element)) {
					continue;
				} else if (Permission.GROUPADMIN_EDIT.equals(element)) {
					continue;
				} else if (Permission.GROUPADMIN_OWNER.equals(element)) {
					continue;
				} else if (Permission.GROUPADMIN_RESHARE.equals(element)) {
					continue;
				}
				
				
				viewer.setGrayed(element, true);
			}
		}	

		if (permissions.contains(Permission.GROUPADMIN_OWNER)) {
			IStructuredContentProvider provider = (IStructuredContentProvider) viewer.getContentProvider();
			Object[] elements = provider.getElements(viewer.getInput());
			
			for (int i = 0; i < elements.length; i++) {
				Object element = elements[i];
				
				if (Permission.GROUPADMIN_OWNER.equals(element)) {
					continue;
				} else if (Permission.EVERYONE_EDIT.equals(element)) {
					continue;
				} else if (Permission.EVERYONE_OWNER.equals(element)) {
					continue;
				} else if (Permission.EVERYONE_RESHARE.equals(element)) {
					continue;
				}
				
				viewer.setGrayed(element, true);
			}
		}
	}
	
	/**
	 * Repeats the graying of setInitialCheckedElementsForAuthorizedGroup whenever an owner row is
	 * toggled. The covered rows are grayed when the owner box becomes checked and ungrayed when it
	 * is cleared. For example, checking GROUPADMIN_OWNER grays GROUPADMIN_EDIT, and unchecking it
	 * restores the normal look. Toggling any other row leaves the gray states alone.
	 */
	protected void updateCheckState(CheckStateChangedEvent event) {
		Object element = event.getElement();

		if (element instanceof Permission) {
			if (Permission.EVERYONE_OWNER.equals(element)) {
				IStructuredContentProvider provider = (IStructuredContentProvider) viewer.getContentProvider();
				Object[] elements = provider.getElements(viewer.getInput());
				
				for (int i = 0; i < elements.length; i++) {
					Object possibleElement = elements[i];
					
					if (Permission.EVERYONE_OWNER.equals(possibleElement)) {
						continue;
					} else if (Permission.GROUPADMIN_EDIT.equals(possibleElement)) {
						continue;
					} else if (Permission.GROUPADMIN_OWNER.equals(possibleElement)) {
						continue;
					} else if (Permission.GROUPADMIN_RESHARE.equals(possibleElement)) {
						continue;
					}
					
					viewer.setGrayed(possibleElement, event.getChecked());
				}
			} else if (Permission.GROUPADMIN_OWNER.equals(element)) {
				IStructuredContentProvider provider = (IStructuredContentProvider) viewer.getContentProvider();
				Object[] elements = provider.getElements(viewer.getInput());
				
				for (int i = 0; i < elements.length; i++) {
					Object possibleElement = elements[i];
					
					if (Permission.GROUPADMIN_OWNER.equals(possibleElement)) {
						continue;
					} else if (Permission.EVERYONE_EDIT.equals(possibleElement)) {
						continue;
					} else if (Permission.EVERYONE_OWNER.equals(possibleElement)) {
						continue;
					} else if (Permission.EVERYONE_RESHARE.equals(possibleElement)) {
						continue;
					}
					
					viewer.setGrayed(possibleElement, event.getChecked());
				}
			}
		}
	}

	@Override
	protected void okPressed() {
		// The checked elements are read before super.okPressed closes the dialog and disposes the
		// table, after which the viewer can no longer report them.
		Object[] checked = viewer.getCheckedElements();
		// Filtered reshare permissions have no table rows, so carry over those the group holds.
		List<Permission> hidden = new ArrayList<Permission>();
		for (Permission permission : authorizedGroup.getPermissions()) {
			if (Permission.EVERYONE_RESHARE.equals(permission) || Permission.GROUPADMIN_RESHARE.equals(permission))
				hidden.add(permission);
		}
		// Example: the group holds EVERYONE_EDIT and GROUPADMIN_RESHARE, and the user also checks
		// GROUPADMIN_OWNER. checked is [GROUPADMIN_OWNER, EVERYONE_EDIT] in rank order 1 then 5,
		// and hidden is [GROUPADMIN_RESHARE], so the array has length 3 with the hidden permission
		// last.
		checkedPermissions = new Permission[checked.length + hidden.size()];
		
		for(int i = 0; i < checked.length; i++) {
			checkedPermissions[i] = (Permission) checked[i];
		}
		for (int i = 0; i < hidden.size(); i++) {
			checkedPermissions[checked.length + i] = hidden.get(i);
		}
		
		super.okPressed();
	}
	
	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels; the SHELL_TRIM style lets the user resize from here.
		return new Point(500, 400);
	}
	
	/**
	 * Null until OK has been pressed, so it stays null after Cancel. Otherwise it is in table
	 * order, followed by any hidden reshare permissions the group held, and may be empty.
	 */
	public Permission[] getCheckedPermissions() {
		return checkedPermissions;
	}
	
	/**
	 * Maps each Permission to a short row label; anything unmatched falls back to LabelProvider's
	 * default, which is the element's toString.
	 */
	private static class ClientBlueprintSharedWithGroupPermissionLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof Permission) {
				Permission permission = (Permission) element;
				if (Permission.EVERYONE_EDIT.equals(permission)) {
					return "All group members can make changes to the profile";
				} else if (Permission.EVERYONE_OWNER.equals(permission)) {
					return "All group members own the profile";
				} else if (Permission.EVERYONE_RESHARE.equals(permission)) {
					return "All group members can reshare the profile";
				} else if (Permission.GROUPADMIN_EDIT.equals(permission)) {
					return "Group administrators can make changes to the profile";
				} else if (Permission.GROUPADMIN_OWNER.equals(permission)) {
					return "Group administrators own the profile";
				} else if (Permission.GROUPADMIN_RESHARE.equals(permission)) {
					return "Group administrators can reshare the profile";
				}
			}
			
			return super.getText(element);
		}
	}
	
	/**
	 * Orders rows by a fixed rank: group administrator permissions come before everyone
	 * permissions, and within each set owner comes first, then edit, then reshare.
	 */
	private static class ClientBlueprintSharedWithGroupPermissionSorter extends ViewerSorter {
		@Override
		public int compare(Viewer viewer, Object obj1, Object obj2) {
			if (obj1 instanceof Permission && obj2 instanceof Permission) {
				Permission permission1 = (Permission) obj1;
				Permission permission2 = (Permission) obj2;
				
				// Ranks run from -1 to 6, so the subtraction cannot overflow. For example,
				// EVERYONE_EDIT against GROUPADMIN_OWNER gives 5 - 1 = 4, which places
				// EVERYONE_EDIT after it.
				return getPermissionValue(permission1) - getPermissionValue(permission2);
			}
			
			// Anything that is not a Permission falls back to ViewerSorter's comparison of row
			// labels.
			return super.compare(viewer, obj1, obj2);
		}
		
		private int getPermissionValue(Permission permission) {
			// -1 is the rank for any value not listed below, which sorts it ahead of every ranked
			// row.
			int value = -1;
			
			if (Permission.GROUPADMIN_OWNER.equals(permission)) {
				value = 1;
			} else if (Permission.GROUPADMIN_EDIT.equals(permission)) {
				value = 2;
			} else if (Permission.GROUPADMIN_RESHARE.equals(permission)) {
				value = 3;
			} else if (Permission.EVERYONE_OWNER.equals(permission)) {
				value = 4;
			} else if (Permission.EVERYONE_EDIT.equals(permission)) {
				value = 5;
			} else if (Permission.EVERYONE_RESHARE.equals(permission)) {
				value = 6;
			} 
			
			return value;
		}
	}
}
