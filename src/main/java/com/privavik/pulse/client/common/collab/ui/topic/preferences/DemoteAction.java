/*
 * Moves selected preference nodes from the shared section into the personal preferences. For each
 * node it looks for a node at the same absolute path in the personal root, and if there is one it
 * asks the user to merge, replace or skip. When no personal root existed, one is created here,
 * serialized into a new workspace-settings requirement and added to the blueprint under PERSONAL
 * scope; otherwise the part persists its preferences. The action is enabled only while the
 * blueprint exposes the shared scope, and only for a non-empty selection of one class whose first
 * element is an exported preference node outside the personal section.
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
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;

public class DemoteAction extends AbstractPreferencesAction {


	public DemoteAction(PreferencesCollaborationSectionPart part) {
		super("Demote...", part);
		this.setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Downarrow12.png"));
	}

	/**
	 * All six checked failure types go to genericErrorHandle; unchecked exceptions still
	 * propagate.
	 */
	@Override
	public void run() {
		try {
			process();
		} catch (CoreException e) {
			genericErrorHandle(e);
		} catch (UnsupportedEncodingException e) {
			genericErrorHandle(e);
		} catch (BackingStoreException e) {
			genericErrorHandle(e);
		} catch (ConflictingRequirementsException e) {
			genericErrorHandle(e);
		} catch (InvalidRequirementException e) {
			genericErrorHandle(e);
		} catch (UnmodifiableScopeException e) {
			genericErrorHandle(e);
		}
	}

	private void process() throws BackingStoreException, CoreException,
			UnsupportedEncodingException, ConflictingRequirementsException,
			InvalidRequirementException, UnmodifiableScopeException {
		IEclipsePreferences nodeToMove;
		IStructuredSelection selection = getStructuredSelection();
		IExportedPreferences personalPrefs = getSectionPart()
				.getPersonalPrefs();

		// Records whether the personal root was created here, which chooses how the result is
		// saved at the end.
		boolean newPersonal = (personalPrefs == null);
		if (newPersonal) {
			personalPrefs = EclipsePreferencesToolkit.newRoot();
		}

		for (Iterator i = selection.iterator(); i.hasNext();) {
			// Starts at 0, so a node with no personal counterpart is merged without asking the
			// user.
			int choice = 0;
			// Every element is cast, but updateSelection only checked the type of the first.
			nodeToMove = (IEclipsePreferences) i.next();
			boolean existsInPersonal = false;
			if (personalPrefs.nodeExists(nodeToMove.absolutePath()))
				existsInPersonal = true;
			if (existsInPersonal) {
				Shell shell = getShell();
				String title = "Property set already exists";
				String message = MessageFormat.format(
						"The property set {0} already exists in the Personal scope, what would you like to do?",
						nodeToMove.absolutePath());
				MessageDialog dialogue = new MessageDialog(shell, title, null, message,
						MessageDialog.QUESTION, new String[] { "Merge",
								"Replace", "Cancel" }, 0);
				// open returns the button index, 0 for Merge, 1 for Replace and 2 for Cancel; any
				// other value, Cancel included, reaches the default branch.
				choice = dialogue.open();
			}
			switch (choice) {
			case 0: { // merge
				// The node is merged into the personal root before it is removed from its source,
				// so it ends up in exactly one scope; reversing the two steps would lose its data.
				EclipsePreferencesToolkit.merge(personalPrefs, nodeToMove);
				nodeToMove.removeNode();
				break;
			}
			case 1: { // replace
				// Dropping the existing personal node first means nothing from it survives the
				// merge.
				personalPrefs.node(nodeToMove.absolutePath()).removeNode();
				EclipsePreferencesToolkit.merge(personalPrefs, nodeToMove);
				nodeToMove.removeNode();
				break;
			}
			default:
				getLogger().log(
						Level.INFO,
						"Property not demoted: " + nodeToMove.absolutePath()); //$NON-NLS-1$
				// no need for cancel case since dialogue only appears if we are
				// overwriting
			}
		}

		// A new root has no stored form yet, so it is flushed, serialized and wrapped as a
		// WORKSPACESETTINGS requirement with the current time and an empty file name.
		if (newPersonal) {
			ClientBlueprintWorkspaceConfiguration wsSettings = new ClientBlueprintWorkspaceConfiguration();
			personalPrefs.flush();
			wsSettings.setDate(System.currentTimeMillis());
			wsSettings.setFileName("");
			wsSettings.setType(SystemConfigurationType.WORKSPACESETTINGS);
			wsSettings.setData(EclipsePreferencesToolkit
					.toData(personalPrefs));
			// The shared requirement is re-serialized because the demoted nodes were just removed
			// from the shared preferences.
			getSectionPart().getSharedRequirement().setData(EclipsePreferencesToolkit.toData(getSectionPart().getSharedPrefs()));
			getSectionPart().getBlueprint().addRequirement(
					ClientBlueprintRequirementScope.PERSONAL, wsSettings);
		} else { // persist changes if not new
			getSectionPart().persistPrefs();
		}

	}

	/**
	 * Checks run from cheapest to most specific, and the first failure disables the action.
	 */
	protected boolean updateSelection(IStructuredSelection selection) {
		if (selection == null || selection.isEmpty())
			return false;
		if (!getSectionPart().getBlueprint().isSharedScopeExposed())
			return false;
		if (!isSelectedItemsSameClass(selection))
			return false;

		if (getSectionPart().getDataViewComposite() != null
				&& getSectionPart().getDataViewComposite() instanceof AdvancedPrefsViewComposite) {
			List<TitledViewer> viewers = ((AdvancedPrefsViewComposite) getSectionPart()
					.getDataViewComposite()).getSections();
			// Only the personal section is scanned; if the first element descends from its input,
			// the node is already personal and demote is refused.
			for (TitledViewer viewer : viewers) {
				if (!AdvancedPrefsViewComposite.TITLE_PERSONAL.equals(viewer
						.getTitle()) || viewer.getInput() == null)
					continue;
				Object input = viewer.getInput();
				if (viewer.getContentProvider() instanceof ITreeContentProvider) {
					ITreeContentProvider contentProvider = (ITreeContentProvider) viewer
							.getContentProvider();
					Object element = selection.getFirstElement();
					Object parent = null;
					while ((parent = contentProvider.getParent(element)) != null) {
						if (parent == input) {
							return false;
						}
						element = parent;
					}
				}
			}
		}
		
		if (!(selection.getFirstElement() instanceof IExportedPreferences)) {
			return false;
		}

		return true;
	}

	/**
	 * Logs at SEVERE only; this method shows the user no dialog.
	 */
	protected void genericErrorHandle(Throwable t) {
		getLogger().log(Level.SEVERE,
				"An error occurred while trying to demote properties.", t); //$NON-NLS-1$
	}
	
}
