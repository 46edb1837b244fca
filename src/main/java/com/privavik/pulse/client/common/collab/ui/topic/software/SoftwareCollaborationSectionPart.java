/*
 * Builds the Manage Software form section: a scrolled area holds a Shared table and a Personal
 * table, each filled by a SoftwareContentProvider fixed to its scope and labelled by its own
 * SoftwareLabelProvider. Promote and demote actions sit on the section toolbar and in a context
 * menu, and they follow the selection through listeners registered on the scrolled composite. When
 * refresh receives a different blueprint, both label providers are told of it before it becomes
 * the viewers' input. The same blueprint only triggers a re-read. The current blueprint is kept in
 * a field that getModelBlueprint returns, and the selection listener reads it to find a parent for
 * related software.
 */
package com.privavik.pulse.client.common.collab.ui.topic.software;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.DemoteSoftwareAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.PromoteSoftwareAction;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Shows the software used by the collaboration configuration.
 * 
 */
public class SoftwareCollaborationSectionPart extends
		BlueprintAwareSectionPart implements IUpdatingBlueprintModelProvider,
		IMenuListener {
	/**
	 * Table for requirements in the SHARED scope. refresh casts its label provider to
	 * SoftwareLabelProvider, so it must keep the one set in createContents.
	 */
	private TitledTableViewer sharedViewer;
	/**
	 * Table for requirements in the PERSONAL scope, with the same label-provider cast in refresh.
	 */
	private TitledTableViewer personalViewer;
	/**
	 * Parent of both viewers and owner of their common input, their refresh and their selection
	 * events, so a listener added here hears selections from either table.
	 */
	private TitledViewersScrolledComposite scrolledComposite;
	/**
	 * Last blueprint given to refresh. It is null until the first refresh and is compared by
	 * identity to choose between setting new input and re-reading the old one.
	 */
	private LazyBlueprint blueprint;
	/**
	 * Both action fields are created in createActions, which createContents calls, so they are set
	 * once the constructor returns.
	 */
	private PromoteSoftwareAction promoteAction;
	private DemoteSoftwareAction demoteAction;

	/**
	 * The whole widget tree, the actions and the context menu are built during construction, so
	 * the section is complete before its first refresh.
	 */
	public SoftwareCollaborationSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit, FidelityAware.FULLY_AWARE_CONDITIONAL);
		createContents(toolkit);
	}

	public void createContents(final FormToolkit toolkit) {
		SizzleSection section = getSection();
		section.setText("Manage Software");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/managedsoftware.png"));
		section.setInfoMessage(getSectionInfoMessage());
		addInfoMessageImages(section);

		// All section content hangs off this composite: one column, no margins and 4-pixel gaps.
		Composite client = toolkit.createComposite(getContentsParent(), SWT.NONE);
		section.setClient(client);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		// On macOS the vertical gap drops to 2 pixels; every other platform keeps 4.
		if ("macosx".equals(Platform.getOS())) {
			layout.verticalSpacing = 2;
		}
		client.setLayout(layout);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// One column provider instance serves both tables, which works because it holds no state.
		IColumnProvider columnInfo = new TableProvider();
		scrolledComposite = new TitledViewersScrolledComposite(client, toolkit);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		// Both viewers are parented on the scrolled composite's content composite, so they sit
		// inside its scrolled area.
		Composite titledViewersParent = (Composite) scrolledComposite
				.getContent(); 

		sharedViewer = new TitledTableViewer(titledViewersParent, toolkit,
				columnInfo, false);
		sharedViewer.setContentProvider(new SoftwareContentProvider(
				ClientBlueprintRequirementScope.SHARED));
		sharedViewer.setLabelProvider(new SoftwareLabelProvider());
		// Fills and grabs horizontally, but vertically it neither fills nor grabs, so extra height
		// is not handed to the table.
		sharedViewer.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.MIN, true, false));
		sharedViewer.setTitle("Shared");
		scrolledComposite.addTitledSection(sharedViewer);
		// A shared item can only be demoted, so this help describes only Stop Sharing (share
		// false, stopShare true).
		addTitledViewerMessage(
				sharedViewer,
				"<p><b>About Shared</b></p><p>Shared software are those that all users you are collaborating with will be offered.</p>",
				false, true);

		personalViewer = new TitledTableViewer(titledViewersParent, toolkit,
				columnInfo, false);
		personalViewer.setContentProvider(new SoftwareContentProvider(
				ClientBlueprintRequirementScope.PERSONAL));
		personalViewer.setLabelProvider(new SoftwareLabelProvider());
		personalViewer.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.MIN, true, false));
		personalViewer.setTitle("Personal");
		scrolledComposite.addTitledSection(personalViewer);
		// This mirrors the shared case: personal items can only be promoted, so only Share is
		// described.
		addTitledViewerMessage(
				personalViewer,
				"<p><b>About Personal</b></p><p>Personal software are those that only you will see on different machines you use this configuration.</p>",
				true, false);

		// actions
		createActions();
		// This call must follow createActions, because the toolbar adds the action fields, which
		// are null before that.
		initializeToolBar();

		getSection().childrenUpdated();
		MenuManager mgr = new MenuManager();
		mgr.add(new Separator("additions"));
		// With remove-all set, JFace clears every item, including the additions separator, before
		// calling menuAboutToShow, so the two actions are added again on each showing.
		mgr.setRemoveAllWhenShown(true);
		mgr.addMenuListener(this);
		Menu menu = mgr.createContextMenu(scrolledComposite);
		scrolledComposite.setMenu(menu);
	}

	/**
	 * Runs each time the context menu opens, after it has been emptied. It adds the same two
	 * action instances used on the toolbar, so both places share one enabled state.
	 */
	public void menuAboutToShow(IMenuManager mgr) {
		mgr.add(promoteAction);
		mgr.add(demoteAction);
	}

	protected void createActions() {		
		// Registered first, so that a selected related software has its parent software before
		// both actions check it.
		scrolledComposite.addSelectionListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Only the first element of a multi-selection is examined.
				Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
				// For related software, this scans the merged requirements of every scope for a
				// catalog-backed required software with a matching catalog ID and gives it to both
				// actions as parent. The loop does not stop at a match, so with several matches
				// the last one wins. Other selections leave the parents as they were.
				if (selected instanceof ClientBlueprintRelatedSoftware)
					for (ClientBlueprintRequirement req : blueprint.getMergedRequirements())
						if (req instanceof LazyBlueprintRequiredSoftware && ((LazyBlueprintRequiredSoftware) req)
								.getCatalogSoftwareID() == ((ClientBlueprintRelatedSoftware) selected).getCatalogSoftwareID()) {
							promoteAction.setParentSoftware((LazyBlueprintRequiredSoftware) req);
							demoteAction.setParentSoftware((LazyBlueprintRequiredSoftware) req);
						}
			}
		});
		promoteAction = new PromoteSoftwareAction(this);
		// Starts disabled. It is registered after the parent-finding listener, so it receives each
		// selection event after that listener has run.
		promoteAction.setEnabled(false);
		scrolledComposite.addSelectionListener(promoteAction);
		
		demoteAction = new DemoteSoftwareAction(this);
		// Same setup as promote: disabled at first and registered after the parent-finding
		// listener.
		demoteAction.setEnabled(false);
		scrolledComposite.addSelectionListener(demoteAction);
	}

	private void initializeToolBar() {
		ToolBarManager tbm = getSection().getToolBarManager();
		tbm.add(promoteAction);
		tbm.add(demoteAction);
		// update(true) forces the toolbar to rebuild its items so both actions appear.
		tbm.update(true);
	}
	
	/**
	 * Accepts a change only for the PERSONAL or SHARED scope and only for required software,
	 * related software or a required capability. A null scope, any other scope or any other type
	 * gives false.
	 */
	protected boolean isInterestingRequirement(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement req) {
		if (scope != null && (scope.equals(ClientBlueprintRequirementScope.PERSONAL) || scope.equals(ClientBlueprintRequirementScope.SHARED))) {
			if (req instanceof ClientBlueprintRequiredSoftware || req instanceof ClientBlueprintRelatedSoftware || req instanceof ClientBlueprintRequiredCapability)
				return true;
		}
		return false;
	}
	
	@Override
	protected void refresh(LazyBlueprint blueprint, RefreshTrigger trigger, 
			ClientBlueprintRequirementScope scope, ClientBlueprintRequirement req) {
		// Returns without touching any widget once the contents parent is disposed.
		if (getContentsParent().isDisposed())
			return;
		// The comparison is by identity. Label providers get the new blueprint before setInput, so
		// rows built for the new input are labelled against its catalog.
		if (this.blueprint != blueprint) {
			this.blueprint = blueprint;
			((SoftwareLabelProvider)personalViewer.getLabelProvider()).blueprintChanged(blueprint);
			((SoftwareLabelProvider)sharedViewer.getLabelProvider()).blueprintChanged(blueprint);
			scrolledComposite.setInput(this.blueprint);
		} else {
			scrolledComposite.refresh();
		}
		// After either path the section and the scrolled composite are laid out again, since the
		// rows, and so the table heights, may have changed.
		getSection().childrenUpdated();
		getSection().layout(true, true);
		scrolledComposite.layoutChildren();
		scrolledComposite.layout(true);
	}

	/* (non-Javadoc)
	 * @see com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider#refreshForUpdate()
	 */
	public void refreshForUpdate() {
		// Lighter than refresh: it only re-reads the current input, with no blueprint swap and no
		// relayout.
		if (getContentsParent().isDisposed())
			return;
		scrolledComposite.refresh();
	}
	
	/* (non-Javadoc)
	 * @see com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider#getModelBlueprint()
	 */
	public LazyBlueprint getModelBlueprint() {
		// Null until refresh has run once.
		return blueprint;
	}

	protected void addTitledViewerMessage(TitledViewer viewer,
			String message, boolean share, boolean stopShare) {
		// With share false and stopShare true, as for the Shared table, the result is the form
		// start, the message, the Actions heading, the Stop Sharing item, then the form end. With
		// both flags false no Actions heading is written.
		StringBuffer buffer = new StringBuffer("<form>");
		buffer.append(message);
		if (share || stopShare) {
			buffer.append("<p><b>Actions</b></p>");
			addActionDescriptions(buffer, share, stopShare);
		}
		buffer.append("</form>");
		viewer.setInfoMessage(buffer.toString());
		// Registers the images that the list items name by key, so the shareImg and stopShareImg
		// references have pictures.
		addInfoMessageImages(viewer);
	}

	protected String getSectionInfoMessage() {
		StringBuffer message = new StringBuffer();
		message.append("<form>");
		message.append("<p><b>Manage Software</b></p>");
		message.append("<p>");
		message.append("Manage Software lists the software that is contained by this profile, it lets you decide if you want to share a specific software with your team.");
		message.append("</p>");

		message.append("<p><b>Actions</b></p>");
		// The help for the whole section lists both actions.
		addActionDescriptions(message, true, true);

		message.append("</form>");
		return message.toString();
	}

	protected void addActionDescriptions(StringBuffer message, boolean share,
			boolean stopShare) {

		// The value attributes shareImg and stopShareImg must match the keys registered in
		// addInfoMessageImages.
		if (share) {
			message.append("<li style=\"image\" value=\"shareImg\">");
			message.append("Share - Will promote personal software to be available for your team. ");
			message.append("May be disabled if you do not have permissions to alter the shared configuration");
			message.append("</li>");
		}
		
		if (stopShare) {
			message.append("<li style=\"image\" value=\"stopShareImg\">");
			message.append("Stop Sharing - If demoting a shared item, will move the software to the personal configuration. ");
			message.append("May be disabled if you do not have permissions to alter the shared configuration.");
			message.append("</li>");
		}
	}

	/**
	 * The two overloads register the same key-to-image pairs, one for the section help and one for
	 * each viewer's help. The keys must stay in step with addActionDescriptions.
	 */
	protected void addInfoMessageImages(SizzleSection section) {
		section.setInfoMessageImage("shareImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Uparrow12.png"));
		section.setInfoMessageImage("stopShareImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Downarrow12.png"));
	}

	protected void addInfoMessageImages(TitledViewer viewer) {
		viewer.setInfoMessageImage("shareImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Uparrow12.png"));
		viewer.setInfoMessageImage("stopShareImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Downarrow12.png"));
	}
	
	/**
	 * Column layout shared by both tables: a single left-aligned column headed "Argument".
	 * getColumnName and getColumnStyle ignore the index they are given.
	 */
	private static class TableProvider implements IColumnProvider {
		public String getColumnName(int column) {
			return "Argument";
		}

		public int getColumnStyle(int column) {
			return SWT.LEFT;
		}

		public int getNumberOfColumns() {
			return 1;
		}

	}
}
