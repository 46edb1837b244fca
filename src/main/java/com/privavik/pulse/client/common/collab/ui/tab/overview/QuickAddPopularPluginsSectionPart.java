/*
 * Shows catalog software in a checkbox table whose checked rows are the software the current
 * blueprint requires, and turns each check or uncheck into a run of the add or remove action.
 * refresh stores the incoming blueprint, clears the search when the blueprint object changes, sets
 * it as the table input and recomputes check and gray state. Typing in the search box schedules a
 * delayed job that switches the content provider between popular and whole-catalog mode and
 * applies the search filter. updateSoftware and setCheckedElements read currentBlueprint, so they
 * rely on refresh having run first.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.AddSoftwareFromBrowseAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.RemoveSoftwareAction;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintClientCatalogSoftware;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.CheckboxTitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.ui.PulseSorter;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section part showing popular plug-ins and providing the user with the ability
 * to quick-add software to the selected profile.
 */
public class QuickAddPopularPluginsSectionPart extends BlueprintAwareSectionPart
		implements IUpdatingBlueprintModelProvider {

	/**
	 * Set only by refresh and null before the first call; read by updateSoftware,
	 * setCheckedElements and getModelBlueprint.
	 */
	private LazyBlueprint currentBlueprint;

	private Text searchText;
	private TitledViewersScrolledComposite titledComposite;
	private CheckboxTitledTableViewer popular;
	private PopularSoftwareContentProvider contentProvider;
	/**
	 * Created lazily by getApplyFilterJob and then reused, so cancelling and rescheduling it
	 * replaces a pending run instead of queuing one run per keystroke.
	 */
	private Job applyFilterJob;
	private QuickAddSearchViewFilter filter;

	/**
	 * Both actions are created once with this part and reused; each use first sets a one-element
	 * selection, then runs the action only if it reports enabled.
	 */
	private AddSoftwareFromBrowseAction addAction = new AddSoftwareFromBrowseAction(this);
	private RemoveSoftwareAction removeAction = new RemoveSoftwareAction(this);

	public QuickAddPopularPluginsSectionPart(Composite container, FormToolkit toolkit) {
		super(container, toolkit,FidelityAware.FULLY_AWARE_CONDITIONAL);
		// Widgets are built inside the constructor, so searchText, popular, filter and
		// titledComposite are all set once construction returns.
		createContents(toolkit);
	}

	public void createContents(FormToolkit toolkit) {
		getSection().setText("Quick-Add Popular Plug-ins");
		getSection().setImage(CommonCollabUIActivator.getImage("/icons/sections48/quickadd.png"));
		getSection().setInfoMessage(getSectionInfoMessage());

		Composite quickAddComposite = toolkit.createComposite(getContentsParent());
		getSection().setClient(quickAddComposite);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 4;
		quickAddComposite.setLayout(gl);

		// ** search text box (filter)
		searchText = toolkit.createText(quickAddComposite, "", SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		searchText.setLayoutData(gd);
		searchText.setForeground(PulseToolkit.getDefault().getLabelForeground());
		searchText.setMessage("Search for Plug-ins");
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Each modification cancels the pending run and reschedules it 500 ms later, so
				// typing "abc" quickly applies the filter once, 500 ms after the last key.
				getApplyFilterJob().cancel();
				getApplyFilterJob().schedule(500);
			}
		});
		
		searchText.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Enter may arrive as '\n' or '\r'; either one applies the filter at once by
				// rescheduling with no delay.
				if(e.character=='\n'||e.character=='\r') {
					getApplyFilterJob().cancel();
					getApplyFilterJob().schedule();
				}
				
			}
			
		});

		titledComposite = new TitledViewersScrolledComposite(quickAddComposite, toolkit);
		GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, true);
		titledComposite.setLayoutData(gd2);

		// The table is placed in the scrolled composite's content composite and then registered
		// with addTitledSection.
		Composite parent = (Composite) titledComposite.getContent();

		// ** most popular (with filter applied if applicable)
		popular = new CheckboxTitledTableViewer(parent, toolkit, new PopularSoftwareColumnProvider(), false);
		GridData gd3 = new GridData(SWT.FILL, SWT.TOP, true, true);
		popular.getControl().setLayoutData(gd3);
		contentProvider = new PopularSoftwareContentProvider();
		// Starts in popular mode; the filter job switches to showCatalog when the search text is
		// not blank and back when it is.
		contentProvider.showPopular();
		popular.setContentProvider(contentProvider);
		popular.setLabelProvider(new PopularSoftwareLabelProvider(popular.getControl(), toolkit, this));
		popular.setSorter(new PulseSorter());
		popular.setInfoMessage(getPopularViewerInfoMessage());
		popular.setTitle("Most Popular Software");
		titledComposite.addTitledSection(popular);

		filter = new QuickAddSearchViewFilter();
		// Installed with no search text; a blank search later drops it through resetFilters, and
		// the job re-adds it only when it is missing, so it is never installed twice.
		popular.addFilter(filter);

		popular.addCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(CheckStateChangedEvent event) {
				LazyBlueprintClientCatalogSoftware software = (LazyBlueprintClientCatalogSoftware) event.getElement();
				boolean checked = event.getChecked();
				// Grayed rows are required software whose scope the blueprint cannot modify; a
				// click on one only restores its previous check state and adds or removes nothing.
				if (popular.getGrayed(software)) {
					popular.setChecked(software, !checked);
					return;
				}

				updateSoftware((LazyBlueprintClientCatalogSoftware) event.getElement(), event.getChecked());
			}

		});
		getSection().childrenUpdated();
	}

	@Override
	protected boolean canHandleFidelity(LazyBlueprint blueprint) {
		// Any fidelity except LOW is handled.
		return (blueprint.getTransientContext().getFidelity() != TransientContext.BlueprintFidelity.LOW);
	}

	@Override
	protected boolean isInterestingRequirement(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		return requirement instanceof ClientBlueprintRequiredSoftware;
	}

	@Override
	protected void refresh(LazyBlueprint blueprint, RefreshTrigger refreshTrigger, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		if(getContentsParent().isDisposed()) return;
		boolean clearSearch = false;
		// On the first call currentBlueprint is null, so != is true and the short-circuit keeps
		// getPrimaryID from being called on null; a different blueprint object always clears the
		// search.
		if (currentBlueprint != blueprint ||
				!currentBlueprint.getPrimaryID().equals(blueprint.getPrimaryID())) {
			clearSearch = true;
		}
		currentBlueprint = blueprint;
		if (clearSearch) {
			clearSearch();
		}
		// The input must be set before setCheckedElements, which asks the content provider for the
		// elements of the current input.
		popular.setInput(currentBlueprint);
		setCheckedElements();
		titledComposite.refresh();
		titledComposite.layoutChildren();
	}

	/**
	 * Clears the quick-add search filter.
	 */
	public void clearSearch() {
		// The part may already be disposed when this is called from refresh or from outside.
		if(getContentsParent().isDisposed()) return;
		// Both the box and the filter are reset, so the filter is already empty when the table is
		// next refreshed.
		searchText.setText("");
		filter.setSearchText("");
	}

	/**
	 * Updates the currently selected profile with the given selected software.
	 * 
	 * @param software
	 *            the software that the user has selected.
	 * @param selected
	 *            a flag indicating whether the software has been selected or
	 *            deselected.
	 */
	protected void updateSoftware(LazyBlueprintClientCatalogSoftware software, boolean selected) {
		boolean updateCheckedElements = false;
		// Unchecking removes the first software requirement with the same catalog ID; if none
		// matches, softwareToDelete stays null, nothing runs, and the row is re-checked below.
		if (!selected) {
			ClientBlueprintRequiredSoftware softwareToDelete = null;
			SortedSet<ClientBlueprintRequirement> mergedRequirements = currentBlueprint.getMergedRequirements();
			for (ClientBlueprintRequirement deletable : mergedRequirements) {
				if (!(deletable instanceof ClientBlueprintRequiredSoftware)) {
					continue;
				}
				ClientBlueprintRequiredSoftware softwareRequirement = (ClientBlueprintRequiredSoftware) deletable;
				if (softwareRequirement.getCatalogSoftwareID() == software.getID()) {
					softwareToDelete = softwareRequirement;
					break;
				}
			}
			if (softwareToDelete != null) {
				updateCheckedElements = removeSoftware(softwareToDelete);
			}
		} else {
			updateCheckedElements = addSoftware(software);
		}
		// After a successful action, check and gray state are rebuilt from the blueprint;
		// otherwise only this row is reverted, e.g. a checked row whose add action is disabled
		// becomes unchecked again.
		if (updateCheckedElements) {
			setCheckedElements();
		} else {
			popular.setChecked(software, !selected);
		}
	}

	private boolean addSoftware(LazyBlueprintClientCatalogSoftware software) {
		// The action takes its target from the selection, so selectionChanged must come before
		// isEnabled and run.
		addAction.selectionChanged(new StructuredSelection(software));
		if (addAction.isEnabled()) {
			addAction.run();
			// True only if the action was enabled, ran and reports success; a disabled action
			// yields false.
			return addAction.wasLatestRunSuccessful();
		}
		return false;
	}

	private boolean removeSoftware(ClientBlueprintRequiredSoftware software) {
		StructuredSelection selection = new StructuredSelection(software);
		removeAction.selectionChanged(selection);
		if (removeAction.isEnabled()) {
			removeAction.run();
			return removeAction.wasLatestRunSuccessful();
		}
		return false;
	}

	public void refreshForUpdate() {
		// Only the viewer is refreshed; check and gray state are not recomputed here.
		popular.refresh();
	}

	/**
	 * Marks the shown software contained in the current blueprint as checked.
	 * Such software whose scope cannot be modified is also marked as grayed.
	 */
	private void setCheckedElements() {
		// Elements come straight from the content provider rather than from the viewer, so rows
		// hidden by the search filter are still matched.
		Object[] objs = ((IStructuredContentProvider) popular.getContentProvider()).getElements(popular.getInput());
		SortedSet<ClientBlueprintRequirement> mergedRequirements = currentBlueprint.getMergedRequirements();
		List<ClientCatalogSoftware> checked = new ArrayList<ClientCatalogSoftware>();
		List<ClientCatalogSoftware> grayed = new ArrayList<ClientCatalogSoftware>();
		// For each software requirement, the shown elements are scanned for the first one with the
		// same catalog ID. Example: a requirement for catalog ID 7 in a scope that cannot be
		// modified, with software 7 shown, puts 7 in both lists; the same requirement in a
		// modifiable scope only checks it.
		for (ClientBlueprintRequirement requirement : mergedRequirements) {
			if (!(requirement instanceof ClientBlueprintRequiredSoftware)) {
				continue;
			}
			ClientBlueprintRequiredSoftware softwareRequirement = (ClientBlueprintRequiredSoftware) requirement;
			for (Object obj : objs) {
				if (!(obj instanceof ClientCatalogSoftware)) {
					continue;
				}
				ClientCatalogSoftware catalogSoftware = (ClientCatalogSoftware) obj;
				if (softwareRequirement.getCatalogSoftwareID() == catalogSoftware.getID()) {
					checked.add(catalogSoftware);
					if (!currentBlueprint.isScopeModifiable(softwareRequirement.getScopeIfKnown())) {
						grayed.add(catalogSoftware);
					}
					break;
				}
			}
		}
		// Replacing the whole checked set unchecks rows whose software is no longer required.
		popular.setCheckedElements(checked.toArray());
		popular.setGrayedElements(grayed.toArray());
	}

	/**
	 * Help text wrapped in form/p/b markup, set as the section's info message.
	 */
	private String getSectionInfoMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append("<form><p><b>About Quick-Add Popular Plug-ins</b></p><p>");
		sb.append("Quick-Add Popular Plug-ins shows the most popular software from ");
		sb.append("the Pulse catalog.  Just check the software you would like to add ");
		sb.append("to the profile.  You can also uncheck any software you would like ");
		sb.append("to remove.");
		sb.append("</p>");
		sb.append("<p>You can also use the filter text box to filter the entire Pulse ");
		sb.append("catalog.  Just enter the filter string ");
		sb.append("and hit \"enter\" or wait for a short period of time. ");
		sb.append("Again you can also check/uncheck any software you would like ");
		sb.append("to add/remove.");
		sb.append("</p>");
		sb.append("</form>");
		return sb.toString();
	}

	/**
	 * Help text for the table, describing both the popular and the search-results mode.
	 */
	private String getPopularViewerInfoMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append("<form><p><b>About Quick-Add Popular Plug-ins</b></p><p>");
		sb.append("Quick-Add Popular Plug-ins lists the most popular software from ");
		sb.append("the Pulse catalog.  If filtering, this section also shows any ");
		sb.append("matches from the entire Pulse catalog.");
		sb.append("</p><p>");
		sb.append("To add software, simply check the software you would like to add.  ");
		sb.append("To remove software, simply uncheck the software you would like to remove.");
		sb.append("</p>");
		sb.append("</form>");
		return sb.toString();
	}

	/**
	 * @see IUpdatingBlueprintModelProvider#getModelBlueprint()
	 */
	public LazyBlueprint getModelBlueprint() {
		// Null until refresh has supplied a blueprint.
		return currentBlueprint;
	}

	@Override
	public void dispose() {
		super.dispose();
		
	}

	protected Job getApplyFilterJob() {
		if (applyFilterJob == null) {
			applyFilterJob = new Job("applyFilter") {

				// The last search text that was applied; a run with unchanged text returns early,
				// for example when Enter is pressed after the delayed run already applied the same
				// text. It starts null, so the first run always applies, even for an empty box.
				private String lastText = null;
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// Disposal is checked here on the job thread and again inside the runnable,
					// because the part can be disposed between posting and running; widget access
					// is posted through asyncExec because the job may run outside the UI thread.
					if(getContentsParent().isDisposed()) return Status.OK_STATUS;
					Display.getDefault().asyncExec(new Runnable(){

						public void run() {
							if(getContentsParent().isDisposed()) return;
							String text = searchText.getText();
							if(text.equals(lastText)){
								return;
							}
							lastText = text;
							// Whitespace-only text such as "  " counts as blank: popular mode is
							// restored and resetFilters removes every viewer filter, including the
							// search filter.
							if (text == null || text.trim().equals("")) {
								popular.setTitle("Most Popular Software");
								contentProvider.showPopular();
								popular.getViewer().resetFilters();
							} else {
								popular.setTitle("Search Results");
								contentProvider.showCatalog();
								// Needed after a blank search, whose resetFilters call removed the
								// filter.
								if (!containsFilter(popular.getViewer(),filter)) {
									popular.addFilter(filter);
								}
								if(!text.equals(filter.getSearchText())) {
									filter.setSearchText(text);
								}
							}
							// The contents are refreshed first, then the section and children are
							// laid out again because the number of rows may have changed; check
							// state comes last because the content provider now returns a
							// different set of elements.
							titledComposite.refresh();
							getSection().childrenUpdated();
							getSection().layout(true);
							titledComposite.layoutChildren();
							setCheckedElements();
						}
						
					});
					return Status.OK_STATUS;
				}

				// Filters are compared by identity, not by equals.
				private boolean containsFilter(StructuredViewer viewer,ViewerFilter filter) {
				ViewerFilter[] filters=viewer.getFilters();
				for(int i=0;i<filters.length;i++) {
					if(filters[i]==filter) return true;
				}
					return false;
				}

			};
		}
		return applyFilterJob;
	}

}
