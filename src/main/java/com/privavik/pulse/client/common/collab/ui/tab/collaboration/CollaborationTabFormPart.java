/*
 * Builds the collaboration tab as a stack of four pages and shows one of them depending on the
 * state of the current blueprint. createContents fills the outer StackLayout with summary,
 * details, orphaned and lineup pages, and updateStack then chooses which page is on top.
 * setFormInput records the LazyBlueprint and moves this part's listener registration onto it and
 * onto its user's properties. Those callbacks run updateStack again. Inside the details page, a
 * second StackLayout swaps between a getting-started section and one section part per topic
 * contributor; selectionChanged creates these on demand from the settings list and caches them.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ICollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;
import com.privavik.pulse2.client.common.provisioning.user.properties.IClientUserPropertiesListener;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Acts as selection listener for the settings list on the details page. It also listens on the
 * blueprint and on the user properties, so the visible page follows their changes.
 */
public class CollaborationTabFormPart extends ClientBlueprintTabFormPart implements ISelectionChangedListener, ILazyBlueprintListener, IClientUserPropertiesListener
    {
    /**
     * The composite handed to createContents. It stays null until then, and updateStack checks it
     * before touching any layout.
     */
    private Composite          mainStackComposite;
    private StackLayout        mainStackLayout;
    private Composite          lineupComposite;
    private Composite          orphanedComposite;
    private Composite          summaryComposite;
    private Composite          detailsComposite;
    private Composite          detailsStackComposite;
    /**
     * Stack nested in the details page; its top control is either the getting-started section or a
     * cached contributor section.
     */
    private StackLayout        detailStackLayout;
    private GettingStartedWithSettingsSectionPart gettingStarted;

    /**
     * One section part per topic contributor, created the first time that contributor is selected
     * and reused afterwards. Lookups depend on the contributors' equals and hashCode.
     */
    private Map<ICollaborationTopicContributor, BlueprintAwareSectionPart> detailsCache;

	/**
	 * Current form input. While it is non-null, this part is registered as a listener on it and on
	 * the properties of its user.
	 */
	private LazyBlueprint blueprint;
    
    @Override
    public void createContents(Composite stackComposite)
        {

        IManagedForm managedForm= getManagedForm();
        FormToolkit toolkit= managedForm.getToolkit();

		mainStackLayout = new StackLayout();
		// Six pixels of margin on each side of whichever page is on top.
		mainStackLayout.marginWidth = mainStackLayout.marginHeight = 6;
        mainStackComposite = stackComposite;
        stackComposite.setLayout(mainStackLayout);
        stackComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // A StackLayout shows only its top control, so all four pages can be built up front and
        // switched later without rebuilding.
        createSummaryComposite(stackComposite, managedForm, toolkit);
        createDetailsComposite(stackComposite, managedForm, toolkit);
        createOrphanedComposite(stackComposite, managedForm, toolkit);
        createLineupComposite(stackComposite, managedForm, toolkit);
        
        // Summary is the default, so the tab has content even when no blueprint is set yet and
        // updateStack returns early.
        mainStackLayout.topControl = summaryComposite;
        updateStack();
        }
    
    /**
     * Chooses the page by precedence: lineup-based first, then orphaned from the server, then
     * exposed shared scope, else summary. For example, a blueprint that is both orphaned and has
     * its shared scope exposed shows the orphaned page.
     */
    private void updateStack() {
    	// Input can arrive before the contents exist, and the contents can exist before any input;
    	// whichever comes second makes the real choice.
    	if (blueprint == null || mainStackComposite == null) {
    		return;
    	}
    	
    	Composite choosenStack;
    	
    	if (blueprint.isLineupBased()) {
    		choosenStack = lineupComposite;
    	} else if (blueprint.isOrphanedFromServer()) {
    		choosenStack = orphanedComposite;
    	} else if (blueprint.isSharedScopeExposed()) {
    		choosenStack = detailsComposite;
    	} else {
    		choosenStack = summaryComposite;
    	}
    	
    	// Lays out again only when the page really changes, because layout(true) also flushes
    	// cached sizes.
    	if (mainStackLayout.topControl != choosenStack) {
    		mainStackLayout.topControl = choosenStack;
        	mainStackComposite.layout(true);
    	}
    }
    
    /**
     * Orphaned page: one section filling a margin-less grid, which also receives the tab's parent.
     */
    private void createOrphanedComposite(Composite stackComposite,
			IManagedForm managedForm, FormToolkit toolkit) {
        orphanedComposite = toolkit.createComposite(stackComposite);
        GridLayout orphanedGridLayout = new GridLayout();
        orphanedGridLayout.marginWidth = orphanedGridLayout.marginHeight = 0;
        orphanedComposite.setLayout(orphanedGridLayout);
        OrphanedCollaborationSectionPart orphaned = new OrphanedCollaborationSectionPart(
        		orphanedComposite, toolkit, getTab().getParent());
        orphaned.getSection().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
        managedForm.addPart(orphaned);
	}

	/**
	 * Lineup page, built the same way as the orphaned page but with the lineup section.
	 */
	private void createLineupComposite(Composite stackComposite,
			IManagedForm managedForm, FormToolkit toolkit) {
        lineupComposite = toolkit.createComposite(stackComposite);
        GridLayout orphanedGridLayout = new GridLayout();
        orphanedGridLayout.marginWidth = orphanedGridLayout.marginHeight = 0;
        lineupComposite.setLayout(orphanedGridLayout);
        LineupCollaborationSectionPart lineup = new LineupCollaborationSectionPart(
        		lineupComposite, toolkit, getTab().getParent());
        lineup.getSection().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
        managedForm.addPart(lineup);

	}

	/**
	 * Summary page with two equal columns. The composite named right is created first, so
	 * GridLayout places it in the first column. That column holds the about section, with the
	 * accept-invitation section kept at the bottom; the other column holds the share-with-a-team
	 * and team-of-one sections.
	 */
	private void createSummaryComposite(Composite stackComposite,
			IManagedForm managedForm, FormToolkit toolkit) {
        summaryComposite = toolkit.createComposite(stackComposite);
        GridLayout summaryCompositeLayout = new GridLayout(2, true);
        summaryCompositeLayout.marginHeight = 0;
        summaryCompositeLayout.marginWidth = 0;
        summaryCompositeLayout.verticalSpacing = 4;
        summaryCompositeLayout.horizontalSpacing = 8;
        summaryComposite.setLayout(summaryCompositeLayout);
        
        Composite rightComposite = toolkit.createComposite(summaryComposite);
        GridLayout rightCompositeLayout = new GridLayout(1, true);
        rightCompositeLayout.marginHeight = 0;
        rightCompositeLayout.marginWidth = 0;
        rightCompositeLayout.verticalSpacing = 4;
        rightCompositeLayout.horizontalSpacing = 4;
        rightComposite.setLayout(rightCompositeLayout);
        rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Composite leftComposite = toolkit.createComposite(summaryComposite);
        GridLayout leftCompositeLayout = new GridLayout(1, true);
        leftCompositeLayout.marginHeight = 0;
        leftCompositeLayout.marginWidth = 0;
        leftCompositeLayout.verticalSpacing = 4;
        leftCompositeLayout.horizontalSpacing = 4;
        leftComposite.setLayout(leftCompositeLayout);
        leftComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        AboutCollaborationSectionPart aboutSectionPart = new AboutCollaborationSectionPart(rightComposite, toolkit);
        aboutSectionPart.getSection().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        managedForm.addPart(aboutSectionPart);
        
        AcceptAnInvitiationSectionPart acceptInvitationSectionPart = new AcceptAnInvitiationSectionPart(rightComposite, toolkit, true, false, stackComposite.getShell());
        acceptInvitationSectionPart.getSection().setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        managedForm.addPart(acceptInvitationSectionPart);
        
        ShareWithATeamSectionPart shareWithATeamSectionPart = new ShareWithATeamSectionPart(leftComposite, toolkit);
        shareWithATeamSectionPart.getSection().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        managedForm.addPart(shareWithATeamSectionPart);
        
        TeamOfOneSectionPart teamOfOneSectionPart = new TeamOfOneSectionPart(leftComposite, toolkit);
        teamOfOneSectionPart.getSection().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        managedForm.addPart(teamOfOneSectionPart);
	}

	/**
	 * Details page. One column holds the updates section and the users list; the other holds the
	 * settings list above the nested detail stack.
	 */
	private void createDetailsComposite(Composite stackComposite,
			IManagedForm managedForm, FormToolkit toolkit) {
        detailsComposite = toolkit.createComposite(stackComposite);
        // Created here, before any selection can arrive, because selectionChanged reads it.
        detailsCache = new HashMap<ICollaborationTopicContributor, BlueprintAwareSectionPart>();
        
        GridLayout detailsCompositeLayout = new GridLayout(2, true);
        detailsCompositeLayout.marginHeight = 0;
        detailsCompositeLayout.marginWidth = 0;
        detailsCompositeLayout.verticalSpacing = 4;
        detailsCompositeLayout.horizontalSpacing = 8;
        detailsComposite.setLayout(detailsCompositeLayout);
        
        Composite rightComposite = toolkit.createComposite(detailsComposite);
        GridLayout rightCompositeLayout = new GridLayout(1, true);
        rightCompositeLayout.marginHeight = 0;
        rightCompositeLayout.marginWidth = 0;
        rightCompositeLayout.verticalSpacing = 4;
        rightCompositeLayout.horizontalSpacing = 4;
        rightComposite.setLayout(rightCompositeLayout);
        rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Composite leftComposite = toolkit.createComposite(detailsComposite);
        GridLayout leftCompositeLayout = new GridLayout(1, true);
        leftCompositeLayout.marginHeight = 0;
        leftCompositeLayout.marginWidth = 0;
        leftCompositeLayout.verticalSpacing = 4;
        leftCompositeLayout.horizontalSpacing = 4;
        leftComposite.setLayout(leftCompositeLayout);
        leftComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        CollaborativeUpdatesSectionPart collaborativeUpdatesSectionPart = new CollaborativeUpdatesSectionPart(rightComposite, toolkit);
        collaborativeUpdatesSectionPart.getSection().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        managedForm.addPart(collaborativeUpdatesSectionPart);
        
        CollaborativeUsersSectionPart collaborativeUsersSectionPart = new CollaborativeUsersSectionPart(rightComposite, toolkit);
        GridData collaborativeUsersLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        // These sections do not grab vertical space, so they stay at the 140-pixel hint while
        // neighbouring sections that do grab take the remaining height.
        collaborativeUsersLayoutData.heightHint = 140;
        collaborativeUsersSectionPart.getSection().setLayoutData(collaborativeUsersLayoutData);
        managedForm.addPart(collaborativeUsersSectionPart);
        
        ManageSettingsSectionPart manageSettingsSectionPart = new ManageSettingsSectionPart(leftComposite, toolkit);
        GridData manageSettingsLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        manageSettingsLayoutData.heightHint = 140;
        manageSettingsSectionPart.getSection().setLayoutData(manageSettingsLayoutData);
        managedForm.addPart(manageSettingsSectionPart);
        
        detailsStackComposite = toolkit.createComposite(leftComposite);
        detailsStackComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        detailStackLayout = new StackLayout();
        detailStackLayout.marginWidth = detailStackLayout.marginHeight = 0;
        detailsStackComposite.setLayout(detailStackLayout);
        
        // The getting-started section is shown while nothing is selected in the settings list.
        gettingStarted = new GettingStartedWithSettingsSectionPart(detailsStackComposite, toolkit);
        
        detailStackLayout.topControl = gettingStarted.getSection();
        
        // attach our listeners to section parts requiring direct navigation:
        manageSettingsSectionPart.addSelectionListener(this);
	}

	/**
	 * Switches the nested detail stack to match the settings-list selection. Only the first
	 * selected element is used, and it must be an ICollaborationTopicContributor or the cast
	 * fails.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		if (selection.isEmpty()) {
			detailStackLayout.topControl = gettingStarted.getSection();
		} else {
			ICollaborationTopicContributor newSettings = (ICollaborationTopicContributor) selection.getFirstElement();
			BlueprintAwareSectionPart detailsPart = detailsCache.get(newSettings);
			IManagedForm managedForm = getManagedForm();
			// On the first selection of a contributor, builds its section inside the detail stack
			// and adds it to the managed form so the form drives its lifecycle, then caches it.
			if (detailsPart == null) {
				detailsPart = newSettings.createSectionPart(detailsStackComposite, managedForm.getToolkit());
				managedForm.addPart(detailsPart);
				detailsCache.put(newSettings, detailsPart);
			}
			// Refreshed every time it is shown, including when it comes from the cache, so it
			// reflects the blueprint as it is now.
			detailsPart.refresh();
			detailStackLayout.topControl = detailsPart.getSection();
		}
		// Required after changing topControl, because StackLayout brings the new top control
		// forward only during layout.
		detailsStackComposite.layout(true);
	}

	@Override
	public boolean setFormInput(Object input) {
		LazyBlueprint newBlueprint = (LazyBlueprint) input;
		// Listeners are moved only for a different instance. Setting the same blueprint again just
		// reruns updateStack and the superclass.
		if (newBlueprint != blueprint) {
			// Unregisters from the old blueprint and from its user's properties first, so events
			// for the previous input no longer switch pages.
			if (blueprint != null) {
				blueprint.removeListener(this);
				ClientUserPropertiesServices.getPropertiesForUser(blueprint.getUserID(), false).removeListener(this);
			}
			blueprint = newBlueprint;
			blueprint.addListener(this);
			// Uses the same user-ID lookup, with false, as removal and dispose do.
			ClientUserPropertiesServices.getPropertiesForUser(blueprint.getUserID(), false).addListener(this);
		}
		// Runs even when the blueprint is unchanged, since its state may have moved since the last
		// call.
		updateStack();
		return super.setFormInput(input);
	}

	/** The page drops this tab: it stops following the blueprint and its user's properties. */
	@Override
	public void dispose() {
		// The guard covers a tab disposed before any input was set.
		if (blueprint != null) {
			blueprint.removeListener(this);
			ClientUserPropertiesServices.getPropertiesForUser(blueprint.getUserID(), false).removeListener(this);
		}
		super.dispose();
	}

	/**
	 * Only shared-with group or member requirements rerun updateStack; other requirements leave
	 * the page as it is. Here updateStack is called directly, unlike the asyncExec path of the
	 * structural and property callbacks.
	 */
	public void lazyBlueprintRequirementAdded(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement invalidated) {
		if (invalidated instanceof ClientBlueprintSharedWithGroup || invalidated instanceof ClientBlueprintSharedWithMember) {
			updateStack();
		}
	}

	/**
	 * The same filter as for added requirements.
	 */
	public void lazyBlueprintRequirementChanged(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement invalidated) {
		if (invalidated instanceof ClientBlueprintSharedWithGroup || invalidated instanceof ClientBlueprintSharedWithMember) {
			updateStack();
		}
	}

	/**
	 * The same filter as for added requirements.
	 */
	public void lazyBlueprintRequirementRemoved(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement invalidated) {
		if (invalidated instanceof ClientBlueprintSharedWithGroup || invalidated instanceof ClientBlueprintSharedWithMember) {
			updateStack();
		}
	}

	/**
	 * This tab ignores selection-item and state events.
	 */
	public void lazyBlueprintSelectItemChanged(LazyBlueprint lazyBlueprint,
			ClientBlueprintSelectableItem currentItem) {
	}

	public void lazyBlueprintSelectItemsUpdatedForGroup(
			LazyBlueprint lazyBlueprint, ClientBlueprintSelectableGroup group) {
	}

	public void lazyBlueprintStateChange(LazyBlueprint lazyBlueprint) {
	}

	/**
	 * Every structural change rechecks the page. The check is posted with asyncExec, so the layout
	 * work runs on the UI thread.
	 */
	public void lazyBlueprintStructuralChange(LazyBlueprint lazyBlueprint) {
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				updateStack();
			}
		});
	}

	/**
	 * Any change to the user's properties rechecks the page in the same asynchronous way.
	 */
	public void propertiesChanged(ClientUserProperties userProperties) {
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				updateStack();
			}
		});
	}
    }
