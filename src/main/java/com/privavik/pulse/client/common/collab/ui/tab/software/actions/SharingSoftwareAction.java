/*
 * Moves the selected blueprint requirement from a source scope to a target scope. Subclasses
 * supply the two scopes and say whether the move is a promote or a demote. Enablement and run both
 * go through canRunAction, so they accept the same selections. run works out everything first:
 * which update-site changes a capability needs, and the user's answers about included optional and
 * implied software. It then applies all changes between provider.beginUpdate and endUpdate, and
 * refreshForUpdate runs even when a step throws. parentSoftware is set from outside and decides
 * whether a related-software selection can be moved.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.actions;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.DemoteImpliedFormDialog;
import com.privavik.pulse.client.common.collab.ui.tab.software.DemoteRelatedFormDialog;
import com.privavik.pulse.client.common.collab.ui.tab.software.PromoteImpliedFormDialog;
import com.privavik.pulse.client.common.collab.ui.tab.software.PromoteRelatedFormDialog;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.LazyBlueprintRequirementsService;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintCatalogSoftwareRequiredCapability;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.launcher.UpdateSiteCacheServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.net.URI;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public abstract class SharingSoftwareAction extends BaseSelectionListenerAction {

	private IUpdatingBlueprintModelProvider provider;
	/**
	 * Parent of the selected item, set through setParentSoftware. A ClientBlueprintRelatedSoftware
	 * selection is only runnable when this is non-null and its scope is SHARED.
	 */
	private LazyBlueprintRequiredSoftware parentSoftware;

	public SharingSoftwareAction(String text,
			IUpdatingBlueprintModelProvider provider) {
		super(text);
		this.provider = provider;
	}

	/**
	 * Rechecks the selection, so run does nothing for any selection that canRunAction rejects,
	 * such as an empty one.
	 */
	public void run() {
		final IStructuredSelection selection = getStructuredSelection();
		if (!canRunAction(selection))
			return;

		final Object selectedObject = selection.getFirstElement();
		ClientBlueprintRequirement req = getRequirement(selectedObject);

		LazyBlueprint blueprint = provider.getModelBlueprint();

		boolean needSiteAtTarget = false;
		boolean needRemoveFromSource = false;
		URI uri = null;
		// needSiteAtTarget is true when the target has no requirement for the capability's
		// update-site URI yet. needRemoveFromSource is true when no other capability in the source
		// names that URI. Passing req as the excluded capability keeps the moving capability from
		// counting as a user of its own site.
		if (req instanceof ClientBlueprintRequiredCapability) {
			ClientBlueprintRequiredCapability crc = (ClientBlueprintRequiredCapability) req;
			uri = crc.getUpdateSiteURI();
			if (uri != null) {
				needSiteAtTarget = !LazyBlueprintRequirementsService
						.containsUpdateSiteRequirementAtScope(uri, blueprint,
								getTargetScope());
				needRemoveFromSource = !isSiteStillInUse(uri,
						(ClientBlueprintRequiredCapability) req,
						getSourceScope());
			}
		}
		// the requirement is always removed from the source scope, unless
		// it is an update site still used there
		boolean removeSharedSite = true;
		// For an update-site selection the site is always cloned into the target, but it stays at
		// the source while any capability there still names its URI.
		if (req instanceof ClientBlueprintUpdateSite) {
			removeSharedSite = !isSiteStillInUse(
					((ClientBlueprintUpdateSite) req).getUpdateSiteURI(),
					null, getSourceScope());
		}

		Set<ClientBlueprintRelatedSoftware> relatedSet = null;
		Set<ClientBlueprintRequiredSoftware> impliedSet = null;
		// check if todo with included optional requirements
		if ((Object) req instanceof LazyBlueprintRequiredSoftware) {
			LazyBlueprintRequiredSoftware software = (LazyBlueprintRequiredSoftware) (Object) req;
			// Cancel means different things per direction. For a promote, cancelling still moves
			// the selection but leaves the related software behind. For a demote, the set is
			// fetched first, and cancelling aborts the whole action.
			if (software.hasIncludedOptionalSoftware()) {
				if (isPromote()) {
					Shell shell = CommonCollabUIActivator.getDefault()
							.getWorkbench().getActiveWorkbenchWindow()
							.getShell();
					if (new PromoteRelatedFormDialog(shell, software).open() == Dialog.OK) {
						// process included
						relatedSet = software.getIncludedOptionalRequirements();
					}
				} else if (isDemote()) {
					relatedSet = software.getIncludedOptionalRequirements();
					Shell shell = CommonCollabUIActivator.getDefault()
							.getWorkbench().getActiveWorkbenchWindow()
							.getShell();
					if (new DemoteRelatedFormDialog(shell, software).open() != Dialog.OK)
						return;
				}
			}
			// The reverse of the related case applies here. Cancelling a promote aborts
			// everything. Cancelling a demote still moves the selection, but leaves the implied
			// software in the source scope.
			if (software.hasImpliedSoftware()) {
				if (isPromote()) {
					impliedSet = software.getImpliedRequirements();
					// confirm promote
					Shell shell = CommonCollabUIActivator.getDefault()
							.getWorkbench().getActiveWorkbenchWindow()
							.getShell();
					if (new PromoteImpliedFormDialog(shell, software).open() != Dialog.OK) {
						return;
					}

				} else if (isDemote()) {
					// confirm demote
					Shell shell = CommonCollabUIActivator.getDefault()
							.getWorkbench().getActiveWorkbenchWindow()
							.getShell();
					if (new DemoteImpliedFormDialog(shell, software).open() == Dialog.OK) {
						// process later
						impliedSet = software.getImpliedRequirements();
					}
				}
			}
		}

		// Every change below happens inside this begin/end pair. The finally block ends the update
		// and refreshes even when an exception escapes.
		provider.beginUpdate();
		try {
			// The site requirement is looked up in the source scope, and its alias and URI are
			// registered with UpdateSiteCacheServices. A fresh copy with metadata and artifacts
			// enabled is then added to the target, ahead of the capability clone.
			if (needSiteAtTarget) {
				ClientBlueprintUpdateSite siteReq = LazyBlueprintRequirementsService
						.getUpdateSiteRequirementAtScope(uri, blueprint,
								getSourceScope());
				String alias = siteReq.getAlias();
				URI siteUri = siteReq.getUpdateSiteURI();
				UpdateSiteCacheServices.addUpdateSiteToCache(alias, siteUri);
				ClientBlueprintUpdateSite siteClone = new ClientBlueprintUpdateSite();
				siteClone.setAlias(alias);
				siteClone.setUpdateSiteURI(siteUri);
				siteClone.setMetadata(true);
				siteClone.setArtifacts(true);
				blueprint.addRequirement(getTargetScope(), siteClone);
			}
			// A clone goes into the target. The original stays in the source until the removal
			// step below, so for a moment the blueprint holds both.
			ClientBlueprintRequirement cloneRequirement = req.clone();
			blueprint.addRequirement(getTargetScope(), cloneRequirement);

			// A catalog wrapper is repointed to the clone, so it keeps referring to the
			// requirement that now lives in the target scope.
			if (selectedObject instanceof LazyBlueprintCatalogSoftwareRequiredCapability) {
				((LazyBlueprintCatalogSoftwareRequiredCapability) selectedObject)
						.setRequirement(cloneRequirement);
			}

			// add related
			if (relatedSet != null) {
				// Items already in the target scope are skipped; each other item is cloned into
				// the target and its original removed from the source.
				for (ClientBlueprintRelatedSoftware rs : relatedSet) {
					// check if these already exists in TARGET scope
					if (getTargetScope().equals(rs.getScopeIfKnown())) {
						continue;
					}
					// update only those not in target scope already
					ClientBlueprintRequirement cloned = rs.clone();
					// add to target scope
					blueprint.addRequirement(getTargetScope(), cloned);
					// remove original from source scope
					blueprint.removeRequirement(getSourceScope(), rs);
				}
			}

			// add implied
			if (impliedSet != null) {
				// Same handling as the related set: skip items already in the target, otherwise
				// clone to the target and remove from the source.
				for (ClientBlueprintRequiredSoftware rs : impliedSet) {
					// check if these already exists in TARGET scope
					if (getTargetScope().equals(rs.getScopeIfKnown())) {
						continue;
					}
					// update only those not in target scope already
					ClientBlueprintRequirement cloned = rs.clone();
					// add to target scope
					blueprint.addRequirement(getTargetScope(), cloned);
					// remove original from source scope
					blueprint.removeRequirement(getSourceScope(), rs);
				}
			}

			if (removeSharedSite) {
				blueprint.removeRequirement(getSourceScope(), req);
			}

			// The site is looked up again at the source and removed only after the capability has
			// moved, and only when no other source capability named its URI.
			if (needRemoveFromSource) {
				// locate requirement
				ClientBlueprintRequirement siteReq = LazyBlueprintRequirementsService
						.getUpdateSiteRequirementAtScope(uri, blueprint,
								getSourceScope());

				blueprint.removeRequirement(getSourceScope(), siteReq);
			}

		} catch (ConflictingRequirementsException cre) {
			// Add and remove failures turn into unchecked IllegalStateException, which still
			// passes through the finally block.
			throw new IllegalStateException("Impossible condition", cre);
		} catch (InvalidRequirementException ire) {
			throw new IllegalStateException("Impossible condition", ire);
		} catch (UnmodifiableScopeException use) {
			throw new IllegalStateException("Impossible condition", use);
		} finally {
			provider.endUpdate();
			provider.refreshForUpdate();
		}
	}

	/**
	 * Subclasses override one of these two. With both false, no dialogs appear, included optional
	 * and implied software are not moved, and canRunAction skips the demote-only update-site
	 * check.
	 */
	protected boolean isDemote() {
		return false;
	}

	protected boolean isPromote() {
		return false;
	}

	/**
	 * Scans every requirement in sourceScope for a capability, other than from, whose update-site
	 * URI equals siteUri. A null from scans them all. siteUri must be non-null because equals is
	 * called on it.
	 */
	private boolean isSiteStillInUse(URI siteUri,
			ClientBlueprintRequiredCapability from,
			ClientBlueprintRequirementScope sourceScope) {
		SortedSet<ClientBlueprintRequirement> sourceReqs = provider
				.getModelBlueprint().getRequirementsByScope(sourceScope);
		boolean siteStillInUse = false;
		for (ClientBlueprintRequirement scanreq : sourceReqs) {
			if (!(scanreq instanceof ClientBlueprintRequiredCapability))
				continue;
			ClientBlueprintRequiredCapability crc = (ClientBlueprintRequiredCapability) scanreq;
			if ((from != null && from.equals(crc)))
				continue;
			if (siteUri.equals(crc.getUpdateSiteURI())) {
				siteStillInUse = true;
				break;
			}
		}
		return siteStillInUse;
	}

	protected abstract ClientBlueprintRequirementScope getSourceScope();

	protected abstract ClientBlueprintRequirementScope getTargetScope();

	protected boolean updateSelection(IStructuredSelection sel) {
		return canRunAction(sel);
	}

	/**
	 * Takes a requirement as is, or unwraps a catalog capability wrapper. Any other element yields
	 * null, and canRunAction then returns false.
	 */
	private ClientBlueprintRequirement getRequirement(Object obj) {
		if (obj instanceof ClientBlueprintRequirement)
			return (ClientBlueprintRequirement) obj;
		else if (obj instanceof LazyBlueprintCatalogSoftwareRequiredCapability)
			return ((LazyBlueprintCatalogSoftwareRequiredCapability) obj)
					.getRequirement();
		return null;
	}

	/**
	 * Shared-scope exposure is checked before the selection itself. Both scopes must also be
	 * modifiable. In the end, the selected requirement must currently sit in the source scope.
	 */
	private boolean canRunAction(IStructuredSelection sel) {

		if (!provider.getModelBlueprint().isSharedScopeExposed())
			return false;

		if (sel == null || sel.isEmpty())
			return false;

		final ClientBlueprintRequirement requirement = getRequirement(sel
				.getFirstElement());
		if (requirement == null)
			return false;

		if (requirement instanceof ClientBlueprintRelatedSoftware) {
			if (parentSoftware == null)
				return false;
			if (ClientBlueprintRequirementScope.SHARED
					.equals(parentSoftware.getScopeIfKnown()) == false)
				return false;
		}

		final SortedSet<ClientBlueprintRequirementScope> unModifyableScopes = provider
				.getModelBlueprint().getUnmodifiableScopes();
		if (unModifyableScopes.contains(getTargetScope())
				|| unModifyableScopes.contains(getSourceScope())) {
			return false;
		}

		if (requirement instanceof ClientBlueprintUpdateSite) {
			// check if the site is no longer used by other requirements
			ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) requirement;
			// A demoted update site also needs no remaining capability in the source that uses it.
			// A promoted site gets only the scope check at the end.
			if (isDemote()) {
				if (!getSourceScope().equals(requirement.getScopeIfKnown()))
					return false;
				return !isSiteStillInUse(site.getUpdateSiteURI(), null,
						getSourceScope());
			}
		}
		return getSourceScope().equals(requirement.getScopeIfKnown());
	}

	public void setParentSoftware(LazyBlueprintRequiredSoftware parentSoftware) {
		this.parentSoftware = parentSoftware;
	}

}
