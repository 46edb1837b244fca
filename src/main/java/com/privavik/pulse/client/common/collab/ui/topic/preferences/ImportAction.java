/*
 * Imports a preferences file chosen by the user into the section part's blueprint as a requirement
 * under its default sharing scope. run reads the file into a
 * ClientBlueprintWorkspaceConfiguration, and validateAndImportRequirement then either adds it as a
 * new requirement or, when a configuration is already shared, merges it into or replaces that
 * configuration and notifies the blueprint. A merge parses both texts into exported preference
 * trees, copies the imported values over the existing ones, and re-exports the result as text.
 * Read and import failures are logged and shown in an error dialog.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Toolbar action, labelled "Import", that works on the blueprint of the section part it was given
 * rather than on any viewer selection.
 */
public class ImportAction extends AbstractPreferencesAction {

	public ImportAction(PreferencesCollaborationSectionPart preferencesSectionPart) {
		super("Import", preferencesSectionPart);
		setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/import12.png"));
	}

	/**
	 * Runs on the UI thread, because Display.getCurrent() must return a display for the shell
	 * lookup to succeed.
	 */
	public void run() {
		Shell parent = Display.getCurrent().getActiveShell();		
		FileDialog fd = new FileDialog(parent);
		fd.setText("Import Properties File");
		String file = fd.open();
		// FileDialog.open returns null when the user cancels, so nothing is read or changed.
		if (file==null){
			return;
		}
		File ioFile = new File(file);

		ClientBlueprintWorkspaceConfiguration conf;
		if (ioFile.isDirectory()) {
			MessageDialog.openError(parent, "Error", "Invalid file selected");
			return;
		}
		
		// Each of the three read failures logs the cause and shows a dialog, then returns before
		// the blueprint is touched.
		try {
			conf = EclipsePreferencesToolkit.getPreferencesFromFile(ioFile);
		} catch (FileNotFoundException e1) {
			Logger.getLogger(ImportAction.class.getName()).log(Level.WARNING,
					"File not found " + ioFile, e1);
			MessageDialog.openError(parent, "File Not Found",
					"Could not locate the file you requested: " + e1.getMessage());
			return;
		} catch (CoreException e1) {
			Logger.getLogger(ImportAction.class.getName()).log(Level.SEVERE,
					"Unable to get properties from inputstream", e1);
			MessageDialog
					.openError(parent, "Error Importing Properties",
							"An error occurred while importing properties: \n" + e1.getMessage());
			return;
		} catch (IllegalArgumentException e1) {
			Logger.getLogger(ImportAction.class.getName()).log(Level.SEVERE,
					"Invalid properties file format", e1);
			MessageDialog
			.openError(parent, "Error Importing Properties",
					"An error occurred while importing properties: \n" + e1.getMessage());
			return;
		}
		
		// Failures from here on are logged and, like the read errors above, shown to the user in
		// a dialog.
		try {
			validateAndImportRequirement(conf);
		} catch (ConflictingRequirementsException e) {
			reportImportFailure(parent, e);
		} catch (InvalidRequirementException e) {
			reportImportFailure(parent, e);
		} catch (UnmodifiableScopeException e) {
			reportImportFailure(parent, e);
		} catch (CoreException e) {
			reportImportFailure(parent, e);
		} catch (BackingStoreException e) {
			reportImportFailure(parent, e);
		} catch (UnsupportedEncodingException e){
			reportImportFailure(parent, e);
		}
	}

	/**
	 * Logs through genericErrorHandle, then shows the exception message to the user.
	 */
	private void reportImportFailure(Shell parent, Exception e) {
		genericErrorHandle(e);
		MessageDialog.openError(parent, "Error Importing Properties",
				"An error occurred while importing properties: \n" + e.getMessage());
	}

	/**
	 * Always false, so a selection change never enables this action.
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		return false;
	}

	/**
	 * Callers must handle every listed checked exception, and run funnels each one into
	 * reportImportFailure.
	 */
	public void validateAndImportRequirement(
			ClientBlueprintWorkspaceConfiguration conf)
			throws ConflictingRequirementsException,
			InvalidRequirementException, UnmodifiableScopeException,
			CoreException, BackingStoreException, UnsupportedEncodingException {
		final LazyBlueprint defaultBp = getSectionPart()
				.getBlueprint();
		final ClientBlueprintRequirementScope sharingScope = getDefaultSharingScope(defaultBp);

		// A null result means nothing is shared yet in this scope, which leads to the plain
		// addRequirement branch at the end.
		ClientBlueprintWorkspaceConfiguration existing = EclipsePreferencesToolkit
				.getCurrentWorkspaceConf(defaultBp, sharingScope);
		if (existing != null) {
			int result = -1;
			String msg = "You already have properties shared, " +
					"would you like to Replace or Merge the new properties set into the existing configuration? " +
					" Merging will give precedence to properties defined in the imported file if a conflict occurs." +
					"  Replacing will remove any existing configuration from the shared setup and only use the values defined in the imported filet.";
			String [] buttons = new String []{
					"Merge", 
					"Replace", 
					"Cancel"};
			MessageDialog dialog = new MessageDialog(getShell(),
					"Replace or Merge Preferences", null, msg,
					MessageDialog.QUESTION, buttons, 0);
			//to bypass asking to replace or merge
			//if there's no conf yet
			if (existing.getData().trim().equalsIgnoreCase(EclipsePreferencesToolkit.getNewRootText())){
				// An existing configuration whose text is only the toolkit's new-root text holds
				// no real values, so Merge is chosen without asking.
				result = 0;
			} else {
				result = dialog.open();
			}
			// The result is the index of the pressed button in the buttons array, so 0 is Merge, 1
			// is Replace and 2 is Cancel.
			switch (result) {
			case 0:// merge
				/*
				 * Manipulate the content of the existing exported preferences
				 * file to place into it the values of the new file provided.
				 */

				IExportedPreferences rootNode = EclipsePreferencesToolkit
						.getExportedPreferences(new ByteArrayInputStream(
								existing.getData().getBytes()));
				// Both texts are parsed into separate trees, so the imported tree is only read and
				// the existing tree receives the changes.
				IExportedPreferences newRootNode = EclipsePreferencesToolkit
						.getExportedPreferences(new ByteArrayInputStream(conf
								.getData().getBytes()));

				/*
				 * Copy all preferences of the new exported preferences into the
				 * current one.
				 */
				newRootNode.accept(new IPreferenceNodeVisitor() {

					// Called for each node of the imported tree and returns true so its children
					// are visited too. For example, if the existing /a holds x=1 and y=2 and the
					// imported /a holds x=5 and z=3, the merged /a holds x=5, y=2 and z=3.
					public boolean visit(IEclipsePreferences node)
							throws BackingStoreException {
						// node() creates the target path when it is missing, so nodes that exist
						// only in the imported file are added.
						Preferences targetNode = rootNode.node(node
								.absolutePath());
						for (String key : node.keys()) {
							// Keys whose value reads back as null are skipped, so put is never
							// given a null value.
							if (node.get(key, null) != null) {
								targetNode.put(key, node.get(key, null));
							}
						}
						return true;
					}
				});

				// The merged tree is flushed before it is cleaned and exported.
				rootNode.flush();

				/*
				 * Export the updated preferences and put them in the
				 * "existing" variable to be used later.
				 */
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				EclipsePreferencesToolkit.cleanNodes(rootNode);
				IStatus status = EclipsePreferencesToolkit.getPreferencesService()
						.exportPreferences(rootNode, baos, null);

				// The merged text is stored only when the export succeeds; any other status leaves
				// the existing configuration unchanged and reports the status message.
				if (Status.OK_STATUS.equals(status)) {
					String mergedData = baos.toString("UTF-8");
					// The merge is stamped with the current time, unlike Replace, which keeps the
					// imported file's date.
					existing.setDate(System.currentTimeMillis());
					existing.setData(mergedData);
					defaultBp.requirementChanged(sharingScope, existing);
				} else {
					MessageDialog.openError(getShell(), "Error ocurred",
							"An error ocurred while merging preferences:\n"
									+ status.getMessage());
					genericErrorHandle(status.getException());
				}
				break;
			// Replace takes the imported data, file name and date as a whole and discards the old
			// values, then notifies the blueprint the same way Merge does.
			case 1:// replace
					/*
					 * Just substitute the existing values with the new one.
					 */
					existing.setData(conf.getData());
					existing.setFileName(conf.getFileName());
					existing.setDate(conf.getDate());
					defaultBp.requirementChanged(sharingScope, existing);
				break;
			case 2:// cancel
				//just return without doing anything				
				break;
			default://Unknown.  Don't do anything though if, by any chance the dialog returns an invalid option
				break;
			}
		} else {
			// Nothing is shared yet, so the imported configuration becomes a new requirement
			// without any dialog.
			defaultBp.addRequirement(sharingScope, conf);
		}
	}

	/**
	 * Logs at SEVERE with a fixed import message, so every import failure logged here carries the
	 * same text.
	 */
	@Override
	protected void genericErrorHandle(Throwable e) {
		getLogger()
				.log(Level.SEVERE,
						"An error occurred while trying to Import properties.",
						e);
	}
}
