package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmScope;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A profile (blueprint) as one user of this client holds it: its requirements in four scopes
 * (see {@link ClientBlueprintRequirementScope}), what the server last confirmed of each scope,
 * and what is installed of it on this machine.
 * <p>
 * Requirements are live objects: callers may change one in place, and
 * {@link #hasUnpersistedChanges()} compares each scope's content with what the server confirmed,
 * so such changes are synced too.
 * <p>
 * The XML form, the same on the wire and in the client's storage (the storage adds the elements
 * and attributes marked *):
 *
 * <pre>
 * &lt;profile id="bp-1" realm="1" owner="1" owner-member="1" [filter="(osgi.os=linux)"]
 *          user*="1" [client-only*="true"] [orphaned*="true"] [out-of-sync*="true"]&gt;
 *   &lt;scope name="BASE|DYNAMIC|SHARED|PERSONAL" version="3" editable="true"&gt;
 *     requirements, each an element named after its kind (see ClientBlueprintRequirement):
 *     &lt;branding title=".." description=".." .../&gt;  &lt;properties&gt;&lt;property key=".." value=".."/&gt;&lt;/properties&gt;
 *     &lt;site alias=".." uri=".." metadata="true" artifacts="true"/&gt;  &lt;software catalog-id="4"/&gt;
 *     &lt;related catalog-id="4" namespace=".." name=".."/&gt;
 *     &lt;requirement namespace=".." name=".." [range=".."] [filter=".."] [site=".."]/&gt;
 *     &lt;touchpoint type=".." version="3"&gt;&lt;phase name="configure"&gt;&lt;action&gt;..&lt;/action&gt;&lt;/phase&gt;&lt;/touchpoint&gt;
 *     &lt;workspace type="WORKSPACESETTINGS" file-name=".." date="millis"&gt;&lt;data&gt;..&lt;/data&gt;&lt;/workspace&gt;
 *     &lt;member member-id="1" displayed-as=".." permissions="OWNER"/&gt;
 *     &lt;group group-id="1" displayed-as=".." permissions="EVERYONE_EDIT"/&gt;
 *   &lt;/scope&gt;
 *   &lt;synced* name="SHARED" version="3"&gt;the scope as the server last confirmed it&lt;/synced&gt;
 *   &lt;installed*&gt;the requirements installed on this machine&lt;/installed&gt;
 * &lt;/profile&gt;
 * </pre>
 *
 * A scope without a synced element was confirmed as it is.
 */
public class ClientBlueprint {

	private static final DocumentBuilderFactory DOCUMENTS = DocumentBuilderFactory.newInstance();

	/** The scopes merged, in order: a later one overrides an earlier one. */
	private static final ClientBlueprintRequirementScope[] SCOPES = ClientBlueprintRequirementScope.values();

	/** One scope: its live content and what the server confirmed. */
	private static class Scope {
		List<ClientBlueprintRequirement> requirements = new ArrayList<ClientBlueprintRequirement>();
		List<ClientBlueprintRequirement> synced = new ArrayList<ClientBlueprintRequirement>();
		int version;
		boolean editable;
	}

	/** A fixed copy of the requirements installed. */
	private static class InstalledMeta implements IClientBlueprintMeta {
		private final List<ClientBlueprintRequirement> requirements;

		InstalledMeta(Collection<ClientBlueprintRequirement> requirements) {
			this.requirements = new ArrayList<ClientBlueprintRequirement>(requirements);
		}

		public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeSharing) {
			SortedSet<ClientBlueprintRequirement> copies = new TreeSet<ClientBlueprintRequirement>();
			for (ClientBlueprintRequirement requirement : requirements)
				copies.add(requirement.clone());
			return copies;
		}
	}

	private final String primaryID;
	private final int realmID;
	private volatile int userID;
	private int ownerID;
	private int ownerMemberID;
	private String filter;
	private boolean clientOnly;
	private boolean orphaned;
	private boolean outOfSync;
	private final Map<ClientBlueprintRequirementScope, Scope> scopes = new EnumMap<ClientBlueprintRequirementScope, Scope>(
			ClientBlueprintRequirementScope.class);
	private InstalledMeta installed;

	private ClientBlueprint(String primaryID, int userID, int realmID) {
		this.primaryID = primaryID;
		this.userID = userID;
		this.realmID = realmID;
		this.ownerID = userID;
		for (ClientBlueprintRequirementScope scope : SCOPES)
			scopes.put(scope, new Scope());
	}

	/**
	 * A new profile of the user that only this client knows until a sync creates it on the
	 * server: its base branding is named title, its shared and personal scopes are empty and
	 * editable.
	 */
	public static ClientBlueprint createClientOnly(String primaryID, int userID, int realmID, String title) {
		ClientBlueprint blueprint = new ClientBlueprint(primaryID, userID, realmID);
		blueprint.clientOnly = true;
		blueprint.scopes.get(ClientBlueprintRequirementScope.SHARED).editable = true;
		blueprint.scopes.get(ClientBlueprintRequirementScope.PERSONAL).editable = true;
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle(title);
		branding.setShortcutName(title);
		branding.setDescription(""); //$NON-NLS-1$
		branding.setAudience(""); //$NON-NLS-1$
		branding.setWorkspaceName(title);
		branding.setInstallDirectoryName(title);
		branding.setScope(ClientBlueprintRequirementScope.BASE);
		blueprint.scopes.get(ClientBlueprintRequirementScope.BASE).requirements.add(branding);
		return blueprint;
	}

	/** The profile's id. */
	public String getPrimaryID() {
		return primaryID;
	}

	/** The ids the profile stands for: its own. */
	public SortedSet<String> getRepresentedIDs() {
		return new TreeSet<String>(Collections.singleton(primaryID));
	}

	/** The user the profile belongs to on this client; -1 for the offline anonymous user. */
	public int getUserID() {
		return userID;
	}

	/** Hands the profile to another user, as when offline anonymous profiles go online. */
	public void setUserID(int userID) {
		this.userID = userID;
	}

	/** The realm the profile belongs to. */
	public int getRealmID() {
		return realmID;
	}

	/** Where the profile's properties are looked up: its realm. */
	public PropertyScope getPropertyScope() {
		return new RealmScope(realmID);
	}

	/** The LDAP filter on the platforms (osgi.os, osgi.arch, osgi.ws) the profile runs on, or null. */
	public synchronized String getFilter() {
		return filter;
	}

	/** The user who owns the profile. */
	public synchronized int getOwnerID() {
		return ownerID;
	}

	// ---------------------------------------------------------------- requirements and scopes

	/** The scope's requirements, the live objects, sorted; empty when it has none. */
	public synchronized SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		return new TreeSet<ClientBlueprintRequirement>(scopes.get(scope).requirements);
	}

	/**
	 * Returns true when this user may change the scope: never the base and dynamic scopes; the
	 * shared scope when the server allows it and the profile is not orphaned; the personal
	 * scope always.
	 */
	public synchronized boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
		switch (scope) {
		case SHARED:
			return scopes.get(scope).editable && !orphaned;
		case PERSONAL:
			return true;
		default:
			return false;
		}
	}

	/** The scopes {@link #isScopeModifiable} refuses. */
	public synchronized SortedSet<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
		SortedSet<ClientBlueprintRequirementScope> result = new TreeSet<ClientBlueprintRequirementScope>();
		for (ClientBlueprintRequirementScope scope : SCOPES) {
			if (!isScopeModifiable(scope))
				result.add(scope);
		}
		return result;
	}

	/**
	 * Adds the requirement to the scope.
	 *
	 * @throws UnmodifiableScopeException when {@link #isScopeModifiable} refuses the scope
	 * @throws InvalidRequirementException when the requirement lacks what its kind needs, or is a
	 *             sharing entry for another scope than SHARED
	 * @throws ConflictingRequirementsException when the scope already holds a similar one
	 *             ({@link ClientBlueprintRequirement#isSimilarTo})
	 */
	public synchronized void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {
		checkModifiable(scope);
		String invalid = requirement.getInvalidReason();
		if (invalid != null)
			throw new InvalidRequirementException(invalid);
		if (isSharing(requirement) && scope != ClientBlueprintRequirementScope.SHARED)
			throw new InvalidRequirementException("A profile is shared in its shared scope only."); //$NON-NLS-1$
		for (ClientBlueprintRequirement existing : scopes.get(scope).requirements) {
			if (existing == requirement || existing.isSimilarTo(requirement))
				throw new ConflictingRequirementsException("The " + scope.name().toLowerCase() //$NON-NLS-1$
						+ " scope already holds " + existing + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		requirement.setScope(scope);
		scopes.get(scope).requirements.add(requirement);
	}

	/**
	 * Removes the requirement (the object, or one equal to it) from the scope; nothing happens
	 * when the scope does not hold it.
	 */
	public synchronized void removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException {
		checkModifiable(scope);
		List<ClientBlueprintRequirement> requirements = scopes.get(scope).requirements;
		if (!requirements.remove(requirement)) {
			for (Iterator<ClientBlueprintRequirement> i = requirements.iterator(); i.hasNext();) {
				if (i.next().equals(requirement)) {
					i.remove();
					break;
				}
			}
		}
	}

	/**
	 * Removes each requirement from the scope it is in ({@link ClientBlueprintRequirement#getScopeIfKnown()});
	 * none is removed when one of those scopes cannot be changed.
	 */
	public synchronized void removeRequirements(List<ClientBlueprintRequirement> requirements) throws UnmodifiableScopeException {
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement.getScopeIfKnown() != null)
				checkModifiable(requirement.getScopeIfKnown());
		}
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement.getScopeIfKnown() != null)
				removeRequirement(requirement.getScopeIfKnown(), requirement);
		}
	}

	private void checkModifiable(ClientBlueprintRequirementScope scope) throws UnmodifiableScopeException {
		if (!isScopeModifiable(scope))
			throw new UnmodifiableScopeException("The " + scope.name().toLowerCase() + " scope of this profile cannot be changed."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static boolean isSharing(ClientBlueprintRequirement requirement) {
		return requirement instanceof ClientBlueprintSharedWithMember || requirement instanceof ClientBlueprintSharedWithGroup;
	}

	// ---------------------------------------------------------------- merged views

	/**
	 * The requirements of all scopes as one sorted set: one branding and one property set merged
	 * over the scopes (a later scope's value wins), then every other requirement of every scope
	 * (equal ones once).
	 *
	 * @param includeSharing whether the sharing entries (members and groups) are included
	 */
	public synchronized SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeSharing) {
		SortedSet<ClientBlueprintRequirement> merged = new TreeSet<ClientBlueprintRequirement>();
		ClientBlueprintBranding branding = mergedBranding(ClientBlueprintRequirementScope.PERSONAL);
		if (branding != null)
			merged.add(branding);
		ClientBlueprintProperties properties = mergedProperties();
		if (properties != null)
			merged.add(properties);
		for (ClientBlueprintRequirementScope scope : SCOPES) {
			for (ClientBlueprintRequirement requirement : scopes.get(scope).requirements) {
				if (requirement instanceof ClientBlueprintBranding || requirement instanceof ClientBlueprintProperties)
					continue;
				if (includeSharing || !isSharing(requirement))
					merged.add(requirement);
			}
		}
		return merged;
	}

	/**
	 * The merged requirement of the kind: the merged branding or property set, or the first
	 * requirement of another kind in the merged order; null when no scope holds one.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends ClientBlueprintRequirement> T getMergedRequirement(Class<T> type) {
		if (type == ClientBlueprintBranding.class)
			return (T) mergedBranding(ClientBlueprintRequirementScope.PERSONAL);
		if (type == ClientBlueprintProperties.class)
			return (T) mergedProperties();
		for (ClientBlueprintRequirement requirement : getMergedRequirements(true)) {
			if (type.isInstance(requirement))
				return (T) requirement;
		}
		return null;
	}

	/** The branding of all scopes merged (a new object); empty when no scope has one. */
	public synchronized ClientBlueprintBranding getBranding() {
		ClientBlueprintBranding branding = mergedBranding(ClientBlueprintRequirementScope.PERSONAL);
		return branding != null ? branding : new ClientBlueprintBranding();
	}

	/** The branding without the user's personal customization (a new object), never null. */
	public synchronized ClientBlueprintBranding getUncustomizedBranding() {
		ClientBlueprintBranding branding = mergedBranding(ClientBlueprintRequirementScope.SHARED);
		return branding != null ? branding : new ClientBlueprintBranding();
	}

	/** The brandings of the scopes up to last merged, or null when they hold none. */
	private ClientBlueprintBranding mergedBranding(ClientBlueprintRequirementScope last) {
		ClientBlueprintBranding merged = null;
		for (ClientBlueprintRequirementScope scope : SCOPES) {
			if (scope.compareTo(last) > 0)
				break;
			for (ClientBlueprintRequirement requirement : scopes.get(scope).requirements) {
				if (requirement instanceof ClientBlueprintBranding) {
					if (merged == null)
						merged = new ClientBlueprintBranding();
					merged.overrideWith((ClientBlueprintBranding) requirement);
				}
			}
		}
		return merged;
	}

	private ClientBlueprintProperties mergedProperties() {
		ClientBlueprintProperties merged = null;
		for (ClientBlueprintRequirementScope scope : SCOPES) {
			for (ClientBlueprintRequirement requirement : scopes.get(scope).requirements) {
				if (requirement instanceof ClientBlueprintProperties) {
					if (merged == null)
						merged = new ClientBlueprintProperties();
					merged.overrideWith((ClientBlueprintProperties) requirement);
				}
			}
		}
		return merged;
	}

	/** The URIs of the update sites of all scopes, each once. */
	public synchronized String[] getUpdateSiteURIs() {
		Set<String> uris = new LinkedHashSet<String>();
		for (ClientBlueprintRequirement requirement : getMergedRequirements(false)) {
			if (requirement instanceof ClientBlueprintUpdateSite && ((ClientBlueprintUpdateSite) requirement).getUpdateSiteURI() != null)
				uris.add(((ClientBlueprintUpdateSite) requirement).getUpdateSiteURI().toString());
		}
		return uris.toArray(new String[uris.size()]);
	}

	/** Returns true when the shared scope names a group, or a member other than the owner. */
	public synchronized boolean isShared() {
		for (ClientBlueprintRequirement requirement : scopes.get(ClientBlueprintRequirementScope.SHARED).requirements) {
			if (requirement instanceof ClientBlueprintSharedWithGroup)
				return true;
			if (requirement instanceof ClientBlueprintSharedWithMember
					&& ((ClientBlueprintSharedWithMember) requirement).getMemberID() != ownerMemberID)
				return true;
		}
		return false;
	}

	/** Returns true for a profile made from a .oneinstall lineup (property lineup.based). */
	public synchronized boolean isLineupBased() {
		ClientBlueprintProperties properties = mergedProperties();
		return properties != null && "true".equals(properties.getProperty("lineup.based")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ---------------------------------------------------------------- sync state

	/** Returns true while the profile exists on this client only. */
	public synchronized boolean isClientOnly() {
		return clientOnly;
	}

	/** Returns true when the server no longer has the profile for this user. */
	public synchronized boolean isOrphanedFromServer() {
		return orphaned;
	}

	public synchronized void setOrphanedFromServer(boolean orphaned) {
		this.orphaned = orphaned;
	}

	/**
	 * Returns true when the last sync found this client's changes and the server's (another
	 * member's) in the same scope: the local changes stay unpersisted until a revert.
	 */
	public synchronized boolean isOutOfSync() {
		return outOfSync;
	}

	public synchronized void setOutOfSync(boolean outOfSync) {
		this.outOfSync = outOfSync;
	}

	/** Returns true when a scope differs from what the server last confirmed of it. */
	public synchronized boolean hasUnpersistedChanges() {
		if (clientOnly)
			return true;
		for (ClientBlueprintRequirementScope scope : SCOPES) {
			if (isChanged(scopes.get(scope)))
				return true;
		}
		return false;
	}

	private static boolean isChanged(Scope scope) {
		return !content(scope.requirements).equals(content(scope.synced));
	}

	/** The requirements' content, independent of their order. */
	private static List<String> content(List<ClientBlueprintRequirement> requirements) {
		List<String> content = new ArrayList<String>();
		for (ClientBlueprintRequirement requirement : requirements)
			content.add(requirement.getContent());
		Collections.sort(content);
		return content;
	}

	/**
	 * Appends to the request, for each scope this user may change that differs from what the
	 * server confirmed, {@code <scope name=".." base-version="..">} with its content; for a
	 * client-only profile, the shared and personal scopes whole. Returns whether one was written.
	 */
	public synchronized boolean writeChanges(Element request) {
		boolean written = false;
		for (ClientBlueprintRequirementScope name : SCOPES) {
			Scope scope = scopes.get(name);
			if (!isScopeModifiable(name) || !(clientOnly || isChanged(scope)))
				continue;
			Element element = appendScope(request, "scope", name, scope.requirements); //$NON-NLS-1$
			element.setAttribute("base-version", String.valueOf(scope.version)); //$NON-NLS-1$
			written = true;
		}
		return written;
	}

	/**
	 * Takes the profile as the server answered a sync (wire form). A scope this client has not
	 * changed takes the server's content; a scope it changed (and may change) keeps its content,
	 * which the server confirmed, unless outOfSync is true: the server refused the changes because
	 * another member changed the profile first, and the profile is out of sync until the next
	 * accepted sync or a revert. Returns true when a scope's content changed.
	 */
	public synchronized boolean takeFromServer(Element profile, boolean outOfSync) {
		readHeader(profile);
		boolean changed = false;
		for (Element element : children(profile, "scope")) { //$NON-NLS-1$
			ClientBlueprintRequirementScope name = ClientBlueprintRequirementScope.valueOf(element.getAttribute("name")); //$NON-NLS-1$
			Scope scope = scopes.get(name);
			List<ClientBlueprintRequirement> server = ClientBlueprintRequirement.readAll(element);
			// this client's changes, which the sync sent (writeChanges)
			boolean mine = isChanged(scope) && isScopeModifiable(name);
			scope.editable = "true".equals(element.getAttribute("editable")); //$NON-NLS-1$ //$NON-NLS-2$
			if (mine && outOfSync) {
				this.outOfSync = true;
				continue;
			}
			// a scope changed again while the sync ran keeps those changes for the next one
			if (!mine && !content(server).equals(content(scope.requirements))) {
				scope.requirements = server;
				changed = true;
			}
			scope.synced = copies(server);
			scope.version = ClientBlueprintRequirement.intAttribute(element, "version", 0); //$NON-NLS-1$
		}
		clientOnly = false;
		orphaned = false;
		if (!outOfSync)
			this.outOfSync = false;
		setScopes();
		return changed;
	}

	/** Takes the profile as the server sent it, dropping every local change. */
	public synchronized void revertTo(Element profile) {
		for (Scope scope : scopes.values()) {
			scope.requirements = new ArrayList<ClientBlueprintRequirement>();
			scope.synced = new ArrayList<ClientBlueprintRequirement>();
		}
		outOfSync = false;
		takeFromServer(profile, false);
	}

	// ---------------------------------------------------------------- installed state

	/** Returns true once the profile has been installed on this machine. */
	public synchronized boolean isInstalled() {
		return installed != null;
	}

	/** What is installed of the profile, or null when it is not installed. */
	public synchronized IClientBlueprintMeta getInstalledMeta() {
		return installed;
	}

	/**
	 * The p2 profile of the installation, named by the primary id, from the profile registry of
	 * the running p2 agent; the first call makes it, with the install folder. Meaningful only
	 * when {@link #isInstalled()}: nothing is installed into it, the client keeps what is
	 * installed itself.
	 */
	public IProfile getProfile() {
		BundleContext context = FrameworkUtil.getBundle(ClientBlueprint.class).getBundleContext();
		ServiceReference<IProvisioningAgent> reference = context.getServiceReference(IProvisioningAgent.class);
		try {
			IProfileRegistry registry = context.getService(reference)
					.getService(IProfileRegistry.class);
			IProfile profile = registry.getProfile(primaryID);
			if (profile != null)
				return profile;
			try {
				return registry.addProfile(primaryID,
						Collections.singletonMap(IProfile.PROP_INSTALL_FOLDER, getInstallFolder().getAbsolutePath()));
			} catch (ProvisionException e) {
				throw new IllegalStateException("Could not make the p2 profile " + primaryID, e); //$NON-NLS-1$
			}
		} finally {
			context.ungetService(reference);
		}
	}

	/** The folder the profile is (or would be) installed in. */
	public File getInstallFolder() {
		return new File(PulseClientPaths.getInstance().getProfilesBaseDirectory(), primaryID);
	}

	/**
	 * What differs between the profile and what is installed of it: an ADDITION for each
	 * requirement not installed, a REMOVAL for each installed one the profile no longer has, and
	 * one UPDATE for a removed and an added requirement that are similar.
	 * Branding and sharing entries are not installed, so they never differ.
	 */
	public synchronized Set<ClientBlueprintDiffEntry> getInstalledDifferences() {
		SortedSet<ClientBlueprintRequirement> current = installable();
		SortedSet<ClientBlueprintRequirement> done = installed != null ? installable(installed.requirements)
				: new TreeSet<ClientBlueprintRequirement>();
		Set<ClientBlueprintDiffEntry> differences = new LinkedHashSet<ClientBlueprintDiffEntry>();
		List<ClientBlueprintRequirement> removed = new ArrayList<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : done) {
			if (!current.contains(requirement))
				removed.add(requirement);
		}
		for (ClientBlueprintRequirement requirement : current) {
			if (done.contains(requirement))
				continue;
			// a requirement changed in place (a site renamed, a range changed) is one update
			ClientBlueprintRequirement similar = null;
			for (ClientBlueprintRequirement old : removed)
				if (old.isSimilarTo(requirement))
					similar = old;
			removed.remove(similar);
			differences.add(new ClientBlueprintDiffEntry(similar != null ? ClientBlueprintDiffEntry.Operation.UPDATE
					: ClientBlueprintDiffEntry.Operation.ADDITION, requirement));
		}
		for (ClientBlueprintRequirement requirement : removed)
			differences.add(new ClientBlueprintDiffEntry(ClientBlueprintDiffEntry.Operation.REMOVAL, requirement));
		return differences;
	}

	/**
	 * Accepts the changes into what is installed (installing the profile when it was not): an
	 * ADDITION is installed, a REMOVAL uninstalled, an UPDATE replaces what is similar to it.
	 */
	public synchronized void markInstalled(Collection<ClientBlueprintDiffEntry> accepted) {
		SortedSet<ClientBlueprintRequirement> now = installed != null ? new TreeSet<ClientBlueprintRequirement>(installed.requirements)
				: new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintDiffEntry entry : accepted) {
			ClientBlueprintRequirement requirement = entry.getRequirement();
			if (requirement instanceof IClientBlueprintRequirementFacade)
				requirement = ((IClientBlueprintRequirementFacade) requirement).getActualRequirement();
			switch (entry.getOperaton()) {
			case REMOVAL:
				now.remove(requirement);
				break;
			case UPDATE:
				for (Iterator<ClientBlueprintRequirement> i = now.iterator(); i.hasNext();) {
					if (i.next().isSimilarTo(requirement))
						i.remove();
				}
				now.add(installedCopy(requirement));
				break;
			default:
				now.add(installedCopy(requirement));
			}
		}
		installed = new InstalledMeta(now);
	}

	/**
	 * What the installer installs: the software and the touchpoint data (launch arguments), the
	 * kinds that the managed changes show. Update sites, properties and workspace files are read
	 * as they are when the profile runs.
	 */
	private SortedSet<ClientBlueprintRequirement> installable() {
		return installable(getMergedRequirements(false));
	}

	private static SortedSet<ClientBlueprintRequirement> installable(Collection<ClientBlueprintRequirement> requirements) {
		SortedSet<ClientBlueprintRequirement> result = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintRequiredSoftware || requirement instanceof ClientBlueprintRelatedSoftware
					|| requirement instanceof ClientBlueprintRequiredCapability || requirement instanceof ClientBlueprintTouchpointData)
				result.add(requirement);
		}
		return result;
	}

	private static ClientBlueprintRequirement installedCopy(ClientBlueprintRequirement requirement) {
		ClientBlueprintRequirement copy = requirement.clone();
		copy.setScope(null);
		return copy;
	}

	// ---------------------------------------------------------------- XML

	/** Writes the profile in its storage form (see the class comment) into the element. */
	public synchronized void toXML(Element profile) {
		profile.setAttribute("id", primaryID); //$NON-NLS-1$
		profile.setAttribute("realm", String.valueOf(realmID)); //$NON-NLS-1$
		profile.setAttribute("owner", String.valueOf(ownerID)); //$NON-NLS-1$
		profile.setAttribute("owner-member", String.valueOf(ownerMemberID)); //$NON-NLS-1$
		ClientBlueprintRequirement.attribute(profile, "filter", filter); //$NON-NLS-1$
		profile.setAttribute("user", String.valueOf(userID)); //$NON-NLS-1$
		if (clientOnly)
			profile.setAttribute("client-only", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		if (orphaned)
			profile.setAttribute("orphaned", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		if (outOfSync)
			profile.setAttribute("out-of-sync", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		for (ClientBlueprintRequirementScope name : SCOPES) {
			Scope scope = scopes.get(name);
			Element element = appendScope(profile, "scope", name, scope.requirements); //$NON-NLS-1$
			element.setAttribute("version", String.valueOf(scope.version)); //$NON-NLS-1$
			element.setAttribute("editable", String.valueOf(scope.editable)); //$NON-NLS-1$
			appendScope(profile, "synced", name, scope.synced).setAttribute("version", String.valueOf(scope.version)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (installed != null) {
			Element element = profile.getOwnerDocument().createElement("installed"); //$NON-NLS-1$
			for (ClientBlueprintRequirement requirement : installed.requirements)
				ClientBlueprintRequirement.write(element, requirement);
			profile.appendChild(element);
		}
	}

	/**
	 * The profile of the user that the element holds, in its storage or its wire form (then as
	 * confirmed by the server).
	 */
	public static ClientBlueprint fromXML(Element profile, int userID) {
		ClientBlueprint blueprint = new ClientBlueprint(profile.getAttribute("id"), userID, //$NON-NLS-1$
				ClientBlueprintRequirement.intAttribute(profile, "realm", 0)); //$NON-NLS-1$
		blueprint.readHeader(profile);
		blueprint.clientOnly = "true".equals(profile.getAttribute("client-only")); //$NON-NLS-1$ //$NON-NLS-2$
		blueprint.orphaned = "true".equals(profile.getAttribute("orphaned")); //$NON-NLS-1$ //$NON-NLS-2$
		blueprint.outOfSync = "true".equals(profile.getAttribute("out-of-sync")); //$NON-NLS-1$ //$NON-NLS-2$
		for (Element element : children(profile, "scope")) { //$NON-NLS-1$
			Scope scope = blueprint.scopes.get(ClientBlueprintRequirementScope.valueOf(element.getAttribute("name"))); //$NON-NLS-1$
			scope.requirements = ClientBlueprintRequirement.readAll(element);
			scope.synced = copies(scope.requirements);
			scope.version = ClientBlueprintRequirement.intAttribute(element, "version", 0); //$NON-NLS-1$
			scope.editable = "true".equals(element.getAttribute("editable")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (Element element : children(profile, "synced")) { //$NON-NLS-1$
			Scope scope = blueprint.scopes.get(ClientBlueprintRequirementScope.valueOf(element.getAttribute("name"))); //$NON-NLS-1$
			scope.synced = ClientBlueprintRequirement.readAll(element);
			scope.version = ClientBlueprintRequirement.intAttribute(element, "version", 0); //$NON-NLS-1$
		}
		for (Element element : children(profile, "installed")) //$NON-NLS-1$
			blueprint.installed = new InstalledMeta(ClientBlueprintRequirement.readAll(element));
		blueprint.setScopes();
		return blueprint;
	}

	private void readHeader(Element profile) {
		ownerID = ClientBlueprintRequirement.intAttribute(profile, "owner", ownerID); //$NON-NLS-1$
		ownerMemberID = ClientBlueprintRequirement.intAttribute(profile, "owner-member", ownerMemberID); //$NON-NLS-1$
		filter = ClientBlueprintRequirement.attribute(profile, "filter"); //$NON-NLS-1$
	}

	/** Tells each requirement its scope. */
	private void setScopes() {
		for (Map.Entry<ClientBlueprintRequirementScope, Scope> scope : scopes.entrySet()) {
			for (ClientBlueprintRequirement requirement : scope.getValue().requirements)
				requirement.setScope(scope.getKey());
		}
	}

	private static Element appendScope(Element parent, String elementName, ClientBlueprintRequirementScope name,
			List<ClientBlueprintRequirement> requirements) {
		Element element = parent.getOwnerDocument().createElement(elementName);
		element.setAttribute("name", name.name()); //$NON-NLS-1$
		for (ClientBlueprintRequirement requirement : requirements)
			ClientBlueprintRequirement.write(element, requirement);
		parent.appendChild(element);
		return element;
	}

	private static List<ClientBlueprintRequirement> copies(List<ClientBlueprintRequirement> requirements) {
		List<ClientBlueprintRequirement> copies = new ArrayList<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : requirements)
			copies.add(requirement.clone());
		return copies;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(name))
				result.add((Element) node);
		}
		return result;
	}

	/** A new empty DOM document. */
	public static Document newDocument() {
		try {
			synchronized (DOCUMENTS) {
				return DOCUMENTS.newDocumentBuilder().newDocument();
			}
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The names of the constants, comma-separated. */
	static String join(Set<? extends Enum<?>> constants) {
		StringBuilder text = new StringBuilder();
		for (Enum<?> constant : constants) {
			if (text.length() > 0)
				text.append(',');
			text.append(constant.name());
		}
		return text.toString();
	}

	/** The constants that the comma-separated names name; unknown names are skipped. */
	static <E extends Enum<E>> Set<E> split(String names, Class<E> type) {
		Set<E> result = EnumSet.noneOf(type);
		for (String name : names.split(",")) { //$NON-NLS-1$
			try {
				if (name.trim().length() > 0)
					result.add(Enum.valueOf(type, name.trim()));
			} catch (IllegalArgumentException e) {
				// a permission this client does not know
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return primaryID;
	}
}
