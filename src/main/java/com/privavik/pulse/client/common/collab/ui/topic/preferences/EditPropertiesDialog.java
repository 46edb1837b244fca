/*
 * Dialog that edits the values of one preference node: a sorted key list on the left and a text
 * editor on the right, split by a sash. Each key release in the editor stores the full text under
 * the selected key in newValues. getPropertyContent looks there first, so switching keys
 * redisplays pending edits. Nothing reaches the node until the user presses OK and confirms;
 * updateNewValues then writes all pending values and flushes. EditAction reads isModified after
 * the dialog closes to decide whether to persist.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;

@SuppressWarnings("restriction")
/**
 * Shows a dialog where to edit the property values of a preference node.
 *
 */
public class EditPropertiesDialog extends Dialog {

	/**
	 * Set by any key release in the editor, even one that leaves the text unchanged, such as an
	 * arrow key.
	 */
	private boolean modified = false;
	private IEclipsePreferences selectedGroup;
	private Text propertyContentText;
	private List properties;
	/**
	 * Snapshot of the node's values, taken by populatePersistedValues in the constructor.
	 */
	private Hashtable<String, String> originalValues = new Hashtable<String, String>();
	/**
	 * Pending edits keyed by property key. They take precedence over stored values when displayed
	 * and are written only by updateNewValues.
	 */
	private Hashtable<String,String> newValues = new Hashtable<String, String>();

	public EditPropertiesDialog(Shell parentShell,
			IEclipsePreferences eclipsePreferences) {
		super(parentShell);
		this.selectedGroup = eclipsePreferences;
		// The snapshot is taken in the constructor, before createContents builds any widget.
		populatePersistedValues();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(getShellTitle());
		newShell.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	private String getShellTitle() {
		return "Edit Property Group";
	}

	@Override
	protected Control createContents(Composite parent) {
		// super.createContents builds the dialog area and buttons first, so the group and sash are
		// added to a dialog area that already exists.
		Control control = super.createContents(parent);
		// Create a description.  To achive this effect, we use a composite with grid
		// layout, that holds a label and the description, labels are fixed to the
		// left and descriptions are flexible.
		Group group = new Group((Composite) getDialogArea(), SWT.NONE);
		// set properties
		GridLayout parentGridLayout = new GridLayout(2,false);
		group.setLayout(parentGridLayout);
		group.setText("Property Info:");
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		group.setLayoutData(gridData);
		// create widgets
		Label labelPropertyGroup = new Label(group, SWT.NONE);
		labelPropertyGroup.setText("Property Group: ");
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		labelPropertyGroup.setLayoutData(gridData);
		// create description text
		Text propertyGroupDescription = new Text(group, SWT.BORDER);
		propertyGroupDescription.setText(selectedGroup.toString());
		propertyGroupDescription.setEditable(false);
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		propertyGroupDescription.setLayoutData(gridData);
		// now the editor list
		// Creating a new sash form in order to separate the key list from the value editor.
		SashForm sashForm = new SashForm((Composite) getDialogArea(), SWT.HORIZONTAL);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 300;
		gridData.widthHint = 600;
		sashForm.setLayoutData(gridData);
		// property keys list
		properties = new List(sashForm, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		properties.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (properties.getSelection() == null || properties.getSelection()[0] == null) {
					// unable to retrieve selection...disable edit area
					propertyContentText.setEnabled(false);
				}
				// Enables the editor and fills it with the pending value for the key if there is
				// one, otherwise the stored value.
				String selectedKey = properties.getSelection()[0];
				propertyContentText.setEnabled(true);
				propertyContentText.setText(getPropertyContent(selectedKey));
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		// The list is filled before the editor text is created; the selection listener uses the
		// editor only on later user clicks.
		updatePropertiesList();
		propertyContentText = new Text(sashForm, SWT.BORDER | SWT.WRAP);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 300;
		propertyContentText.setLayoutData(gridData);
		// Stays disabled until a key is selected in the list, because the key listener names the
		// edited key by the list selection.
		propertyContentText.setEnabled(false);
		propertyContentText.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				modified = true;
				// Stores the whole current text under the selected key on every key release, so
				// the latest text wins.
				newValues.put(properties.getSelection()[0], propertyContentText.getText());
			}
			
			@Override
			public void keyPressed(KeyEvent e) {}
		});
		// Splits the sash 2:4, so the key list gets one third of the width.
		sashForm.setWeights(new int[]{2, 4});
		return control;
	}

	private void populatePersistedValues() {
		originalValues  = new Hashtable<String, String>();
		for (String key : getPropertyKeys()) {
			originalValues .put(key, getPropertyContent(key));
		}
	}

	public boolean isModified() {
		return modified;
	}

	@Override
	protected void okPressed() {
		// With nothing typed, the dialog closes as a normal OK without asking for confirmation.
		if (!modified) {
			super.okPressed();
			return;
		}
		// If the user declines, the dialog stays open and the pending edits are kept.
		if (MessageDialog.openConfirm(getParentShell(), "Please Confirm", "Are you sure you want to keep your changes?")) {
			try {
				updateNewValues();
			} catch (BackingStoreException e) {
				Logger.getLogger(EditPropertiesDialog.class.getName()).log(Level.SEVERE, "Unable to update property", e);
				MessageDialog.openError(getParentShell(), "Error", "An error ocurred while trying to save your preferences. \n" + e.getMessage());
				// On a write failure the error is shown and the dialog stays open, so the user can
				// retry or cancel.
				return;
			}
			// Closes with OK, so EditAction's check of open() == OK together with isModified
			// triggers persisting.
			setReturnCode(Dialog.OK);
			close();
		}
	}

	/**
	 * Puts every pending value into the node, then flushes it to the backing store. No key is ever
	 * removed here.
	 */
	private void updateNewValues() throws BackingStoreException {
		for (String key : newValues.keySet()) {
			selectedGroup.put(key, newValues.get(key));
		}
		selectedGroup.flush();
	}

	private String getPropertyContent(String selectedKey) {
		// first search in new values, otherwise retrieve it from the stored preferences
		for (String key : newValues.keySet()) {
			if (selectedKey.equals(key)) {
				return newValues.get(key);
			}
		}
		try {
			for (String key : selectedGroup.keys()) {
				if (selectedKey.equals(key)) {
					return selectedGroup.get(key, "Error, unable to get property content");
				}
			}
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * Returns the node's keys sorted ascending, with null keys first. On a backing-store failure
	 * it logs, shows an error and returns an empty array, which leaves both the list and the
	 * snapshot empty.
	 */
	private String[] getPropertyKeys() {
		try {
			String[] keys = selectedGroup.keys();
			Arrays.sort(keys, new Comparator<String>() {
				
				@Override
				public int compare(String o1, String o2) {
					if (o1 == null && o2 != null) {
						return -1;
					}
					if (o2 == null && o1 != null) {
						return 1;
					}
					return o1.compareTo(o2);
				}
			});
			return keys;
		} catch (BackingStoreException e) {
			String errMsg = "Unable to retrieve stored properties: ";
			Logger.getLogger(EditPropertiesDialog.class.getName()).log(Level.SEVERE, errMsg, e);
			MessageDialog.openError(getParentShell(), "Error", errMsg + e.getMessage());
			return new String[]{};
		}
	}

	private void updatePropertiesList() {
		// Clears the list, then refills it in sorted key order.
		properties.removeAll();
		for (String key : getPropertyKeys()) {
			properties.add(key);
		}
	}
}
