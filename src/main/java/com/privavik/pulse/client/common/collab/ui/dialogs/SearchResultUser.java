/*
 * Holds one user found by a search: member id, display name, email and an optional user id, which
 * stays -1 when the three-argument constructor is used.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

public class SearchResultUser {

	private int memberId;
	private String displayName;
	private String email;
	private int userId=-1;

	public SearchResultUser(int memberId, String displayName, String email) {
		super();
		this.memberId = memberId;
		this.displayName = displayName;
		this.email = email;
	}
	
	public SearchResultUser(int memberId, String displayName, String email, int userId) {
		super();
		this.memberId = memberId;
		this.displayName = displayName;
		this.email = email;
		this.userId = userId;
	}

	public int getMemberId() {
		return memberId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmail() {
		return email;
	}

	public int getUserId() {
		return userId;
	}
	
	public boolean isAuthorizedForRealm(){
		// A member id of -1 marks a user who is not authorized for the realm. Any other value
		// counts as authorized.
		if(memberId!=-1)
			return true;
		else
			return false;
	}
}
