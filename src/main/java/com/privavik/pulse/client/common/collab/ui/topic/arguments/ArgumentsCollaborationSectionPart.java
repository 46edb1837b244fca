/*
 * Shows a blueprint's launch settings (program arguments, VM arguments and the virtual machine) in
 * three sorted table viewers, with a read-only preview and add, remove, edit, promote and demote
 * actions. The base class drives refresh(), which records the blueprint, builds the
 * blueprint-bound actions and feeds the blueprint to every viewer as input. Edits return through
 * update(), which rewrites actions in the PERSONAL or SHARED touchpoint data of that blueprint.
 * update() also mirrors each change in the Argument sets cached by the viewers' content providers,
 * then re-feeds the viewers. refresh() must run before update(), since it sets the blueprint and
 * creates the add and edit actions.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog.IArgumentObserver;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Acts as the observer of its own argument actions and as the menu listener that fills the context
 * menu each time it opens.
 */
public class ArgumentsCollaborationSectionPart extends
		BlueprintAwareSectionPart implements IArgumentObserver, IMenuListener {

	/**
	 * The three type strings are matched case-insensitively in getBucketsForType and getAction, so
	 * an Argument typed "VM Argument" still maps to the VM viewer.
	 */
	public static final String VM_ARG_TYPE = "vm argument";
	public static final String LN_SETTINGS_TYPE = "program argument";
	public static final String JVM_TYPE = "virtual machine";
	/**
	 * Primary ID of the blueprint now shown; a refresh with a different ID rebuilds the caches,
	 * the listener and the blueprint-bound actions.
	 */
	private String blueprintId;
	/**
	 * Blueprint from the latest refresh; every touchpoint lookup and requirement addition in this
	 * class goes through it.
	 */
	private LazyBlueprint bp;
	private TitledTableViewer programArgumentsSection;
	private TitledTableViewer vmArgumentsSection;
	private TitledTableViewer virtualMachineSection;
	private TitledViewersScrolledComposite scrolledComposite;
	/**
	 * True until the first refresh has done its one-time setup of actions, listener, preview font
	 * and toolbar.
	 */
	private boolean initializing = true;
	private Label previewLabel;
	private AddAction addAction;
	private RemoveAction removeAction;
	private EditAction editAction;
	private PromoteAction promoteAction;
	private DemoteAction demoteAction;
	private Text previewText;
	/**
	 * Lets addUpdate and changeScope enter their creation branch when the target scope has no
	 * touchpoint data yet; it is cleared on entry and set again at the end of each update() batch.
	 */
	private boolean firstAdd = true;
	/**
	 * The one listener registered on a blueprint, kept with that blueprint so it can be removed on
	 * a blueprint switch or on dispose.
	 */
	private ILazyBlueprintListener blueprintListener;
	private LazyBlueprint listenedBlueprint;

	public ArgumentsCollaborationSectionPart(Composite parent,
			FormToolkit forms) {
		// Only the widgets and the blueprint-independent actions are built here; the add and edit
		// actions need a blueprint and user ID, so refresh() creates them.
		super(parent, forms, FidelityAware.FULLY_AWARE);

		// After this call the viewers exist but have no input until the first refresh().
		createContents(forms);
	}

	/**
	 * Builds the section header, the scrolled area holding the three viewers, and the preview
	 * label and text. It also creates the remove, promote and demote actions and installs the
	 * context menu.
	 */
	private void createContents(FormToolkit forms) {
		SizzleSection section = getSection();
		section.setText("Launch Settings");
		section.setImage(CommonCollabUIActivator
				.getImage("/icons/sections48/managedsoftware.png"));
		// The info markup names images by key ("addImg" and the others), so those keys are
		// registered with the section just below.
		section.setInfoMessage(getInfoMessage());
		// preset shared images
		section.setInfoMessageImage("addImg",
				CommonCollabUIActivator.getImage("/icons/actions16/Add12.png"));
		section.setInfoMessageImage("removeImg",
				CommonCollabUIActivator
						.getImage("/icons/actions16/Cancel12.png"));
		section.setInfoMessageImage("shareImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Uparrow12.png"));
		section.setInfoMessageImage("stopShareImg", CommonCollabUIActivator
				.getImage("/icons/actions16/Downarrow12.png"));

		// A single-column grid holds the scrolled viewer area above the preview label and text.
		Composite comp = forms.createComposite(getContentsParent(), SWT.NONE);
		section.setClient(comp);
		GridLayout glay = new GridLayout(1, false);
		glay.marginHeight = 0;
		glay.marginWidth = 0;
		glay.horizontalSpacing = 4;
		glay.verticalSpacing = 4;
		// macOS gets tighter vertical spacing than the other platforms.
		if ("macosx".equals(Platform.getOS())) {
			glay.verticalSpacing = 2;
		}
		comp.setLayout(glay);

		// All three viewers are created inside this composite's content and registered with it, so
		// it can refresh them, lay them out and pass their selections to listeners.
		this.scrolledComposite = new TitledViewersScrolledComposite(comp, forms);
		this.scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));

		Composite commonContents = (Composite) this.scrolledComposite
				.getContent();

		// Each viewer has its own LauncherSettingsContentProvider, whose cached Argument set is
		// what update() and the bucket helpers read and change.
		this.programArgumentsSection = new TitledTableViewer(commonContents,
				forms, new TableProvider(), false);
		this.programArgumentsSection.setTitle("Program Arguments");
		this.programArgumentsSection
				.setContentProvider(new LauncherSettingsContentProvider(
						"Program Argument"));
		this.programArgumentsSection
				.setLabelProvider(new ArgumentsLabelProvider());
		// The same GridData instance is set as layout data on all three viewer controls: fill
		// horizontally, top-aligned, not grabbing vertical space.
		GridData arenasLD = new GridData(SWT.FILL, SWT.TOP, true, false);
		this.programArgumentsSection.getControl().setLayoutData(arenasLD);
		this.programArgumentsSection
				.setInfoMessage(getProgramArgumentsInfo());
		programArgumentsSection
				.setComparator(new ArgumentOrderComparator());
		this.scrolledComposite.addTitledSection(this.programArgumentsSection);

		this.vmArgumentsSection = new TitledTableViewer(commonContents, forms,
				new TableProvider(), false);
		this.vmArgumentsSection.setTitle("VM Arguments");
		this.vmArgumentsSection
				.setContentProvider(new LauncherSettingsContentProvider(
						"VM Argument"));
		this.vmArgumentsSection.setLabelProvider(new ArgumentsLabelProvider());
		this.vmArgumentsSection.getControl().setLayoutData(arenasLD);
		this.vmArgumentsSection.setInfoMessage(getVMArgumentsInfo());
		vmArgumentsSection.setComparator(new ArgumentOrderComparator());
		this.scrolledComposite.addTitledSection(this.vmArgumentsSection);

		this.virtualMachineSection = new TitledTableViewer(commonContents,
				forms, new TableProvider(), false);
		this.virtualMachineSection.setTitle("Virtual Machine");
		this.virtualMachineSection
				.setContentProvider(new LauncherSettingsContentProvider(
						"Virtual Machine"));
		this.virtualMachineSection
				.setLabelProvider(new ArgumentsLabelProvider());
		this.virtualMachineSection.setInfoMessage(getVirtualMachineInfo());
		this.virtualMachineSection.getControl().setLayoutData(arenasLD);
		virtualMachineSection.setComparator(new ArgumentOrderComparator());
		this.scrolledComposite.addTitledSection(this.virtualMachineSection);

		// The label font is set on the first refresh, where a bold font is derived from the form
		// font.
		previewLabel = forms.createLabel(comp, "Preview:");

		// Read-only, wrapping, multi-line text, given a 40-pixel height hint below.
		previewText = forms.createText(comp, "", SWT.READ_ONLY | SWT.V_SCROLL
				| SWT.WRAP | SWT.MULTI);

		GridData previewGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		previewGD.heightHint = 40;
		previewText.setLayoutData(previewGD);

		// wire actions
		removeAction = new RemoveAction();
		// Remove, promote and demote start disabled. They are attached below as selection
		// listeners of the scrolled composite, and this part observes them, so their results come
		// back through update().
		removeAction.setEnabled(false);
		removeAction.addObserver(this);

		promoteAction = new PromoteAction();
		promoteAction.setEnabled(false);
		promoteAction.addObserver(this);

		demoteAction = new DemoteAction();
		demoteAction.setEnabled(false);
		demoteAction.addObserver(this);

		scrolledComposite.addSelectionListener(removeAction);
		scrolledComposite.addSelectionListener(promoteAction);
		scrolledComposite.addSelectionListener(demoteAction);

		// A selection in any viewer rebuilds the one shared preview text from all three, in the
		// order of args in PreviewAction.run.
		PreviewAction a = new PreviewAction(new TitledTableViewer[] {
				programArgumentsSection, vmArgumentsSection,
				virtualMachineSection }, previewText);
		// The same PreviewAction listens to all three viewers.
		programArgumentsSection.addSelectionChangedListener(a);
		vmArgumentsSection.addSelectionChangedListener(a);
		virtualMachineSection.addSelectionChangedListener(a);

		// The "additions" separator is added before removeAllWhenShown is set, and menuAboutToShow
		// then refills the menu every time it opens.
		final MenuManager menuMgr = new MenuManager();
		menuMgr.add(new Separator("additions"));
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this);
		Menu menu = menuMgr.createContextMenu(scrolledComposite);
		scrolledComposite.setMenu(menu);
	}

	/**
	 * Treats a requirement as relevant only if it is ClientBlueprintTouchpointData in the PERSONAL
	 * or SHARED scope; any other scope or requirement type returns false.
	 */
	protected boolean isInterestingRequirement(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		if (!(scope.equals(ClientBlueprintRequirementScope.PERSONAL) || scope
				.equals(ClientBlueprintRequirementScope.SHARED))) {
			return false;
		}

		if (requirement instanceof ClientBlueprintTouchpointData) {
			return true;
		}

		return false;
	}

	/**
	 * Builds the forms markup for the section's help text; the list-item image values refer to the
	 * keys registered in createContents.
	 */
	private String getInfoMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append("<form>");

		sb.append("<p><b>About Launch Settings</b></p>");

		sb.append("<p>");
		sb.append("Launch settings shows command line arguments that will be used to launch this profile");
		sb.append("</p>");

		sb.append("<p>There are 3 types of Launch settings that can be configured</p>");
		sb.append("<li>Program arguments, these arguments are defined by the application</li>");
		sb.append("<li>VM Arguments, these are java arguments for the JVM that will run the profile</li>");
		sb.append("<li>Virtual Machine, You can configure to run the profile with a specific JVM that you have installed</li>");
		sb.append("<p>You can share these launch settings. Personal label indicates that the setting is only for the use of this profile.");
		sb.append(" Shared Label indicates that the setting will be available for the users of this profile</p>");

		// actions
		sb.append("<p><b>Actions</b></p>");

		sb.append("<li style=\"image\" value=\"addImg\">");
		sb.append("Add... - Add a launcher setting.</li>");

		sb.append("<li style=\"image\" value=\"removeImg\">");
		sb.append("Remove - Remove a launcher setting.  May be disabled if you do not ");
		sb.append("have permission to make changes.</li>");

		sb.append("<li style=\"image\" value=\"shareImg\">");
		sb.append("Share - Share the selected setting with others using this profile.</li>");

		sb.append("<li style=\"image\" value=\"stopShareImg\">");
		sb.append("Stop Sharing - Stop sharing the selected setting with others using this profile.</li>");

		sb.append("</form>");
		return sb.toString();
	}

	/**
	 * Help markup for the program-arguments viewer, ending in an empty paragraph.
	 */
	private String getProgramArgumentsInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("<form>");

		sb.append("<p><b>About Program Arguments</b></p>");

		sb.append("<p>");
		sb.append("Program Arguments are defined by each profile.  ");
		sb.append("These settings are used to configure the launch behavior of the application ");
		sb.append("</p>");

		sb.append("<p>");
		sb.append("</p>");

		sb.append("</form>");
		return sb.toString();
	}

	private String getVMArgumentsInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("<form>");

		sb.append("<p><b>About VM Arguments</b></p>");

		sb.append("<p>");
		sb.append("Virtual Machine Arguments are defined by the java libraries contained by profile.  ");
		sb.append("These are java arguments for the JVM that will run the profile ");
		sb.append("</p>");

		sb.append("<p>");
		sb.append("</p>");

		sb.append("</form>");
		return sb.toString();
	}

	private String getVirtualMachineInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("<form>");

		sb.append("<p><b>About Virtual Machine</b></p>");

		sb.append("<p>");
		sb.append("You can configure to run the profile with a specific JVM that you have installed");
		sb.append("</p>");

		sb.append("<p>");
		sb.append("</p>");

		sb.append("</form>");
		return sb.toString();
	}

	/**
	 * Pushes blueprint data into the viewers. It handles three cases: the first call, a call for a
	 * different blueprint, and a repeat call for the same one.
	 */
	@Override
	protected void refresh(LazyBlueprint bp, RefreshTrigger trigger,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement change) {
		// Refreshes that arrive after the contents are disposed are dropped.
		if (getContentsParent().isDisposed())
			return;

		/** force a truly fresh set of data **/
		this.bp = bp;

		// On the first call the ID is taken from the incoming blueprint.
		if (blueprintId == null) {
			blueprintId = bp.getPrimaryID();
		}
		// On the first call the ID was just copied above, so this branch runs only when a later
		// refresh brings another blueprint.
		if (!this.blueprintId.equals(bp.getPrimaryID())) {
			// we're refreshing for a different blueprint - rebuild the model
			resetCachedBuckets();
			addBlueprintListener();
			setViewersFirstLoad(true);
			blueprintId = bp.getPrimaryID();
			// The old actions are kept only so replaceToolBarAction can find their toolbar items
			// and put the new ones at the same positions.
			AddAction oldAddAction = this.addAction;
			EditAction oldEditAction = this.editAction;
			// Both actions capture the user ID and blueprint, so they are recreated for each new
			// blueprint.
			this.addAction = new AddAction(bp.getUserID(), this, this.bp);
			this.editAction = new EditAction(bp.getUserID(), this.bp, this);
			editAction.setEnabled(false);
			scrolledComposite.addSelectionListener(editAction);
			ToolBarManager tbm = getSection().getToolBarManager();
			replaceToolBarAction(tbm, oldAddAction, addAction);
			replaceToolBarAction(tbm, oldEditAction, editAction);
			tbm.update(true);
		}

		// One-time setup; at this point blueprintId already equals the blueprint's ID, so the
		// branch above did not run on the same call.
		if (initializing) {
			setViewersFirstLoad(true);
			addBlueprintListener();
			this.addAction = new AddAction(bp.getUserID(), this, this.bp);
			this.editAction = new EditAction(bp.getUserID(), this.bp, this);
			editAction.setEnabled(false);
			scrolledComposite.addSelectionListener(editAction);

			// The preview label font uses the name of the form font's first FontData, at 10 points
			// and bold.
			FontData previewFontData[] = getManagedForm().getForm().getFont()
					.getFontData();
			final Font previewFont = new Font(getSection().getDisplay(),
					previewFontData[0].getName(), 10, SWT.BOLD);
			previewLabel.setFont(previewFont);
			// An SWT Font is an operating-system resource that must be disposed, so it is released
			// when the label is disposed.
			previewLabel.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					previewFont.dispose();
				}
			});
			// Runs after addAction and editAction exist, because initializeToolBar adds both.
			initializeToolBar();
			initializing = false;
		}

		// re-init the model
		setViewersInput(bp);
		// The preview is built from viewer selections, so it is cleared whenever new input is
		// pushed.
		previewText.setText("");

		// re-init the view
		this.scrolledComposite.refresh();
		// The providers' first-load flag stays on only while this refresh pushes input and
		// refreshes the viewers.
		setViewersFirstLoad(false);
		// After the viewers change, the section is told its children changed and the viewers are
		// laid out again.
		getSection().childrenUpdated();
		this.scrolledComposite.layoutChildren();
	}

	/**
	 * Keeps at most one listener registration: the one on the previously listened blueprint is
	 * removed, then a new listener is registered on this.bp. this.bp must already hold the current
	 * blueprint.
	 */
	private void addBlueprintListener() {
		if (listenedBlueprint != null)
			listenedBlueprint.removeListener(blueprintListener);
		listenedBlueprint = bp;
		// Only structural changes are handled; the other callbacks are left empty.
		blueprintListener = new ILazyBlueprintListener() {

			public void lazyBlueprintStateChange(LazyBlueprint blueprint) {
				// Do nothing
			}

			// Ignores events once the form is gone or disposed, since the work below needs the
			// form's display.
			public void lazyBlueprintStructuralChange(final LazyBlueprint blueprint) {
				// force collaboration model updates to show up
				if(getManagedForm() == null || getManagedForm().getForm() == null
						|| getManagedForm().getForm().isDisposed())
					return;
				Display asyncDisplay = getManagedForm().getForm()
						.getDisplay();
				if (asyncDisplay == null)
					return;
				// Blueprint callbacks may arrive off the UI thread, so the viewer work is queued
				// on the display with asyncExec.
				asyncDisplay.asyncExec(new Runnable() {
					public void run() {
						// By the time the runnable runs the part may show another blueprint;
						// events from any other blueprint are dropped.
						if (!blueprint.getPrimaryID().equals(blueprintId)) {
							return;
						}
						// Clears the cached Argument sets and turns first-load on before
						// re-feeding the same blueprint.
						resetCachedBuckets();
						setViewersFirstLoad(true);
						setViewersInput(blueprint);
						scrolledComposite.refresh();
					}
				});
			}

			public void lazyBlueprintSelectItemChanged(LazyBlueprint blueprint,
					ClientBlueprintSelectableItem item) {
				// Do nothing

			}

			public void lazyBlueprintRequirementRemoved(LazyBlueprint blueprint,
					ClientBlueprintRequirementScope scope,
					ClientBlueprintRequirement req) {
				// Do nothing

			}

			public void lazyBlueprintRequirementAdded(LazyBlueprint blueprint,
					ClientBlueprintRequirementScope scope,
					ClientBlueprintRequirement req) {
				// Do nothing
			}

			public void lazyBlueprintSelectItemsUpdatedForGroup(LazyBlueprint blueprint,
					ClientBlueprintSelectableGroup group) {
				// Do nothing
			}

			public void lazyBlueprintRequirementChanged(LazyBlueprint blueprint,
					ClientBlueprintRequirementScope scope,
					ClientBlueprintRequirement req) {
				// Do nothing
			}
		};
		bp.addListener(blueprintListener);
	}

	/**
	 * Unregisters the blueprint listener before the widgets go away, so structural changes no
	 * longer reach this part.
	 */
	@Override
	public void dispose() {
		if (listenedBlueprint != null)
			listenedBlueprint.removeListener(blueprintListener);
		listenedBlueprint = null;
		super.dispose();
	}

	/**
	 * Looks up the OSGi touchpoint data of one scope; despite the parameter name it serves every
	 * lookup here, not only removals.
	 */
	private ClientBlueprintTouchpointData getTouchPointDataIfExists(
			ClientBlueprintRequirementScope scopenameToRemove) {
		// only PERSONAL and SHARED scopes hold launch settings
		if (!(scopenameToRemove.equals(ClientBlueprintRequirementScope.PERSONAL) || scopenameToRemove
				.equals(ClientBlueprintRequirementScope.SHARED))) {
			return null;
		}

		// The outer loop walks both scopes, but the switch only accepts entries from the requested
		// one. An entry qualifies if it is touchpoint data of type "org.eclipse.equinox.p2.osgi",
		// compared ignoring case.
		ClientBlueprintTouchpointData returnValue = null;
		for (ClientBlueprintRequirementScope scope : new ClientBlueprintRequirementScope[] {
				ClientBlueprintRequirementScope.PERSONAL,
				ClientBlueprintRequirementScope.SHARED }) {
			for (ClientBlueprintRequirement req : bp
					.getRequirementsByScope(scope)) {
				switch (scope) {
				case PERSONAL:
					if (scopenameToRemove.equals(scope)
							&& req instanceof ClientBlueprintTouchpointData) {
						ClientBlueprintTouchpointData td = (ClientBlueprintTouchpointData) req;
						// If a scope holds several matching entries, the last one seen is
						// returned.
						if (td.getTouchpointType().equalsIgnoreCase(
								"org.eclipse.equinox.p2.osgi")) {
							// required
							returnValue = td;
						}
					}
					break;
				case SHARED:
					if (scopenameToRemove.equals(scope)
							&& req instanceof ClientBlueprintTouchpointData) {
						ClientBlueprintTouchpointData td = (ClientBlueprintTouchpointData) req;
						if (td.getTouchpointType().equalsIgnoreCase(
								"org.eclipse.equinox.p2.osgi")) {
							// required
							returnValue = td;
						}
					}
					break;
				}
			}
		}

		// Null when the scope has no matching entry, or when the scope is neither PERSONAL nor
		// SHARED.
		return returnValue;
	}

	/**
	 * The viewers get the blueprint itself as input; their content providers pick out their own
	 * type.
	 */
	private void setViewersInput(LazyBlueprint bp) {
		programArgumentsSection.setInput(bp);
		vmArgumentsSection.setInput(bp);
		virtualMachineSection.setInput(bp);
	}

	/**
	 * These helpers cast each viewer's provider, relying on createContents having installed a
	 * LauncherSettingsContentProvider in all three.
	 */
	private void setViewersFirstLoad(boolean b) {
		((LauncherSettingsContentProvider) programArgumentsSection
				.getContentProvider()).setFirstLoad(b);
		((LauncherSettingsContentProvider) vmArgumentsSection
				.getContentProvider()).setFirstLoad(b);
		((LauncherSettingsContentProvider) virtualMachineSection
				.getContentProvider()).setFirstLoad(b);
	}

	/**
	 * Drops the cached Argument sets in all three providers so they are rebuilt from the blueprint
	 * on the next input.
	 */
	private void resetCachedBuckets() {
		((LauncherSettingsContentProvider) programArgumentsSection
				.getContentProvider()).resetCachedBuckets();
		((LauncherSettingsContentProvider) vmArgumentsSection
				.getContentProvider()).resetCachedBuckets();
		((LauncherSettingsContentProvider) virtualMachineSection
				.getContentProvider()).resetCachedBuckets();
	}

	/**
	 * Returns fresh OSGi touchpoint data with version "3" only when the scope has none yet. It
	 * returns null when the scope already has data or is neither PERSONAL nor SHARED, so callers
	 * use it only after a null lookup.
	 */
	private ClientBlueprintTouchpointData createNewTouchPointData(
			ClientBlueprintRequirementScope scope) {
		ClientBlueprintTouchpointData td = null;
		if (scope.equals(ClientBlueprintRequirementScope.PERSONAL)) {
			ClientBlueprintTouchpointData tdReturned = getTouchPointDataIfExists(ClientBlueprintRequirementScope.PERSONAL);
			if (tdReturned == null) {
				td = new ClientBlueprintTouchpointData();
				td.setTouchPointDataVersion("3");
				td.setTouchpointType("org.eclipse.equinox.p2.osgi");
			}
		}
		if (scope.equals(ClientBlueprintRequirementScope.SHARED)) {
			ClientBlueprintTouchpointData tdReturned = getTouchPointDataIfExists(ClientBlueprintRequirementScope.SHARED);
			if (tdReturned == null) {
				td = new ClientBlueprintTouchpointData();
				td.setTouchPointDataVersion("3");
				td.setTouchpointType("org.eclipse.equinox.p2.osgi");
			}
		}
		return td;
	}

	/**
	 * Toolbar order is add, remove, separator, edit, separator, promote, demote;
	 * replaceToolBarAction later swaps add and edit in place.
	 */
	private void initializeToolBar() {
		ToolBarManager tbm = getSection().getToolBarManager();
		tbm.add(addAction);
		tbm.add(removeAction);
		Separator12.addSeparator(tbm);
		tbm.add(editAction);
		Separator12.addSeparator(tbm);
		tbm.add(promoteAction);
		tbm.add(demoteAction);
		tbm.update(true);
	}

	/**
	 * Finds the item that wraps oldAction by identity, disposes it, and inserts an item for
	 * newAction at the same index. If no item wraps oldAction, the toolbar is left as is.
	 */
	private void replaceToolBarAction(ToolBarManager tbm, IAction oldAction,
			IAction newAction) {
		IContributionItem[] items = tbm.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof ActionContributionItem
					&& ((ActionContributionItem) items[i]).getAction() == oldAction) {
				tbm.remove(items[i]);
				items[i].dispose();
				// Removing item i and inserting at i keeps the original position, for example
				// index 0 for the add action.
				tbm.insert(i, new ActionContributionItem(newAction));
				return;
			}
		}
	}

	/**
	 * Applies each ArgumentUpdate in array order to the blueprint's touchpoint data and to the
	 * matching viewer's cached Argument set. The viewers are re-fed and refreshed once, after the
	 * whole batch.
	 */
	public void update(ArgumentUpdate[] newArguments) {
		String action;
		String argumentType;
		String scope;
		String phase;
		Argument argument;
		int order;
		for (int i = 0; i < newArguments.length; i++) {
			ArgumentUpdate update = newArguments[i];
			switch (update.getType()) {
			case ADDACTION:

				// For an add, the argument's action holds the raw value; addUpdate turns it into
				// configure and unconfigure action strings through getAction.
				argumentType = update.getArgument().getArgumentType();

				Set<Argument> bucket = getBucketsForType(argumentType);

				// The new argument takes the highest order of its list, plus one, so it goes last.
				// For example, if the highest order is 4, the new one gets 5. An empty bucket
				// starts at 0.
				if (!bucket.isEmpty()) {
					order = Collections.max(bucket).getOrder() + 1;
					update.getArgument().setOrder(order);
				} else {
					update.getArgument().setOrder(0);
				}

				// addUpdate both writes the actions into the PERSONAL scope and adds the cached
				// Argument for this value.
				addUpdate(update.getArgument().getAction(), update.getArgument().getArgumentType(), false, update.getArgument().getOrder());
				break;
			case REMOVEACTION:

				// For remove, promote and demote, the argument's action is the action string as
				// stored in the touchpoint data, because the cached Arguments are built from
				// getAction's output.
				action = update.getArgument().getAction();
				argumentType = update.getArgument().getArgumentType();
				phase = update.getArgument().getPhase();
				scope = update.getArgument().getScope();

				// The action is taken out of the blueprint first; the cached Argument is then
				// removed so the viewer matches.
				removeUpdate(action, argumentType, phase, scope);

				Set<Argument> bucket1 = getBucketsForType(argumentType);

				// Cached Arguments are matched by action and phase (exact) and by type (ignoring
				// case).
				argument = findArgumentInBucket(bucket1, action,
						argumentType, phase, scope);

				if (argument != null) {
					if (bucket1.contains(argument)) {
						removeArgument(argument, bucket1);
					}
				}

				break;
			case PROMOTEACTION:

				action = update.getArgument().getAction();
				argumentType = update.getArgument().getArgumentType();
				phase = update.getArgument().getPhase();
				scope = update.getArgument().getScope();

				// Moves the action from PERSONAL to SHARED touchpoint data in the blueprint.
				changeScope(action, argumentType, phase, false,
						ClientBlueprintRequirementScope.PERSONAL,
						ClientBlueprintRequirementScope.SHARED);

				Set<Argument> bucket2 = getBucketsForType(argumentType);

				argument = findArgumentInBucket(bucket2, action,
						argumentType, phase, scope);

				// The cached Argument is replaced by a new one with scope "SHARED" and the same
				// order, instead of being changed in place, so it stays at the same place in the
				// sorted viewer.
				if (argument != null) {
					removeArgumentFromBucket(argumentType, argument);

					Argument rescopedArgument = new Argument(argument.getAction(),
							argument.getPhase(), argument.getArgumentType(),
							"SHARED",
							true);
					rescopedArgument.setOrder(argument.getOrder());
					rescopedArgument.setFirstLoad(false);
					addArgumentToBucketType(rescopedArgument.getArgumentType(),
							rescopedArgument);
				}

				break;
			case DEMOTEACTION:

				action = update.getArgument().getAction();
				argumentType = update.getArgument().getArgumentType();
				phase = update.getArgument().getPhase();
				scope = update.getArgument().getScope();

				// Demote mirrors promote: the action moves from SHARED to PERSONAL and the cached
				// Argument is rebuilt with scope "PERSONAL".
				changeScope(action, argumentType, phase, false,
						ClientBlueprintRequirementScope.SHARED,
						ClientBlueprintRequirementScope.PERSONAL);

				Set<Argument> bucket3 = getBucketsForType(argumentType);

				argument = findArgumentInBucket(bucket3, action,
						argumentType, phase, scope);

				if (argument != null) {
					removeArgumentFromBucket(argumentType, argument);
					Argument rescopedArgument = new Argument(argument.getAction(),
							argument.getPhase(), argument.getArgumentType(),
							"PERSONAL",
							false);
					rescopedArgument.setOrder(argument.getOrder());
					rescopedArgument.setFirstLoad(false);
					addArgumentToBucketType(rescopedArgument.getArgumentType(),
							rescopedArgument);
				}

				break;
			case EDITACTION:

				action = update.getArgument().getAction();
				String oldAction = update.getOldArgument().getAction();
				argumentType = update.getArgument().getArgumentType();
				scope = update.getArgument().getScope();
				phase = update.getArgument().getPhase();
				// An edit keeps the old argument's order, so the edited value keeps its position
				// in the list.
				order = update.getOldArgument().getOrder();

				// The new value is written into the blueprint by editUpdate, which also rebuilds
				// the cached Argument.
				update.getArgument().setOrder(order);
				editUpdate(action, oldAction, argumentType, scope, phase, order);

				Set<Argument> bucket4 = getBucketsForType(argumentType);

				argument = findArgumentInBucket(bucket4, action,
						argumentType, phase, scope);

				// If a cached Argument matches the new action, first-load is turned off on it.
				if (argument != null) {
					argument.setAction(action);
					argument.setFirstLoad(false);
				}
				break;
			}
		}

		// One re-input and refresh covers the whole batch; firstAdd is then set again so the next
		// batch may create missing touchpoint data.
		setViewersInput(bp);
		// re-init the view
		this.scrolledComposite.refresh();
		firstAdd = true;
	}

	private void removeArgument(Argument argument, Set<Argument> bucket) {

		bucket.remove(argument);
	}

	/**
	 * Returns the first Argument in iteration order that matches; a null bucket or no match gives
	 * null.
	 */
	private Argument findArgumentInBucket(Set<Argument> bucket,
			String action, String argumentType, String phase, String scope) {
		if (bucket != null) {
			Iterator<Argument> it = bucket.iterator();
			while (it.hasNext()) {
				Argument argument = it.next();
				if (argument.getAction().equals(action)
						&& argument.getPhase().equals(phase)
						&& argument.getArgumentType()
								.equalsIgnoreCase(argumentType)) {

					return argument;
				}
			}
		}
		return null;
	}

	/**
	 * Maps a type string to the cached set of its viewer, ignoring case. For example "Program
	 * Argument" gives the program-arguments set, and an unknown type gives null.
	 */
	private Set<Argument> getBucketsForType(String argumentType) {
		Set<Argument> bucket = null;
		if (argumentType.equalsIgnoreCase(VM_ARG_TYPE)) {
			bucket = ((LauncherSettingsContentProvider) vmArgumentsSection
					.getContentProvider()).getCachedBuckets();
		}
		if (argumentType.equalsIgnoreCase(LN_SETTINGS_TYPE)) {
			bucket = ((LauncherSettingsContentProvider) programArgumentsSection
					.getContentProvider()).getCachedBuckets();
		}
		if (argumentType.equalsIgnoreCase(JVM_TYPE)) {
			bucket = ((LauncherSettingsContentProvider) virtualMachineSection
					.getContentProvider()).getCachedBuckets();
		}
		return bucket;
	}

	/**
	 * Takes the Argument out of its type's cached set; an unknown type changes nothing.
	 */
	private void removeArgumentFromBucket(String argumentType, Argument argument) {
		Set<Argument> bucket = null;
		if (argumentType.equalsIgnoreCase(VM_ARG_TYPE)) {
			bucket = ((LauncherSettingsContentProvider) vmArgumentsSection
					.getContentProvider()).getCachedBuckets();
		}
		if (argumentType.equalsIgnoreCase(LN_SETTINGS_TYPE)) {
			bucket = ((LauncherSettingsContentProvider) programArgumentsSection
					.getContentProvider()).getCachedBuckets();
		}
		if (argumentType.equalsIgnoreCase(JVM_TYPE)) {
			bucket = ((LauncherSettingsContentProvider) virtualMachineSection
					.getContentProvider()).getCachedBuckets();
		}

		if (bucket != null) {
			bucket.remove(argument);
		}
	}

	/**
	 * Adds the Argument to its type's cached set; an unknown type changes nothing.
	 */
	private void addArgumentToBucketType(String argumentType, Argument argument) {

		Set<Argument> bucket = null;
		if (argumentType.equalsIgnoreCase(VM_ARG_TYPE)) {
			bucket = ((LauncherSettingsContentProvider) vmArgumentsSection
					.getContentProvider()).getCachedBuckets();
		}
		if (argumentType.equalsIgnoreCase(LN_SETTINGS_TYPE)) {
			bucket = ((LauncherSettingsContentProvider) programArgumentsSection
					.getContentProvider()).getCachedBuckets();
		}
		if (argumentType.equalsIgnoreCase(JVM_TYPE)) {
			bucket = ((LauncherSettingsContentProvider) virtualMachineSection
					.getContentProvider()).getCachedBuckets();
		}

		if (bucket != null) {
			bucket.add(argument);
		}
	}

	/**
	 * Replaces oldAction with a new value. The old action is removed from the blueprint, then the
	 * new one is added in PERSONAL and, for a shared argument, moved back to SHARED.
	 */
	private void editUpdate(String action, String oldAction,
			String argumentType, String scope, String phase, int order) {

		// Only the given phase's action is removed from the named scope's touchpoint data.
		removeUpdate(oldAction, argumentType, phase, scope);

		// If the new action text starts with "remove" or "clearVM", the edit ends after the
		// removal and nothing new is added.
		if (action.startsWith("remove") || action.startsWith("clearVM")) {
			return;
		}
		// Finds the cached Argument holding the old action (the last such one if several match) so
		// its order can be reused and the entry dropped before the new one is added.
		Argument old = null;
		Set<Argument> bucket = getBucketsForType(argumentType);
		for (Argument arg : bucket) {
			if (arg.getAction().equals(oldAction)) {
				old = arg;
			}
		}
		if (old != null) {
			order = old.getOrder();
			getBucketsForType(argumentType).remove(old);
		}

		// addUpdate adds the configure and unconfigure actions and a PERSONAL cached Argument with
		// this order.
		addUpdate(action, argumentType, false, order);
		// addUpdate writes to the personal scope, so an edited shared argument is moved back to
		// the shared scope, with its unconfigure action (or, for a JVM, with clearVM()).
		if (ClientBlueprintRequirementScope.SHARED.name().equalsIgnoreCase(scope)) {
			String configure = getAction(action, argumentType, "configure");
			changeScope(configure, argumentType, "configure", false,
					ClientBlueprintRequirementScope.PERSONAL,
					ClientBlueprintRequirementScope.SHARED);
			// For a JVM setting the configure action contains "jvmHome", and changeScope's
			// checkJVMHome already moved the clearVM() unconfigure action, so the second move is
			// skipped.
			if (!configure.contains("jvmHome")) {
				changeScope(getAction(action, argumentType, "unconfigure"),
						argumentType, "unconfigure", false,
						ClientBlueprintRequirementScope.PERSONAL,
						ClientBlueprintRequirementScope.SHARED);
			}
			// The cached Argument added by addUpdate carries scope "PERSONAL"; it is taken out,
			// given the shared scope and put back.
			Set<Argument> edited = getBucketsForType(argumentType);
			Argument argument = findArgumentInBucket(edited, configure, argumentType, "configure", scope);
			edited.remove(argument);
			argument.setScope(scope);
			edited.add(argument);
		}
	}

	/**
	 * Moves an action from one scope's touchpoint data to another's.
	 * 
	 * @param actionToPromote
	 *            the action to move
	 * @param argumentType
	 *            the type of the argument being moved
	 * @param phase
	 *            the phase the action belongs to
	 * @param scopeFrom
	 *            the scope the action is taken from
	 * @param scopeTo
	 *            the scope the action is moved to
	 */
	private void changeScope(String actionToPromote, String argumentType,
			String phase, boolean edit,
			ClientBlueprintRequirementScope scopeFrom,
			ClientBlueprintRequirementScope scopeTo) {

		// Before executing any change is a good idea to verify if the action
		// exists on Personal scope to promote it, or on Shared scope to demote
		// it
		ClientBlueprintTouchpointData td = null;
		// The source scope must already hold OSGi touchpoint data; otherwise the move is logged as
		// severe and nothing changes.
		td = getTouchPointDataIfExists(scopeFrom);
		if (td == null) {
			Logger.getLogger(ArgumentsCollaborationSectionPart.class.getName())
					.log(Level.SEVERE,
							"Can't promote an action that does not exist on Personal scope");
			return;
		}

		// The target scope may have no touchpoint data yet; it is then created in the first branch
		// below.
		ClientBlueprintTouchpointData sharedTd = getTouchPointDataIfExists(scopeTo);

		// firstAdd forces entering this block once so that a new
		// requirement can be created
		if (sharedTd != null || firstAdd) {
			// Entering the block clears firstAdd. If the target data is missing and firstAdd was
			// already false, neither branch runs and the action stays where it is.
			try {
				firstAdd = false;

				if (sharedTd == null) {

					// New target data is filled with the moved action before it is added to the
					// blueprint as a requirement of the target scope.
					sharedTd = createNewTouchPointData(scopeTo);
					td.removeAction(phase, actionToPromote);
					sharedTd.addAction(phase, actionToPromote);
					checkJVMHome(actionToPromote, td, sharedTd);
					bp.addRequirement(scopeTo, sharedTd);

				} else {
					// Existing target data with no version or version "0" is moved to version "3"
					// before it is changed.
					if (sharedTd.getTouchPointDataVersion() == null
							|| sharedTd.getTouchPointDataVersion()
									.equals("0")) {
						sharedTd.setTouchPointDataVersion("3");
					}
					td.removeAction(phase, actionToPromote);
					sharedTd.addAction(phase, actionToPromote);
					checkJVMHome(actionToPromote, td, sharedTd);
				}

			} catch (ConflictingRequirementsException ex) {
				// impossible - program error
				throw new IllegalStateException("Impossible condition", ex);
			} catch (InvalidRequirementException ex) {
				// impossible - program error
				throw new IllegalStateException("Impossible condition", ex);
			} catch (UnmodifiableScopeException ex) {
				// impossible - program error
				throw new IllegalStateException("Impossible condition", ex);
			}
		}
	}

	/**
	 * Setting a VM has the unconfigure action clearVM() as its counterpart, so moving a jvmHome
	 * action moves clearVM() between the same two touchpoint data objects.
	 */
	private void checkJVMHome(String actionToPromote, ClientBlueprintTouchpointData td,
			ClientBlueprintTouchpointData sharedTd) {
		// Only actions that contain "jvmHome", as produced by setVM, take their unconfigure action
		// with them.
		if (actionToPromote.contains("jvmHome")) {
			// move the matching clearVM() unconfigure action along with the VM setting
			sharedTd.addAction("unconfigure", "clearVM()");
			td.removeAction("unconfigure", "clearVM()");
		}
	}

	/**
	 * Removes an action from the touchpoint data of the given scope.
	 * 
	 * @param action
	 *            the action to remove
	 * @param argumentType
	 *            the type of the argument
	 * @param phase
	 *            the phase the action belongs to
	 * @param scopeName
	 *            the scope of the updates
	 */
	private void removeUpdate(String action, String argumentType,
			String phase, final String scopeName) {

		// An unknown scope name gives null, and nothing is removed.
		ClientBlueprintTouchpointData touchpointData = scopeRequirement(scopeName);
		if (touchpointData != null) {
			touchpointData.removeAction(phase, action);
			// Touchpoint data that was just changed is moved to version "3" if it had none or "0",
			// as in addUpdate and changeScope.
			if (touchpointData.getTouchPointDataVersion() == null
					|| touchpointData.getTouchPointDataVersion().equals("0")) {
				touchpointData.setTouchPointDataVersion("3");
			}
		}
	}

	/**
	 * Maps a scope name ignoring case, so "shared" selects SHARED. Anything other than the two
	 * scope names gives null.
	 */
	private ClientBlueprintTouchpointData scopeRequirement(
			final String scopeName) {
		if (ClientBlueprintRequirementScope.PERSONAL.name().equalsIgnoreCase(
				scopeName)) {
			return getTouchPointDataIfExists(ClientBlueprintRequirementScope.PERSONAL);
		}

		if (ClientBlueprintRequirementScope.SHARED.name().equalsIgnoreCase(
				scopeName)) {
			return getTouchPointDataIfExists(ClientBlueprintRequirementScope.SHARED);
		}

		return null;

	}

	/**
	 * Adds the configure and unconfigure actions for an argument to the
	 * personal scope.
	 * 
	 * @param newArgument
	 *            the value of the argument
	 * @param argumentType
	 *            the type of the argument receiving the change
	 * @param order
	 *            the display order of the argument
	 */
	private void addUpdate(String newArgument, String argumentType,
			boolean edit, int order) {
		// A null action means the type is not one of the three known ones, and nothing is added.
		String action = getAction(newArgument, argumentType, "configure");

		// Add an action to configure an argument is always on personal scope.
		ClientBlueprintTouchpointData td = getTouchPointDataIfExists(ClientBlueprintRequirementScope.PERSONAL);

		if (action == null) {
			return;
		}

		// Existing PERSONAL data, or a first add with no data yet, lets the block run. When it
		// runs, td ends up non-null and edit becomes true.
		if (td != null || firstAdd) {
			try {
				// firstAdd forces entering this block once so that a new
				// requirement can be created
				firstAdd = false;

				// With no PERSONAL touchpoint data yet, new data is created, given both actions,
				// and only then added to the blueprint.
				if (td == null) {

					td = createNewTouchPointData(ClientBlueprintRequirementScope.PERSONAL);
					td.addAction("configure", getAction(newArgument,
							argumentType, "configure"));
					td.addAction("unconfigure", getAction(newArgument,
							argumentType, "unconfigure"));
					bp.addRequirement(ClientBlueprintRequirementScope.PERSONAL,
							td);

				} else {
					if (td.getTouchPointDataVersion() == null
							|| td.getTouchPointDataVersion().equals("0")) {
						td.setTouchPointDataVersion("3");
					}
					td.addAction("configure", getAction(newArgument,
							argumentType, "configure"));
					td.addAction("unconfigure", getAction(newArgument,
							argumentType, "unconfigure"));
				}
				// The cached Argument stores the formatted configure action, for example
				// "addJvmArg(jvmArg:-Xmx512m)", so later lookups by action string match it.
				if (getBucketsForType(argumentType) != null) {
					Argument arg = new Argument(getAction(newArgument,
							argumentType, "configure"), "configure",
							argumentType,
							"PERSONAL",
							false);
					arg.setOrder(order);
					getBucketsForType(argumentType).add(arg);
				}
				edit = true;
			} catch (ConflictingRequirementsException ex) {
				// impossible - program error
				throw new IllegalStateException("Impossible condition", ex);
			} catch (InvalidRequirementException ex) {
				// impossible - program error
				throw new IllegalStateException("Impossible condition", ex);
			} catch (UnmodifiableScopeException ex) {
				// impossible - program error
				throw new IllegalStateException("Impossible condition", ex);
			}
		}
		// After the block has run, td is set and edit is true, so this call back into addUpdate is
		// skipped.
		if (td == null || !edit) {
			addUpdate(newArgument, argumentType, edit, order);
		}
	}

	/**
	 * 
	 * Create the action depending on argumentType
	 * 
	 * @param newArgument
	 *            the value of the string capture
	 * @param argumentType
	 *            the argument receiving the change
	 * @param phase
	 *            either "configure" or "unconfigure"
	 * @return null if the argument type or phase is not recognized, otherwise
	 *         the formatted action to be sent to the touchpoint data
	 */
	protected static String getAction(String newArgument, String argumentType,
			String phase) {

		// Example: value "-Xmx512m" with type "vm argument" gives "addJvmArg(jvmArg:-Xmx512m)" for
		// configure and "removeJvmArg(jvmArg:-Xmx512m)" for unconfigure.
		if (phase.equals("configure")) {
			if (argumentType.equalsIgnoreCase(VM_ARG_TYPE)) {
				// The value is escaped, so a ':' in it cannot be read as the separator after
				// "jvmArg".
				return new StringBuilder("addJvmArg(jvmArg:").append(
						escape(newArgument)).append(")").toString();
			}

			if (argumentType.equalsIgnoreCase(LN_SETTINGS_TYPE)) {
				return new StringBuilder("addProgramArg(programArg:").append(
						escape(newArgument)).append(")").toString();
			}

			if (argumentType.equalsIgnoreCase(JVM_TYPE)) {
				return new StringBuilder("setVM(jvmHome:").append(
						escape(newArgument)).append(")").toString();
			}
		}
		if (phase.equals("unconfigure")) {
			if (argumentType.equalsIgnoreCase(VM_ARG_TYPE)) {
				return new StringBuilder("removeJvmArg(jvmArg:").append(
						escape(newArgument)).append(")").toString();
			}

			if (argumentType.equalsIgnoreCase(LN_SETTINGS_TYPE)) {
				return new StringBuilder("removeProgramArg(programArg:")
						.append(escape(newArgument)).append(")").toString();
			}

			// A VM setting's unconfigure action is always "clearVM()", whatever the value.
			if (argumentType.equalsIgnoreCase(JVM_TYPE)) {
				return "clearVM()";
			}
		}

		return null;
	}

	/**
	 * Reverses escape: each "${#N}" is replaced by the character with code N, and all other
	 * characters are copied as they are.
	 */
	public static String unescape(String s) {
		StringBuffer sb = new StringBuffer();
		char c[] = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Example "a${#58}b": at '$' the index jumps to '5', scans to '}', parses 58 and
			// appends ':'. The loop's i++ then steps past '}', giving "a:b".
			if (c[i] == '$' && c[i + 1] == '{' && c[i + 2] == '#') {
				i = i + 3;
				int start = i;
				while (i < c.length && c[i] != '}') {
					i++;
				}
				int code = Integer.parseInt(new String(c, start, i - start));
				sb.append((char) code);
			} else {
				sb.append(c[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Strips one pair of surrounding double quotes, then writes each of the six characters { } $ :
	 * , ; as "${#code}", with its decimal character code.
	 */
	public static String escape(String s) {
		if (s.startsWith("\"") && s.endsWith("\"")) {
			s = s.substring(1, s.length() - 1);
		}

		StringBuffer sb = new StringBuffer();
		// Example: "\"x,y\"" loses its quotes and becomes "x${#44}y".
		for (char c : s.toCharArray()) {
			switch (c) {
			case '{':
				sb.append("${#123}");
				break;
			case '}':
				sb.append("${#125}");
				break;
			// '$' is escaped too, so any "${#" in the output came from escape and unescape can
			// reverse it.
			case '$':
				sb.append("${#36}");
				break;
			case ':':
				sb.append("${#58}");
				break;
			case ',':
				sb.append("${#44}");
				break;
			case ';':
				sb.append("${#59}");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Because the menu manager removes all items when shown, this adds add, remove, a separator,
	 * promote and demote again on each opening.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		manager.add(addAction);
		manager.add(removeAction);
		manager.add(new Separator());
		manager.add(promoteAction);
		manager.add(demoteAction);
	}
	/**
	 * Orders the viewer rows by Argument order and breaks ties by comparing action strings.
	 */
	private final class ArgumentOrderComparator extends ViewerComparator {
		Comparator<Argument> comparator = new Comparator<Argument>() {

			public int compare(Argument o1, Argument o2) {
				// Example: orders 0 and 2 give -2, so the order-0 argument is listed first; equal
				// orders fall back to the action strings.
				int comparison = o1.getOrder() - o2.getOrder();
				if (comparison == 0) {
					comparison = o1.getAction().compareTo(o2.getAction());
				}
				return comparison;
			}
			
		};

		@Override
		protected Comparator getComparator() {
			return comparator;
		}

		/**
		 * Overrides the viewer's default compare and passes both elements straight to the Argument
		 * comparator, so every element in these viewers must be an Argument.
		 */
		@Override
		public int compare(Viewer viewer, Object o1, Object o2) {
			return getComparator().compare(o1, o2);

		}
	}

}
