/*
 * Supplies the icon and the two text columns, name and access level, for the table of groups and
 * members a blueprint is shared with. Permissions are mapped by precedence, so the strongest one
 * present decides the label.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public final class CollaborativeUsersLabelProvider implements ITableLabelProvider {
	/**
	 * Only column 0 has an icon. A member with OWNER or EDIT gets the write-access user icon, any
	 * other member gets the plain user icon, and every element that is not a member gets the group
	 * icon.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0) {
			if (element instanceof ClientBlueprintSharedWithMember) {
				ClientBlueprintSharedWithMember member = (ClientBlueprintSharedWithMember) element;
				if (member.getPermissions().contains(ClientBlueprintSharedWithMember.Permission.OWNER) || member.getPermissions().contains(ClientBlueprintSharedWithMember.Permission.EDIT)) {
					return CommonCollabUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.user.write.access");
				}
				return CommonCollabUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.user");
			} else {
				return CommonCollabUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.group");
			}
		}
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof ClientBlueprintSharedWithGroup) {
			ClientBlueprintSharedWithGroup group = (ClientBlueprintSharedWithGroup) element;
			if (columnIndex == 0) {
				return group.getDisplayedAs();
			} else {
				// Checked from strongest to weakest. A group holding both EVERYONE_EDIT and
				// GROUPADMIN_OWNER shows Owner. A group with no permissions shows Read-only. A
				// group holding only permissions not tested here shows Custom permissions.
				if (group.getPermissions().contains(ClientBlueprintSharedWithGroup.Permission.EVERYONE_OWNER) ||
						group.getPermissions().contains(ClientBlueprintSharedWithGroup.Permission.GROUPADMIN_OWNER)) {
						return "Owner";
				} 
				
				if (group.getPermissions().contains(ClientBlueprintSharedWithGroup.Permission.EVERYONE_EDIT)) {
					return "Read/write";
				}
				
				if (group.getPermissions().isEmpty()) {
					return "Read-only";
				}
				
				return "Custom permissions";
			}
			
			
		} else if (element instanceof ClientBlueprintSharedWithMember) {
			ClientBlueprintSharedWithMember member = (ClientBlueprintSharedWithMember) element;
			if (columnIndex == 0) {
				return name(member);
			} else { 
				// Members use the same order: OWNER, then EDIT, then RESHARE. For example, RESHARE
				// plus EDIT shows Read/write, and an empty set falls through to Read-only.
				if (member.getPermissions().contains(ClientBlueprintSharedWithMember.Permission.OWNER)) {
					return "Owner";
				}
				
				if (member.getPermissions().contains(ClientBlueprintSharedWithMember.Permission.EDIT)) {
					return "Read/write";
				}
				
				if (member.getPermissions().contains(ClientBlueprintSharedWithMember.Permission.RESHARE)) {
					return "Reshare";
				}
				
				return "Read-only";
			}
		} else {
			// Any other element gets empty text in every column.
			return "";
		}
	}

	/**
	 * Marks the signed-in user's own row by checking whether the current user has this member's
	 * ID.
	 */
	private String name(ClientBlueprintSharedWithMember member) {
		if (CommonCollabUIServices.getInstance().getUser().hasMember(member.getMemberID())) {
			return member.getDisplayedAs() + " (you)";
		} else {
			return member.getDisplayedAs();
		}
	}

	/**
	 * Listeners are dropped, so this provider never tells viewers about label changes.
	 */
	public void addListener(ILabelProviderListener listener) {
		// not supported
	}

	public void dispose() {
	}

	/**
	 * Returning false means property updates on elements never force a relabel.
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
		// not supported
	}
}
