package com.privavik.pulse2.client.common.provisioning.user;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.FreelanceState;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.UserEnablementExpiresReason;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * A user's account as the server describes it: display name, e-mail addresses, realms and
 * groups, and freelance state. It holds only the id until {@link #refreshUser()} has read the
 * rest from the server; until then it is a placeholder. A negative id is the offline anonymous
 * user, who has no account on the server.
 * <p>
 * The refresh sends the action "getUserDetails" (attribute userID) and reads:
 *
 * <pre>
 * &lt;data&gt;
 *   &lt;user id="7" display_name="..." authenticated_email="..." anonymous="false" freelance="NEVER"
 *         [expires_on="millis" expires_reason="TRIALENDED" expires_reason_details="..."]&gt;
 *     &lt;email address="..." verified="true"/&gt;
 *     &lt;realm id="0" member_id="3" [first_access="millis"]&gt;
 *       &lt;group id="1" name="..." permissions="ADMIN,SHAREBLUEPRINTS"&gt;
 *         &lt;member member_id="3" display_name="..."/&gt;
 *       &lt;/group&gt;
 *     &lt;/realm&gt;
 *   &lt;/user&gt;
 *   &lt;system_properties&gt;&lt;property key="..." value="..."/&gt;&lt;/system_properties&gt;
 *   &lt;realm_properties realm="1"&gt;&lt;property key="..." value="..."/&gt;&lt;/realm_properties&gt;
 * &lt;/data&gt;
 * </pre>
 *
 * The properties go to {@link PropertyServices}, which reads realm scopes from them.
 */
public class ClientUser {

	private final int userID;

	private volatile boolean placeholder = true;
	private volatile boolean anonymous;
	private volatile String displayName = ""; //$NON-NLS-1$
	private volatile String authenticatedEmail;
	private volatile FreelanceState freelance = FreelanceState.NEVER;
	private volatile Date expiresOn;
	private volatile UserEnablementExpiresReason expiresReason;
	private volatile String expiresReasonDetails;
	private volatile List<ClientUserEmail> emails = new ArrayList<ClientUserEmail>();
	private volatile Map<Integer, ClientRealm> realms = new HashMap<Integer, ClientRealm>();

	public ClientUser(int userID) {
		this.userID = userID;
		this.anonymous = userID < 0;
	}

	public int getID() {
		return userID;
	}

	/**
	 * Reads the account from the server. A failure (no connection, not signed in as this user)
	 * is logged, and the data read before stays.
	 */
	public void refreshUser() {
		if (userID < 0)
			return;
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("getUserDetails"); //$NON-NLS-1$
		request.getRequestData().setAttribute("userID", String.valueOf(userID)); //$NON-NLS-1$
		try {
			MaynstallActionResponse response = request.execute();
			if (response.isError() || response.getResponseData() == null) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
						"The server refused the details of user " + userID + ": " + response.getErrorMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			read(response.getResponseData());
		} catch (HttpErrorResponse | IOException | RemoteCoreException | IllegalArgumentException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not refresh user " + userID, e); //$NON-NLS-1$
		}
	}

	private void read(Element data) {
		Element user = MaynstallElements.findFirstChild(data, "user"); //$NON-NLS-1$
		if (user == null || !String.valueOf(userID).equals(user.getAttribute("id"))) //$NON-NLS-1$
			throw new IllegalArgumentException("The answer does not describe user " + userID); //$NON-NLS-1$

		List<ClientUserEmail> newEmails = new ArrayList<ClientUserEmail>();
		for (Element email : MaynstallElements.findChildren(user, "email")) //$NON-NLS-1$
			newEmails.add(new ClientUserEmail(this, email.getAttribute("address"), //$NON-NLS-1$
					"true".equals(email.getAttribute("verified")))); //$NON-NLS-1$ //$NON-NLS-2$

		Map<Integer, ClientRealm> newRealms = new HashMap<Integer, ClientRealm>();
		for (Element realmElement : MaynstallElements.findChildren(user, "realm")) { //$NON-NLS-1$
			ClientRealm realm = new ClientRealm(Integer.parseInt(realmElement.getAttribute("id")), //$NON-NLS-1$
					Integer.parseInt(realmElement.getAttribute("member_id")), date(realmElement, "first_access")); //$NON-NLS-1$ //$NON-NLS-2$
			for (Element groupElement : MaynstallElements.findChildren(realmElement, "group")) { //$NON-NLS-1$
				List<ClientGroupMember> members = new ArrayList<ClientGroupMember>();
				for (Element member : MaynstallElements.findChildren(groupElement, "member")) //$NON-NLS-1$
					members.add(new ClientGroupMember(Integer.parseInt(member.getAttribute("member_id")), //$NON-NLS-1$
							member.getAttribute("display_name"))); //$NON-NLS-1$
				realm.addGroup(new ClientGroup(realm, Integer.parseInt(groupElement.getAttribute("id")), //$NON-NLS-1$
						groupElement.getAttribute("name"), permissions(groupElement.getAttribute("permissions")), members)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			newRealms.put(realm.getRealmID(), realm);
		}

		Properties systemProperties = properties(MaynstallElements.findFirstChild(data, "system_properties")); //$NON-NLS-1$
		Map<Integer, Properties> realmProperties = new HashMap<Integer, Properties>();
		for (Element realm : MaynstallElements.findChildren(data, "realm_properties")) //$NON-NLS-1$
			realmProperties.put(Integer.parseInt(realm.getAttribute("realm")), properties(realm)); //$NON-NLS-1$

		String reason = user.getAttribute("expires_reason"); //$NON-NLS-1$
		String freelanceState = user.getAttribute("freelance"); //$NON-NLS-1$

		anonymous = "true".equals(user.getAttribute("anonymous")); //$NON-NLS-1$ //$NON-NLS-2$
		displayName = user.getAttribute("display_name"); //$NON-NLS-1$
		String authenticated = user.getAttribute("authenticated_email"); //$NON-NLS-1$
		authenticatedEmail = authenticated.length() > 0 ? authenticated : null;
		freelance = freelanceState.length() > 0 ? FreelanceState.valueOf(freelanceState) : FreelanceState.NEVER;
		expiresOn = date(user, "expires_on"); //$NON-NLS-1$
		expiresReason = reason.length() > 0 ? UserEnablementExpiresReason.valueOf(reason) : null;
		String details = user.getAttribute("expires_reason_details"); //$NON-NLS-1$
		expiresReasonDetails = details.length() > 0 ? details : null;
		emails = newEmails;
		realms = newRealms;
		placeholder = false;
		PropertyServices.setServerProperties(systemProperties, realmProperties);
	}

	private static Date date(Element element, String attribute) {
		String value = element.getAttribute(attribute);
		return value.length() > 0 ? new Date(Long.parseLong(value)) : null;
	}

	private static Set<RealmGroupMemberPermissions> permissions(String value) {
		Set<RealmGroupMemberPermissions> permissions = EnumSet.noneOf(RealmGroupMemberPermissions.class);
		for (String name : value.split(",")) { //$NON-NLS-1$
			if (name.trim().length() > 0)
				permissions.add(RealmGroupMemberPermissions.valueOf(name.trim()));
		}
		return permissions;
	}

	private static Properties properties(Element parent) {
		Properties properties = new Properties();
		for (Element property : MaynstallElements.findChildren(parent, "property")) //$NON-NLS-1$
			properties.setProperty(property.getAttribute("key"), property.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
		return properties;
	}

	/** The display name; empty until the first refresh. */
	public String getDisplayName() {
		return displayName;
	}

	/** The address the user signed in with, or null (anonymous, or not yet refreshed). */
	public String getAuthenticatedEmail() {
		return authenticatedEmail;
	}

	/**
	 * The user's addresses: the live list, which a refresh replaces. Removing from it changes
	 * only this copy.
	 */
	public Collection<ClientUserEmail> getEmails() {
		return emails;
	}

	/** The user's address equal to emailAddress, or null. */
	public ClientUserEmail getEmailByID(String emailAddress) {
		for (ClientUserEmail email : emails) {
			if (email.getEmail().equals(emailAddress))
				return email;
		}
		return null;
	}

	/** The verified addresses. */
	public Set<String> getVerifiedEmails() {
		Set<String> verified = new LinkedHashSet<String>();
		for (ClientUserEmail email : emails) {
			if (email.isVerified())
				verified.add(email.getEmail());
		}
		return verified;
	}

	/** The realm with this id, or null when the user is not a member of it. */
	public ClientRealm getRealmByID(int realmID) {
		return realms.get(realmID);
	}

	/** The user's groups in all realms. */
	public Collection<ClientGroup> getAllGroups() {
		List<ClientGroup> groups = new ArrayList<ClientGroup>();
		for (ClientRealm realm : realms.values())
			groups.addAll(realm.getGroups());
		return Collections.unmodifiableList(groups);
	}

	/** The user's group with this id, or null when the user is not in it. */
	public ClientGroup findGroupByGroupID(int groupID) {
		for (ClientGroup group : getAllGroups()) {
			if (group.getGroupID() == groupID)
				return group;
		}
		return null;
	}

	/** Returns true when memberID is the user's member id in one of their realms. */
	public boolean hasMember(int memberID) {
		for (ClientRealm realm : realms.values()) {
			if (realm.getMemberID() == memberID)
				return true;
		}
		return false;
	}

	/** Returns true for an anonymous user, online or offline. */
	public boolean isAnonymous() {
		return anonymous;
	}

	/**
	 * Returns true until a refresh has read the account from the server, for example while
	 * offline.
	 */
	public boolean isPlaceholder() {
		return placeholder;
	}

	/** The freelance (team) state as the server reports it; NEVER until the first refresh. */
	public FreelanceState isFreelance() {
		return freelance;
	}

	/** When the freelance access expires or expired, or null. */
	public Date getExpiresOn() {
		return expiresOn == null ? null : new Date(expiresOn.getTime());
	}

	/** Why the freelance access expires or expired, or null. */
	public UserEnablementExpiresReason getExpiresReason() {
		return expiresReason;
	}

	/** The server's free text about the expiry, or null. */
	public String getExpiresReasonDetails() {
		return expiresReasonDetails;
	}

	@Override
	public String toString() {
		return "user " + userID + (displayName.length() > 0 ? " (" + displayName + ")" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
