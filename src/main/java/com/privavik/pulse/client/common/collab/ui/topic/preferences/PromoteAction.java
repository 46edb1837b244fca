/*
 * Moves the selected preference nodes into the shared scope of a blueprint. For each node whose
 * path already exists in the shared tree, the user picks Merge, Replace or Cancel; a merged or
 * replaced node is then removed from where it was. When the section has no shared preferences yet,
 * a new root is built and, after the loop, added to the blueprint as a new shared
 * workspace-settings requirement; otherwise the section persists its preferences. The action is
 * enabled only for a uniform selection of exported preferences that is not already under the
 * shared table's input.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewer;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.osgi.service.prefs.BackingStoreException;

public class PromoteAction extends AbstractPreferencesAction {
	
	public PromoteAction(PreferencesCollaborationSectionPart sectionPart) {
		super("Promote...", sectionPart);
		setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Uparrow12.png"));
	}

	/**
	 * Every failure, checked or runtime, is only logged; nodes handled before the failure stay
	 * moved.
	 */
	public void run() {
		try {
			process();
		} catch (Throwable t) {
			genericErrorHandle(t);
		}
	}

	private void process() throws BackingStoreException, CoreException,
			UnsupportedEncodingException, ConflictingRequirementsException,
			InvalidRequirementException, UnmodifiableScopeException {

		IStructuredSelection selection = getStructuredSelection();
		IExportedPreferences sharedPreferences = getSectionPart().getSharedPrefs();
		// True when the section has no shared set yet; the same flag later chooses between
		// creating a requirement and persisting.
		boolean shared =  (sharedPreferences == null);
		if (shared) {
			sharedPreferences = EclipsePreferencesToolkit.newRoot();
		}
		for (IEclipsePreferences node: (List<IEclipsePreferences>)selection.toList()) {
			// button index: 0 = Merge, 1 = Replace, 2 = Cancel
			int sel = MessageDialog.OK;
			if (sharedPreferences.nodeExists(node.absolutePath())) {
				String title = "Property set already exists";
				String message = MessageFormat.format("The property set {0} already exists in the Shared scope, what would you like to do?",
						node.absolutePath());
				MessageDialog confirmDialog = new MessageDialog(getShell(), title, null, message, MessageDialog.QUESTION, new String[] {"Merge", "Replace", "Cancel"}, 0);
				sel = confirmDialog.open();
			}
			switch(sel) {
				// MessageDialog.OK is 0, the index of the Merge button.
				case MessageDialog.OK:
					EclipsePreferencesToolkit.merge(sharedPreferences, node);
					node.removeNode();
					break;
				// MessageDialog.CANCEL is 1, the index of the Replace button, so the existing
				// shared node at that path is deleted before the merge.
				case MessageDialog.CANCEL:
					String folderPath = node.absolutePath();
						sharedPreferences.node(folderPath).removeNode(); //delete node eclipse preferences with the same name
						EclipsePreferencesToolkit.merge(sharedPreferences, node);
						node.removeNode();
					break;
				// Index 2, the Cancel button, or any other return code leaves the node where it
				// is.
				default:
					getLogger().log(Level.INFO, "Property not demoted: " + node.absolutePath()); // cancel - in case of props with the same name (path) - skip it
					break;
			}
		}
		if (shared == true) {
			ClientBlueprintWorkspaceConfiguration sharedConfiguration = new ClientBlueprintWorkspaceConfiguration();
			// The new root is flushed before it is serialised into the requirement.
			sharedPreferences.flush();
			sharedConfiguration.setDate(System.currentTimeMillis());
			sharedConfiguration.setFileName("");
			sharedConfiguration.setType(SystemConfigurationType.WORKSPACESETTINGS);
			sharedConfiguration.setData(EclipsePreferencesToolkit.toData(sharedPreferences));
			// Re-serialises the section's personal preferences into the personal requirement
			// before the new shared requirement is added.
			getSectionPart().getPersonalRequirement().setData(EclipsePreferencesToolkit.toData(getSectionPart().getPersonalPrefs()));
			getSectionPart().getBlueprint().addRequirement(ClientBlueprintRequirementScope.SHARED,
					sharedConfiguration);
		} else {
			getSectionPart().persistPrefs();
		}
	}

	/**
	 * Enabled only for a non-empty, same-class selection, an exposed shared scope, and a first
	 * element that is an exported root not already below the Shared table's input.
	 */
	protected boolean updateSelection(IStructuredSelection selection) {
		// check for empty and null
		if (selection == null || selection.isEmpty()) {
			return false;
		}
		
		// check multiple selection is same class
		boolean allSameClass = isSelectedItemsSameClass(selection);
		if (!allSameClass)return false;
		
		// check that the shared scope is exposed
		if (!getSectionPart().getBlueprint().isSharedScopeExposed())
			return false;
		
		// if viewing this will be on Shared table
		if (getSectionPart().getDataViewComposite() != null && 
				getSectionPart().getDataViewComposite() instanceof AdvancedPrefsViewComposite) {
		
				AdvancedPrefsViewComposite composite = (AdvancedPrefsViewComposite) getSectionPart().getDataViewComposite();
				List<TitledViewer> viewers = (List<TitledViewer>) (List) composite.getSections();
				for (TitledViewer viewer: viewers) {
					// The shared section is found by its title string and only counts once it has
					// an input.
					if ("Managed: Shared".equals(viewer.getTitle()) && viewer.getInput() != null) {
						Object sharedData = viewer.getInput();
						if (viewer.getContentProvider() instanceof ITreeContentProvider) {
							// check for shared keys
							ITreeContentProvider provider = (ITreeContentProvider) viewer.getContentProvider();
							Object first = selection.getFirstElement();
							Object parent = null;
							// Walks up from the first selected element; meeting the shared input
							// at any level disables the action. The loop ends when getParent
							// returns null.
							do {
								parent = provider.getParent(first);
								if (parent == sharedData) {
									return false;
								}
								first = parent;
							}
							while (parent != null);
						}
					}
				}
			}
			Object first = selection.getFirstElement();
			// Only the first element's type is checked; the same-class check above extends it to
			// the rest of the selection.
			if (first instanceof IExportedPreferences) {
				return true;
			}
		return false;
	}
	
	/**
	 * Logs only; the user sees no dialog.
	 */
	protected void genericErrorHandle(Throwable e) {
		getLogger().log(Level.SEVERE, "An error occurred while trying to promote properties.", e);
	}

}
