package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.EnumSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A realm member the profile is shared with, and what the member may do with it. It belongs to
 * the shared scope; the profile's owner has one with {@link Permission#OWNER}.
 */
public class ClientBlueprintSharedWithMember extends ClientBlueprintRequirement {

	/** What a member may do with the profile. */
	public static enum Permission {
		/** Owns the profile: may change, share and delete it. */
		OWNER,
		/** May change the shared scope. */
		EDIT,
		/** May share the profile with others. */
		RESHARE
	}

	private int memberID;
	private String displayedAs;
	private Set<Permission> permissions = EnumSet.noneOf(Permission.class);

	public ClientBlueprintSharedWithMember() {
	}

	/** The member id in the profile's realm. */
	public int getMemberID() {
		return memberID;
	}

	public void setMemberID(int memberID) {
		this.memberID = memberID;
	}

	/** The member's name as shown. */
	public String getDisplayedAs() {
		return displayedAs;
	}

	public void setDisplayedAs(String displayedAs) {
		this.displayedAs = displayedAs;
	}

	/** The member's permissions, the live set; empty for read-only sharing. */
	public Set<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<Permission> permissions) {
		this.permissions = permissions.isEmpty() ? EnumSet.noneOf(Permission.class) : EnumSet.copyOf(permissions);
	}

	@Override
	protected String getIdentity() {
		return String.valueOf(memberID);
	}

	@Override
	protected String getInvalidReason() {
		return memberID <= 0 ? "A member to share with needs a member id." : null; //$NON-NLS-1$
	}

	@Override
	public void toXML(Element element) {
		element.setAttribute("member-id", String.valueOf(memberID)); //$NON-NLS-1$
		attribute(element, "displayed-as", displayedAs); //$NON-NLS-1$
		element.setAttribute("permissions", ClientBlueprint.join(permissions)); //$NON-NLS-1$
	}

	@Override
	protected void fromXML(Element element) {
		memberID = intAttribute(element, "member-id", 0); //$NON-NLS-1$
		displayedAs = attribute(element, "displayed-as"); //$NON-NLS-1$
		permissions = ClientBlueprint.split(element.getAttribute("permissions"), Permission.class); //$NON-NLS-1$
	}

	@Override
	public ClientBlueprintSharedWithMember clone() {
		ClientBlueprintSharedWithMember copy = (ClientBlueprintSharedWithMember) super.clone();
		copy.permissions = EnumSet.noneOf(Permission.class);
		copy.permissions.addAll(permissions);
		return copy;
	}
}
