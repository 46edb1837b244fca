/*
 * A form section that shows and edits one update site of a blueprint: its alias, its URL, and
 * whether its host is in the blueprint's set of hosts that bypass the proxy, along with a
 * searchable tree of the site's contents. refresh copies the selected update site into the
 * controls while the refreshing flag is set, so the modify listeners fired by those setText calls
 * return before writing anything back. User edits go through updateAlias, updateURL and
 * updateBypassProperty, and each wraps its write in beginUpdate and endUpdate. Typing in the
 * search box schedules one shared job, which posts to the UI thread to apply the filter and expand
 * or collapse the tree. A refresh action sits on both the toolbar and the context menu, and it
 * resets the viewer input once the site has been refreshed.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.ClientBlueprintUpdateSiteServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.RefreshUpdateSiteAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.UpdateSiteContentsLabelProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.UpdateSiteContentsSearchViewFilter;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSitesContentProvider;
import com.privavik.pulse2.common.ui.providers.IUpdateSiteLoadListener;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Set;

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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class UpdateSiteSectionPart extends SoftwareSelectionAwareSectionPart implements IMenuListener,
		IUpdateSiteLoadListener {

	// Layout Controls
	private Text aliasText;
	private Text urlText;
	private Button bypassProxyCheckbox;
	private Text searchText;
	private TitledViewersScrolledComposite titledComposite;
	private TitledTreeViewer viewer;
	private CustomUpdateSitesContentProvider contentProvider;
	/**
	 * Created on first use by getApplyFilterJob and then reused, so each keystroke can cancel and
	 * reschedule the same job.
	 */
	private Job applyFilterJob;
	/**
	 * The single search filter instance; the job adds it back after resetFilters has removed it.
	 */
	private UpdateSiteContentsSearchViewFilter filter;
	protected Label description;

	private RefreshUpdateSiteAction refreshAction;

	// Flag to avoid broadcasting changes made on refresh
	private boolean refreshing = false;

	/**
	 * The controls are built straight after the superclass constructor, so they exist before
	 * refresh fills them.
	 */
	public UpdateSiteSectionPart(final Composite parent, final FormToolkit toolkit) {
		super(parent, toolkit);
		createContents(toolkit);
	}

	public void createContents(final FormToolkit toolkit) {
		// Create Section
		SizzleSection section = getSection();
		// Placeholder title; refresh replaces it with the site's alias.
		section.setText("This will change");
		section.setImage(ImageServices.createScaled(CommonCollabUIActivator.getImage(new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.update.site"), 48, 48));
		// With a null site this gives the placeholder form text until an update site is selected.
		section.setInfoMessage(getSectionInfoMessage(null));
		// The "refreshImg" key is the image that the info message markup refers to in its image
		// list item and img tag.
		section.setInfoMessageImage("refreshImg", CommonCollabUIActivator.getImage("/icons/actions16/refresh12.png"));
		// Create Client
		Composite sectionClient = toolkit.createComposite(getContentsParent(), SWT.NONE);
		section.setClient(sectionClient);
		// The cast expects GridData layout data on the new composite, set outside this method;
		// only the vertical fill is changed here.
		GridData gd = (GridData) sectionClient.getLayoutData();
		gd.verticalAlignment = GridData.FILL;
		toolkit.paintBordersFor(sectionClient);
		// Two columns: labels go in the first and text fields in the second, while the checkbox,
		// notice, search box, viewer and description each span both.
		GridLayout sectionClientLayout = new GridLayout(2, false);
		sectionClientLayout.marginHeight = 0;
		sectionClientLayout.marginWidth = 0;
		sectionClient.setLayout(sectionClientLayout);

		Label nameLabel = toolkit.createLabel(sectionClient, "Name:", SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		PulseToolkit.getDefault().adaptFieldLabel(toolkit, nameLabel);
		aliasText = toolkit.createText(sectionClient, "");
		GridData aliasTextData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		aliasText.setLayoutData(aliasTextData);
		aliasText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// Fires on every change, including the setText done by refresh, where the
				// refreshing flag makes updateAlias return at once.
				updateAlias();
			}
		});
		Label urlLabel = toolkit.createLabel(sectionClient, "URL:", SWT.NONE);
		urlLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		PulseToolkit.getDefault().adaptFieldLabel(toolkit, urlLabel);
		urlText = toolkit.createText(sectionClient, "");
		GridData urlTextData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		urlText.setLayoutData(urlTextData);
		urlText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateURL();
			}
		});
		bypassProxyCheckbox = toolkit.createButton(sectionClient, "Connect directly to host", SWT.CHECK);
		GridData bypassProxyData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		bypassProxyData.verticalIndent = 5;
		bypassProxyCheckbox.setLayoutData(bypassProxyData);
		bypassProxyCheckbox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateBypassProperty();
			}
		});
		final Label bypassCheckboxNotice = toolkit
				.createLabel(
						sectionClient,
						"Connecting directly will bypass proxy and optimizations if they are enabled",
						SWT.WRAP);
		GridData bypassProxyNoticeData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		bypassProxyNoticeData.horizontalIndent = 18;
		// The small width hint on a wrapping label lets it wrap within the width the layout gives
		// it.
		bypassProxyNoticeData.widthHint = 100;
		bypassCheckboxNotice.setLayoutData(bypassProxyNoticeData);
		PulseToolkit.getDefault().adaptFieldLabel(toolkit, bypassCheckboxNotice);

		searchText = toolkit.createText(sectionClient, "", SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
		GridData searchTextData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		searchTextData.verticalIndent = 5;
		searchText.setLayoutData(searchTextData);
		searchText.setForeground(PulseToolkit.getDefault().getLabelForeground());
		searchText.setMessage("Search for Features");
		searchText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// Cancel then reschedule debounces typing: typing "abc" quickly restarts the
				// one-second delay three times, so the filter runs once, one second after the last
				// key.
				getApplyFilterJob().cancel();
				getApplyFilterJob().schedule(1000L);
			}
		});
		searchText.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Enter or Return runs the filter job with no delay.
				if (e.character == SWT.LF || e.character == SWT.CR) {
					getApplyFilterJob().cancel();
					getApplyFilterJob().schedule();
				}
			}
		});

		titledComposite = new TitledViewersScrolledComposite(sectionClient, toolkit);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1);
		titledComposite.setLayoutData(gridData);
		Composite clientComposite = (Composite) titledComposite.getContent();
		viewer = new TitledTreeViewer(clientComposite, toolkit, false);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The content provider drives the inner JFace viewer and reports loads to this part
		// through updateSiteLoaded.
		contentProvider = new CustomUpdateSitesContentProvider(viewer.getViewer());
		contentProvider.addLoadListener(this);
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new UpdateSiteContentsLabelProvider(viewer.getControl()));

		viewer.setSorter(new PulseSorter());
		viewer.setTitle("Update Site Contents");
		viewer.setInfoMessage(getViewerInfoMessage());
		viewer.setInfoMessageImage("refreshImg",
				CommonCollabUIActivator.getImage("/icons/actions16/refresh12.png"));
		titledComposite.addTitledSection(viewer);

		filter = new UpdateSiteContentsSearchViewFilter();
		// The filter is installed from the start; the job removes and re-adds it as the search
		// text is cleared or set.
		viewer.addFilter(filter);

		// Two blank lines keep the description label's height before anything is selected.
		description = toolkit.createLabel(sectionClient, " \n ", SWT.WRAP);
		GridData descriptionGd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		descriptionGd.widthHint = 125;
		// The height hint is three lines of the bold form of the viewer's font; for a bold line
		// height of 15 pixels it is 45. The GC and bold font are disposed at once because only the
		// metrics are needed.
		GC gc = new GC(getSection().getShell());
		Font boldFont = createBoldFont(viewer.getControl().getFont());
		gc.setFont(boldFont);
		descriptionGd.heightHint = gc.getFontMetrics().getHeight() * 3;
		gc.dispose();
		boldFont.dispose();
		description.setLayoutData(descriptionGd);

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				// Reads only the first selected element, unwrapping a LightweightTreeWrapper to
				// get its model.
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				if (selection.isEmpty()) {
					description.setText(" \n ");
					return;
				}
				Object obj = selection.getFirstElement();
				if (obj instanceof LightweightTreeWrapper) {
					obj = ((LightweightTreeWrapper) obj).getModel();
				}
				String message = " \n ";
				if (obj instanceof IInstallableUnit) {
					IInstallableUnit iu = (IInstallableUnit) obj;
					// Installable units marked as categories show their name in the defined
					// locale; other units show their trimmed ID and version.
					if ("true".equals(iu.getProperty("org.eclipse.equinox.p2.type.category"))) {
						String label = IULicenseAndPropertyHelper.getIUProperty(iu,
								"org.eclipse.equinox.p2.name", PropertyServices.getDefinedLocale());
						message = MessageFormat.format("Category is {0}", label);
					} else {
						// In MessageFormat a doubled apostrophe prints as one, giving "Feature's
						// ID is ...".
						message = MessageFormat.format(
								"Feature''s ID is {0} and latest version on the site is {1}",
								trim(iu.getId()), iu.getVersion());
					}
				} else if (obj instanceof ClientBlueprintUpdateSite) {
					ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite) obj;
					message = MessageFormat.format("Site''s URL is {0}",
							URIUtil.toUnencodedString(updateSite.getUpdateSiteURI()));
				} else if (obj instanceof CustomUpdateSiteCategory) {
					CustomUpdateSiteCategory category = (CustomUpdateSiteCategory) obj;
					message = MessageFormat.format("Category is {0}", category.getName());
				}
				description.setText(message);
			}
		});

		// siteRefreshing does nothing; siteRefreshed sets a new wrapper over the action's first
		// selected element as input, refreshes the enclosing scrolled composite and tells the
		// user.
		refreshAction = new RefreshUpdateSiteAction(new RefreshUpdateSiteAction.IRefreshSiteCallback() {

			public void siteRefreshing(URI location) {
			}

			public void siteRefreshed(URI location) {
				viewer.setInput(new LightweightTreeWrapper(refreshAction.getStructuredSelection()
						.getFirstElement(), null));
				// The scrolled composite is found through the "scrolled.composite" data key on the
				// viewer control; any other value is ignored.
				Object composite = viewer.getControl().getData("scrolled.composite");
				if (composite instanceof TitledViewersScrolledComposite) {
					((TitledViewersScrolledComposite) composite).refresh();
				}
				MessageDialog.openInformation(CommonCollabUIActivator.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getShell(), "Update Site Refreshed",
						"The contents of the update site have been refreshed");
			}
		});

		// Need a working toolbar
		initializeToolBar();

		// Need a working context menu
		MenuManager menuMgr = new MenuManager();
		// Because the menu removes all items each time it is shown, it is emptied on every opening
		// and menuAboutToShow adds only the refresh action.
		Separator separator = new Separator("additions"); //$NON-NLS-1$
		menuMgr.add(separator);
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this);
		Menu menu = menuMgr.createContextMenu(titledComposite);
		titledComposite.setMenu(menu);
	}

	// ------------------------------------------------------------------------
	//
	// Required SoftwareSelectionAwareSectionPart Implementations
	//
	// ------------------------------------------------------------------------

	@Override
	protected boolean isInterestingRequirement(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// Not interested in any requirement changes.
		return false;
	}

	/**
	 * Copies the currently selected update site into every control; a selection that is not an
	 * update site leaves the controls as they were.
	 */
	@Override
	protected void refresh(LazyBlueprint blueprint, BlueprintAwareSectionPart.RefreshTrigger trigger,
			ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
		// Set before any setText so the modify and selection handlers skip their writes; the
		// finally block clears it even if a step throws.
		refreshing = true;
		try {
			// Get current update site from the blueprint
			Object potentialUpdateSite = getCurrentSelection();

			if (potentialUpdateSite instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite) potentialUpdateSite;
				// Configure the actions
				refreshAction.setUpdateSite(updateSite);
				// Populate existing data in the controls.
				SizzleSection section = getSection();
				section.setText(ensureNotNull(updateSite.getAlias()));
				section.setInfoMessage(getSectionInfoMessage(updateSite));
				aliasText.setText(ensureNotNull(updateSite.getAlias()));
				URI updateSiteURI = updateSite.getUpdateSiteURI();
				urlText.setText(ensureNotNull(URIUtil.toUnencodedString(updateSiteURI)));
				Set<String> hostsToBypass = ClientBlueprintUpdateSiteServices.getHostsToBypass(blueprint);
				// The checkbox is ticked when the site's host is in the blueprint's bypass set.
				bypassProxyCheckbox.setSelection(hostsToBypass.contains(updateSiteURI.getHost()));
				// disable check box for local URLs
				bypassProxyCheckbox.setEnabled(PulseURIUtil.isRemote(updateSiteURI));
				// A fresh wrapper is set as input, then the composite is refreshed and the section
				// and its children are laid out again in that order.
				viewer.setInput(new LightweightTreeWrapper(updateSite, null));
				titledComposite.refresh();
				section.childrenUpdated();
				section.layout(true, true);
				titledComposite.layoutChildren();
			}
		} finally {
			refreshing = false;
		}
	}

	/**
	 * Update the update site to reflect changes from the alias text field.
	 */
	protected void updateAlias() {
		// Returns without change while refreshing, when no update site is selected, or when the
		// text is blank, so a blank alias is never stored; "  Main " is stored as "Main".
		if (refreshing)
			return;
		Object potentialUpdateSite = getCurrentSelection();
		if (!(potentialUpdateSite instanceof ClientBlueprintUpdateSite))
			return;
		String text = aliasText.getText();
		if (text == null || text.trim().length() == 0)
			return;
		ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite) potentialUpdateSite;
		// Update it in the blueprint.
		beginUpdate();
		updateSite.setAlias(text.trim());
		endUpdate();
	}

	/**
	 * Update the update site to reflect changes from the URL text field, and
	 * update by-passing of proxied host when the URL field changes.
	 */
	protected void updateURL() {
		if (refreshing)
			return;
		Object potentialUpdateSite = getCurrentSelection();
		if (!(potentialUpdateSite instanceof ClientBlueprintUpdateSite))
			return;
		String text = urlText.getText();
		if (text == null || text.trim().length() == 0)
			return;
		// Text that does not parse, as during typing, leaves the stored URI unchanged.
		URI newURI = null;
		try {
			newURI = URIUtil.fromString(text);
		} catch (URISyntaxException e) {
			// Ignore URLs that cannot be parsed
			return;
		}
		if (newURI == null) {
			return;
		}
		ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite) potentialUpdateSite;
		// The managed form's input is expected to be the LazyBlueprint that holds the bypass set.
		LazyBlueprint blueprint = (LazyBlueprint) getManagedForm().getInput();
		beginUpdate();
		updateSite.setUpdateSiteURI(newURI);
		// Only the checkbox is brought in line with the new host; the bypass set itself is not
		// changed here.
		Set<String> hostsToBypass = ClientBlueprintUpdateSiteServices.getHostsToBypass(blueprint);
		bypassProxyCheckbox.setSelection(hostsToBypass.contains(newURI.getHost()));
		// disable check box for local URLs
		bypassProxyCheckbox.setEnabled(PulseURIUtil.isRemote(newURI));
		endUpdate();
	}

	/**
	 * Update the update site to reflect if it should connect directly to the host it's hosted on.
	 */
	protected void updateBypassProperty() {
		if (refreshing)
			return;
		Object potentialUpdateSite = getCurrentSelection();
		if (!(potentialUpdateSite instanceof ClientBlueprintUpdateSite))
			return;
		ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite) potentialUpdateSite;
		LazyBlueprint blueprint = (LazyBlueprint) getManagedForm().getInput();
		beginUpdate();
		// The checkbox state decides whether the host of the site's current URI is added to or
		// removed from the blueprint's bypass set.
		if (bypassProxyCheckbox.getSelection()) {
			ClientBlueprintUpdateSiteServices.addHostToBypassProperty(blueprint,
					updateSite.getUpdateSiteURI());
		} else {
			ClientBlueprintUpdateSiteServices.removeHostFromBypassProperty(blueprint,
					updateSite.getUpdateSiteURI());
		}
		endUpdate();
	}

	/**
	 * @param updateSite The currently selected update site or <code>null</code>
	 *            if nothing is selected.
	 * @return The HTML formatted message that should be displayed when the
	 *         informational tooltip is showed for this section.
	 */
	private String getSectionInfoMessage(ClientBlueprintUpdateSite updateSite) {
		// A null site gives the placeholder used before anything is selected.
		if (updateSite == null) {
			return "<form>This will change</form>";
		}
		StringBuffer buffer = new StringBuffer();
		// Form markup holding the site's alias, the list of possible edits and the refresh action
		// entry.
		buffer.append("<form><p><b>About ");
		buffer.append(ensureNotNull(updateSite.getAlias()));
		buffer.append("</b></p><p>");
		buffer.append("This shows the details of an update site added to this profile.  ");
		buffer.append("Here you can:</p>");
		buffer.append("<li>Change the name of this update site.</li>");
		buffer.append("<li>Change the URL of this update site.</li>");
		buffer.append("<li>Choose to connect directly to the host of the update site ");
		buffer.append("bypassing your proxy and Pulse optimizations.  ");
		buffer.append("This may be beneficial if you or other users you collaborate with are ");
		buffer.append("having problems accessing the host of the update site.</li>");
		buffer.append("<li>Browse features on this update site.</li>");
		buffer.append("<p><b>Actions</b></p>");
		// The image list item uses the "refreshImg" key registered on the section.
		buffer.append("<li style=\"image\" value=\"refreshImg\">");
		buffer.append("Refresh Contents - Refresh the contents shown for this update site</li>");
		buffer.append("</form>");
		return buffer.toString();
	}

	/**
	 * @return The HTML formatted message that should be displayed when the
	 *         informational tooltip is showed for the update site contents
	 *         viewer.
	 */
	private String getViewerInfoMessage() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p><b>About Update Site Contents</b></p><p>");
		buffer.append("This is the software on the update site.  You can browse ");
		buffer.append("or search using the text box above.");
		buffer.append("</p><p>");
		buffer.append("If you want to see the latest content on the update site, click the \"Refresh Contents\" ");
		// The img tag uses the "refreshImg" key registered on the viewer.
		buffer.append("toolbar button (<img href=\"refreshImg\" align=\"bottom\"></img>).");
		buffer.append("</p></form>");
		return buffer.toString();
	}

	/**
	 * Create and populate the toolbar for the section.
	 */
	private void initializeToolBar() {
		ToolBarManager toolbar = getSection().getToolBarManager();
		toolbar.add(refreshAction);
		toolbar.update(true);
	}

	// ------------------------------------------------------------------------
	//
	// IMenuListener Implementations
	//
	// ------------------------------------------------------------------------

	public void menuAboutToShow(IMenuManager manager) {
		// Called on each opening of the emptied context menu; the refresh action is its only
		// entry.
		manager.add(refreshAction);
	}

	/**
	 * Loads that finish need no action from this part.
	 */
	public void updateSiteLoaded(Object updateSite) {
	}

	protected Job getApplyFilterJob() {
		// Built on first call so that all search events share one job and its lastText memory.
		if (applyFilterJob == null) {
			applyFilterJob = new Job("applyFilter") { //$NON-NLS-1$

				// Kept across runs of the one job, so the same text is not filtered twice, as when
				// Enter follows the delayed run.
				private String lastText = null;

				protected IStatus run(IProgressMonitor monitor) {
					// The job runs off the UI thread, so the widget work is posted to the display
					// and the job returns OK at once.
					Display.getDefault().asyncExec(new Runnable() {

						public void run() {
							String text = searchText.getText();
							if (text.equals(lastText)) {
								return; // already searched this text!
							}
							lastText = text;
							boolean expand = false;
							boolean collapse = false;
							// Blank text removes every filter, including the search filter, and
							// collapses the tree.
							if (text == null || text.trim().equals("")) { //$NON-NLS-1$
								viewer.getViewer().resetFilters();
								collapse = true;
							} else {
								// The filter is re-added only if resetFilters removed it, found by
								// identity so it is never added twice.
								if (!containsFilter(viewer.getViewer(), filter)) {
									viewer.addFilter(filter);
								}
								expand = true;
								// The search text is set only when it differs from what the filter
								// already holds.
								if (!text.equals(filter.getSearchText())) {
									filter.setSearchText(text);
								}
							}
							// Collapse happens before the refresh and expand after it, so the
							// newly matching elements are the ones expanded; layout runs last to
							// fit the new tree size.
							if (collapse) {
								((AbstractTreeViewer) viewer.getViewer()).collapseAll();
							}
							titledComposite.refresh();
							if (expand) {
								((AbstractTreeViewer) viewer.getViewer()).expandAll();
							}
							titledComposite.layoutChildren();
						}
					});
					return Status.OK_STATUS;
				}

				// Compares by identity, not equals, against each installed filter.
				private boolean containsFilter(StructuredViewer viewer, ViewerFilter f) {
					ViewerFilter[] filters = viewer.getFilters();
					for (int i = 0; i < filters.length; i++) {
						if (filters[i] == f)
							return true;
					}
					return false;
				}
			};
		}
		return applyFilterJob;
	}

	/**
	 * Adds bold to the style of each FontData of the given font; the caller owns the new Font and
	 * must dispose it.
	 */
	private Font createBoldFont(Font fontToBeDerivedFrom) {
		FontData[] fontData2 = fontToBeDerivedFrom.getFontData();

		for (int i = 0; i < fontData2.length; i++) {
			fontData2[i].setStyle(fontData2[i].getStyle() | SWT.BOLD);
		}
		Font newFont = new Font(fontToBeDerivedFrom.getDevice(), fontData2);

		return newFont;
	}

	/**
	 * Strips a ".feature.group" ending: "org.example.feature.group" becomes "org.example", while
	 * other IDs are returned as they are.
	 */
	protected String trim(String id) {
		if (id.endsWith(".feature.group")) {
			return id.substring(0, id.length() - ".feature.group".length());
		}
		return id;
	}
}
