/*
 * Dialog that replaces one existing argument action with the edited value and reports the change
 * to registered observers. createFormContent builds an EditArgumentSectionPart, which holds the
 * type and the new value. When OK is pressed, buttonPressed single-quotes an unquoted Virtual
 * Machine path, then runs notifyObservers, then closes the dialog. notifyObservers records the new
 * value in userProperties under a numbered key per type and emits EDITACTION updates pairing the
 * new action with the old one. For the configure and unconfigure phases it also emits the matching
 * edit for the opposite phase.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.Argument;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.ArgumentUpdate;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.UpdateType;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.IManagedForm;

public class EditUserArgument extends InsertArgumentDialog {

	  /**
	   * Number of numbered property keys allowed per argument type before getNextPropertyNumber
	   * renumbers them.
	   */
	  private static final int MAX_PROP_BY_TYPE = 9;
	  private String oldAction;
	  private String scope;
	  private String phase;
	  private EditArgumentSectionPart part;

	/**
	 * @param shell
	 * @param dialogOptions
	 * @param lazyBlueprint 
	 */
	public EditUserArgument (Shell shell, int dialogOptions, LazyBlueprint lazyBlueprint, ClientUserProperties userProperties, String action, String oldAction, String scope, String phase) 
	{
		super (shell, dialogOptions, lazyBlueprint, false);
		this.oldAction = oldAction;
		this.phase = phase;
		this.scope = scope;
	}
	
	
	@Override
	protected void createFormContent (IManagedForm mform) 
	{
		// Runs before the part is created, since the part is handed userProperties.
		this.initializeProperties();
		Composite comp = mform.getForm ().getBody ();
		comp.setLayoutData (new GridData (SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout (1, false);
		layout.marginHeight = 6;
		layout.marginWidth = 6;
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		if ("macosx".equals(Platform.getOS()) ){
			layout.verticalSpacing = 2;
		}
		comp.setLayout (layout);
		// Must be assigned before the part is constructed, because the part builds its widgets
		// with this toolkit.
		toolkit = mform.getToolkit ();
		
		
		part = new EditArgumentSectionPart (comp, toolkit, userProperties, oldAction, oldAction, oldAction); 
		mform.addPart (part);
	}
	

	
	
	/**
	 * Notify observers listeners about actions taken with the user arguments 
	 */
	public void notifyObservers(){
		String tempArgument;
		
		List<ArgumentUpdate> argsList = new ArrayList<ArgumentUpdate>();
		
		// An empty value produces no updates, so observers are not called.
		if (!"".equals(part.getNewArgument()))
		{
			tempArgument = part.getNewArgument();
			String[] splittedArguments = splitIntoIndividualArgs(tempArgument);

			// Fewer than two pieces means the loop below runs at most once. A value that splits
			// into several pieces only shows a message and produces no update.
			if (splittedArguments.length < 2){
				
				for (String argString : splittedArguments) {
					
					String argType = part.getPropertyType();
					

					//if we already have this property, don't add it.
					boolean addArgument = addProperty(userProperties, argType, argString);
					
					if (addArgument)
					{
						// For example, if three keys already contain the property type, the new
						// key ends in ".4".
						userProperties.setProperty("com.privavik.pulse." + argType + "."
								+ Integer.toString(getNextPropertyNumber()),
								argString);
					}
					
					//create the new action property
					ArgumentUpdate argUpdate = new ArgumentUpdate(UpdateType.EDITACTION, 
							new Argument(argString, phase, part.getSelectedType(), scope, false));
					//set old action to remove
					argUpdate.setOldArgument( 
							new Argument(oldAction,phase, part.getSelectedType(), scope, false));
					argsList.add(argUpdate);
					
					// For a configure edit, the paired unconfigure edit is derived from both the
					// new action and the old action through getUnconfigureAction.
					if (phase.equals("configure"))
					{
						argUpdate = new ArgumentUpdate(UpdateType.EDITACTION, 
								new Argument(getUnconfigureAction(argUpdate.getArgument().getAction()), 
										"unconfigure", 
										part.getSelectedType(), 
										scope, false));
						
						argUpdate.setOldArgument( 
							new Argument(getUnconfigureAction(oldAction),"unconfigure",
										part.getSelectedType(), 
										scope, false));
						
						argsList.add(argUpdate);
					}
							
					if (phase.equals("unconfigure"))
					{
						// argUpdate is still the first update here, because it is reassigned only
						// in the configure branch.
						ArgumentUpdate argUpdateTemp = new ArgumentUpdate(UpdateType.EDITACTION, 
								new Argument(getConfigureAction(argUpdate.getArgument()), 
										"configure", 
										part.getSelectedType(), 
										scope, false));
						
						argUpdateTemp.setOldArgument( 
								new Argument(getConfigureAction(argUpdate.getOldArgument()),"configure",
											part.getSelectedType(), 
											scope, false));
						
						argsList.add(argUpdateTemp);
					}
						
					
				}
			} else {
			
				//this is for the 'virtual machine' argument
				if (part.getSelectedType().equalsIgnoreCase("virtual machine"))
				{
					MessageDialog.openInformation(CommonCollabUIActivator.getDefault().getWorkbench()
							.getActiveWorkbenchWindow().getShell(), "Invalid Virtual Machine",
							"The path to your Virtual Machine must be inside single quotes chars");
				} else {
					//warn the user that he cannot edit multiple arguments at time
					MessageDialog.openInformation(CommonCollabUIActivator.getDefault().getWorkbench()
							.getActiveWorkbenchWindow().getShell(), "Can not edit multiple arguments",
							"You only can edit one argument at a time");
				}
				
			
			}
					
				
				
				
			}
				
		// Notify observers
		Iterator<IArgumentObserver> it = observers.iterator();
		while (it.hasNext()) {
			IArgumentObserver o = it.next();
			// Observers receive one shared array holding all updates of this edit, and only when
			// at least one update was built.
			if (!argsList.isEmpty()) {
				o.update(argsList.toArray(new ArgumentUpdate[argsList.size()]));
			}
		}
	}
	
	private String getUnconfigureAction(String  action)
	{
		
		
		// Keeps the text after the last ':' and drops the final character. With type "VM
		// Argument", "addJvmArg(jvmArg:-Xmx512m)" becomes "removeJvmArg(jvmArg:-Xmx512m)". Any
		// "Virtual Machine" action becomes "clearVM()". For any other type, only the extracted
		// value is returned.
		String arg = action.substring(action.lastIndexOf(":") + 1, action.length() - 1);
			if (part.getSelectedType().equalsIgnoreCase("vm argument")) {
				arg = "removeJvmArg(jvmArg:"+arg+")";
			} 
		
				if (part.getSelectedType().equalsIgnoreCase("program argument")) {
				arg = "removeProgramArg(programArg:"+arg+")";
			} 
				
			if (part.getSelectedType().equalsIgnoreCase("virtual machine")) {
				arg = "clearVM()";
			} 
		return arg;
	
	}
	private boolean addProperty(ClientUserProperties userProperties, String argType, String argString)
	{
		boolean rc = true;
		
		// Matches keys by substring, so a key counts when argType appears anywhere in it and its
		// value equals argString exactly.
		for (@SuppressWarnings("rawtypes") Iterator iterator = userProperties.keySet().iterator(); iterator.hasNext();) 
		{
			String element = (String) iterator.next();
			if (element.contains(argType) && userProperties.getProperty(element).equals(argString))
			{
				rc = false;
				break;
			}
			
		}
		return rc;
	}
	
	private String getConfigureAction(Argument  argument)
	{
		
		
		// Mirrors getUnconfigureAction, but keys on the argument's own type and produces the add
		// or set form, such as "setVM(jvmHome:...)".
		String arg = argument.getAction().substring(argument.getAction().lastIndexOf(":") + 1, argument.getAction().length() - 1);
			if (argument.getArgumentType().equalsIgnoreCase("vm argument")) {
				arg = "addJvmArg(jvmArg:"+arg+")";
			} 
		
				if (argument.getArgumentType().equalsIgnoreCase("program argument")) {
				arg = "addProgramArg(programArg:"+arg+")";
			} 
				
			if (argument.getArgumentType().equalsIgnoreCase("virtual machine")) {
				arg = "setVM(jvmHome:"+arg+")";
			} 
		return arg;
	
	}
	
	/**
	 * Get the first number to be appended to next property
	 * 
	 * @return
	 */
	private int getNextPropertyNumber() {

		String currentTypeProp = part.getPropertyType();
		TreeSet<String> orderedProperties = new TreeSet<String>();

		// get existing properties by type
		for (@SuppressWarnings("rawtypes")
		Iterator iterator = userProperties.keySet().iterator(); iterator
				.hasNext();) {
			String element = (String) iterator.next();
			// Keys are kept as strings in a TreeSet, so they sort as text: a suffix ".10" orders
			// before ".2".
			if (element.contains(currentTypeProp))
				orderedProperties.add(element);
		}

		// check if we hit the limit
		if (orderedProperties.size() >= MAX_PROP_BY_TYPE) {

			// we need to order the props properly first
			pushUserProperties(orderedProperties);
			// new props are free.
			return 0;
		}
		// we are below the limit, just append one more prop to the list
		return orderedProperties.size() + 1;

	}

	/**
	 * Add new properties to move the last ones if we already reach the
	 * MAX_PROP_BY_TYPE of 9
	 * 
	 * @param orderedProperties
	 */
	private void pushUserProperties(TreeSet<String> orderedProperties) {
		// Values are collected in a temporary set before being written back, so renumbering never
		// reads a value already overwritten. The old keys stay in place unless a new name
		// coincides with them.
		Properties tmpProps = new Properties();
		int i = 0;
		for (String prop : orderedProperties) {
			// we have the limit of 9 per type.
			if (i < MAX_PROP_BY_TYPE) {

				// renumber the property, starting at one
				tmpProps.setProperty(
						prop.toString().substring(
								0,
								prop.toString().lastIndexOf(".") + 1)
								+ (i + 1), userProperties.getProperty(prop));
				i++;
			}
		}

		for (Object keyIt : tmpProps.keySet()) {
			this.userProperties.setProperty(keyIt.toString(),
					tmpProps.getProperty(keyIt.toString()));
		}

	}
	
	/**
	 * Capture the Ok button clicks, quote the virtual machine path if needed
	 * and notify the observers
	 *   
	 * @param buttonId id of the button
	 */
	
	protected void buttonPressed(int buttonId) 
	{
		// Only the OK id is handled; any other button id does nothing here.
		if( buttonId == Dialog.OK ) 
		{	
			if (part.getSelectedType().equals("Virtual Machine")){
				
				String value = part.getNewArgument();
				boolean singleQuote  = value.startsWith("'") && value.endsWith("'");
				boolean doubleQuote = value.startsWith("\"") && value.endsWith("\"") ;
				
				
				// A path is treated as quoted only if it both starts and ends with the same kind
				// of quote. For example, /opt/jdk becomes '/opt/jdk'.
				if (!singleQuote && !doubleQuote) {
					addQuotesToJVM();
				}
			}
			// Quoting happens first so the emitted update carries the quoted path, and observers
			// are notified before the dialog closes.
			notifyObservers();
			setReturnCode(OK);
			close();
		} 
	}


	@Override
	protected void addQuotesToJVM() {
		
		String property = part.getNewArgument();
		property  = new StringBuilder()
		  .append('\'')
		  .append(property)
		  .append('\'')
		  .toString();
		
		part.setNewArgument(property);
	
		
	}
	
	@Override
	protected String getShellTitle()
	{
		return "Edit Argument";
	}
	
	@Override
	protected String getButtonName()
	{
		return "Edit";
	}
	
	
}
