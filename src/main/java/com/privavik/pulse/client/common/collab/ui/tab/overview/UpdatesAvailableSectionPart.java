/*
 * Shows a blueprint's pending changes as one titled table per change group inside a scrolled
 * composite, plus a status table that reports whether the software update check is still running,
 * has failed, or has finished. The constructor builds everything once: a toolbar refresh action
 * that starts disabled, a status viewer, and one viewer per applicable group id, each kept in the
 * sections map. Refresh callbacks from the base class set the blueprint as the composite's input,
 * and the other methods read it back from there. Checkbox listeners write choices into the
 * blueprint's PendingChanges between beginUpdate and endUpdate. The part listens to IULazyLoader
 * and to the current PendingChanges' software update events, and dispose removes both listeners
 * and cancels any pending UI job.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.collaboration.ThreeColumnProvider;
import com.privavik.pulse.client.common.collab.ui.tab.collaboration.TwoColumnProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.SoftwareUpdatesLabelProvider;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.CollaborationTopicContributorService;
import com.privavik.pulse.client.contrib.ui.blueprint.ICollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.IUserSelectableCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.PendingChanges;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.IBlueprintAwareLabelProvider;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.IGroupProcessedListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.IIULazyLoaderListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.IULazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.software.IUpdateSoftwareListener;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.CheckboxTitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.SingleCheckboxTitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.changes.ISelectableGroupListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.progress.UIJob;

/**
 * Acts as a listener twice over: iuLoaded is called by the lazy loader and refreshSoftwareUpdate
 * by the PendingChanges that canHandleFidelity registered it with.
 */
public class UpdatesAvailableSectionPart extends BlueprintAwareSectionPart
		implements IIULazyLoaderListener, IUpdateSoftwareListener {
	/**
	 * Holds every titled viewer and carries the current blueprint as its input; the check
	 * listeners and refresh code read the blueprint back from getInput().
	 */
	protected TitledViewersScrolledComposite scrolledComposite;
	/**
	 * Group id to viewer; the status viewer from createLoadingViewer is not stored here.
	 */
	protected Map<String, TitledViewer> sections = new HashMap<String, TitledViewer>();
	protected SizzleSection section;
	/**
	 * The pending refresh job from iuLoaded, or null when none is waiting; read and written only
	 * while holding this object's monitor.
	 */
	private UIJob iuLoadedJob;
	private RefreshUpdatesAction refreshAction;
	/**
	 * The PendingChanges this part is registered with as a software update listener, so the
	 * listener can be moved when the blueprint changes and removed on dispose.
	 */
	private PendingChanges softwareUpdatePendingChanges;

	public UpdatesAvailableSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit, FidelityAware.FULLY_AWARE_CONDITIONAL);
		// Contents are built before the loader listener is added, so scrolledComposite already
		// exists when the first iuLoaded job runs.
		createContents(toolkit);
		IULazyLoader.getDefault().addListener(this);
	}

	@Override
	public void dispose() {
		// Listeners are removed first, so no new job can be scheduled after the pending one is
		// cancelled under the same lock that iuLoaded uses.
		IULazyLoader.getDefault().removeListener(this);
		if (softwareUpdatePendingChanges != null)
			softwareUpdatePendingChanges.removeSoftwareUpdateListener(this);
		synchronized (this) {
			if (iuLoadedJob != null)
				iuLoadedJob.cancel();
		}
		super.dispose();
	}
	
	private void initializeToolBar() {
		ToolBarManager toolBarManager = getSection().getToolBarManager();
		
		// The action must exist before any refresh callback, because updateRefreshEnablement calls
		// it without a null check; it stays disabled until that method enables it.
		refreshAction = new RefreshUpdatesAction();
		refreshAction.setEnabled(false);
		toolBarManager.add(refreshAction);
		
		toolBarManager.update(true);		
	}

	public void createContents(FormToolkit toolkit) {
		section = getSection();
		section.setText("Updates Available");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/updates2.png"));
		section.setInfoMessage(getInfoMessage());
		
		initializeToolBar();

		scrolledComposite = new TitledViewersScrolledComposite(getContentsParent(),
				toolkit);
		section.setClient(scrolledComposite);

		scrolledComposite.setSortSectionsByTitle(true);
		Composite content = (Composite) scrolledComposite.getContent();

		// Every group id known to PendingChanges, narrowed by the overridable
		// getApplicableGroupIds hook.
		Set applicableGroupIds = getApplicableGroupIds(PendingChanges
				.getAllGroupIds());

		// The status viewer is added before the group viewers; with sorting by title turned on,
		// the titles decide the order shown.
		createLoadingViewer(content, toolkit);

		for (String groupId : (Set<String>) applicableGroupIds) {
			TitledViewer viewer = createGroupViewer(groupId, content, toolkit);
			sections.put(groupId, viewer);

			if ("software.updates".equals(groupId)){		    
				// createTitledTableViewer returns a CheckboxTitledTableViewer for this id, so the
				// cast in the listener method holds.
				setSoftwareUpdatesCheckBoxListener(viewer);
			}

			if ("managed.changes".equals(groupId)) {
				// This cast holds because createTitledTableViewer returns a
				// ManagedChangesTitledViewer for this id.
				final SingleCheckboxTitledTableViewer singleCheckbox = (SingleCheckboxTitledTableViewer) viewer;
				singleCheckbox.addCheckStateListener(new ICheckStateListener() {
					public void checkStateChanged(CheckStateChangedEvent event) {
						Object input = scrolledComposite.getInput();
						// Before a blueprint has been set as input, there is no model to write to,
						// so the click is dropped.
						if (!(input instanceof LazyBlueprint)) {
							return;
						}
						LazyBlueprint lazyBlueprint = (LazyBlueprint) input;

						PendingChanges pendingChanges = lazyBlueprint
								.getTransientContext().getPendingChanges();
						try {
							// endUpdate sits in finally, so a failing setState cannot leave the
							// update bracket open.
							beginUpdate();
							// Managed changes are accepted or declined as a group: the single
							// checkbox sets the state of the whole group, not of single items.
							pendingChanges
									.getGroup("managed.changes")
									.setState(
											singleCheckbox.isChecked() ? ClientBlueprintSelectableGroup.GroupState.SELECTED
													: ClientBlueprintSelectableGroup.GroupState.NOTSELECTED);
						} finally {
							endUpdate();
						}
					}
				});
			}
		}
		// Layout runs once, after all sections have been added.
		scrolledComposite.layoutChildren();
		section.childrenUpdated();
	}

	/**
	 * Toggles one software update item in the blueprint's pending changes when its checkbox
	 * changes, then sets the same blueprint as input again so the viewers redraw from the model.
	 */
	protected void setSoftwareUpdatesCheckBoxListener(TitledViewer viewer) {
		((CheckboxTitledTableViewer) viewer).addCheckStateListener(
				new ICheckStateListener() {
					public void checkStateChanged(CheckStateChangedEvent event) {	

						if (event.getElement() instanceof ClientBlueprintSelectableItem) {
							ClientBlueprintSelectableItem element = (ClientBlueprintSelectableItem) event.getElement();
							
							// A non-null input is cast to LazyBlueprint; refresh only sets
							// blueprints as input.
							if (scrolledComposite.getInput() != null){
								LazyBlueprint input = 
									(LazyBlueprint) scrolledComposite.getInput();	
								ClientBlueprintSelectableGroup group = 
									input.getTransientContext().getPendingChanges()
									.getGroup("software.updates");
																
								try{
									beginUpdate();
									// Each group item equal to the clicked element is flipped
									// based on the element's current state, not the event's
									// checked flag: NOTSELECTED becomes SELECTED, and any other
									// state becomes NOTSELECTED.
									for ( ClientBlueprintSelectableItem item : (Collection<ClientBlueprintSelectableItem>) (Collection) group.getItems()){
										if (item.equals(element)){
											item.setState(ClientBlueprintSelectableItem.ItemState.NOTSELECTED
													.equals(element.getState()) ? ClientBlueprintSelectableItem.ItemState.SELECTED
													: ClientBlueprintSelectableItem.ItemState.NOTSELECTED);
											// Reports each flipped item to PendingChanges so that
											// other listeners can react.
											input.getTransientContext().getPendingChanges().itemChanged(item);
										}
									}									
								}finally{							
									endUpdate();								
								}
								
								// Setting the same blueprint again makes the viewers show states
								// that changed elsewhere as a result of this one.
								scrolledComposite.setInput(input);
							}
						}

					}

				}
			);
	}

	/**
	 * Builds the viewer for one group from per-group choices: viewer shape, title, content,
	 * labels, sort order, and info text and images.
	 */
	private TitledViewer createGroupViewer(String groupId, Composite content,
			FormToolkit toolkit) {
		TitledViewer viewer = createTitledTableViewer(groupId, content, toolkit);
		viewer.setTitle(PendingChanges.getGroupTitle(groupId));
		viewer.setContentProvider(getContentProvider(groupId));
		viewer.setLabelProvider(getLabelProvider(groupId));
		viewer.setComparator(getComparator(groupId));
		viewer.getControl().setLayoutData(
				new GridData(GridData.FILL, SWT.TOP, true, false));
		scrolledComposite.addTitledSection(viewer);
		viewer.setInfoMessage(getInfoMessage(groupId));
		// Null when the contributor lookup fails or the contributor is not user-selectable; then
		// no info images are set.
		Map infoImages = getInfoImages(groupId);
		if (infoImages != null) {
			for (Map.Entry entry : (Set<Map.Entry>) infoImages
					.entrySet()) {
				viewer.setInfoMessageImage((String) entry.getKey(),
						(Image) entry.getValue());
			}
		}
		return viewer;
	}

	/**
	 * Builds the one-column status table. Its input starts as a plain Object, so its content
	 * provider reports that updates are still being found.
	 */
	private void createLoadingViewer(Composite content, FormToolkit toolkit) {
		TitledViewer viewer = new TitledTableViewer(content, toolkit,
				new IColumnProvider() {

					public int getNumberOfColumns() {
						return 1;
					}

					public int getColumnStyle(int columnIndex) {
						return SWT.LEFT;
					}

					public String getColumnName(int columnIndex) {
						return "name";
					}

				}, false);
		viewer.setTitle("Checking for Updates");
		viewer.setContentProvider(new CheckingUpdatesContentProvider());
		viewer.setInput(new Object());
		viewer.setLabelProvider(new LabelProvider());
		viewer.getControl().setLayoutData(
				new GridData(GridData.FILL, SWT.TOP, true, false));
		scrolledComposite.addTitledSection(viewer);
	}

	/**
	 * Info images come from the group's contributor presentation; a lookup failure or a
	 * contributor that is not user-selectable gives null rather than an error.
	 */
	private Map<String, Image> getInfoImages(String groupId) {
		ICollaborationTopicContributor contributor;
		try {
			contributor = CollaborationTopicContributorService
					.getCollaborationTopicContributor(groupId);
		} catch (CoreException e) {
			return null;
		}
		if (contributor instanceof IUserSelectableCollaborationTopicContributor) {
			IUserSelectableCollaborationTopicContributor selectableTopic = (IUserSelectableCollaborationTopicContributor) contributor;
			return selectableTopic.getPresentation().infoImages;
		}
		return null;
	}

	/**
	 * The two built-in groups have fixed form text; any other group takes its text from a
	 * user-selectable contributor, or gets null.
	 */
	private String getInfoMessage(String groupId) {
		if ("managed.changes".equals(groupId)) {
			return "<form><p><b>Managed changes</b></p><p>Managed changes represent the software and metadata differences between what is installed and what has been defined for your profile.  Specifically, managed changes include software, update sites, and launch specific metadata such as the name of the profile (and corresponding shortcut) or launch arguments.</p>"
					+ "<p>Managed changes must be accepted as a whole.  But you may be able to further customize your profile on the personal level.</p></form>";
		} else if ("software.updates".equals(groupId)) {
			return "<form><p><b>Software Updates</b></p><p>Software updates represent new versions of software you already have installed. Pulse detects these updates automatically as new versions of software are released to update sites included in this profile.</p>"
					+ "<p>You may opt to install or decline updates individually, although sometimes updates to one piece of software require updates to other pieces of software.</p></form>";
		} else {
			ICollaborationTopicContributor contributor;
			try {
				contributor = CollaborationTopicContributorService
						.getCollaborationTopicContributor(groupId);
			} catch (CoreException e) {
				return null;
			}
			if (contributor instanceof IUserSelectableCollaborationTopicContributor) {
				IUserSelectableCollaborationTopicContributor selectableTopic = (IUserSelectableCollaborationTopicContributor) contributor;
				return selectableTopic.getPresentation().infoText;
			}
		}
		return null;
	}

	/**
	 * Managed changes get their own ordering; every other group uses the default ViewerComparator.
	 */
	private ViewerComparator getComparator(String groupId) {
		if ("managed.changes".equals(groupId)) {
			return new ManagedChangesComparator();
		}
		return new ViewerComparator();
	}

	private IStructuredContentProvider getContentProvider(String groupId) {
		if ("managed.changes".equals(groupId)) {
			return new ManagedChangesContentProvider(groupId);
		} else {
			return new SelectableGroupContentProvider(groupId);
		}
	}

	/**
	 * Picks one of three viewer shapes: a single-checkbox viewer for managed changes, a plain
	 * checkbox table for software updates, or a summary viewer wrapping a checkbox table for any
	 * other group.
	 */
	private TitledViewer createTitledTableViewer(String groupId,
			Composite content, FormToolkit toolkit) {
		if ("managed.changes".equals(groupId)) {
			return new ManagedChangesTitledViewer(content, toolkit, new ThreeColumnProvider());
		}

		TwoColumnProvider columns = null;
		// Managed changes have already returned above, so only software updates get three columns
		// here; other groups get two.
		if (isThreeColumnGroup(groupId)) {
			columns = new ThreeColumnProvider();
		} else {
			columns = new TwoColumnProvider();
		}
		
		if ("software.updates".equals(groupId)) {
			return new CheckboxTitledTableViewer(content, toolkit, columns, false);
		}
		
		UpdatesSummaryTitledViewer viewer = new UpdatesSummaryTitledViewer(content, toolkit);
		
		// The child table must be created on the summary viewer's own parent composite so that it
		// is nested inside it.
		viewer.setChildTitledViewer(
				new CheckboxTitledTableViewer(viewer.getParentForChild(), toolkit, columns, false) );
		
		return viewer;		
	}
	
	private boolean isThreeColumnGroup(String groupId) {
		if ("software.updates".equals(groupId)) {
			return true;
		}		
		if ("managed.changes".equals(groupId)) {
			return true;
		}
		return false;
	}

	/**
	 * Label providers come from a fallback chain: fixed providers for the two built-in groups,
	 * then a managed contributor, then the contributor's own provider, and finally
	 * ManagedChangesLabelProvider with a logged error.
	 */
	private ITableLabelProvider getLabelProvider(String groupId) {
		if ("managed.changes".equals(groupId)) {
			// save a contribution lookup
			return new ManagedChangesLabelProvider();
		}
		
		if ("software.updates".equals(groupId)){
			return new SoftwareUpdatesLabelProvider();
		}

		// all contribution based groups
		ICollaborationTopicContributor topic = null;
		try {
			topic = CollaborationTopicContributorService
					.getCollaborationTopicContributor(groupId);
		} catch (CoreException e) {
			// A failed lookup is logged but not thrown; topic stays null and the method falls
			// through to the default provider.
			Logger.getLogger(getClass().getName()).log(
					Level.SEVERE,
					"Could not get collaboration topic contributor " + groupId,
					e);
		}
		if (topic != null) {
			if (topic.isManaged()) {
				return new ManagedChangesLabelProvider();
			}
			if (topic instanceof IUserSelectableCollaborationTopicContributor) {
				IUserSelectableCollaborationTopicContributor selectableTopic = (IUserSelectableCollaborationTopicContributor) topic;
				ITableLabelProvider provider = selectableTopic.getPresentation().labelProvider;
				if (provider != null) {
					return provider;
				}
			}
		}

		Logger.getLogger(getClass().getName()).severe(
				"Could not find label provider for " + groupId);
		return new ManagedChangesLabelProvider();
	}

	/**
	 * Hook for subclasses to show only some groups; by default every group id is kept.
	 */
	protected Set<String> getApplicableGroupIds(Set<String> allGroupIds) {
		return allGroupIds;
	}

	protected boolean isSelectionChangeInteresting() {
		return true;
	}

	/**
	 * A requirement change matters only when it comes with a non-null blueprint that differs from
	 * the current input; changes to the blueprint already shown are ignored here.
	 */
	protected boolean isInterestingRequirement(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		if (lazyBlueprint != null
				&& !lazyBlueprint.equals(scrolledComposite.getInput())) {
			return true;
		}
		return false;
	}

	protected void refresh(LazyBlueprint lazyBlueprint,
			RefreshTrigger refreshTrigger,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// Callbacks can arrive after the part is disposed, so widget calls are skipped then.
		if (getContentsParent().isDisposed()) {
			return;
		}

		// The empty message is updated on every trigger; only the three triggers below also reset
		// the input.
		if (lazyBlueprint.isInstalled()) {

			scrolledComposite
					.setEmptyMessage("There are no updates available at this time.");
		} else {
			scrolledComposite
					.setEmptyMessage("There are no updates available at this time because this profile is not installed.");
		}

		switch (refreshTrigger) {
		case INPUT_CHANGED:
		case STRUCTURE_CHANGED:
		case STATE_CHANGED:
			// New input is pushed first, then blueprint-aware label providers are told, then the
			// refresh action's enablement is recomputed from the same blueprint.
			scrolledComposite.setInput(lazyBlueprint);
			for (TitledViewer viewer : (List<TitledViewer>) (List) scrolledComposite
					.getSections()) {
				if (viewer.getLabelProvider() instanceof IBlueprintAwareLabelProvider) {
					((IBlueprintAwareLabelProvider) viewer.getLabelProvider())
							.blueprintChanged(lazyBlueprint);
				}
			}
			updateRefreshEnablement(lazyBlueprint);
			break;
		default:
			break;
		}
	}

	/**
	 * Item and group state changes only affect the refresh action; the viewers are updated by
	 * their own listeners.
	 */
	@Override
	protected void refresh(LazyBlueprint lazyBlueprint,
			RefreshTrigger refreshTrigger, ClientBlueprintSelectableGroup group,
			ClientBlueprintSelectableItem item) {
		if (getContentsParent().isDisposed()) {
			return;
		}
		updateRefreshEnablement(lazyBlueprint);		
	}

	private void updateRefreshEnablement(LazyBlueprint lazyBlueprint) {
		boolean enableRefresh;
		
		// All three conditions must hold. For example, an installed blueprint whose fidelity is
		// not LOW keeps the action disabled while the software updates group is still being
		// processed.
		enableRefresh = (lazyBlueprint.isInstalled() &&
				lazyBlueprint.getTransientContext().getFidelity() != TransientContext.BlueprintFidelity.LOW &&
				lazyBlueprint.getTransientContext().getPendingChanges().isGroupProcessed("software.updates"));
		
		refreshAction.setEnabled(enableRefresh);
	}

	/**
	 * Form markup shown as the section's info message.
	 */
	protected String getInfoMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append("<form><p><b>About Updates Available</b></p><p>");
		sb.append("If this profile is installed, this section will show you what updates are available for the software that this profile have.");
		sb.append("</p><p>Managed updates means that there are new software to be added or removed, based on your selection or your team. You can accept these changes by using the check box</p>");
		sb.append("<p>Software updates list installed software that have updates, you can update individual software by using the check box</p>");
		sb.append("</form>");
		return sb.toString();
	}

	/**
	 * Loads are coalesced: while a job is waiting, later loads reuse it rather than creating
	 * another, and each call schedules it with a 500 ms delay.
	 */
	public void iuLoaded() {
		synchronized (UpdatesAvailableSectionPart.this) {
			if (iuLoadedJob == null) {
				iuLoadedJob = new UIJob("iuloaded") {
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						synchronized (UpdatesAvailableSectionPart.this) {
							// The field is cleared under the lock before refreshing, so a load
							// that arrives during the refresh creates a new job.
							iuLoadedJob = null;
							// a load can reach a part disposed since: it shows nothing any more
							if (!getContentsParent().isDisposed())
								scrolledComposite.refresh();
						}
						return Status.OK_STATUS;
					}
				};
			}
			iuLoadedJob.schedule(500);
		}
	}

	/**
	 * At LOW fidelity the blueprint can be handled only if it has a catalog, and a catalog lookup
	 * failure counts as no catalog. At any other fidelity it is always handled, and the software
	 * update listener is moved to this blueprint's PendingChanges.
	 */
	protected boolean canHandleFidelity(LazyBlueprint blueprint) {
		if (blueprint.getTransientContext().getFidelity() == TransientContext.BlueprintFidelity.LOW) {
			// in low fidelity, require a catalog
			try {
				if (blueprint.getCatalog() != null) {
					return true;
				} else {
					return false;
				}
			} catch (CoreException e) {
				return false;
			}
		} else {
			PendingChanges pendingChanges = blueprint.getTransientContext().getPendingChanges();
			// Compared by identity, so a new blueprint with a new PendingChanges moves the
			// listener from the old one to the new one, and repeat calls with the same one do
			// nothing.
			if (pendingChanges != softwareUpdatePendingChanges) {
				if (softwareUpdatePendingChanges != null)
					softwareUpdatePendingChanges.removeSoftwareUpdateListener(this);
				pendingChanges.addSoftwareUpdateListener(this);
				softwareUpdatePendingChanges = pendingChanges;
			}
		}
		return true;
	}

	/**
	 * Feeds the status table with one of three results: still finding updates, the two-line
	 * failure text, or nothing once the software updates group has been processed without failure.
	 */
	private final class CheckingUpdatesContentProvider implements
			IStructuredContentProvider, IGroupProcessedListener {
		final Object[] EMPTY_ARRAY = new Object[0];
		final Object[] FINDING_UPDATES = new Object[] { "Finding available updates..." };
		final Object[] UPDATE_CHECK_FAILURE = new Object[] {
				"Detected dependency conflicts in updates",
				"No actionable updates; check log for details" };
		/**
		 * The blueprint whose PendingChanges this provider is listening to, so it can unregister
		 * when the input switches or on dispose.
		 */
		LazyBlueprint lastBlueprint = null;

		public Object[] getElements(Object element) {
			// Any input that is not a blueprint, such as the Object set in createLoadingViewer,
			// reads as still searching.
			if (!(element instanceof LazyBlueprint)) {
				return FINDING_UPDATES;
			}
			LazyBlueprint lazyBlueprint = (LazyBlueprint) element;
			if (lazyBlueprint.getTransientContext().getFidelity().equals(
					TransientContext.BlueprintFidelity.LOW)) {
				return FINDING_UPDATES;
			}
			PendingChanges pendingChanges = lazyBlueprint.getTransientContext()
					.getPendingChanges();
			// When the input changes to another blueprint, the group-processed listener is moved
			// to that blueprint's PendingChanges.
			if (lazyBlueprint != lastBlueprint) {
				if (lastBlueprint != null) {
					lastBlueprint.getTransientContext().getPendingChanges()
							.removeGroupProcessedListener(this);
				}
				if (!lazyBlueprint.getTransientContext().getFidelity().equals(
						TransientContext.BlueprintFidelity.LOW)) {
					pendingChanges.addGroupProcessedListener(this);
				}
				lastBlueprint = lazyBlueprint;
			}

			boolean processed = pendingChanges
					.isGroupProcessed("software.updates");
			// A processed group is checked for failure: a failure shows the two-line message, and
			// success shows an empty table, which lets the composite show its empty message.
			if (processed) {
				if (pendingChanges
						.isGroupProcessingFailure("software.updates")) {
					return UPDATE_CHECK_FAILURE;
				} else {
					return EMPTY_ARRAY;
				}
			}
			return FINDING_UPDATES;
		}

		public void dispose() {
			if (lastBlueprint != null)
				lastBlueprint.getTransientContext().getPendingChanges().removeGroupProcessedListener(this);
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Only the software updates group changes what the status table shows; the refresh is
		 * posted to the UI thread with asyncExec.
		 */
		public void groupProcessed(LazyBlueprint lazyBlueprint,
				String groupId) {
			if (groupId.equals("software.updates")) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						scrolledComposite.refresh();
					}
				});
			}
		}

	}

	/**
	 * A single-checkbox viewer whose check mirrors the managed changes group state and follows
	 * changes to that group made elsewhere.
	 */
	private final class ManagedChangesTitledViewer extends SingleCheckboxTitledTableViewer
	implements ISelectableGroupListener {
		private ClientBlueprintSelectableGroup group;
		
		private ManagedChangesTitledViewer(Composite content, FormToolkit toolkit, IColumnProvider columns) {
			super(content, toolkit, columns);
			// the group's listener goes with the section
			getControl().addDisposeListener(e -> {
				if (group != null)
					group.removeGroupListener(this);
			});
		}
		
		@Override
		public void setInput(Object model) {
			super.setInput(model);
			
			// Unregisters from the previous blueprint's group before registering on the new one,
			// so each viewer listens to at most one group.
			if (group != null){
				group.removeGroupListener(this);
			}
							
			// Assumes the model is a LazyBlueprint; refresh is what supplies it.
			group = ((LazyBlueprint) model).getTransientContext().getPendingChanges()
			.getGroup("managed.changes");
			
			setChecked(group.getState() == ClientBlueprintSelectableGroup.GroupState.SELECTED);
			
			group.addGroupListener(this);
		}
		
		public void itemsUpdated(final ClientBlueprintSelectableGroup group,
				Object blueprint) {
			// syncExec blocks the notifying thread until the checkbox and title have been updated.
			Display.getDefault().syncExec(new Runnable(){

				public void run() {
					setChecked(group.getState() == ClientBlueprintSelectableGroup.GroupState.SELECTED);
					updateTitle();					
				}				
			});
		}

		/**
		 * A group update is handled like an item update: the checkbox and title are read again
		 * from the group state.
		 */
		public void groupUpdated(ClientBlueprintSelectableGroup group,
				Object blueprint) {
			itemsUpdated(group, blueprint);			
		}

	}
	
	/**
	 * Toolbar action that resets the form input's pending changes and then tells all of that
	 * blueprint's listeners that its state changed.
	 */
	protected final class RefreshUpdatesAction extends Action {
		
		protected RefreshUpdatesAction(){
			super("Re-check for Updates");
			setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/refresh12.png"));
		}
		
		@Override
		public void run() {
			// Reads the blueprint from the managed form rather than from scrolledComposite.
			final LazyBlueprint blueprint = (LazyBlueprint) UpdatesAvailableSectionPart.this.getManagedForm().getInput();
			
			if (blueprint == null){
				return;
			}
			
			// Pending changes are reset before the listeners are notified, so they see the reset
			// state.
			blueprint.getTransientContext().resetPendingChanges(true, true);
			
			// Notification is posted to run later on the UI thread; run is called from the
			// toolbar, so Display.getCurrent() is the UI display.
			Display.getCurrent().asyncExec(new Runnable(){

				public void run() {
					for ( ILazyBlueprintListener listener : (Collection<ILazyBlueprintListener>) blueprint.getAllListeners() ) {
						listener.lazyBlueprintStateChange(blueprint);
					}					
				}				
			});
		}
		
	}

	/**
	 * Called by PendingChanges after a software update; refreshes the whole form and the action
	 * enablement, and logs any exception instead of passing it on to the caller.
	 */
	public void refreshSoftwareUpdate() {
		try{
			// Skips the refresh once the form has been disposed.
			if (getManagedForm().getForm().isDisposed())
				return;
			getManagedForm().refresh();				
			updateRefreshEnablement((LazyBlueprint) getManagedForm().getInput());
		} catch (Exception e){
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Could not refresh after software update", e);
		}
	}
	
	/**
	 * Returning true makes this part react to blueprint state changes, such as those sent by the
	 * refresh action.
	 */
	protected boolean isStateChangeInteresting() {
		return true;
	}

}
