package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.EnumSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A realm group the profile is shared with, and what its members and its administrators may do
 * with it. It belongs to the shared scope.
 */
public class ClientBlueprintSharedWithGroup extends ClientBlueprintRequirement {

	/** What the group's members (EVERYONE_*) or administrators (GROUPADMIN_*) may do. */
	public static enum Permission {
		EVERYONE_OWNER,
		EVERYONE_EDIT,
		EVERYONE_RESHARE,
		GROUPADMIN_OWNER,
		GROUPADMIN_EDIT,
		GROUPADMIN_RESHARE
	}

	private int groupID;
	private String displayedAs;
	private Set<Permission> permissions = EnumSet.noneOf(Permission.class);

	public ClientBlueprintSharedWithGroup() {
	}

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	/** The group's name as shown. */
	public String getDisplayedAs() {
		return displayedAs;
	}

	public void setDisplayedAs(String displayedAs) {
		this.displayedAs = displayedAs;
	}

	/** The permissions, the live set; empty for read-only sharing. */
	public Set<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<Permission> permissions) {
		this.permissions = permissions.isEmpty() ? EnumSet.noneOf(Permission.class) : EnumSet.copyOf(permissions);
	}

	@Override
	protected String getIdentity() {
		return String.valueOf(groupID);
	}

	@Override
	protected String getInvalidReason() {
		return groupID <= 0 ? "A group to share with needs a group id." : null; //$NON-NLS-1$
	}

	@Override
	public void toXML(Element element) {
		element.setAttribute("group-id", String.valueOf(groupID)); //$NON-NLS-1$
		attribute(element, "displayed-as", displayedAs); //$NON-NLS-1$
		element.setAttribute("permissions", ClientBlueprint.join(permissions)); //$NON-NLS-1$
	}

	@Override
	protected void fromXML(Element element) {
		groupID = intAttribute(element, "group-id", 0); //$NON-NLS-1$
		displayedAs = attribute(element, "displayed-as"); //$NON-NLS-1$
		permissions = ClientBlueprint.split(element.getAttribute("permissions"), Permission.class); //$NON-NLS-1$
	}

	@Override
	public ClientBlueprintSharedWithGroup clone() {
		ClientBlueprintSharedWithGroup copy = (ClientBlueprintSharedWithGroup) super.clone();
		copy.permissions = EnumSet.noneOf(Permission.class);
		copy.permissions.addAll(permissions);
		return copy;
	}
}
