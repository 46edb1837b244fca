package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.swt.widgets.Shell;

/**
 * A profile (ClientBlueprint) as the UI sees it: one object per profile and user, from
 * {@link LazyBlueprintsMonitor#getBlueprintFor(ClientBlueprint)}, so it is compared by
 * identity. Changes go through it so that its listeners hear of them; each local change is
 * stored at once and queued for the monitor's next sync. Its runtime state (fidelity, pending
 * changes, busy) is in its {@link TransientContext}.
 */
public class LazyBlueprint {

	private static final Logger LOG = Logger.getLogger(LazyBlueprint.class.getName());

	/** The user property that a started team of one sets, followed by the profile's id. */
	private static final String TEAM_OF_ONE_PROPERTY = "com.privavik.pulse.client.blueprint.teamofone."; //$NON-NLS-1$

	private final LazyBlueprintsMonitor monitor;
	private final ClientBlueprint blueprint;
	private final TransientContext transientContext;
	private final List<ILazyBlueprintListener> listeners = new CopyOnWriteArrayList<ILazyBlueprintListener>();
	private volatile boolean syncing;

	/** Held by a sync or a revert, so that one runs at a time. */
	private final Object syncLock = new Object();

	LazyBlueprint(LazyBlueprintsMonitor monitor, ClientBlueprint blueprint) {
		this.monitor = monitor;
		this.blueprint = blueprint;
		this.transientContext = new TransientContext(this);
	}

	// ---------------------------------------------------------------- listeners

	public void addListener(ILazyBlueprintListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ILazyBlueprintListener listener) {
		listeners.remove(listener);
	}

	/** A snapshot of the listeners (ILazyBlueprintListener). */
	public Collection getAllListeners() {
		return new ArrayList<ILazyBlueprintListener>(listeners);
	}

	void fireStateChange() {
		for (ILazyBlueprintListener listener : listeners)
			listener.lazyBlueprintStateChange(this);
	}

	void fireStructuralChange() {
		for (ILazyBlueprintListener listener : listeners)
			listener.lazyBlueprintStructuralChange(this);
	}

	void fireSelectItemsUpdatedForGroup(ClientBlueprintSelectableGroup group) {
		for (ILazyBlueprintListener listener : listeners)
			listener.lazyBlueprintSelectItemsUpdatedForGroup(this, group);
	}

	void fireSelectItemChanged(ClientBlueprintSelectableItem item) {
		for (ILazyBlueprintListener listener : listeners)
			listener.lazyBlueprintSelectItemChanged(this, item);
	}

	// ---------------------------------------------------------------- requirements

	/**
	 * Adds the requirement to the scope (see ClientBlueprint.addRequirement for the
	 * exceptions); the listeners get lazyBlueprintRequirementAdded.
	 */
	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {
		blueprint.addRequirement(scope, requirement);
		stored();
		for (ILazyBlueprintListener listener : listeners)
			listener.lazyBlueprintRequirementAdded(this, scope, requirement);
		refreshManagedChanges();
	}

	/**
	 * Adds the requirements to the scope in order; one that is refused stops the rest, and
	 * those before it stay added.
	 */
	public void addRequirements(ClientBlueprintRequirementScope scope, List<ClientBlueprintRequirement> requirements)
			throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {
		for (ClientBlueprintRequirement requirement : requirements)
			addRequirement(scope, requirement);
	}

	/** Removes the requirement from the scope; the listeners get lazyBlueprintRequirementRemoved. */
	public void removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException {
		blueprint.removeRequirement(scope, requirement);
		stored();
		for (ILazyBlueprintListener listener : listeners)
			listener.lazyBlueprintRequirementRemoved(this, scope, requirement);
		refreshManagedChanges();
	}

	/**
	 * Removes each requirement from the scope it is in, all in one call: none is removed when
	 * one of those scopes cannot be changed.
	 */
	public void removeRequirements(List<ClientBlueprintRequirement> requirements) throws UnmodifiableScopeException {
		List<ClientBlueprintRequirementScope> scopes = new ArrayList<ClientBlueprintRequirementScope>();
		for (ClientBlueprintRequirement requirement : requirements)
			scopes.add(requirement.getScopeIfKnown());
		blueprint.removeRequirements(requirements);
		stored();
		for (int i = 0; i < requirements.size(); i++) {
			for (ILazyBlueprintListener listener : listeners)
				listener.lazyBlueprintRequirementRemoved(this, scopes.get(i), requirements.get(i));
		}
		refreshManagedChanges();
	}

	/**
	 * Tells that the requirement, one of the scope, was changed in place: the change is stored
	 * and queued like the others, and the listeners get lazyBlueprintRequirementChanged.
	 */
	public void requirementChanged(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
		stored();
		for (ILazyBlueprintListener listener : listeners)
			listener.lazyBlueprintRequirementChanged(this, scope, requirement);
		refreshManagedChanges();
	}

	/** Stores requirements that a part changed in place and queues them for the next sync. */
	public void edited() {
		stored();
		fireStructuralChange();
		refreshManagedChanges();
	}

	/** Stores a local change and queues it for the next sync. */
	private void stored() {
		ClientBlueprintServices.save(blueprint);
		monitor.queueSync(this);
	}

	/** Tells the managed changes' listeners that the differences may have changed. */
	private void refreshManagedChanges() {
		transientContext.getPendingChanges().refreshGroup(this, PendingChanges.MANAGED_CHANGES);
	}

	/** The scope's requirements, sorted. */
	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		return blueprint.getRequirementsByScope(scope);
	}

	/**
	 * The requirements of all scopes merged, sharing entries included; software requirements are
	 * seen with their catalog entries (as {@link LazyBlueprintRequiredSoftware}).
	 */
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements() {
		SortedSet<ClientBlueprintRequirement> merged = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : blueprint.getMergedRequirements(true))
			merged.add(requirement instanceof ClientBlueprintRequiredSoftware && !(requirement instanceof LazyBlueprintRequiredSoftware)
					? LazyBlueprintRequiredSoftware.of(this, (ClientBlueprintRequiredSoftware) requirement) : requirement);
		return merged;
	}

	/** The merged requirement of the kind (see ClientBlueprint.getMergedRequirement), or null. */
	public <T extends ClientBlueprintRequirement> T getMergedRequirement(Class<T> requirementType) {
		return blueprint.getMergedRequirement(requirementType);
	}

	public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
		return blueprint.isScopeModifiable(scope);
	}

	public SortedSet<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
		return blueprint.getUnmodifiableScopes();
	}

	/** The branding of all scopes merged; never null. */
	public ClientBlueprintBranding getBranding() {
		return blueprint.getBranding();
	}

	/** The branding without the user's personal customization; never null. */
	public ClientBlueprintBranding getUncustomizedBranding() {
		return blueprint.getUncustomizedBranding();
	}

	/** The URIs of the profile's update sites, each once. */
	public String[] getUpdateSiteURIs() throws CoreException {
		return blueprint.getUpdateSiteURIs();
	}

	/** The profile's update sites, each once, as URIs. */
	public Set<URI> getUpdateSites() {
		Set<URI> sites = new LinkedHashSet<URI>();
		for (String site : blueprint.getUpdateSiteURIs())
			sites.add(URI.create(site));
		return sites;
	}

	/** The software catalog of the profile's realm. */
	public ClientCatalog getCatalog() throws CoreException {
		return ClientCatalogServices.getCatalogForBlueprint(blueprint);
	}

	// ---------------------------------------------------------------- identity and state

	/** The profile; a lookup only, nothing is read from the server. */
	public ClientBlueprint lookupBlueprint() {
		return blueprint;
	}

	public LazyBlueprintsMonitor getMonitor() {
		return monitor;
	}

	public TransientContext getTransientContext() {
		return transientContext;
	}

	public String getPrimaryID() {
		return blueprint.getPrimaryID();
	}

	public int getUserID() {
		return blueprint.getUserID();
	}

	public int getRealmID() {
		return blueprint.getRealmID();
	}

	public PropertyScope getPropertyScope() {
		return blueprint.getPropertyScope();
	}

	public boolean isInstalled() {
		return blueprint.isInstalled();
	}

	/** The folder the profile is installed in. */
	public File getInstallFolder() {
		return blueprint.getInstallFolder();
	}

	/** Returns true for a profile made from a .oneinstall lineup: it is neither synced nor shared. */
	public boolean isLineupBased() {
		return blueprint.isLineupBased();
	}

	/** Returns true when the server no longer has the profile for this user. */
	public boolean isOrphanedFromServer() {
		return blueprint.isOrphanedFromServer();
	}

	/** Returns true when the profile is shared with a group or another member. */
	public boolean isShared() {
		return blueprint.isShared();
	}

	/**
	 * Returns true when the shared scope is offered: the profile is shared, or its user started a
	 * team of one with it.
	 */
	public boolean isSharedScopeExposed() {
		if (blueprint.isShared())
			return true;
		return "true".equals(ClientUserPropertiesServices.getPropertiesForUser(getUserID(), false) //$NON-NLS-1$
				.getProperty(TEAM_OF_ONE_PROPERTY + getPrimaryID()));
	}

	/** Returns true while a sync or a revert talks with the server. */
	public boolean isSyncingNow() {
		return syncing;
	}

	/** Returns true when the profile differs from what the server last confirmed. */
	public boolean hasUnpersistedChanges() {
		return blueprint.hasUnpersistedChanges();
	}

	/** Returns true when the profile waits in the monitor for its next sync. */
	public boolean hasQueuedChanges() {
		return monitor.isQueued(this);
	}

	void setOutOfSync(boolean outOfSync) {
		blueprint.setOutOfSync(outOfSync);
		ClientBlueprintServices.save(blueprint);
		fireStateChange();
	}

	// ---------------------------------------------------------------- server

	/**
	 * Syncs the profile with the server (see ClientBlueprintServices.syncWithServer): sends this
	 * client's changes and takes the server's. The blueprint is at HIGH fidelity afterwards, also
	 * when the server could not be reached.
	 *
	 * @param async true to have the monitor's sync job sync the user's profiles now and return at
	 *            once; false to sync in the calling thread, after any sync or revert running
	 * @throws CoreException when the server cannot be reached or refuses the sync
	 */
	public void syncNow(boolean async) throws CoreException {
		if (async) {
			monitor.syncNow();
			return;
		}
		synchronized (syncLock) {
			monitor.dequeue(this);
			boolean changed = false;
			setSyncing(true);
			try {
				changed = ClientBlueprintServices.syncWithServer(blueprint, new NullProgressMonitor());
			} finally {
				setSyncing(false);
				loaded(changed);
			}
		}
	}

	/**
	 * Drops this client's changes and takes the server's configuration of the profile; it is in
	 * sync again.
	 *
	 * @throws CoreException when the server cannot be reached or refuses
	 */
	public void revert() throws CoreException {
		synchronized (syncLock) {
			monitor.dequeue(this);
			setSyncing(true);
			try {
				ClientBlueprintServices.revert(blueprint, new NullProgressMonitor());
			} finally {
				setSyncing(false);
				loaded(true);
			}
		}
	}

	/** Marks the blueprint fully loaded and tells its listeners what changed. */
	void loaded(boolean changed) {
		transientContext.setFidelity(TransientContext.BlueprintFidelity.HIGH);
		if (changed) {
			fireStructuralChange();
			refreshManagedChanges();
		}
		fireStateChange();
	}

	private void setSyncing(boolean syncing) {
		this.syncing = syncing;
		fireStateChange();
	}

	// ---------------------------------------------------------------- apply

	/**
	 * Applies the accepted pending changes in a background job: installs the profile when it
	 * is not installed (all its differences), else accepts the managed changes when that group
	 * is selected. Installing and launching software belong to the installer program: this
	 * client records the accepted changes as the profile's installed state and downloads,
	 * installs and launches nothing. The blueprint (and so its monitor) is busy while the job
	 * runs; nothing happens while it is busy already.
	 *
	 * @param shell the shell that the installer's dialogs would be parented to; this client
	 *            opens none
	 */
	public void apply(Shell shell) {
		if (!transientContext.startOperation())
			return;
		Job job = new Job("Applying changes to " + getBranding().getTitle()) {
			@Override
			protected IStatus run(IProgressMonitor progress) {
				try {
					Set<ClientBlueprintDiffEntry> accepted = Collections.emptySet();
					ClientBlueprintSelectableGroup managed = transientContext.getPendingChanges()
							.getGroup(PendingChanges.MANAGED_CHANGES);
					if (!blueprint.isInstalled()
							|| managed.getState() == ClientBlueprintSelectableGroup.GroupState.SELECTED)
						accepted = blueprint.getInstalledDifferences();
					List<AvailableSoftwareUpdate> picked = new ArrayList<AvailableSoftwareUpdate>();
					for (ClientBlueprintSelectableItem item : transientContext.getPendingChanges()
							.getGroup(PendingChanges.SOFTWARE_UPDATES).getItems())
						if (item.getState() == ClientBlueprintSelectableItem.ItemState.SELECTED)
							picked.add((AvailableSoftwareUpdate) item.getData());
					for (IUserSelectableCollaborationTopicContributor topic : PendingChanges.getSelectableTopics()) {
						List<ClientBlueprintSelectableItem> items = new ArrayList<ClientBlueprintSelectableItem>();
						for (ClientBlueprintSelectableItem item : transientContext.getPendingChanges()
								.getGroup(topic.getId()).getItems())
							if (item.getState() != ClientBlueprintSelectableItem.ItemState.NOTSELECTED)
								items.add(item);
						if (!items.isEmpty())
							topic.applySelectableItems(items, progress);
					}
					if (blueprint.isInstalled() && accepted.isEmpty() && picked.isEmpty()) {
						LOG.log(Level.INFO, "Nothing to apply to profile " + getPrimaryID()); //$NON-NLS-1$
						return Status.OK_STATUS;
					}
					blueprint.markInstalled(accepted);
					ClientBlueprintServices.save(blueprint);
					try {
						recordInstalledFeatures(picked);
					} catch (CoreException e) {
						LOG.log(Level.WARNING, "Could not record the installed features of " + getPrimaryID(), e); //$NON-NLS-1$
					}
					return Status.OK_STATUS;
				} finally {
					transientContext.endOperation();
					fireStructuralChange();
					refreshManagedChanges();
					transientContext.getPendingChanges().reset(true, true);
				}
			}
		};
		job.schedule();
	}

	/**
	 * The capabilities that the requirements ask for, by name: those of capability requirements,
	 * and those that catalog software requires or offers as its ticked related software (as the
	 * catalog gives them); the ranges asked for one name are intersected. The update sites of
	 * that catalog software are added to sites.
	 */
	Map<String, ClientCatalogSoftwareRequiredCapability> getRequiredCapabilities(
			Collection<ClientBlueprintRequirement> requirements, Set<URI> sites) throws CoreException {
		Map<String, ClientCatalogSoftwareRequiredCapability> capabilities = new HashMap<String, ClientCatalogSoftwareRequiredCapability>();
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintRequiredCapability) {
				ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) requirement;
				ask(capabilities, new ClientCatalogSoftwareRequiredCapability(capability.getNamespace(), capability.getName(),
						capability.getOmniRange(), null));
			}
			boolean required = requirement instanceof ClientBlueprintRequiredSoftware;
			ClientCatalogSoftware software = required
					? getCatalog().getSoftwareByID(((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID())
					: requirement instanceof ClientBlueprintRelatedSoftware
							? getCatalog().getSoftwareByID(((ClientBlueprintRelatedSoftware) requirement).getCatalogSoftwareID()) : null;
			if (software == null)
				continue;
			sites.addAll(software.getUpdateSiteURIs());
			for (ClientCatalogSoftwareRequiredCapability capability : required ? software.getRequiredCapabilities() : software.getOptionalCapabilities())
				if (required || capability.getName().equals(((ClientBlueprintRelatedSoftware) requirement).getName()))
					ask(capabilities, capability);
		}
		return capabilities;
	}

	/** Adds the capability to those asked for, its range intersected with the one asked for already. */
	private static void ask(Map<String, ClientCatalogSoftwareRequiredCapability> capabilities, ClientCatalogSoftwareRequiredCapability capability) {
		ClientCatalogSoftwareRequiredCapability known = capabilities.get(capability.getName());
		if (known != null && known.getOmniRange() != null)
			capability = new ClientCatalogSoftwareRequiredCapability(capability.getNamespace(), capability.getName(),
					capability.getOmniRange() != null ? known.getOmniRange().intersect(capability.getOmniRange()) : known.getOmniRange(), null);
		capabilities.put(capability.getName(), capability);
	}

	/**
	 * Records in the p2 profile of the installation the features that the installed profile
	 * requires, directly or through catalog software (each at the highest version within its
	 * range on the profile's and that software's update sites, unless one is installed already)
	 * and the picked updates, so that newer versions can be found later. Only the metadata is
	 * recorded: installing the software is the installer's.
	 */
	private void recordInstalledFeatures(List<AvailableSoftwareUpdate> picked) throws CoreException {
		Set<URI> sites = getUpdateSites();
		IProfile profile = blueprint.getProfile();
		Map<String, IInstallableUnit> features = new HashMap<String, IInstallableUnit>();
		for (ClientCatalogSoftwareRequiredCapability capability : getRequiredCapabilities(
				blueprint.getInstalledMeta().getMergedRequirements(false), sites).values()) {
			IInstallableUnit installed = CollabP2Tools.getInstance().getInstalledInstallableUnit(this,
					capability.getNamespace(), capability.getName());
			IInstallableUnit unit = installed != null ? installed : CollabP2Tools.getInstance()
					.findLatestInstallableUnit(capability.getNamespace(), capability.getName(), capability.getOmniRange(), sites);
			if (unit != null && QueryUtil.isGroup(unit))
				features.put(unit.getId(), unit);
		}
		for (AvailableSoftwareUpdate update : picked)
			features.put(update.getLatest().getId(), update.getLatest());
		IEngine engine = CommonCollabUIActivator.getService(IEngine.class);
		IProvisioningPlan plan = engine.createPlan(profile, null);
		for (IInstallableUnit unit : profile.query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet())
			if (!unit.equals(features.get(unit.getId())))
				plan.removeInstallableUnit(unit);
		for (IInstallableUnit unit : features.values())
			plan.addInstallableUnit(unit);
		IStatus status = engine.perform(plan, PhaseSetFactory.createPhaseSetIncluding(
				new String[] { PhaseSetFactory.PHASE_INSTALL, PhaseSetFactory.PHASE_UNINSTALL }), null);
		if (status.getSeverity() == IStatus.ERROR)
			throw new ProvisionException(status);
	}

	@Override
	public String toString() {
		return getBranding().getTitle();
	}
}
