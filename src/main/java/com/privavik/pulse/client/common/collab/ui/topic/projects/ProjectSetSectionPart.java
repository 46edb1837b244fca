/*
 * Builds and drives a form section that shows a blueprint's team project set configuration as two
 * tree viewers, one for shared and one for personal scope, inside a scrolled composite. The
 * constructor builds the controls, and the overridden isInterestingRequirement and refresh hooks
 * filter requirements, bind the blueprint and resync the viewers. The four actions (import,
 * remove, promote, demote) appear on both the section toolbar and a context menu, and the last
 * three listen to viewer selection. Actions call back into the part for the two content providers'
 * project sets and to refresh after edits, which may come from a non-UI thread.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * ProjectSetSectionPart with import/remove/promote/demote controls
 */
@SuppressWarnings("restriction")
public class ProjectSetSectionPart extends BlueprintAwareSectionPart implements
		IMenuListener {

	/**
	 * Hosts both titled tree viewers; input, refresh, selection listeners and the context menu are
	 * applied to this composite rather than to each viewer.
	 */
	protected TitledViewersScrolledComposite projectViewers;
	protected DeleteAction deleteAction;
	protected PromoteAction promoteAction;
	protected DemoteAction demoteAction;
	/**
	 * Shared-scope provider; it keeps a cache, so it is flushed before each viewer refresh that
	 * follows a blueprint change.
	 */
	protected ManagedProjectsContentProvider managedSharedContentProvider;
	protected ManagedProjectsContentProvider managedPersonalContentProvider;
	protected ImportAction importAction;

	public ProjectSetSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		createSectionBody(toolkit);
	}

	/**
	 * Refreshes the viewers and, when refreshUpdatesAvailable is true, recomputes the pending
	 * changes recorded under this topic's ID for the managed form's input. Display.getCurrent() is
	 * null on a non-UI thread, so the work is then posted with asyncExec, and the disposed check
	 * is repeated inside the runnable because the section can be disposed before it runs.
	 */
	public void refreshWorkspaceProjects(boolean refreshUpdatesAvailable) {
		// check disposed composite
		if (getContentsParent().isDisposed())
			return;

		// switch to gui thread if needed
		if (Display.getCurrent() != null) {
			projectViewers.refresh();
			if (refreshUpdatesAvailable) {
				// refresh pending changes of this group
				LazyBlueprint blueprint = (LazyBlueprint) getManagedForm()
						.getInput();
				// The managed form input is cast to LazyBlueprint, so the form must hold one
				// whenever pending changes are requested.
				blueprint.getTransientContext().getPendingChanges()
						.refreshGroup(blueprint, ProjectsTopicContributor.ID);
			}
		} else {
			getSection().getDisplay().asyncExec(new Runnable() {
				public void run() {
					// check disposed composite
					if (getContentsParent().isDisposed())
						return;
					projectViewers.refresh();
					if (refreshUpdatesAvailable) {
						// refresh pending changes of this group
						LazyBlueprint blueprint = (LazyBlueprint) getManagedForm()
								.getInput();
						blueprint.getTransientContext().getPendingChanges()
								.refreshGroup(blueprint, ProjectsTopicContributor.ID);
					}
				}
			});
		}
	}

	/**
	 * Create the controls
	 * 
	 * @param toolkit
	 */
	protected void createSectionBody(FormToolkit toolkit) {
		SizzleSection section = getSection();
		section.setText("Projects and Working Sets");
		section.setImage(CommonCollabUIActivator
				.getImage("/icons/sections48/projects.png"));

		// The section's own info text lists every action, so all four image keys are registered on
		// the section.
		section.setInfoMessage(getSectionInfoMessage());
		addInfoMessageImages(section);

		projectViewers = new TitledViewersScrolledComposite(
				getContentsParent(), toolkit);
		// Both tree viewers are created inside the scrolled composite's content and then
		// registered with addTitledSection, so the composite manages them together.
		Composite composite = (Composite) projectViewers.getContent();

		section.setClient(projectViewers);
		GridData gd = (GridData) projectViewers.getLayoutData();
		// Lets the section body stretch vertically to fill its grid cell.
		gd.verticalAlignment = GridData.FILL;

		TitledTreeViewer own = new TitledTreeViewer(composite, toolkit, true);
		own.setExpandable(true);
		// Shared items can be removed or demoted but not promoted, so this info text lists only
		// those two actions.
		addTitledViewerMessage(
				own,
				"<p><b>About Managed: Shared</b></p><p>Shared projects and workspaces are those that all users you are collaborating with will be offered.</p>",
				true, false, true);
		own.setTitle("Managed: Shared");
		// Created through the protected factory, so a subclass can substitute the provider used
		// for each scope.
		managedSharedContentProvider = createManagedContentProvider(ClientBlueprintRequirementScope.SHARED);
		own.setContentProvider(managedSharedContentProvider);
		own.setLabelProvider(new ProjectSetLabelProvider());
		own.setSorter(new ViewerSorter());
		projectViewers.addTitledSection(own);

		TitledTreeViewer external = new TitledTreeViewer(composite, toolkit,
				true);
		external.setExpandable(true);
		// Personal items can be removed or promoted but not demoted.
		addTitledViewerMessage(
				external,
				"<p><b>About Managed: Personal</b></p><p>Personal projects and workspaces are those that only you will see on different machines you use this configuration.</p>",
				true, true, false);
		external.setTitle("Managed: Personal");
		managedPersonalContentProvider = createManagedContentProvider(ClientBlueprintRequirementScope.PERSONAL);
		external.setContentProvider(managedPersonalContentProvider);
		external.setLabelProvider(new ProjectSetLabelProvider());
		external.setSorter(new ViewerSorter());
		projectViewers.addTitledSection(external);

		// Order matters: the viewers composite must exist before createActions registers listeners
		// on it, and the actions must exist before the toolbar and context menu add them.
		createActions();

		initializeToolBar();

		getSection().childrenUpdated();

		MenuManager menuManager = new MenuManager();
		menuManager.add(new Separator("additions"));
		// With remove-all-when-shown, the menu is emptied each time it opens and menuAboutToShow
		// refills it.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(this);

		Menu menu = menuManager.createContextMenu(this.projectViewers);
		this.projectViewers.setMenu(menu);
	}

	/**
	 * Refills the context menu in the same grouping as the toolbar: import, remove, then promote
	 * and demote.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		manager.add(importAction);
		manager.add(new Separator());
		manager.add(deleteAction);
		manager.add(new Separator());
		manager.add(promoteAction);
		manager.add(demoteAction);
	}

	/**
	 * Wraps the text in a form element for form-text markup and appends an Actions heading plus
	 * action entries only if at least one flag is true. Example: canRemove true, canPromote true,
	 * canDemote false gives the about text, the heading, then Remove and Promote entries.
	 */
	protected void addTitledViewerMessage(TitledTreeViewer viewer,
			String baseMessage, boolean canRemove, boolean canPromote,
			boolean canDemote) {
		StringBuffer message = new StringBuffer();
		message.append("<form>");
		message.append(baseMessage);
		if (canRemove || canPromote || canDemote) { // if item is candidate for
													// any actions
			message.append("<p><b>Actions</b></p>");
			addActionDescriptions(message, canRemove, canPromote, canDemote);
		}

		message.append("</form>");
		viewer.setInfoMessage(message.toString());
		// Registers the image keys that the list entries reference through their value attribute.
		addInfoMessageImages(viewer);
	}

	protected String getSectionInfoMessage() {
		StringBuffer message = new StringBuffer();
		message.append("<form><p><b>About Projects and Working Sets</b></p><p>");
		message.append("Projects and Working Sets enables you to share a configuration across systems ");
		message.append("or across members of a team.  If Working Sets are used in the shared configuration, ");
		message.append("associated projects will automatically be shared and managed.</p>");
		message.append("<p><b>Actions</b></p>");
		message.append("<li style=\"image\" value=\"importImg\">");
		message.append("Import... - Choose a project set file to import; both merging and replacement supported.</li>");
		addActionDescriptions(message, true, true, true);
		message.append("</form>");
		return message.toString();
	}

	/**
	 * Each entry is a form-text list item whose value names an image key registered by
	 * addInfoMessageImages, so a new action needs a matching key there.
	 */
	protected void addActionDescriptions(StringBuffer message,
			boolean canRemove, boolean canPromote, boolean canDemote) {
		if (canRemove) {
			message.append("<li style=\"image\" value=\"removeImg\">");
			message.append("Remove - Remove the selected project or working set from the shared configuration. ");
			message.append("May be disabled if you do not have permissions to remove the item.</li>");
		}
		if (canPromote) {
			message.append("<li style=\"image\" value=\"shareImg\">");
			message.append("Promote - Will promote personally shared items to be available for your team. ");
			message.append("May be disabled if you do not have permissions to alter the shared configuration</li>");
		}
		if (canDemote) {
			message.append("<li style=\"image\" value=\"stopShareImg\">");
			message.append("Demote - If demoting a shared item, will move the project or working set to the personal configuration. ");
			message.append("May be disabled if you do not have permissions to alter the shared configuration.</li>");
		}
	}

	/**
	 * Both overloads register the same four keys; the section and each viewer render their own
	 * info message and so each needs its own registration.
	 */
	protected void addInfoMessageImages(SizzleSection section) {
		section.setInfoMessageImage("importImg", CommonCollabUIActivator
				.getImage("/icons/actions16/import12.png"));
		section.setInfoMessageImage("removeImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Cancel12.png"));
		section.setInfoMessageImage("shareImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Uparrow12.png"));
		section.setInfoMessageImage("stopShareImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Downarrow12.png"));
	}

	protected void addInfoMessageImages(TitledViewer viewer) {
		viewer.setInfoMessageImage("importImg", CommonCollabUIActivator
				.getImage("/icons/actions16/import12.png"));
		viewer.setInfoMessageImage("removeImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Cancel12.png"));
		viewer.setInfoMessageImage("shareImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Uparrow12.png"));
		viewer.setInfoMessageImage("stopShareImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Downarrow12.png"));
	}

	protected ManagedProjectsContentProvider createManagedContentProvider(
			ClientBlueprintRequirementScope scope) {
		return new ManagedProjectsContentProvider(scope);
	}

	/**
	 * Import is always enabled; the other three start disabled and are registered as selection
	 * listeners on the viewers composite.
	 */
	protected void createActions() {
		// import
		importAction = new ImportAction(this);
		importAction.setEnabled(true);

		// promote
		promoteAction = new PromoteAction(this);
		promoteAction.setEnabled(false);
		projectViewers.addSelectionListener(promoteAction);

		// demote
		demoteAction = new DemoteAction(this);
		demoteAction.setEnabled(false);
		projectViewers.addSelectionListener(demoteAction);

		// delete
		deleteAction = new DeleteAction(this);
		deleteAction.setEnabled(false);
		projectViewers.addSelectionListener(deleteAction);
	}

	@Override
	protected boolean isInterestingRequirement(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// Only workspace configuration requirements of the team project set type concern this
		// section; every other requirement is ignored.
		if (requirement instanceof ClientBlueprintWorkspaceConfiguration) {
			ClientBlueprintWorkspaceConfiguration config = (ClientBlueprintWorkspaceConfiguration) requirement;
			if (config.getType() == SystemConfigurationType.TEAMPROJECTSET)
				return true;
		}
		return false;
	}

	@Override
	protected void refresh(LazyBlueprint object, RefreshTrigger trigger,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// check disposed composite
		if (getContentsParent().isDisposed())
			return;

		// Identity check: the viewers and all four actions are rebound only when a different
		// blueprint object arrives, so repeated refreshes for the same blueprint skip rebinding.
		if (projectViewers.getInput() != object) { // if input changes
			projectViewers.setInput(object);
			importAction.setBlueprint(object);
			promoteAction.setBlueprint(object);
			demoteAction.setBlueprint(object);
			deleteAction.setBlueprint(object);
		}

		// Only the four listed triggers flush both caches and refresh; any other trigger does
		// nothing beyond the input binding above. Flushing comes first so the refresh reads the
		// updated blueprint.
		switch (trigger) {
		case REQUIREMENT_ADDED:
		case REQUIREMENT_REMOVED:
		case REQUIREMENT_UPDATED:
		case STRUCTURE_CHANGED:
			// sync cache
			managedSharedContentProvider.flushCache();
			managedPersonalContentProvider.flushCache();
			projectViewers.refresh();
		}
	}

	/**
	 * Toolbar layout mirrors the context menu, with Separator12 between groups; update(true)
	 * forces the toolbar to rebuild after the items are added.
	 */
	private void initializeToolBar() {
		ToolBarManager toolBarManager = getSection().getToolBarManager();

		toolBarManager.add(importAction);

		Separator12.addSeparator(toolBarManager);
		toolBarManager.add(deleteAction);

		Separator12.addSeparator(toolBarManager);
		toolBarManager.add(promoteAction);
		toolBarManager.add(demoteAction);

		toolBarManager.update(true);
	}

	/**
	 * Sync cache and refresh the viewers
	 */
	public void softwarePromoted() {
		// Same flush-then-refresh sequence as refresh, run regardless of trigger.
		managedSharedContentProvider.flushCache();
		managedPersonalContentProvider.flushCache();
		projectViewers.refresh();
	}

	/**
	 * Actions use these accessors to reach the project set each scope's content provider holds.
	 */
	public TeamProjectSetDefinition getPersonalTeamProjectSet() {
		return managedPersonalContentProvider.getTeamProjectSet();
	}

	public TeamProjectSetDefinition getSharedTeamProjectSet() {
		return managedSharedContentProvider.getTeamProjectSet();
	}

}
