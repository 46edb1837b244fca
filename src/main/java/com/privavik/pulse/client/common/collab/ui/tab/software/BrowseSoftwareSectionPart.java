/*
 * Builds an SWT form section with a search box, an "add site" link and seven titled viewers
 * stacked in one scrolled composite: a catalog tree, an update site library tree, public, shared
 * and personal site trees, and recent and popular tables. The inherited refresh callback receives
 * the current blueprint and gives each viewer a new input only when its content changed. The
 * shared and personal site lists are first trimmed of sites that the catalog's public list already
 * shows, and the personal list is also trimmed of shared sites. Typing in the search box schedules
 * a delayed job that hops to the display thread and pushes the text into one table filter and one
 * tree filter, which all viewers share. Selections in any viewer enable the add and refresh
 * actions. The refresh action reports loading progress back through siteRefreshing and
 * siteRefreshed.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.AddSoftwareFromBrowseAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.AddUpdateSiteAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.IFilterAware;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.RefreshUpdateSiteAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.BrowseSoftwareCatalogContentProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.BrowseSoftwareCatalogLabelProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.BrowseSoftwareColumnProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.BrowseSoftwareTableSearchViewFilter;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.BrowseSoftwareTreeSearchViewFilter;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.PopularSoftwareContentProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.PopularSoftwareLabelProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.RecentSoftwareContentProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.RecentSoftwareLabelProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.UpdateSiteContentsLabelProvider;
import com.privavik.pulse.client.common.collab.ui.updatesitelibrary.DelegatingUpdateSiteLabelProvider;
import com.privavik.pulse.client.common.collab.ui.updatesitelibrary.UpdateSiteLibraryContentProvider;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.LazyBlueprintRequirementsService;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogPublicSite;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSitesContentProvider;
import com.privavik.pulse2.common.ui.providers.GroupedInstallableUnitHolder;
import com.privavik.pulse2.common.ui.providers.IUpdateSiteLoadListener;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Acts as its own context-menu listener, the model provider for its actions, the callback for
 * update-site refreshes and the target for clearFilter requests.
 */
public class BrowseSoftwareSectionPart extends BlueprintAwareSectionPart
		implements IMenuListener, IUpdatingBlueprintModelProvider, RefreshUpdateSiteAction.IRefreshSiteCallback, IFilterAware {
	/**
	 * Set on each refresh and null until the first one; getModelBlueprint, hasUpdateSiteLibrary
	 * and refreshForUpdate all read it, so they depend on refresh having run.
	 */
	private LazyBlueprint currentBlueprint;
	/**
	 * Read once at construction from the toolkit singleton and used as the search text colour.
	 */
	private Color grayForeground = PulseToolkit.getDefault().getLabelForeground();

	private Text searchText;

	private TitledViewersScrolledComposite titledComposite;
	private TitledTreeViewer browseViewer;
	private TitledTreeViewer publicSitesViewer;
	private TitledTreeViewer sharedSitesViewer;
	private TitledTreeViewer personalSitesViewer;
	private TitledTableViewer recentViewer;
	private TitledTableViewer popularViewer;

	/**
	 * Created lazily by getApplyFilterJob and then reused, so cancel always reaches the one
	 * pending run.
	 */
	private ApplyFilterJob applyFilterJob;

	/**
	 * One instance serves both the recent and the popular tables, so a single setSearchText call
	 * changes what both of them show.
	 */
	private BrowseSoftwareTableSearchViewFilter tableFilter;
	/**
	 * One instance is added to all five tree viewers; the filter job updates it once and then
	 * refreshes the whole composite.
	 */
	private BrowseSoftwareTreeSearchViewFilter treeFilter;

	private AddSoftwareFromBrowseAction addSoftwareAction;
	protected AddUpdateSiteAction addUpdateSiteAction;

	private RefreshUpdateSiteAction refreshUpdateSiteAction;

	/**
	 * One version filter per site tree, because each one caches results keyed by parent elements
	 * of its own viewer.
	 */
	private InstallableUnitFilter publicSitesFilter;
	private InstallableUnitFilter sharedSitesFilter;
	private InstallableUnitFilter personalSitesFilter;

	/**
	 * Kept as fields so siteRefreshing and siteRefreshed can forward the loading state of a URI to
	 * each provider.
	 */
	private CustomUpdateSitesContentProvider personalContentProvider;
	private CustomUpdateSitesContentProvider publicContentProvider;
	private CustomUpdateSitesContentProvider sharedContentProvider;
	private TitledTreeViewer updateSiteLibraryViewer;
	private UpdateSiteLibraryContentProvider updateSiteLibraryContentProvider;
	private InstallableUnitFilter updateSiteLibraryFilter;
	private DelegatingUpdateSiteLabelProvider updateSiteLibraryLabelProvider;

	/**
	 * Builds every widget, viewer and action right away, so the part is complete before the base
	 * class first calls refresh.
	 */
	public BrowseSoftwareSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);

		createContents(toolkit);
	}

	public void createContents(FormToolkit toolkit) {
		SizzleSection sec = getSection();
		sec.setText("Browse Software");
		sec.setImage(CommonCollabUIActivator.getImage("/icons/sections48/browsesoftware.png"));

		// The image keys registered here must match the value attributes used in the section
		// message markup.
		sec.setInfoMessage(getSectionInfoMessage());
		sec.setInfoMessageImage("addImg", CommonCollabUIActivator.getImage("/icons/actions16/Add12.png"));
		sec.setInfoMessageImage("refreshImg", CommonCollabUIActivator.getImage("/icons/actions16/refresh12.png"));

		Composite client = toolkit.createComposite(getContentsParent());
		sec.setClient(client);

		tableFilter = new BrowseSoftwareTableSearchViewFilter();
		treeFilter = new BrowseSoftwareTreeSearchViewFilter();

		// Starts disabled; it becomes one of the composite's selection listeners further down, and
		// the open listener runs it only while it is enabled.
		addSoftwareAction = new AddSoftwareFromBrowseAction(this);
		addSoftwareAction.setEnabled(false);
		addUpdateSiteAction = new AddUpdateSiteAction(this, this);
		refreshUpdateSiteAction = new RefreshUpdateSiteAction(this);
		// Also starts disabled and follows the selection in the same way as the add action.
		refreshUpdateSiteAction.setEnabled(false);

		// Must run after the actions exist, because the toolbar adds these same action instances.
		initializeToolBar();

		// These filters are created before the site viewers that use them; the library filter is
		// created later, next to its own viewer.
		personalSitesFilter = new InstallableUnitFilter();
		publicSitesFilter = new InstallableUnitFilter();
		sharedSitesFilter = new InstallableUnitFilter();

		{
			// A single column with zero margins, so the search row and the viewer stack line up
			// with the edges of the section.
			GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.marginWidth = 0;
			gridLayout.marginHeight = 0;
			gridLayout.verticalSpacing = 4;
			client.setLayout(gridLayout);
		}

		Composite searchContainer = toolkit.createComposite(client);
		searchContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Two columns: the search text takes the spare width and the "add site" link sits to its
		// right.
		GridLayout searchLayout = new GridLayout(2, false);
		searchLayout.marginWidth = 0;
		searchLayout.marginHeight = 0;
		searchLayout.verticalSpacing = 4;
		searchContainer.setLayout(searchLayout);

		searchText = toolkit.createText(searchContainer, "", SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);

		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		searchText.setLayoutData(gridData);
		searchText.setForeground(grayForeground);
		searchText.setMessage("Search for Plug-ins");

		// Debounces typing: each change cancels the pending run and reschedules it one second
		// later. Typing "abc" quickly schedules three times, but only the last schedule fires, one
		// second after the final key.
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				getApplyFilterJob().cancel();
				getApplyFilterJob().schedule(1000);
			}

		});

		// Enter or Return cancels the delayed run and schedules one with no delay, so the filter
		// is applied without waiting.
		searchText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.character == '\n' || e.character == '\r') {
					getApplyFilterJob().cancel();
					getApplyFilterJob().schedule();
				}
			}
		});

		Hyperlink addSite = toolkit.createHyperlink(searchContainer, "add site", SWT.NONE);
		addSite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// The link runs the same action instance that the context menu offers.
		addSite.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				addUpdateSiteAction.run();
			}

		});

		// The scrolled composite owns the stack; only sections registered through addTitledSection
		// take part in its refresh, selection, open and layout calls.
		titledComposite = new TitledViewersScrolledComposite(client, toolkit);
		GridData gd_titledComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		titledComposite.setLayoutData(gd_titledComposite);

		// All viewers are parented on this inner content composite, not on the scrolled composite
		// itself.
		Composite innerComposite = (Composite) titledComposite.getContent();

		// create the browse viewer
		browseViewer = new TitledTreeViewer(innerComposite, toolkit, false);
		GridData gd_browseViewer = new GridData(SWT.FILL, SWT.FILL, true, true);
		browseViewer.getControl().setLayoutData(gd_browseViewer);

		// Input is the catalog object that refresh fetches from the blueprint. This tree gets only
		// the search filter, not a version filter.
		browseViewer.setContentProvider(new BrowseSoftwareCatalogContentProvider());
		browseViewer.setLabelProvider(new BrowseSoftwareCatalogLabelProvider(browseViewer.getControl(), toolkit));
		browseViewer.setSorter(new PulseSorter());
		browseViewer.addFilter(treeFilter);
		browseViewer.setTitle("Pulse Catalog");
		browseViewer.setInfoMessage(this.getBrowseViewerInfoMessage());
		browseViewer.setInfoMessageImage("addImg", CommonCollabUIActivator.getImage("/icons/actions16/Add12.png"));

		titledComposite.addTitledSection(browseViewer);

		// create the update site library viewer
		updateSiteLibraryFilter = new InstallableUnitFilter();
		updateSiteLibraryViewer = new TitledTreeViewer(innerComposite, toolkit, false);
		GridData gd_updateSiteLibraryViewer = new GridData(SWT.FILL, SWT.FILL, true, true);
		updateSiteLibraryViewer.getControl().setLayoutData(gd_updateSiteLibraryViewer);

		// Input is the blueprint's property scope when a library property holds a parseable URI,
		// and null otherwise; refresh decides which.
		updateSiteLibraryContentProvider = new UpdateSiteLibraryContentProvider(true);
		updateSiteLibraryViewer.setContentProvider(updateSiteLibraryContentProvider);
		// Created with a null scope; refresh sets the blueprint's property scope on it before it
		// changes the viewer inputs.
		updateSiteLibraryLabelProvider = new DelegatingUpdateSiteLabelProvider(null, updateSiteLibraryViewer.getControl());
		updateSiteLibraryViewer.setLabelProvider(updateSiteLibraryLabelProvider);
		updateSiteLibraryViewer.setSorter(new PulseSorter());
		updateSiteLibraryViewer.addFilter(treeFilter);
		// The search filter runs first, then the version filter that hides older versions of a
		// unit under the same parent.
		updateSiteLibraryViewer.addFilter(updateSiteLibraryFilter);
		updateSiteLibraryViewer.setTitle("Update Site Library");
		updateSiteLibraryViewer.setInfoMessage(this.getUpdateSiteLibraryViewerInfoMessage());
		updateSiteLibraryViewer.setInfoMessageImage("addImg", CommonCollabUIActivator.getImage("/icons/actions16/Add12.png"));

		titledComposite.addTitledSection(updateSiteLibraryViewer);

		// create the public sites viewer
		publicSitesViewer = new TitledTreeViewer(innerComposite, toolkit, false);
		GridData gd_publicViewer = new GridData(SWT.FILL, SWT.FILL, true, true);
		publicSitesViewer.getControl().setLayoutData(gd_publicViewer);

		// Each site provider is bound to its own JFace viewer, whose input is the catalog for this
		// tree.
		publicContentProvider = new CustomUpdateSitesContentProvider(publicSitesViewer.getViewer());
		// A finished load refreshes the tree only when testFindItem finds a widget for the loaded
		// element, so sites that are not displayed cause no refresh.
		publicContentProvider.addLoadListener(new IUpdateSiteLoadListener() {

			public void updateSiteLoaded(final Object element) {
				if (publicSitesViewer.getViewer().testFindItem(element) != null)
					publicSitesViewer.refresh();
			}
		});

		publicSitesViewer.setContentProvider(publicContentProvider);
		publicSitesViewer.setLabelProvider(new UpdateSiteContentsLabelProvider(publicSitesViewer.getControl()));
		publicSitesViewer.setSorter(new PulseSorter());
		publicSitesViewer.addFilter(treeFilter);
		publicSitesViewer.addFilter(publicSitesFilter);
		publicSitesViewer.setTitle("Public Sites");
		publicSitesViewer.setInfoMessage(this.getPublicSitesViewerInfoMessage());
		publicSitesViewer.setInfoMessageImage("addImg", CommonCollabUIActivator.getImage("/icons/actions16/Add12.png"));

		titledComposite.addTitledSection(publicSitesViewer);

		// create the shared sites viewer
		sharedSitesViewer = new TitledTreeViewer(innerComposite, toolkit, false);
		GridData gd_sharedViewer = new GridData(SWT.FILL, SWT.FILL, true, true);
		sharedSitesViewer.getControl().setLayoutData(gd_sharedViewer);

		// Input here is the collapsed, trimmed set of shared update-site requirements built in
		// refresh.
		sharedContentProvider = new CustomUpdateSitesContentProvider(sharedSitesViewer.getViewer());
		sharedContentProvider.addLoadListener(new IUpdateSiteLoadListener() {

			public void updateSiteLoaded(final Object element) {
				if (sharedSitesViewer.getViewer().testFindItem(element) != null)
					sharedSitesViewer.refresh();
			}
		});

		sharedSitesViewer.setContentProvider(sharedContentProvider);
		sharedSitesViewer.setLabelProvider(new UpdateSiteContentsLabelProvider(sharedSitesViewer.getControl()));
		sharedSitesViewer.setSorter(new PulseSorter());
		sharedSitesViewer.addFilter(treeFilter);
		sharedSitesViewer.addFilter(sharedSitesFilter);
		sharedSitesViewer.setTitle("Shared Sites");
		sharedSitesViewer.setInfoMessage(this.getSharedSitesViewerInfoMessage());
		sharedSitesViewer.setInfoMessageImage("addImg", CommonCollabUIActivator.getImage("/icons/actions16/Add12.png"));
		// The "addSiteImg" key is referenced by the shared and personal info messages.
		sharedSitesViewer.setInfoMessageImage("addSiteImg",
				CommonCollabUIActivator.getImage("/icons/actions16/add-updatesite12.png"));

		titledComposite.addTitledSection(sharedSitesViewer);

		// create the personal sites viewer
		personalSitesViewer = new TitledTreeViewer(innerComposite, toolkit, false);
		GridData gd_personalViewer = new GridData(SWT.FILL, SWT.FILL, true, true);
		personalSitesViewer.getControl().setLayoutData(gd_personalViewer);

		personalContentProvider = new CustomUpdateSitesContentProvider(personalSitesViewer.getViewer());
		personalContentProvider.addLoadListener(new IUpdateSiteLoadListener() {

			public void updateSiteLoaded(final Object element) {
				if (personalSitesViewer.getViewer().testFindItem(element) != null)
					personalSitesViewer.refresh();
			}
		});

		personalSitesViewer.setContentProvider(personalContentProvider);
		personalSitesViewer.setLabelProvider(new UpdateSiteContentsLabelProvider(personalSitesViewer.getControl()));
		personalSitesViewer.setSorter(new PulseSorter());
		personalSitesViewer.addFilter(treeFilter);
		personalSitesViewer.addFilter(personalSitesFilter);
		personalSitesViewer.setTitle("Personal Sites");
		personalSitesViewer.setInfoMessage(this.getPersonalSitesViewerInfoMessage());
		personalSitesViewer.setInfoMessageImage("addImg", CommonCollabUIActivator.getImage("/icons/actions16/Add12.png"));
		personalSitesViewer.setInfoMessageImage("addSiteImg",
				CommonCollabUIActivator.getImage("/icons/actions16/add-updatesite12.png"));

		titledComposite.addTitledSection(personalSitesViewer);

		// Each table gets its own column provider instance; the input of both tables is the
		// blueprint itself.
		recentViewer = new TitledTableViewer(innerComposite, toolkit, new BrowseSoftwareColumnProvider(), false);
		GridData gd_recentViewer = new GridData(SWT.FILL, SWT.FILL, true, true);
		recentViewer.getControl().setLayoutData(gd_recentViewer);

		recentViewer.setContentProvider(new RecentSoftwareContentProvider());
		recentViewer.setLabelProvider(new RecentSoftwareLabelProvider());
		recentViewer.setSorter(new PulseSorter());
		recentViewer.addFilter(tableFilter);
		recentViewer.setTitle("My Recently Added Software");
		recentViewer.setInfoMessage(this.getRecentViewerInfoMessage());
		recentViewer.setInfoMessageImage("addImg", CommonCollabUIActivator.getImage("/icons/actions16/Add12.png"));

		titledComposite.addTitledSection(recentViewer);

		popularViewer = new TitledTableViewer(innerComposite, toolkit, new BrowseSoftwareColumnProvider(), false);
		GridData gd_popularViewer = new GridData(SWT.FILL, SWT.FILL, true, true);
		popularViewer.getControl().setLayoutData(gd_popularViewer);

		popularViewer.setContentProvider(new PopularSoftwareContentProvider());
		popularViewer.setLabelProvider(new PopularSoftwareLabelProvider());
		popularViewer.setSorter(new PulseSorter());
		popularViewer.addFilter(tableFilter);
		popularViewer.setTitle("Quick-Add Popular Plug-ins");
		popularViewer.setInfoMessage(this.getPopularViewerInfoMessage());
		popularViewer.setInfoMessageImage("addImg", CommonCollabUIActivator.getImage("/icons/actions16/Add12.png"));

		titledComposite.addTitledSection(popularViewer);

		// Both actions listen to selection changes from every registered viewer, so their enabled
		// state follows whichever viewer was selected last.
		titledComposite.addSelectionListener(addSoftwareAction);
		titledComposite.addSelectionListener(refreshUpdateSiteAction);

		// Opening an item (for example a double-click) adds it only when the add action is
		// currently enabled.
		titledComposite.addOpenListener(new IOpenListener() {

			public void open(OpenEvent event) {
				if (addSoftwareAction.isEnabled())
					addSoftwareAction.run();

			}
		});

		// Because setRemoveAllWhenShown is true, the manager is emptied before each show, and
		// menuAboutToShow then fills it again.
		MenuManager manager = new MenuManager();
		manager.add(new Separator("additions"));
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(this);
		Menu menu = manager.createContextMenu(titledComposite);

		titledComposite.setMenu(menu);

		// Called once, after all viewers are registered, so the section can react to its final set
		// of children.
		sec.childrenUpdated();
	}

	private boolean hasUpdateSiteLibrary() {
		String value = PropertyServices.getProperty("com.privavik.pulse.explorer.update.site.libraries",
				currentBlueprint.getPropertyScope(), null);
		if (value == null)
			return false;
		String[] uriArray = value.split("\\s");
		for (String uriStr : uriArray) {
			try {
				new URI(uriStr);
				return true; // one well-formed entry is enough
			} catch (URISyntaxException e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
						"Malformed update site library URI: " + uriStr, e);
			}
		}
		return false;
	}

	/**
	 * Lets outside code listen to the same selection stream that drives the actions.
	 */
	public void addSelectionListener(ISelectionChangedListener listener) {
		this.titledComposite.addSelectionListener(listener);
	}

	/**
	 * Toolbar order is add, separator, refresh; update(true) forces the toolbar to be rebuilt with
	 * those items.
	 */
	private void initializeToolBar() {
		ToolBarManager tbmanager = getSection().getToolBarManager();
		tbmanager.add(addSoftwareAction);
		Separator12.addSeparator(tbmanager);
		tbmanager.add(refreshUpdateSiteAction);
		tbmanager.update(true);
	}

	/**
	 * Called on every menu show, after the menu was emptied, so the three actions and two
	 * separators are added fresh each time.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		manager.add(addSoftwareAction);
		manager.add(new Separator());
		manager.add(addUpdateSiteAction);
		manager.add(new Separator());
		manager.add(refreshUpdateSiteAction);
	}

	/**
	 * Returns true only for required-software and update-site requirements; any other requirement
	 * type gives false.
	 */
	protected boolean isInterestingRequirement(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		if ((requirement instanceof ClientBlueprintRequiredSoftware)
				|| (requirement instanceof ClientBlueprintUpdateSite)) {
			return true;
		}

		return false;
	}

	@Override
	protected void refresh(LazyBlueprint currentBlueprint, RefreshTrigger trigger, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// SWT controls throw once disposed, so a refresh that arrives after the part is torn down
		// does nothing.
		if (getContentsParent().isDisposed()) {
			return;
		}

		// Stored before anything else, because hasUpdateSiteLibrary and the later helpers read the
		// field rather than the parameter.
		this.currentBlueprint = currentBlueprint;

		SortedSet<ClientBlueprintRequirement> sharedRequirements = null;
		SortedSet<ClientBlueprintRequirement> personalRequirements = null;

		Object catalog = null;

		// A CoreException is logged and rethrown unchecked. That aborts the refresh before any
		// viewer, label provider or field other than currentBlueprint has changed.
		try {
			catalog = this.currentBlueprint.getCatalog();
		} catch (CoreException e) {
			Logger.getLogger(BrowseSoftwareSectionPart.class.getName()).log(Level.SEVERE, "Error retrieving catalog", e);
			throw new IllegalStateException("This should not occur, but here we are", e);
		}
		
		// only refresh if the content changes

		updateSiteLibraryLabelProvider.setPropertyScope(currentBlueprint.getPropertyScope());
		// Identity comparison: the catalog tree gets a new input only when a different catalog
		// object arrives, so its expansion survives repeated refreshes.
		if (catalog != browseViewer.getInput()) {
			browseViewer.setInput(catalog);
		}
		// The cache is reset before the new input is set, so version results keyed by the old
		// tree's parent elements are not reused.
		if (catalog != publicSitesViewer.getInput()) {
			publicSitesFilter.resetCache();
			publicSitesViewer.setInput(catalog);
		}
		// The library viewer gets its input on every refresh, with no change check, because the
		// library property can change without the catalog changing.
		if (hasUpdateSiteLibrary()) {
			updateSiteLibraryViewer.setInput(currentBlueprint.getPropertyScope());
		} else {
			updateSiteLibraryViewer.setInput(null);
		}

		// Fetched fresh each time. The equality test compares it with the stored input, which was
		// already trimmed of catalog sites; the fresh set is trimmed only after the test.
		sharedRequirements = LazyBlueprintRequirementsService.getCollapsedUpdateSiteRequirements(currentBlueprint,
				ClientBlueprintRequirementScope.SHARED);
		// A null set always counts as a change, so setInput(null) empties the shared viewer.
		if (sharedRequirements == null || !sharedRequirements.equals(sharedSitesViewer.getInput())) {
			sharedSitesFilter.resetCache();
			if (catalog != null && sharedRequirements != null) {
				// Removes shared sites that the catalog already lists as public sites; this
				// changes the fetched set in place.
				removeSitesMatchingFrom(sharedRequirements, (ClientCatalog) catalog);
			}
			sharedSitesViewer.setInput(sharedRequirements);
		}

		personalRequirements = LazyBlueprintRequirementsService.getCollapsedUpdateSiteRequirements(currentBlueprint,
				ClientBlueprintRequirementScope.PERSONAL);
		if (personalRequirements == null || !personalRequirements.equals(personalSitesViewer.getInput())) {
			personalSitesFilter.resetCache();
			// Personal sites are trimmed twice: first of catalog public sites, then of shared
			// sites. A site with the same URI and alias in both shared and personal therefore
			// appears only under Shared Sites.
			if (personalRequirements != null && catalog != null && (catalog instanceof ClientCatalog)) {
				removeSitesMatchingFrom(personalRequirements, (ClientCatalog) catalog);
			}
			if (personalRequirements != null && sharedRequirements != null) {
				removeSitesMatchingFrom(personalRequirements, sharedRequirements);
			}

			personalSitesViewer.setInput(personalRequirements);
		}

		// Both tables take the blueprint as input and reset only when the blueprint instance
		// changes.
		if (currentBlueprint != recentViewer.getInput()) {
			recentViewer.setInput(currentBlueprint);
		}

		if (currentBlueprint != popularViewer.getInput()) {
			popularViewer.setInput(currentBlueprint);
		}

		// The tree contents may have changed, so the composite is refreshed and its children laid
		// out again.
		this.titledComposite.refresh();
		this.titledComposite.layoutChildren();
	}

	private void removeSitesMatchingFrom(SortedSet<ClientBlueprintRequirement> source,
			ClientCatalog catalog) {
		// get the public sites from the catalog
		SortedSet<ClientCatalogPublicSite> pubSites = catalog.getPublicSites();

		// create the set to quickly compare by URI + alias
		Set<String> mapSites = new HashSet<String>();
		if (pubSites != null) {
			for (ClientCatalogPublicSite site : pubSites) {
				String key = site.getURI().toString() + "::" + site.getName();

				mapSites.add(key);
			}
		}

		// look thru the requirements
		for (Iterator<ClientBlueprintRequirement> iterator = source
				.iterator(); iterator.hasNext();) {
			// Removal goes through the iterator, so the caller's set shrinks in place without a
			// concurrent modification error.
			ClientBlueprintRequirement requirement = iterator.next();

			// only look at update site requirements
			if (requirement instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite usrequirement = (ClientBlueprintUpdateSite) requirement;
				String key = usrequirement.getUpdateSiteURI().toString() + "::" + usrequirement.getAlias();
				if (mapSites.contains(key)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Remove from the first set any update sites that also appear in the second set
	 * @param source the set to remove sites from
	 * @param removeIt the sites to match against
	 */
	private void removeSitesMatchingFrom(SortedSet<ClientBlueprintRequirement> source,
			SortedSet<ClientBlueprintRequirement> removeIt) {
		// create the set to quickly compare by URI + alias
		Set<String> mapSites = new HashSet<String>();
		// Only update-site entries contribute keys; the key format matches the one built for the
		// catalog overload, so both overloads compare the same way.
		for (ClientBlueprintRequirement requirement : removeIt) {
			// only look at update site requirements
			if (requirement instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite usrequirement = (ClientBlueprintUpdateSite) requirement;
				String key = usrequirement.getUpdateSiteURI().toString() + "::" + usrequirement.getAlias();

				mapSites.add(key);
			}
		}

		// look thru the requirements
		for (Iterator<ClientBlueprintRequirement> iterator = source
				.iterator(); iterator.hasNext();) {
			// Entries in the source that are not update sites are left untouched.
			ClientBlueprintRequirement requirement = iterator.next();

			// only look at update site requirements
			if (requirement instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite usrequirement = (ClientBlueprintUpdateSite) requirement;
				String key = usrequirement.getUpdateSiteURI().toString() + "::" + usrequirement.getAlias();
				if (mapSites.contains(key)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * A lighter refresh that re-reads only the shared and personal site requirements. It takes the
	 * catalog from the public viewer's current input, so an earlier refresh must have set that
	 * input and currentBlueprint. When a fetched set equals the current input, the viewer is only
	 * refreshed, which keeps its expansion. Otherwise it is trimmed and reset in the same way
	 * refresh does it.
	 */
	public void refreshForUpdate() {
		if (getContentsParent().isDisposed()) {
			return;
		}

		SortedSet<ClientBlueprintRequirement> sharedRequirements = null;
		SortedSet<ClientBlueprintRequirement> personalRequirements = null;

		Object catalog = null;

		// only refresh if the content changes
		catalog = publicSitesViewer.getInput();

		// A null result falls into the reset branch, which sets a null input and empties the
		// shared viewer.
		sharedRequirements = LazyBlueprintRequirementsService.getCollapsedUpdateSiteRequirements(currentBlueprint,
				ClientBlueprintRequirementScope.SHARED);
		if (sharedRequirements != null && sharedRequirements.equals(sharedSitesViewer.getInput()))
			sharedSitesViewer.refresh();
		else {
			sharedSitesFilter.resetCache();
			if (catalog != null && sharedRequirements != null) {
				removeSitesMatchingFrom(sharedRequirements, (ClientCatalog) catalog);
			}
			sharedSitesViewer.setInput(sharedRequirements);
		}

		personalRequirements = LazyBlueprintRequirementsService.getCollapsedUpdateSiteRequirements(currentBlueprint,
				ClientBlueprintRequirementScope.PERSONAL);
		if (personalRequirements != null && personalRequirements.equals(personalSitesViewer.getInput()))
			personalSitesViewer.refresh();
		else {
			personalSitesFilter.resetCache();
			// The instanceof check means a non-catalog input, including null, skips the catalog
			// trimming step.
			if (personalRequirements != null && catalog != null && (catalog instanceof ClientCatalog)) {
				removeSitesMatchingFrom(personalRequirements, (ClientCatalog) catalog);
			}
			// Runs after the shared set was trimmed, so personal entries are compared against the
			// shared sites that are actually shown.
			if (personalRequirements != null && sharedRequirements != null) {
				removeSitesMatchingFrom(personalRequirements, sharedRequirements);
			}

			personalSitesViewer.setInput(personalRequirements);
		}

		this.titledComposite.refresh();
		this.titledComposite.layoutChildren();
	}

	/**
	 * The markup uses p, b, li and img tags. The li value attributes must match image keys
	 * registered on the section, here "addImg" and "refreshImg".
	 */
	private String getSectionInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About Browse Software</b></p><p>");
		buf.append("Browse Software shows all available software from the Pulse ");
		buf.append("catalog.  You can get software by browsing the catalog, ");
		buf.append("public update sites, update sites shared with you (may not be ");
		buf.append("shown if profile has not been shared), update sites you have added, ");
		buf.append("recently added software, and popular software.</p>");
		buf.append("<p>You can also filter the catalog by entering the filter string into the text box ");
		buf.append("and hitting \"enter\" or waiting a short period of time and Pulse will ");
		buf.append("automatically apply the filter.</p>");
		buf.append("<p><b>Actions</b></p>");
		buf.append("<li style=\"image\" value=\"addImg\">");
		buf.append("Add to Profile... - Add the selected software to the profile.</li>");
		buf.append("<li style=\"image\" value=\"refreshImg\">");
		buf.append("Refresh Update Site... - Refresh the contents of the selected update site.</li>");
		buf.append("</form>");
		return buf.toString();
	}

	/**
	 * The img href "addImg" is resolved against the image registered under that key on the browse
	 * viewer.
	 */
	private String getBrowseViewerInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About Pulse Catalog</b></p><p>");
		buf.append("Pulse Catalog is the software from Pulse that has been tested ");
		buf.append("to work with the profiles listed by Pulse.");
		buf.append("</p><p>");
		buf.append("To add software, select the software from the catalog ");
		buf.append("and click the \"Add to Profile...\" toolbar ");
		buf.append("button (<img href=\"addImg\" align=\"bottom\"></img>) ");
		buf.append("and follow the instructions of the dialog.");
		buf.append("</p></form>");
		return buf.toString();
	}

	private String getPublicSitesViewerInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About Public Sites</b></p><p>");
		buf.append("Public Sites is a listing of common public update sites.");
		buf.append("</p><p>");
		buf.append("To add software, select the software from the update site ");
		buf.append("and click the \"Add to Profile...\" toolbar ");
		buf.append("button (<img href=\"addImg\" align=\"bottom\"></img>) ");
		buf.append("and follow the instructions of the dialog.");
		buf.append("</p></form>");
		return buf.toString();
	}

	private String getUpdateSiteLibraryViewerInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About Update Site Libraries</b></p><p>");
		buf.append("The Update Site Library is a listing of common update sites.");
		buf.append("</p><p>");
		buf.append("To add software, select the software from the update site ");
		buf.append("and click the \"Add to Profile...\" toolbar ");
		buf.append("button (<img href=\"addImg\" align=\"bottom\"></img>) ");
		buf.append("and follow the instructions of the dialog.");
		buf.append("</p></form>");
		return buf.toString();
	}

	/**
	 * Besides "addImg", this message references "addSiteImg", which is registered only on the
	 * shared and personal site viewers.
	 */
	private String getSharedSitesViewerInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About Shared Sites</b></p><p>");
		buf.append("Shared Sites are update sites shared with you.");
		buf.append("</p><p>");
		buf.append("To add software, select the software from the update site ");
		buf.append("and click the \"Add to Profile...\" toolbar ");
		buf.append("button (<img href=\"addImg\" align=\"bottom\"></img>) ");
		buf.append("and follow the instructions of the dialog.");
		buf.append("</p><p>");
		buf.append("To add a new personal update site, ");
		buf.append("click the \"Add Update Site...\" toolbar ");
		buf.append("button (<img href=\"addSiteImg\" align=\"bottom\"></img>) ");
		buf.append("and follow the instructions of the dialog.");
		buf.append("</p></form>");
		return buf.toString();
	}

	private String getPersonalSitesViewerInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About Personal Sites</b></p><p>");
		buf.append("Personal Sites are update sites you have added to the profile.");
		buf.append("</p><p>");
		buf.append("To add software, select the software from the update site ");
		buf.append("and click the \"Add to Profile...\" toolbar ");
		buf.append("button (<img href=\"addImg\" align=\"bottom\"></img>) ");
		buf.append("and follow the instructions of the dialog.");
		buf.append("</p><p>");
		buf.append("To add a new personal update site, ");
		buf.append("click the \"Add Update Site...\" toolbar ");
		buf.append("button (<img href=\"addSiteImg\" align=\"bottom\"></img>) ");
		buf.append("and follow the instructions of the dialog.");
		buf.append("</p></form>");
		return buf.toString();
	}

	private String getRecentViewerInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About My Recently Added Software</b></p><p>");
		buf.append("My Recently Added Software lists the last 5 software entires ");
		buf.append("you have added from the Pulse catalog.");
		buf.append("</p><p>");
		buf.append("To add software, select the software from the catalog ");
		buf.append("and click the \"Add to Profile...\" toolbar ");
		buf.append("button (<img href=\"addImg\" align=\"bottom\"></img>) ");
		buf.append("and follow the instructions of the dialog.");
		buf.append("</p></form>");
		return buf.toString();
	}

	private String getPopularViewerInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About Quick-Add Popular Plug-ins</b></p><p>");
		buf.append("Quick-Add Popular Plug-ins lists the most popular software ");
		buf.append("from the Pulse catalog.");
		buf.append("</p><p>");
		buf.append("To add software, select the software from the catalog ");
		buf.append("and click the \"Add to Profile...\" toolbar ");
		buf.append("button (<img href=\"addImg\" align=\"bottom\"></img>) ");
		buf.append("and follow the instructions of the dialog.");
		buf.append("</p></form>");
		return buf.toString();
	}

	/**
	 * Returns the blueprint from the last refresh, or null if refresh has not run yet.
	 */
	public LazyBlueprint getModelBlueprint() {
		return currentBlueprint;
	}

	/**
	 * Always hands back the same job, so a cancel from the modify or key listener stops the run
	 * that was scheduled earlier.
	 */
	protected ApplyFilterJob getApplyFilterJob() {
		if (applyFilterJob == null) {
			applyFilterJob = new ApplyFilterJob("applyFilter");
		}
		return applyFilterJob;
	}

	/**
	 * Runs on a job thread and does nothing there except post applyFilter to the display thread,
	 * because SWT widgets may only be touched on that thread. lastText holds the last text
	 * applied, so a repeated request with the same text does no work.
	 */
	private final class ApplyFilterJob extends Job {
		private String lastText = null;

		private ApplyFilterJob(String name) {
			super(name);

		}

		@Override
		protected IStatus run(final IProgressMonitor monitor) {
			// Skips posting if the part was already disposed while the job waited for its delay.
			if (getContentsParent().isDisposed())
				return Status.OK_STATUS;

			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					applyFilter();
				}
			});

			return Status.OK_STATUS;
		}

		/**
		 * Must run on the display thread: the job reaches it through asyncExec, and clearFilter
		 * calls it directly.
		 */
		public void applyFilter() {
			if (searchText.isDisposed())
				return;

			String text = searchText.getText();

			// Pressing Enter twice on the same text applies the filter only once; the second call
			// returns here.
			if (text.equals(lastText)) {
				return;
			}

			lastText = text;

			boolean filter = false;
			boolean clear = false;

			// Text that is blank after trimming counts as empty and hides the search results. The
			// filters receive new text only when they are not already showing results for exactly
			// that text.
			if (text != null && !text.trim().equals("")) { //$NON-NLS-1$
				filter = true;
				if ((!tableFilter.getShowSearchResults()) || (!text.equals(tableFilter.getSearchText()))) {
					tableFilter.setSearchText(text);
					tableFilter.showSearchResults();
				}
				if ((!treeFilter.getShowSearchResults()) || (!text.equals(treeFilter.getSearchText()))) {
					treeFilter.setSearchText(text);
					treeFilter.showSearchResults();
				}
			} else {
				tableFilter.hideSearchResults();
				treeFilter.hideSearchResults();
				clear = true;
			}

			// When the filter is cleared, the catalog and site trees are collapsed so they do not
			// stay expanded from the last search.
			if (clear) {
				// clear all expanded nodes
				((AbstractTreeViewer) browseViewer.getViewer()).collapseAll();
				((AbstractTreeViewer) publicSitesViewer.getViewer()).collapseAll();
				((AbstractTreeViewer) sharedSitesViewer.getViewer()).collapseAll();
				((AbstractTreeViewer) personalSitesViewer.getViewer()).collapseAll();
			}

			// Refreshing after the filters changed makes every registered viewer evaluate its
			// filters again.
			titledComposite.refresh();

			// Each tree section that has contents is opened, and its first matching leaf is
			// selected with reveal, before every node of those four trees is expanded.
			if (filter) {
				if (browseViewer.hasContents()) {
					browseViewer.setExpanded(true);
					selectSingleLeaf((TreeViewer) browseViewer.getViewer());
				}
				if (publicSitesViewer.hasContents()) {
					publicSitesViewer.setExpanded(true);
					selectSingleLeaf((TreeViewer) publicSitesViewer.getViewer());
				}
				if (sharedSitesViewer.hasContents()) {
					sharedSitesViewer.setExpanded(true);
					selectSingleLeaf((TreeViewer) sharedSitesViewer.getViewer());
				}
				if (personalSitesViewer.hasContents()) {
					personalSitesViewer.setExpanded(true);
					selectSingleLeaf((TreeViewer) personalSitesViewer.getViewer());
				}

				((AbstractTreeViewer) browseViewer.getViewer()).expandAll();
				((AbstractTreeViewer) publicSitesViewer.getViewer()).expandAll();
				((AbstractTreeViewer) sharedSitesViewer.getViewer()).expandAll();
				((AbstractTreeViewer) personalSitesViewer.getViewer()).expandAll();
			}
			titledComposite.layoutChildren();
		}
	}

	/**
	 * Selects the first leaf, found depth-first in content-provider order (not sorter order), that
	 * passes every filter on the viewer; reveal=true expands the path to it. Nothing is selected
	 * when no element passes.
	 */
	private static void selectSingleLeaf(TreeViewer viewer) {
		Object input = viewer.getInput();
		ITreeContentProvider contentProvider = (ITreeContentProvider) viewer.getContentProvider();
		Object[] rootElements = contentProvider.getElements(input);

		Object firstLeaf = getFirstLeafOf(viewer, contentProvider, viewer.getFilters(), null, rootElements);
		if (firstLeaf != null) {
			viewer.setSelection(new StructuredSelection(firstLeaf), true);
		}
	}

	/**
	 * A filter that rejects the element prunes its whole subtree. An element with null or no
	 * children is a leaf and is returned. Otherwise the search continues in its children, with
	 * this element as their parent. Example: category C has child A, which is filtered out, and
	 * leaf B; the result is B.
	 */
	private static Object getFirstLeafOf(TreeViewer viewer, ITreeContentProvider contentProvider,
			ViewerFilter[] filters, Object parent, Object element) {
		for (ViewerFilter filter : filters) {
			if (!filter.select(viewer, parent, element)) {
				return null;
			}
		}

		Object[] children = contentProvider.getChildren(element);
		if (children == null || children.length == 0) {
			return element;
		}

		return getFirstLeafOf(viewer, contentProvider, filters, element, children);
	}

	/**
	 * Returns the first non-null result among the siblings, or null when the array is empty or
	 * every branch is pruned.
	 */
	private static Object getFirstLeafOf(TreeViewer viewer, ITreeContentProvider contentProvider,
			ViewerFilter[] filters, Object parent, Object[] elements) {
		for (Object element : elements) {
			Object firstLeaf = getFirstLeafOf(viewer, contentProvider, filters, parent, element);
			if (firstLeaf != null) {
				return firstLeaf;
			}
		}

		return null;
	}

	/**
	 * Every site provider is told that the URI finished loading, whichever list holds the site,
	 * and each site tree is refreshed so it asks its provider again.
	 */
	public void siteRefreshed(URI siteURI) {
		if (getContentsParent().isDisposed()) {
			return;
		}

		publicContentProvider.siteLoaded(siteURI);
		publicSitesViewer.refresh();

		sharedContentProvider.siteLoaded(siteURI);
		sharedSitesViewer.refresh();

		personalContentProvider.siteLoaded(siteURI);
		personalSitesViewer.refresh();
	}

	/**
	 * Marks the URI as loading in all three providers and clears each version cache, because the
	 * children of the site are about to change; each refresh then asks the providers again.
	 */
	public void siteRefreshing(URI siteURI) {
		if (getContentsParent().isDisposed()) {
			return;
		}

		publicContentProvider.siteLoading(siteURI);
		publicSitesFilter.resetCache();
		publicSitesViewer.refresh();

		sharedContentProvider.siteLoading(siteURI);
		sharedSitesFilter.resetCache();
		sharedSitesViewer.refresh();

		personalContentProvider.siteLoading(siteURI);
		personalSitesFilter.resetCache();
		personalSitesViewer.refresh();
	}
	
	/**
	 * setText fires the modify listener, which schedules a delayed run. Cancelling after setText
	 * drops that run, and the filter is applied at once on the calling thread instead.
	 */
	public void clearFilter() {
		searchText.setText(""); //$NON-NLS-1$
		
		getApplyFilterJob().cancel();
		getApplyFilterJob().applyFilter();
	}

	// Apply filter to let only latest version per IU ID to show
	private static class InstallableUnitFilter extends ViewerFilter {
		/**
		 * Maps a parent element to the latest-version units among its children. Each entry is
		 * computed on the first select for that parent and reused until resetCache.
		 */
		private Map<Object, Set<IInstallableUnit>> cache;

		public InstallableUnitFilter() {
			resetCache();
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof LightweightTreeWrapper) {
				element = ((LightweightTreeWrapper) element).getModel();
			}

			if (element instanceof GroupedInstallableUnitHolder) {
				element = ((GroupedInstallableUnitHolder) element).getAnyItem();
			}

			if (element instanceof IInstallableUnit) {
				if ("true".equals(((IInstallableUnit) element).getProperty(org.eclipse.equinox.p2.query.QueryUtil.PROP_TYPE_CATEGORY)))
					return true; // always show categories; DO NOT FILTER OUT

				Set<IInstallableUnit> latestIUs = cache.get(parentElement);

				if (latestIUs == null) {
					latestIUs = getLatestVersionsOfIUs(parentElement, viewer);
					cache.put(parentElement, latestIUs);
				}

				return latestIUs.contains(element);
			}
			return true;
		}

		/**
		 * Asks the viewer's content provider for the parent's children and keeps, for each unit
		 * id, the unit with the highest version; on equal versions the first one seen is kept. A
		 * viewer that is not a TreeViewer, null children or no units give an empty set, and then
		 * every unit under that parent is hidden.
		 */
		private Set<IInstallableUnit> getLatestVersionsOfIUs(Object parentElement, Viewer viewer) {
			if (!(viewer instanceof TreeViewer))
				return Collections.emptySet();
			TreeViewer treeViewer = (TreeViewer) viewer;
			ITreeContentProvider contentProvider = (ITreeContentProvider) treeViewer.getContentProvider();
			Object[] children = contentProvider.getChildren(parentElement);
			if (children == null)
				return Collections.emptySet();

			Map<String, IInstallableUnit> iuMap = new HashMap<String, IInstallableUnit>();
			for (Object child : children) {
				if (child instanceof LightweightTreeWrapper) {
					child = ((LightweightTreeWrapper) child).getModel();
				}
				if (child instanceof GroupedInstallableUnitHolder) {
					child = ((GroupedInstallableUnitHolder) child).getAnyItem();
				}
				if (child instanceof IInstallableUnit) {
					IInstallableUnit iu = (IInstallableUnit) child;
					// keep only the latest version of each unit id among the children

					String id = iu.getId();
					IInstallableUnit latest = iuMap.get(id);
					if (latest == null) {
						iuMap.put(id, iu);
					} else if (iu.getVersion().compareTo(latest.getVersion()) > 0) {
						iuMap.put(id, iu);
					}
				}
			}

			if (iuMap.isEmpty())
				return Collections.emptySet();

			return new HashSet<IInstallableUnit>(iuMap.values());
		}

		/**
		 * Replaces the whole map. It is called by the constructor and whenever a viewer's input or
		 * a site's contents change.
		 */
		public void resetCache() {
			this.cache = new HashMap<Object, Set<IInstallableUnit>>();
		}
	}
}
