/*
 * Lets a user insert arguments, either by typing a new one or by picking recently added ones, and
 * then sends the result to the registered argument observers. createFormContent first loads the
 * user properties and the common properties from the blueprint scope and the system override
 * scope, then builds the section part that holds the user's selections. Pressing Insert runs
 * buttonPressed, which checks the part's state, may wrap a virtual machine path in single quotes,
 * and calls one of the two notify methods before closing. Both notify methods gather add-action
 * updates and pass them to each observer as one array, skipping the call when nothing was
 * gathered.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.Argument;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.ArgumentUpdate;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.UpdateType;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class InsertArgumentDialog extends AbstractArgumentFormDialog {

	/**
	 * Loaded once in initializeProperties for userId, then handed to the section part and written
	 * to by notifyNewArgumentObservers.
	 */
	protected ClientUserProperties userProperties;
	protected String selectedArgumentType;
	protected int userId;
	/**
	 * Filled by readCommonProperties with keys built from a prefix plus an index;
	 * lastComonPropIndex is the index used by the most recent store, and both prefixes share it.
	 */
	protected Properties commonProperties = new Properties();
	protected String lastComonPropIndex;
	protected FormToolkit toolkit;
	private InsertArgumentSectionPart part;
	protected LazyBlueprint blueprint;
	protected boolean showRecentArguments;

	public InsertArgumentDialog(Shell parentShell, int userId,
			LazyBlueprint blueprint, boolean showRecentArguments) {
		super(parentShell);
		this.blueprint = blueprint;
		this.userId = userId;
		this.showRecentArguments = showRecentArguments;
	}

	public boolean showRecentArguments() {
		return showRecentArguments;
	}

	@Override
	protected String getShellTitle() {
		return "Insert Argument";
	}

	/**
	 * For each of the two scopes, blueprint first and system override second, every order key is
	 * read; each order key maps to the prefix that its indices are appended to.
	 */
	protected void initializeProperties() {

		// The null check keeps a properties object that is already set, so the lookup runs at most
		// once per dialog.
		if (userProperties == null) {
			userProperties = ClientUserPropertiesServices
					.getPropertiesForUser(userId, true);
		}

		// read user configuration
		PropertyScope[] scopes = new PropertyScope[] {
				blueprint.getPropertyScope(), new SystemOverrideScope() };
		Map orderMap = new HashMap();
		orderMap.put("com.privavik.pulse.programArgument.order",
				"com.privavik.pulse.programArgument.");
		orderMap.put("com.privavik.pulse.vmArgument.order",
				"com.privavik.pulse.vmArgument.");
		for (PropertyScope scope : scopes) {
			for (Object key : orderMap.keySet()) {
				readCommonProperties(scope, (String) orderMap.get(key),
						(String) key);
			}
		}
	}

	/**
	 * initializeProperties must run before the part is built, because the part receives
	 * userProperties.
	 */
	protected void createFormContent(IManagedForm managedForm) {
		initializeProperties();
		Composite content = managedForm.getForm().getBody();
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		content.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginHeight = 6;
		gridLayout.marginWidth = 6;
		gridLayout.horizontalSpacing = 4;
		gridLayout.verticalSpacing = 4;
		if (Platform.OS_MACOSX.equals(Platform.getOS()))
			gridLayout.verticalSpacing = 2;
		content.setLayout(gridLayout);
		// The toolkit is kept in a field so that createButtonBar can build its widgets with it.
		toolkit = managedForm.getToolkit();
		part = new InsertArgumentSectionPart(content, toolkit, userProperties,
				showRecentArguments);
		managedForm.addPart(part);
	}

	protected void dispose() {
		super.getShell().dispose();
	}

	/**
	 * getSelectedArgs maps a group label to its selected values. Labels are matched without regard
	 * to case, and values under any other label are skipped. For example, {"VM Arguments":
	 * ["-Xmx1g"]} gives one add update whose type is "vm argument". selectedArgumentType keeps the
	 * type of the last value handled.
	 */
	public void notifyObservers() {
		List<ArgumentUpdate> updatedArgs = new ArrayList<ArgumentUpdate>();
		for (String key : part.getSelectedArgs().keySet()) {
			for (String elem : part.getSelectedArgs().get(key)) {
				if (key
						.equalsIgnoreCase("program arguments")) {
					selectedArgumentType = "program argument";
					Argument a = new Argument(elem, "configuration",
							selectedArgumentType,
							"PERSONAL", false);
					updatedArgs.add(new ArgumentUpdate(UpdateType.ADDACTION, a));
				} else if (key
						.equalsIgnoreCase("vm arguments")) {
					selectedArgumentType = "vm argument";
					Argument a = new Argument(elem, "configuration",
							selectedArgumentType,
							"PERSONAL", false);
					updatedArgs.add(new ArgumentUpdate(UpdateType.ADDACTION, a));
				} else if (key
						.equalsIgnoreCase("Virtual Machine")) {
					selectedArgumentType = "virtual machine";
					Argument a = new Argument(elem, "configuration",
							selectedArgumentType,
							"PERSONAL", false);
					updatedArgs.add(new ArgumentUpdate(UpdateType.ADDACTION, a));
				}
			}
		}
		for (IArgumentObserver observer : this.observers) {
			if (!updatedArgs.isEmpty()) {
				observer.update(updatedArgs.toArray(new ArgumentUpdate[updatedArgs
						.size()]));
			}
		}
	}

	/**
	 * An empty new argument yields no update. The trimmed text is split into pieces. A virtual
	 * machine value is accepted only when it splits into fewer than two pieces; otherwise an
	 * information message is shown and nothing is sent.
	 */
	public void notifyNewArgumentObservers() {
		List<ArgumentUpdate> updatedArgs = new ArrayList<ArgumentUpdate>();
		if (!part.getNewArgument().equals("")) {
			String newArg = part.getNewArgument().trim();
			String argSplit[] = splitIntoIndividualArgs(newArg);
			if (!part.getSelectedType().equalsIgnoreCase("virtual machine")
					|| (part.getSelectedType().equalsIgnoreCase(
							"virtual machine") && argSplit.length < 2)){
				for (String arg : argSplit) {
					String propertyType = part.getPropertyType();
					// The value is also stored in the user properties only when addProperty
					// returns true. For a property type T and next number 3, the key is
					// com.privavik.pulse.T.3. The update is added in either case.
					if (part.addProperty(userProperties, propertyType, arg)) {
						userProperties.setProperty("com.privavik.pulse."
								+ propertyType + "."
								+ Integer.toString(part.getNextPropertyNumber()), arg);
					}
					updatedArgs.add(new ArgumentUpdate(UpdateType.ADDACTION, new Argument(arg, "configuration", part.getSelectedType(),
									"PERSONAL",
									false)));
				}
			}else{
				MessageDialog.openInformation(CommonCollabUIActivator
						.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getShell(),
						"Invalid Virtual Machine",
						"The path to your Virtual Machine must be inside single quotes chars");
			}
		}
		for (IArgumentObserver observer : this.observers) {
			if (!updatedArgs.isEmpty()) {
				observer.update(updatedArgs.toArray(new ArgumentUpdate[updatedArgs
						.size()]));
			}
		}
	}

	/**
	 * The order value is a comma-separated list of indices, and each one is appended to the prefix
	 * to form a key. For example, "1,2" reads prefix1 and prefix2. Entries are not trimmed, so "1,
	 * 2" looks up "prefix 2". Keys with no value are skipped.
	 */
	protected void readCommonProperties(PropertyScope scope,
			String propertyPrefix, String orderKey) {
		String commonPropKey = null;
		String commonPropValue = PropertyServices.getStringProperty(orderKey,
				scope, null);
		commonPropValue = PropertyServices.getProperty(orderKey, scope, null);

		if (commonPropValue != null) {
			String[] arr = commonPropValue.split(",");
			for (String num : arr) {
				commonPropKey = propertyPrefix + num;
				String property = PropertyServices.getStringProperty(
						commonPropKey, scope);
				if (property != null) {
					// A key that is already stored, for example from the blueprint scope when the
					// system override scope is read, is moved to the last index plus one. If the
					// last index is "2" and prefix1 is already present, the value goes to prefix3
					// and the last index becomes "3". The stored index must parse as an integer.
					if (!commonProperties.keySet().contains(commonPropKey)) {
						if (validateValue(property, propertyPrefix)) {
							commonProperties.put(commonPropKey, property);
							this.lastComonPropIndex = num;
						}
					} else {
						int value = Integer.valueOf(lastComonPropIndex);
						value = value + 1;
						String propNro = Integer.valueOf(value).toString();
						commonPropKey = propertyPrefix + propNro;
						if (validateValue(property, propertyPrefix)) {
							commonProperties.put(commonPropKey, property);
							this.lastComonPropIndex = propNro;
						}
					}
				}
			}

		}
	}

	protected boolean validateValue(String value, String keyPrefix) {
		boolean flag = true;
		// Returns false if any stored value whose key contains keyPrefix equals the given
		// value. With no such key stored, it returns true.
		for (Object keyElement : commonProperties.keySet()) {
			if (keyElement.toString().contains(keyPrefix)) {
				if (commonProperties.getProperty(keyElement.toString())
						.equals(value)) {
					flag = false;
				}
			}
		}
		return flag;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Only the OK id is handled, and super is not called, so any other button id does nothing.
		if (buttonId == IDialogConstants.OK_ID) {

			// Selections other than "newArgument" and "recentlyAdded" leave the dialog open
			// without acting.
			if (part.getSelection().equals("newArgument")) {
				if (part.getSelectedType() == null
						|| part.getSelectedType().trim().equals("")) {
					MessageDialog.openInformation(getShell(),
							"No Argument Type Supplied",
							"You must select a valid value for argument type");
					return;
				} else {
					if (part.getNewArgument().length() == 0) {
						MessageDialog
								.openInformation(getShell(),
										"No Argument Supplied",
										"You must supply a valid value for the argument");
						return;
					} else {
						// This comparison is case-sensitive, so only the exact spelling "Virtual
						// Machine" gets quotes added, while later checks ignore case.
						if (part.getSelectedType().equals(
								"Virtual Machine")) {
							// are quotes in existence
							String newArg = part.getNewArgument();
							boolean singleQuoted = false;
							boolean dualQuoted = false;

							if (newArg.startsWith("'")
									&& newArg.endsWith("'")) {
								singleQuoted = true;
							}
							if (newArg.startsWith("\"")
									&& newArg
											.endsWith("\"")) {
								dualQuoted = true;
							}
							// Quoted values are left as they are; unquoted
							// ones get single quotes
							if (singleQuoted) {
							} else if (dualQuoted) {
							} else {
								// For example, /opt/jvm becomes '/opt/jvm' in the part before
								// notifyNewArgumentObservers reads it.
								addQuotesToJVM();

							}
						}
					}
				}
				notifyNewArgumentObservers();
				// When a virtual machine value splits into two or more pieces,
				// notifyNewArgumentObservers has already shown its message and sent nothing, so
				// the dialog stays open for correction.
				if (part.getSelectedType().equalsIgnoreCase("virtual machine")
						&& splitIntoIndividualArgs(part.getNewArgument().trim()).length >= 2) {
					return;
				}
				setReturnCode(OK);
				close();

			} else if (part.getSelection().equals(
					"recentlyAdded")) {
				// At least one selected group is required before observers are notified.
				if (part.getSelectedArgs().keySet().isEmpty()) {
					MessageDialog.openInformation(getShell(),
							"No Argument Supplied",
							"You must supply a valid value for the argument");
					return;
				}
				notifyObservers();
				setReturnCode(OK);
				close();
			}
		}
	}

	protected void addQuotesToJVM() {
		String newArgument = part.getNewArgument();
		StringBuilder newArg = new StringBuilder();
		newArg.append("'").append(newArgument)
				.append("'");
		newArgument = newArg.toString();
		part.setNewArgument(newArgument);
	}

	/**
	 * Creates a single button whose press runs buttonPressed with the OK id, so every insert goes
	 * through the same checks; subclasses can change its label through getButtonName.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		Button button = toolkit.createButton(parent, getButtonName(), SWT.NONE);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				buttonPressed(IDialogConstants.OK_ID);
			}
		});
		button.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
	}

	protected String getButtonName() {
		return "Insert";
	}

	/**
	 * Builds a full-width outer composite holding a right-aligned inner composite for the buttons.
	 * It uses the toolkit field, so createFormContent must run first.
	 */
	protected Control createButtonBar(Composite parent) {

		Composite compsite = toolkit.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		compsite.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		compsite.setLayoutData(gd);

		Composite composite = toolkit.createComposite(compsite);
		GridLayout gl = new GridLayout(2, false);
		composite.setLayout(gl);
		GridData gd2 = new GridData(SWT.RIGHT, 0,
				true, false);
		composite.setLayoutData(gd2);

		createButtonsForButtonBar(composite);
		return compsite;
	}

}
