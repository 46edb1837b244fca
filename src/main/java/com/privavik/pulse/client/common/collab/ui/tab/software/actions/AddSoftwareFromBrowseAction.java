/*
 * Adds the software selected in a browse tree to a blueprint's personal requirements. run
 * validates the selection with the same test used for enablement, refuses while the blueprint is
 * busy, and sends catalog software to addSoftwareToBlueprint and plain installable units, with the
 * update site found by getParentUpdateSite, to addIUToBlueprint. Each path first reports and stops
 * if the item is already in the base, shared or personal scope, then wraps its changes in the
 * provider's beginUpdate, refreshForUpdate and endUpdate. The success field records whether the
 * latest run added anything, for callers that read wasLatestRunSuccessful.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.actions;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.dialogs.SelectOptionalSoftwareDialog;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.internal.SoftwareServices;
import com.privavik.pulse.client.common.collab.ui.tab.overview.RecentUserSoftwareService;
import com.privavik.pulse.client.common.collab.ui.tab.software.AddImpliedFormDialog;
import com.privavik.pulse.client.common.collab.ui.updatesitelibrary.NamedUpdateSite;
import com.privavik.pulse.client.common.collab.ui.updatesitelibrary.UpdateSiteLibraryFolder;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.LazyBlueprintRequirementsService;
import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.launcher.UpdateSiteCacheServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogPublicSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.GroupedInstallableUnitHolder;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.ImpliedSoftware;

import java.net.URI;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class AddSoftwareFromBrowseAction extends BaseSelectionListenerAction {
	
	private IUpdatingBlueprintModelProvider provider;
	/**
	 * Starts true, so a read before any run reports success; each run resets it and any refusal,
	 * cancel or failure clears it.
	 */
	private boolean success = true;
	
	public AddSoftwareFromBrowseAction(IUpdatingBlueprintModelProvider provider) {
		super("Add to Profile...");
		this.provider = provider;
		setImageDescriptor(CommonCollabUIActivator.
				getImageDescriptor("/icons/actions16/Add12.png"));
	}
	
	public void run() {
		success = true;
		IStructuredSelection selection = getStructuredSelection();
		// Enablement may be stale, so the current selection is checked again before anything is
		// done.
		if(!canRunAction(selection)) {
			success = false;
			return;
		}
		LazyBlueprint blueprint = provider.getModelBlueprint();
		// While the profile is being updated the add is refused with a warning and counted as
		// unsuccessful.
		if(blueprint.getTransientContext().isBusy()) {
			Shell shell = CommonCollabUIActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageDialog.openWarning(shell, "Profile Being Updated", 
					MessageFormat.format("The {0} profile is currently being updated; please wait until the " +
							"profile changes are complete before adding this software.", 
							blueprint.getBranding().getTitle()));
			success = false;
			return;
		}
		// Only the first selected element is added; any further selected elements are ignored.
		Object firstElement = selection.getFirstElement();

		if (firstElement instanceof ClientCatalogSoftware) {
			addSoftwareToBlueprint((ClientCatalogSoftware) firstElement);

		} else if (firstElement instanceof LightweightTreeWrapper) {
			LightweightTreeWrapper lightweightTreeWrapper = (LightweightTreeWrapper) firstElement;

			Object containedObject = lightweightTreeWrapper.getModel();
			// Same substitution canRunAction makes, so both methods judge the same underlying
			// item.
			if(containedObject instanceof GroupedInstallableUnitHolder) {
				containedObject = ((GroupedInstallableUnitHolder)containedObject).getAnyItem();
			}

			if(containedObject instanceof ClientCatalogSoftware) {
				addSoftwareToBlueprint((ClientCatalogSoftware) containedObject);
				// Catalog software inside a tree wrapper takes the same path as catalog software
				// selected directly, without a parent update site lookup.
				return;
			}

			// get the parent update site
			Object parentUpdateSite = getParentUpdateSite(lightweightTreeWrapper);

			// This cast holds because canRunAction accepted only a wrapper whose model, or its
			// grouped item, is an installable unit or catalog software, handled above.
			addIUToBlueprint((IInstallableUnit) containedObject,
					parentUpdateSite);
		} else {
			// Any other first element, including an installable unit that is not inside a tree
			// wrapper, adds nothing and marks the run unsuccessful.
			success = false;
		}
	}

	/**
	 * Order matters: duplicate checks, then the optional software dialog, then the implied
	 * software dialog, and only then the blueprint change, so a refusal or cancel before that
	 * point leaves the blueprint untouched.
	 */
	private void addSoftwareToBlueprint(
			ClientCatalogSoftware softwareToAdd) {
		
		Shell shell = CommonCollabUIActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		LazyBlueprint blueprint = provider.getModelBlueprint();

		// if software is already at base scope, then we are adding the same
		if(SoftwareServices.containsSoftwareAtScope(softwareToAdd,
				ClientBlueprintRequirementScope.BASE, blueprint)) {
			MessageDialog.openInformation(shell, "Software Already Exists in Profile", 
				MessageFormat.format("{0} is already a part of base software for {1}", 
						softwareToAdd.getTitle(), blueprint.getBranding().getTitle()));
			success = false;
			return;
		}

		if(SoftwareServices.containsSoftwareAtScope(softwareToAdd,
				ClientBlueprintRequirementScope.SHARED, blueprint)) {
			MessageDialog.openInformation(shell, "Software Already Exists in Profile", 
				MessageFormat.format("{0} is already a part of shared software for {1}", 
						softwareToAdd.getTitle(), blueprint.getBranding().getTitle()));
			success = false;
			return;
		}

		if(SoftwareServices.containsSoftwareAtScope(softwareToAdd,
				ClientBlueprintRequirementScope.PERSONAL, blueprint)) {
			MessageDialog.openInformation(shell, "Software Already Exists in Profile", 
				MessageFormat.format("{0} is already a part of personal software for {1}", 
						softwareToAdd.getTitle(), blueprint.getBranding().getTitle()));
			
			success = false;
			return;
		}
		
		// select the optional software to add, if any
		Object[] optionalSoftwareToAdd = null;
		// Cancelling this dialog only leaves optionalSoftwareToAdd null; the main software is
		// still added.
		if(softwareToAdd.hasOptionalSoftware()) {
			// configure p2 with the possible additional update sites to search
			CollabP2Tools.getInstance().addRepositories(softwareToAdd.getUpdateSiteURIs());

			SelectOptionalSoftwareDialog dialog = new SelectOptionalSoftwareDialog(shell, softwareToAdd);			
			if(dialog.open() == Window.OK) {
				optionalSoftwareToAdd = dialog.getCheckedSoftware();
			}
		}
		
		Object[] impliedSoftwareToAddNow = null;
		if(softwareToAdd.hasImpliedSoftware()) {
			ClientCatalog catalog;
			try {
				// A catalog failure is logged and rethrown unchecked, so success is false but the
				// exception still reaches the caller of run.
				catalog = ClientCatalogServices.getCatalog(blueprint.getRealmID());
			} catch (CoreException e) {
				Logger.getLogger(AddSoftwareFromBrowseAction.class.getName()).log(Level.SEVERE, 
						"Could not retrieve catalog for implied software", e);
				success = false;
				throw new RuntimeException(e);
			}

			Set impliedSoftwareCatalogEntries = new HashSet();
			
			// getImpliedSoftware is cast through a raw Set to a typed set without a check; a
			// non-ImpliedSoftware element would fail at this loop.
			for(ImpliedSoftware implied : (Set<ImpliedSoftware>) (Set) softwareToAdd.getImpliedSoftware()) {
				ClientCatalogSoftware catalogSoftware = catalog.getSoftwareBySoftwareID(
						implied.getId()); 
				// Implied IDs missing from the realm's catalog are skipped silently, and those
				// already anywhere in the blueprint are skipped too; with implied A, B and C where
				// A is not in the catalog and B is in the profile, the dialog lists only C.
				if(catalogSoftware == null) {
					continue;
				}
				if(!SoftwareServices.containsSoftware(catalogSoftware, blueprint)) {
					impliedSoftwareCatalogEntries.add(catalogSoftware);
				}
			}
			
			// With nothing left to add no dialog is shown and impliedSoftwareToAddNow stays null.
			if(!impliedSoftwareCatalogEntries.isEmpty()) {
				AddImpliedFormDialog dialog = new AddImpliedFormDialog(shell, 
						softwareToAdd, impliedSoftwareCatalogEntries);
				// Unlike the optional dialog, cancelling here aborts the whole add; OK adds every
				// listed entry.
				if(dialog.open() == Window.OK) {
					impliedSoftwareToAddNow = impliedSoftwareCatalogEntries.toArray();
				} else {
					success = false;
					return;
				}
			}
		}
		
		// Failures inside the bracket are caught and logged rather than thrown, so
		// refreshForUpdate and endUpdate run after every beginUpdate made here.
		provider.beginUpdate();
		try {
			SoftwareServices.addSoftwareToBlueprint(blueprint, softwareToAdd, 
					optionalSoftwareToAdd, impliedSoftwareToAddNow);
			
			// add to recent software
			RecentUserSoftwareService.getCurrent().addSoftwareToRecentSoftware(softwareToAdd, blueprint.getRealmID());
		} catch(Exception e) {
			success = false;
			Logger.getLogger(AddSoftwareFromBrowseAction.class.getName()).log(Level.SEVERE, 
					MessageFormat.format("Error adding software ({0}) to profile ({1}): {2}",
							softwareToAdd.getTitle(), blueprint.getBranding().getTitle(), e.getLocalizedMessage()), e);
		}
		provider.refreshForUpdate();
		provider.endUpdate();
	}

	/**
	 * Get the parent update site (if it exists)
	 */
	private Object getParentUpdateSite(LightweightTreeWrapper lightweightTreeWrapper) {
		// recurse to the top parent until we find the CustomUpdateSite category
		// or a UpdateSiteLibraryFolder
		Object parent = lightweightTreeWrapper.getParent();
		// Climbs through nested wrappers one parent at a time; a wrapper under a
		// CustomUpdateSiteCategory yields the category's parent, one under an
		// UpdateSiteLibraryFolder yields the folder's site, and any other parent, including null,
		// is returned as it is.
		if (parent instanceof LightweightTreeWrapper) {
			return getParentUpdateSite((LightweightTreeWrapper) parent);
		} else if (parent instanceof CustomUpdateSiteCategory) {
			return ((CustomUpdateSiteCategory) parent).getParent();
		} else if (parent instanceof UpdateSiteLibraryFolder) {
			return ((UpdateSiteLibraryFolder) parent).getUpdateSite();
		}
		return parent;
	}

	private void addIUToBlueprint(IInstallableUnit softwareToAdd, Object containingUpdateSite) {
		Shell shell = CommonCollabUIActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		LazyBlueprint blueprint = provider.getModelBlueprint();

		// featureId is used only in the duplicate messages; the scope checks and the capability
		// use the unit itself and its ID.
		String featureId = IULicenseAndPropertyHelper.getIUProperty(softwareToAdd, IInstallableUnit.PROP_NAME, 
				PropertyServices.getDefinedLocale());
		// Without a usable localized name the ID is shown, with a trailing ".feature.group"
		// removed; "x.y.feature.group" becomes "x.y".
		if(featureId == null || featureId.trim().length() == 0) {
			featureId = softwareToAdd.getId();
			
			if(featureId.endsWith(".feature.group")) {
				featureId = featureId.substring(0, featureId.length() - ".feature.group".length());
			}
		}

		// if software is already at base scope, then we are adding the same
		if(SoftwareServices.containsIUAtScope(softwareToAdd,
				ClientBlueprintRequirementScope.BASE, blueprint)) {
			MessageDialog.openInformation(shell, "Site Feature Already Exists in Profile",
				MessageFormat.format("{0} is already a part of base software for {1}",
					featureId, blueprint.getBranding().getTitle()));
			success = false;
			return;
		}

		if(SoftwareServices.containsIUAtScope(softwareToAdd,
				ClientBlueprintRequirementScope.SHARED, blueprint)) {
			MessageDialog.openInformation(shell, "Site Feature Already Exists in Profile",
				MessageFormat.format("{0} is already a part of shared software for {1}",
					featureId, blueprint.getBranding().getTitle()));
			success = false;
			return;
		}

		if(SoftwareServices.containsIUAtScope(softwareToAdd,
				ClientBlueprintRequirementScope.PERSONAL, blueprint)) {
			MessageDialog.openInformation(shell, "Site Feature Already Exists in Profile", 
				MessageFormat.format("{0} is already a part of personal software for {1}",
					featureId, blueprint.getBranding().getTitle()));
			
			success = false;
			return;
		}

		// Opened before both requirements below are added, so the update site and the capability
		// fall inside one update bracket.
		provider.beginUpdate();

		// derive the URI of the Named Update Site (for add functionality below)
		URI uriOfUpdateSite = null;
		// uriOfUpdateSite stays null when the containing site is none of these three types.
		if(containingUpdateSite instanceof ClientCatalogPublicSite) {
			uriOfUpdateSite = ((ClientCatalogPublicSite) containingUpdateSite).getURI();
		} else if(containingUpdateSite instanceof ClientBlueprintUpdateSite) {
			uriOfUpdateSite = ((ClientBlueprintUpdateSite) containingUpdateSite).getUpdateSiteURI();
		} else if(containingUpdateSite instanceof NamedUpdateSite) {
			uriOfUpdateSite = ((NamedUpdateSite) containingUpdateSite).getURI();
		}
		
		// Only the personal scope is checked, so a site already present only at base or shared
		// scope is added again at personal scope.
		if(!LazyBlueprintRequirementsService.
				containsUpdateSiteRequirementAtScope(uriOfUpdateSite, blueprint, ClientBlueprintRequirementScope.PERSONAL)) {
			// add the update site at the personal scope automatically

			// add client requirement for the update site and catalog if needed
			String name = null;

			if(containingUpdateSite instanceof ClientCatalogPublicSite) {
				name = ((ClientCatalogPublicSite) containingUpdateSite).getName();
			} else if(containingUpdateSite instanceof ClientBlueprintUpdateSite) {
				name = ((ClientBlueprintUpdateSite) containingUpdateSite).getAlias();
			} else if(containingUpdateSite instanceof NamedUpdateSite) {
				name = ((NamedUpdateSite) containingUpdateSite).getName();
			}
			
			// The site is put in the update site cache under the same name and URI given to the
			// new requirement.
			UpdateSiteCacheServices.addUpdateSiteToCache(name, uriOfUpdateSite);

			ClientBlueprintUpdateSite updateSiteToAdd = new ClientBlueprintUpdateSite();
			updateSiteToAdd.setAlias(name);
			updateSiteToAdd.setUpdateSiteURI(uriOfUpdateSite);
			// Metadata and artifacts are both enabled, matching what AddUpdateSiteAction sets for
			// a user-entered site.
			updateSiteToAdd.setMetadata(true);
			updateSiteToAdd.setArtifacts(true);

			try {
				blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, updateSiteToAdd);
			} catch (ConflictingRequirementsException e) {
				// Each checked exception from addRequirement clears success and is rethrown
				// unchecked.
				success = false;
				throw new IllegalStateException("Impossible condition", e); //$NON-NLS-1$

			} catch (InvalidRequirementException e) {
				success = false;
				throw new IllegalStateException("Impossible condition", e); //$NON-NLS-1$

			} catch (UnmodifiableScopeException e) {
				success = false;
				throw new IllegalStateException("Impossible condition", e); //$NON-NLS-1$
			}
		}

		ClientBlueprintRequiredCapability capabilityToAdd = new ClientBlueprintRequiredCapability();
		// The capability names the unit by its ID in the installable unit namespace.
		capabilityToAdd.setName(softwareToAdd.getId());
		capabilityToAdd.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
		
		capabilityToAdd.setOmniRange(VersionRange.emptyRange);

		// Links the capability to the same URI checked or registered above as a personal update
		// site.
		capabilityToAdd.setUpdateSiteURI(uriOfUpdateSite);

		try {
			blueprint.addRequirement(
					ClientBlueprintRequirementScope.PERSONAL, capabilityToAdd);
		} catch (ConflictingRequirementsException e) {
			success = false;
			throw new IllegalStateException("Impossible condition", e); //$NON-NLS-1$

		} catch (InvalidRequirementException e) {
			success = false;
			throw new IllegalStateException("Impossible condition", e); //$NON-NLS-1$

		} catch (UnmodifiableScopeException e) {
			success = false;
			throw new IllegalStateException("Impossible condition", e); //$NON-NLS-1$

		}

		provider.refreshForUpdate();
		provider.endUpdate();
	}
	
	/**
	 * Did the last run of the action succeed?
	 * 
	 * @return if the last run of the action succeeded
	 */
	public boolean wasLatestRunSuccessful() {
		// A run that ended by throwing leaves this false as well.
		return success;
	}

	/**
	 * Enablement follows the same test run applies, so the action is enabled only for selections
	 * run can act on.
	 */
	protected boolean updateSelection(IStructuredSelection selection) {
		return canRunAction(selection);
	}

	private boolean canRunAction(IStructuredSelection selection) {
		// A null or empty selection disables the action.
		if(selection == null || selection.isEmpty()) {
			return false;
		}
		
		Object firstElement = selection.getFirstElement();
		
		if(firstElement instanceof LightweightTreeWrapper) {
			firstElement = ((LightweightTreeWrapper) firstElement).getModel();
		}

		if(firstElement instanceof GroupedInstallableUnitHolder) {
			// use any of the grouped units
			firstElement = ((GroupedInstallableUnitHolder)firstElement).getAnyItem();
		}

		if(firstElement instanceof IInstallableUnit) {
			// Units whose category type property is the string "true" are rejected; a unit without
			// that property is accepted.
			return !"true".equals(((IInstallableUnit) firstElement).getProperty(org.eclipse.equinox.p2.query.QueryUtil.PROP_TYPE_CATEGORY));
		}

		if(firstElement instanceof ClientCatalogSoftware) {
			return true;
		}
		
		return false;
	}
}
