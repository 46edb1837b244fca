/*
 * Removes the selected blueprint requirement after confirmation, together with the requirements it
 * drags along. For a required-software entry these are related-software entries sharing its
 * catalog software ID (collected only when it has optional software) plus its implied parents.
 * canRunAction decides both enablement and whether run proceeds, a busy profile blocks removal,
 * and the final removal is wrapped in the provider's begin, refresh and end update calls. The
 * success flag records the outcome of the latest run for callers that invoke run directly.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.actions;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.RemoveImpliedParentsFormDialog;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.LazyBlueprintRequirementsService;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class RemoveSoftwareAction extends BaseSelectionListenerAction {

    private IUpdatingBlueprintModelProvider provider;
    /**
     * Reset to true at the start of each run and cleared on every early exit, so it reflects only
     * the latest run.
     */
    private boolean success = true;

    public RemoveSoftwareAction(
                                  IUpdatingBlueprintModelProvider blueprintModelProvider) {
        super( "Remove" );
        this.provider = blueprintModelProvider;
        setImageDescriptor( CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Cancel12.png") );
    }

    public void run() {
        success = true; // hope for the best
        
        IStructuredSelection selection = getStructuredSelection();
        // Checked again at run time because the blueprint may have changed since enablement was
        // last computed.
        if( !canRunAction( selection ) ) {
            success = false;
            return;
        }
        
        LazyBlueprint originalBlueprint = provider.getModelBlueprint();
        // A profile with changes in flight is not modified; the user is warned and the run counts
        // as unsuccessful.
        if( originalBlueprint.getTransientContext().isBusy() ) {
                MessageDialog.openWarning(
                                CommonCollabUIActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), 
                                "Profile Being Updated", 
                                MessageFormat.format( "The {0} profile is currently being updated; please wait until the profile changes are complete before removing this software.", 
                                                originalBlueprint.getBranding().getTitle() ) );
                success = false;
                return;
        }
                
        ClientBlueprintRequirement requirement = 
                        (ClientBlueprintRequirement)selection.getFirstElement();
        
        // Collects everything to remove in one list so that a single removeRequirements call
        // handles them all.
        List<ClientBlueprintRequirement> allImpliedRequirementsToRemove = new ArrayList<ClientBlueprintRequirement>();
        // Holds the implied parents, not the optional software; it stays empty for non-software
        // requirements, which selects the simple yes/no prompt later.
        Set<LazyBlueprintRequiredSoftware> optionalSoftware = new HashSet<LazyBlueprintRequiredSoftware>();
        
        if( requirement instanceof LazyBlueprintRequiredSoftware ){
            // Removing software, check for related software that should be deleted as well
            LazyBlueprintRequiredSoftware software = (LazyBlueprintRequiredSoftware)requirement;
            
            if( software.hasOptionalSoftware() ){
                // The double cast through the raw type lets the related-software set be iterated
                // as plain requirements; it is unchecked.
                SortedSet<ClientBlueprintRequirement> related = (SortedSet<ClientBlueprintRequirement>) (SortedSet)
                        LazyBlueprintRequirementsService.getRelatedSoftwareRequirements( provider.getModelBlueprint() );
                
                for( ClientBlueprintRequirement r : related ){
                    if( r instanceof ClientBlueprintRelatedSoftware ){
                        ClientBlueprintRelatedSoftware rel = (ClientBlueprintRelatedSoftware)r;
                        // Related entries are matched by catalog software ID; for example, entries
                        // with ID 7 are removed along with software whose ID is 7.
                        if( rel.getCatalogSoftwareID() == software.getCatalogSoftwareID() ){
                            allImpliedRequirementsToRemove.add( rel );
                        }
                    }
                }
            }
            
            // Removing software also removes any implied parents as well
            optionalSoftware = software.getImpliedParentRequirements();
            if( !optionalSoftware.isEmpty() ) {
                    allImpliedRequirementsToRemove.addAll( optionalSoftware );
            }
        }
        
        // The selected requirement is always added last, after any related entries and implied
        // parents.
        allImpliedRequirementsToRemove.add( requirement );
        
        // Only the implied parents are shown to the user; related-software entries are removed
        // without being listed.
        if( !promptForRemove( getRequirementTitle( requirement ), optionalSoftware ) ) {
                success = false;
                return;
        }
        
        removeAllRequirements( originalBlueprint, allImpliedRequirementsToRemove );
    }

    private boolean promptForRemove( final String title, final Set<LazyBlueprintRequiredSoftware> optionalSoftware ) {
            Shell activeShell = CommonCollabUIActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
            
            // With implied parents the form dialog lists them and only its OK button confirms;
            // otherwise a plain question dialog asks about the single title.
            if( !optionalSoftware.isEmpty() ) {
                    RemoveImpliedParentsFormDialog removeDialog = new RemoveImpliedParentsFormDialog( activeShell, title, optionalSoftware );
                    return removeDialog.open() == IDialogConstants.OK_ID;
                    
            } else {
                    return MessageDialog.openQuestion(
                                    activeShell, 
                                    "Remove " + title, 
                                    "Are you sure you want to remove " + title + "?" );
            }
    }
    
    /**
     * Brackets the removal with beginUpdate and endUpdate so the provider can defer reacting until
     * the whole list is gone.
     */
    private void removeAllRequirements( LazyBlueprint originalBlueprint, List<ClientBlueprintRequirement> requirements ){
        provider.beginUpdate();
        try {
            originalBlueprint.removeRequirements( requirements );
        } catch (UnmodifiableScopeException e) {
            success = false;
            // canRunAction already required the selected requirement's scope to be modifiable, so
            // this exception is raised as a state error rather than reported to the user.
            throw new IllegalStateException("Impossible condition", e);
        }
        // Refreshes before endUpdate so the model is current when the update bracket closes.
        provider.refreshForUpdate();
        provider.endUpdate();
    }

    private String getRequirementTitle(ClientBlueprintRequirement requirement) {
        if( requirement instanceof ClientBlueprintRequiredCapability ) {
                return ((ClientBlueprintRequiredCapability)requirement).getName();
                
        } else if( requirement instanceof ClientBlueprintUpdateSite ) {
                return ((ClientBlueprintUpdateSite)requirement).getAlias();
                
        } else if( requirement instanceof LazyBlueprintRequiredSoftware ) {
                return ((LazyBlueprintRequiredSoftware)requirement).getTitle();
                
        }
        
        // Requirement types not listed above get this placeholder in the dialog title and text.
        return "unknown";
    }
    
    /**
     * Inform callers if the last invocation of the <code>run()</code> method
     * completed successfully. This method should be used after a call to <code>run()</code>
     * to determine if the operation was cancelled or if it completed successfully.
     * @return True if the last invocation of the <code>run()</code> method completed
     *         successfully
     */
    public boolean wasLatestRunSuccessful() {
            return success;
    }

    @Override
    protected boolean updateSelection( IStructuredSelection selection ) {
        // Enablement uses the same test as run, so the action is enabled exactly when run would
        // proceed past its first check.
        return canRunAction( selection );
    }

    /**
     * Rejects an empty selection, a first element that is not a requirement, an unknown scope, the
     * BASE scope and any scope the blueprint reports as unmodifiable.
     */
    private boolean canRunAction( IStructuredSelection selection ) {
        if( selection == null || selection.isEmpty() ) return false;
        
        Object selected = selection.getFirstElement();
        if( !( selected instanceof ClientBlueprintRequirement ) ) return false;
        ClientBlueprintRequirement requirement = (ClientBlueprintRequirement)selected;
        
        ClientBlueprintRequirementScope scope = requirement.getScopeIfKnown();
        
        // not fully initialized
        if( scope == null ) return false;
        
        // can't modify the original base requirements
        if( ClientBlueprintRequirementScope.BASE.equals( scope ) ) return false;
        
        // if read-only or scope can't be modified, then we can't run this
        if( !provider.getModelBlueprint().isScopeModifiable( scope ) ) return false;
        
        // Stays true for every requirement type except an update site that some capability in the
        // same scope still uses.
        boolean result = true;
        
        // update sites are only removable if no capabilities from that
        // update-site are in the same scope
        if( requirement instanceof ClientBlueprintUpdateSite ) {
            ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite)requirement;
            // Only requirements in the update site's own scope are checked, so a capability from
            // that site in another scope does not block removal.
            SortedSet<ClientBlueprintRequirement> scopedRequirements = (SortedSet<ClientBlueprintRequirement>) (SortedSet)
                provider.getModelBlueprint().getRequirementsByScope( scope );
            for (ClientBlueprintRequirement scopedReq : scopedRequirements) {
                if( scopedReq instanceof ClientBlueprintRequiredCapability ) {
                    ClientBlueprintRequiredCapability capReq = (ClientBlueprintRequiredCapability)scopedReq;
                    // Example: a PERSONAL update site whose URI matches a PERSONAL capability's
                    // update-site URI disables removal until that capability is gone.
                    if( updateSite.getUpdateSiteURI().equals(capReq.getUpdateSiteURI() ) ) {
                        result = false;
                        break;
                    }
                }
            }
        }
        
        return result; 
    }

}
