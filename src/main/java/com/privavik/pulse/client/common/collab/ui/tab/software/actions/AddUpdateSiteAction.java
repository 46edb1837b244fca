/*
 * Lets the user name a new update site by alias and URI and adds it to the blueprint as a
 * personal-scope requirement. run refuses while the blueprint is busy, opens NewUpdateSiteDialog,
 * and on OK clears the optional filter, caches the site and adds the requirement between the
 * provider's beginUpdate and refreshForUpdate and endUpdate. Cancelling the dialog changes
 * nothing.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.actions;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.dialogs.NewUpdateSiteDialog;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.launcher.UpdateSiteCacheServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.net.URI;
import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Action to add update site requirements
 */
public class AddUpdateSiteAction extends Action {
	private IUpdatingBlueprintModelProvider provider;
	/**
	 * Optional; when null the filter step is skipped.
	 */
	private IFilterAware filterAware;

	public AddUpdateSiteAction(IUpdatingBlueprintModelProvider provider,
			IFilterAware filterAware) {
		super("Add Update Site...", CommonCollabUIActivator.
				getImageDescriptor("/icons/actions16/add-updatesite12.png"));
		this.provider = provider;
		this.filterAware = filterAware;
	}

	public void run() {
		LazyBlueprint blueprint = provider.getModelBlueprint();

		Shell shell = CommonCollabUIActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		// While the profile is being updated the dialog is not opened at all.
		if(blueprint.getTransientContext().isBusy()) {
			MessageDialog.openWarning(shell, "Profile Being Updated", 
					MessageFormat.format("The {0} profile is currently being updated; please wait until the " +
							"profile changes are complete before adding an update site.", 
							blueprint.getBranding().getTitle()));
			return;
		}
		
		// open a dialog to get a name and URL
		NewUpdateSiteDialog dialog = new NewUpdateSiteDialog(shell, blueprint);
		// Only OK continues; cancel leaves the filter, cache and blueprint as they were.
		if (dialog.open() == Window.OK) {

			// clear the filter
			if (filterAware != null) {
				filterAware.clearFilter();
			}

			String alias = dialog.getUpdateSiteAlias();
			URI uri = dialog.getUpdateSiteURI();

			// The site is cached before the requirement is added, with the same alias and URI.
			UpdateSiteCacheServices.addUpdateSiteToCache(alias, uri);

			ClientBlueprintUpdateSite updateSiteToAdd = new ClientBlueprintUpdateSite();
			updateSiteToAdd.setAlias(alias);
			updateSiteToAdd.setUpdateSiteURI(uri);
			// Both metadata and artifacts are fetched from the new site.
			updateSiteToAdd.setMetadata(true);
			updateSiteToAdd.setArtifacts(true);

			// Started only after the dialog is accepted and the requirement is built, so no update
			// bracket is opened for a cancelled add.
			provider.beginUpdate();

			try {
				provider.getModelBlueprint().addRequirement(
						ClientBlueprintRequirementScope.PERSONAL, updateSiteToAdd);
			} catch (ConflictingRequirementsException e) {
				// The checked exceptions from addRequirement are rethrown unchecked; this class
				// keeps no success flag, so callers see a failure only as this exception.
				throw new IllegalStateException("Impossible condition", e); //$NON-NLS-1$
				
			} catch (InvalidRequirementException e) {
				throw new IllegalStateException("Impossible condition", e); //$NON-NLS-1$

			} catch (UnmodifiableScopeException e) {
				throw new IllegalStateException("Impossible condition", e); //$NON-NLS-1$
			}

			provider.refreshForUpdate();
			provider.endUpdate();
		}
	}
}
