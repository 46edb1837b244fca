package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.provisional.blueprint.IGroupProcessedListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse.client.contrib.ui.provisional.software.IUpdateSoftwareListener;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.changes.ISelectableGroupListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * The changes of one blueprint that applying it would make, in groups the user accepts or
 * declines:
 * <ul>
 * <li>"managed.changes" (DYNAMIC_GROUPLEVEL, selected by default): what differs between the
 * profile and what is installed of it, computed when asked for
 * ({@link ClientBlueprint#getInstalledDifferences()}); none while it is not installed;</li>
 * <li>"software.updates" (POPULATED_ITEMLEVEL, items selected by default): newer versions, on the
 * profile's update sites, of the features installed in the p2 profile of its installation, one
 * {@link AvailableSoftwareUpdate} item each; found in the background for an installed profile,
 * none for another;</li>
 * <li>one group per user-selectable collaboration topic, its id the topic's (POPULATED_ITEMLEVEL,
 * items selected by default): the items that the topic creates for the blueprint.</li>
 * </ul>
 * Every change of a group reaches the blueprint's listeners as
 * lazyBlueprintSelectItemsUpdatedForGroup.
 */
public class PendingChanges {

	private static final Logger LOG = Logger.getLogger(PendingChanges.class.getName());

	static final String MANAGED_CHANGES = "managed.changes"; //$NON-NLS-1$
	static final String SOFTWARE_UPDATES = "software.updates"; //$NON-NLS-1$

	private final LazyBlueprint blueprint;
	private final Map<String, ClientBlueprintSelectableGroup> groups = new LinkedHashMap<String, ClientBlueprintSelectableGroup>();
	private final Set<String> processed = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> failed = Collections.synchronizedSet(new HashSet<String>());
	private final List<IGroupProcessedListener> processedListeners = new CopyOnWriteArrayList<IGroupProcessedListener>();
	private final List<IUpdateSoftwareListener> softwareUpdateListeners = new CopyOnWriteArrayList<IUpdateSoftwareListener>();
	/** Counts the software update checks started, so that only the last one's items are taken. */
	private final AtomicInteger softwareUpdateChecks = new AtomicInteger();

	private final ISelectableGroupListener forwarder = new ISelectableGroupListener() {
		public void groupUpdated(ClientBlueprintSelectableGroup group, Object callbackData) {
			blueprint.fireSelectItemsUpdatedForGroup(group);
		}

		public void itemsUpdated(ClientBlueprintSelectableGroup group, Object callbackData) {
			blueprint.fireSelectItemsUpdatedForGroup(group);
		}
	};

	PendingChanges(LazyBlueprint blueprint) {
		this.blueprint = blueprint;
		groups.put(MANAGED_CHANGES, new ClientBlueprintSelectableGroup(MANAGED_CHANGES,
				ClientBlueprintSelectableGroup.GroupType.DYNAMIC_GROUPLEVEL, ClientBlueprintSelectableGroup.GroupState.SELECTED));
		groups.put(SOFTWARE_UPDATES, new ClientBlueprintSelectableGroup(SOFTWARE_UPDATES,
				ClientBlueprintSelectableGroup.GroupType.POPULATED_ITEMLEVEL, ClientBlueprintSelectableGroup.GroupState.SELECTED));
		for (IUserSelectableCollaborationTopicContributor topic : getSelectableTopics())
			groups.put(topic.getId(), new ClientBlueprintSelectableGroup(topic.getId(),
					ClientBlueprintSelectableGroup.GroupType.POPULATED_ITEMLEVEL, ClientBlueprintSelectableGroup.GroupState.SELECTED));
		for (ClientBlueprintSelectableGroup group : groups.values()) {
			process(group);
			group.addGroupListener(forwarder);
		}
	}

	/** The ids of all groups, in a new set the caller may change. */
	public static Set<String> getAllGroupIds() {
		Set<String> ids = new LinkedHashSet<String>();
		ids.add(MANAGED_CHANGES);
		ids.add(SOFTWARE_UPDATES);
		for (IUserSelectableCollaborationTopicContributor topic : getSelectableTopics())
			ids.add(topic.getId());
		return ids;
	}

	/** The collaboration topics whose items the user selects, each with a group. */
	static List<IUserSelectableCollaborationTopicContributor> getSelectableTopics() {
		List<IUserSelectableCollaborationTopicContributor> topics = new ArrayList<IUserSelectableCollaborationTopicContributor>();
		try {
			for (ICollaborationTopicContributor topic : CollaborationTopicContributorService.getCollaborationTopics())
				if (topic instanceof IUserSelectableCollaborationTopicContributor)
					topics.add((IUserSelectableCollaborationTopicContributor) topic);
		} catch (CoreException e) {
			LOG.log(Level.WARNING, "Could not read the collaboration topics", e); //$NON-NLS-1$
		}
		return topics;
	}

	/** The title shown for a group; the id itself for an unknown one. */
	public static String getGroupTitle(String groupId) {
		if (MANAGED_CHANGES.equals(groupId))
			return "Managed Changes";
		if (SOFTWARE_UPDATES.equals(groupId))
			return "Software Updates";
		IUserSelectableCollaborationTopicContributor topic = getSelectableTopic(groupId);
		return topic != null ? topic.getTopicName() : groupId;
	}

	/** The user-selectable topic whose group has that id, or null. */
	private static IUserSelectableCollaborationTopicContributor getSelectableTopic(String groupId) {
		try {
			ICollaborationTopicContributor topic = CollaborationTopicContributorService.getCollaborationTopicContributor(groupId);
			if (topic instanceof IUserSelectableCollaborationTopicContributor)
				return (IUserSelectableCollaborationTopicContributor) topic;
		} catch (CoreException e) {
			LOG.log(Level.WARNING, "Could not read the collaboration topics", e); //$NON-NLS-1$
		}
		return null;
	}

	/** The group, or null for an unknown id. */
	public ClientBlueprintSelectableGroup getGroup(String groupId) {
		return groups.get(groupId);
	}

	/** Returns true once the group's background processing has finished. */
	public boolean isGroupProcessed(String groupId) {
		return processed.contains(groupId);
	}

	/** Returns true when the group's processing finished with a failure. */
	public boolean isGroupProcessingFailure(String groupId) {
		return failed.contains(groupId);
	}

	public void addGroupProcessedListener(IGroupProcessedListener listener) {
		if (!processedListeners.contains(listener))
			processedListeners.add(listener);
	}

	public void removeGroupProcessedListener(IGroupProcessedListener listener) {
		processedListeners.remove(listener);
	}

	/**
	 * Registers the listener (once) to hear, on the UI thread when the workbench runs, that the
	 * software update check has finished.
	 */
	public void addSoftwareUpdateListener(IUpdateSoftwareListener listener) {
		if (!softwareUpdateListeners.contains(listener))
			softwareUpdateListeners.add(listener);
	}

	public void removeSoftwareUpdateListener(IUpdateSoftwareListener listener) {
		softwareUpdateListeners.remove(listener);
	}

	/** Tells the blueprint's listeners that the item's state was changed. */
	public void itemChanged(ClientBlueprintSelectableItem item) {
		blueprint.fireSelectItemChanged(item);
	}

	/**
	 * Builds the group of the blueprint again from the blueprint as it is now; its listeners
	 * hear of it.
	 */
	public void refreshGroup(LazyBlueprint lazyBlueprint, String groupId) {
		ClientBlueprintSelectableGroup group = getGroup(groupId);
		if (group == null)
			return;
		if (group.getType() == ClientBlueprintSelectableGroup.GroupType.DYNAMIC_GROUPLEVEL)
			group.notifyItemsChanged(lazyBlueprint);
		else {
			processed.remove(group.getGroupID());
			failed.remove(group.getGroupID());
			process(group);
		}
	}

	/**
	 * The changes of a DYNAMIC_GROUPLEVEL group, computed now: for managed changes the
	 * differences (ClientBlueprintDiffEntry) between the profile and what is installed. Null for
	 * a profile not installed, and for other groups.
	 */
	public Set<Object> getDynamicContent(ClientBlueprintSelectableGroup group) {
		if (group == null || !MANAGED_CHANGES.equals(group.getGroupID()))
			return null;
		ClientBlueprint clientBlueprint = blueprint.lookupBlueprint();
		if (!clientBlueprint.isInstalled())
			return null;
		return new LinkedHashSet<Object>(clientBlueprint.getInstalledDifferences());
	}

	/**
	 * Starts over: resetSelections selects each group again (managed changes are accepted by
	 * default); reprocess computes the item groups again.
	 */
	void reset(boolean resetSelections, boolean reprocess) {
		for (ClientBlueprintSelectableGroup group : groups.values()) {
			if (resetSelections && group.getState() != ClientBlueprintSelectableGroup.GroupState.SELECTED)
				group.setState(ClientBlueprintSelectableGroup.GroupState.SELECTED);
			if (reprocess && group.getType() == ClientBlueprintSelectableGroup.GroupType.POPULATED_ITEMLEVEL) {
				processed.remove(group.getGroupID());
				failed.remove(group.getGroupID());
				process(group);
			}
		}
	}

	/**
	 * Computes an item group's items and marks it processed: the software updates of an
	 * installed profile in the background ({@link #findSoftwareUpdates}), a topic's items from
	 * the topic, no items for the others. Dynamic groups need no processing.
	 */
	private void process(final ClientBlueprintSelectableGroup group) {
		IUserSelectableCollaborationTopicContributor topic = getSelectableTopic(group.getGroupID());
		if (topic != null) {
			processed(group, new ArrayList<ClientBlueprintSelectableItem>(
					topic.createSelectableItems(blueprint, group, new NullProgressMonitor())));
			return;
		}
		if (!SOFTWARE_UPDATES.equals(group.getGroupID())) {
			processed(group, Collections.<ClientBlueprintSelectableItem> emptyList());
			return;
		}
		final int check = softwareUpdateChecks.incrementAndGet();
		if (!blueprint.isInstalled()) {
			processed(group, Collections.<ClientBlueprintSelectableItem> emptyList());
			return;
		}
		Job job = new Job("Checking for software updates") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				List<ClientBlueprintSelectableItem> items = null;
				try {
					items = findSoftwareUpdates(group);
				} catch (Exception e) {
					LOG.log(Level.WARNING, "Could not check for software updates of " + blueprint.getPrimaryID(), e); //$NON-NLS-1$
				}
				// a later check (a re-check) replaces this one
				if (check == softwareUpdateChecks.get())
					processed(group, items);
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * The software updates of the installed profile: for each feature (group unit) of its p2
	 * profile, the highest version of it within the range that the profile asks for, on the
	 * profile's update sites and those of its catalog software, when that is newer.
	 */
	private List<ClientBlueprintSelectableItem> findSoftwareUpdates(ClientBlueprintSelectableGroup group) throws CoreException {
		List<ClientBlueprintSelectableItem> items = new ArrayList<ClientBlueprintSelectableItem>();
		ClientBlueprint clientBlueprint = blueprint.lookupBlueprint();
		Set<URI> sites = blueprint.getUpdateSites();
		Map<String, ClientCatalogSoftwareRequiredCapability> required = blueprint.getRequiredCapabilities(
				clientBlueprint.getMergedRequirements(false), sites);
		if (sites.isEmpty())
			return items;
		IProfile profile = clientBlueprint.getProfile();
		for (IInstallableUnit installed : profile.query(QueryUtil.createIUGroupQuery(), new NullProgressMonitor())
				.toUnmodifiableSet()) {
			ClientCatalogSoftwareRequiredCapability capability = required.get(installed.getId());
			IInstallableUnit latest = CollabP2Tools.getInstance().findLatestInstallableUnit(IInstallableUnit.NAMESPACE_IU_ID,
					installed.getId(), capability != null ? capability.getOmniRange() : null, sites);
			if (latest != null && latest.getVersion().compareTo(installed.getVersion()) > 0) {
				AvailableSoftwareUpdate update = new AvailableSoftwareUpdate(installed, latest);
				items.add(new ClientBlueprintSelectableItem(group, update, update.getName() + " " + latest.getVersion(), //$NON-NLS-1$
						ClientBlueprintSelectableItem.ItemState.SELECTED));
			}
		}
		return items;
	}

	/**
	 * Sets the item group's items (null when they could not be found: a failure) and marks it
	 * processed.
	 */
	private void processed(ClientBlueprintSelectableGroup group, List<ClientBlueprintSelectableItem> items) {
		if (items == null)
			failed.add(group.getGroupID());
		if (group.getType() == ClientBlueprintSelectableGroup.GroupType.POPULATED_ITEMLEVEL)
			group.setItems(items != null ? items : Collections.<ClientBlueprintSelectableItem> emptyList());
		processed.add(group.getGroupID());
		for (IGroupProcessedListener listener : processedListeners)
			listener.groupProcessed(blueprint, group.getGroupID());
		if (SOFTWARE_UPDATES.equals(group.getGroupID())) {
			for (final IUpdateSoftwareListener listener : softwareUpdateListeners) {
				if (Display.getCurrent() == null && PlatformUI.isWorkbenchRunning()) {
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						public void run() {
							listener.refreshSoftwareUpdate();
						}
					});
				} else {
					listener.refreshSoftwareUpdate();
				}
			}
		}
	}
}
