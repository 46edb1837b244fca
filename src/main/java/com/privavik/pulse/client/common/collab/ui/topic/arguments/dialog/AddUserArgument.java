package com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.Argument;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.ArgumentUpdate;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.UpdateType;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormText;

/**
 * 
 * The dialog <code>AddUserArgument</code> show a form were the user
 * can select the type of argument and enter it. 
 *
 */
public class AddUserArgument extends AbstractArgumentDialog  {

	/** 
	 * This constant is used to avoid adding more than 9 properties to the
	 * same type of argument.
	 */
	private static final int MAX_PROP_BY_TYPE = 9;
	
	/** 
	 * This is the Array containing the UI's argument types.
	 */
	protected final String[] argTypes = { "Program Argument", "VM Argument",
			"Virtual Machine" };
	
	/** 
	 * Maps the argument type names shown in the combo to the argument types.
	 */
	private Map<String, String> argTypeUIMask = new HashMap<String, String>();
	
	/** 
	 * The type of argument selected.
	 */
	protected String selectedType;

	/** 
	 * The text written by the user.
	 */
	protected Text argumentText;
	
	/** 
	 * The <code>ClientUserProperties</code> used to access user's arguments.
	 */
	protected ClientUserProperties userProperties;

	/** 
	 * The Combo that contains the type of argument that will be displayed
	 */
	protected Combo typeCombo;

	/** 
	 * This is the Dialog Title.
	 */
	private String title;
	
	/**
	 * Standard class constructor.
	 * 
	 * @param parentShell the shell from which this dialog was opened.
	 * @param userProperties the properties used for retrieving arguments.
	 * @param title the title of the Dialog.
	 */
	public AddUserArgument(Shell parentShell, ClientUserProperties userProperties, String title) {
		super(parentShell);
		this.title = title;
		this.userProperties = userProperties;
		// Keys are the combo labels and values are argTypes entries. The combo lists the keys in
		// HashMap order, and selectedType holds a label, not an argTypes value.
		argTypeUIMask.put("Argument: Command Line", argTypes[0]);
		argTypeUIMask.put("Argument: Virtual Machine", argTypes[1]);
		argTypeUIMask.put("Specify Path to JVM to Use", argTypes[2]);
	}
	
	/**
	 * Sets the Selected type of argument
	 * 
	 * @param type the type in which to change.
	 */
	protected void setSelectedType(String type){
		this.selectedType = type;
	}
	
	public String getSelectedType(){
		return this.selectedType;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.BORDER);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		FormText header = new FormText(container, SWT.WRAP | SWT.NO_FOCUS);		
		header.setText(getSummaryText(), true, false);
		GridData gData = new GridData(SWT.FILL, SWT.NONE, true, false);
		gData.horizontalSpan = 2;
		gData.widthHint = 200;
		header.setLayoutData(gData);
		
		Label label1 = new Label(container, SWT.NONE);
		label1.setText("Type of argument: ");
		label1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		typeCombo = new Combo(container, SWT.READ_ONLY);
		typeCombo.setItems(argTypeUIMask.keySet().toArray( new String[ argTypeUIMask.keySet().size() ]));
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		typeCombo.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				Combo source = (Combo) e.widget;
				// This stores the label text. Both argTypeUIMask and getPropertyType look it up by
				// that exact label.
				setSelectedType(source.getItem(source.getSelectionIndex()));
				
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label label2 = new Label(container, SWT.NONE);
		label2.setText("Write your argument");
		GridData gData1=new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 2);
		gData1.verticalIndent=8;
		label2.setLayoutData(gData1);
		argumentText = new Text(container, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		GridData gData2 = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gData2.heightHint = 45;
		gData2.widthHint = 150;
		argumentText.setLayoutData(gData2);
		
		return container;
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if(IDialogConstants.OK_ID == buttonId){
				
			if ((selectedType == null) || selectedType.trim().equals("")) {
				MessageDialog.openInformation(CommonCollabUIActivator.getDefault().getWorkbench().
						  getActiveWorkbenchWindow().getShell(), "Select an argument type", "You must select the type of argument that you want to add");
				return;
			}else{
				// For the JVM path type, text not already wrapped in matching single or double
				// quotes gets single quotes. This keeps a path with spaces as one argument after
				// splitting, e.g. C:\Program Files\Java becomes "C:\Program Files\Java".
				if("Virtual Machine".equals(this.argTypeUIMask.get(this.selectedType))){
					String argument = this.argumentText.getText().trim();
					boolean upSingleQuotes = argument.startsWith("'");
					boolean lowerSingleQuotes = argument.endsWith("'");
					boolean upDobleQuotes = argument.startsWith("\"");
					boolean lowerDobleQuotes = argument.endsWith("\"");
					
					if(!((upSingleQuotes && lowerSingleQuotes) || (upDobleQuotes && lowerDobleQuotes))){
						addQuotesToJVM();
					}
				}
			}
			// Observers are notified first, which also writes the new keys into userProperties, so
			// the following sync sends them.
			notifyObservers();
			userProperties.syncWithServer();
			setReturnCode(OK);
			close();
		}else if(IDialogConstants.CANCEL_ID == buttonId){
			cancelPressed();
		}
	}
	
	/**
	 * Surround the text written by the user with single quote chars.
	 */
	private void addQuotesToJVM(){
		String argument = this.argumentText.getText().trim();
		StringBuilder sb= new StringBuilder();
		String result =  sb.append("'").append(argument).append("'").toString();
		this.argumentText.setText(result);
	}
	
	@Override
	protected String getShellTitle() {
		return this.title;
	}
	
	/**
	 * Write the String that will be displayed on the top of the dialog.
	 * 
	 * @return The string representing the header of the dialog.
	 */
	private String getSummaryText(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form>");
		buffer.append("<p>Select the type of argument that ");
		buffer.append("you want to add and type the argument on the text box");
		buffer.append("<a href=\"noFocus\"></a></p>");
		buffer.append("</form>");
		return buffer.toString();
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// create Add and Cancel buttons
		createButton(parent, IDialogConstants.OK_ID, "Add", true);
		createButton(parent, IDialogConstants.CANCEL_ID,
		IDialogConstants.CANCEL_LABEL, false);
	}

	public void notifyObservers() {
		List<ArgumentUpdate> updates = new ArrayList<ArgumentUpdate>();

		if (this.argumentText.getText().trim() == "")
			return;

		String arguments = this.argumentText.getText().trim();
		String[] array = null;
		array  = splitIntoIndividualArgs(arguments);		
		
		String argType = this.argTypeUIMask.get(this.selectedType);
		// A JVM path must split into exactly one argument. Otherwise only the message is shown and
		// nothing is stored, while buttonPressed still syncs and closes.
		if(!("virtual machine".equalsIgnoreCase(argType)) ||
		   ("virtual machine".equalsIgnoreCase(argType) && array.length < 2)){
		
		for (String argument : array){
			// Keys take the form com.privavik.pulse.<type>.<n>, e.g.
			// com.privavik.pulse.vmArgument.3.
			String type = getPropertyType();
			if(addProperty(this.userProperties, type, argument)){
				this.userProperties.setProperty("com.privavik.pulse." + type + "."+ Integer.toString(getNextPropertyNumber()), argument);
			};
			// This is outside the addProperty check, so an update is sent even for an argument
			// that is already stored.
			updates.add(new ArgumentUpdate(UpdateType.ADDACTION, new Argument(argument, "configuration", this.argTypeUIMask.get(this.selectedType), "PERSONAL", false)));
		}
		}else{
			MessageDialog.openInformation(CommonCollabUIActivator.getDefault().getWorkbench().
					  getActiveWorkbenchWindow().getShell(), "Invalid Virtual Machine", "The path to your Virtual Machine must be inside single quotes chars");
		}
		// Every observer receives the same array. Nothing is sent when no updates were collected.
		for (IArgumentObserver subs : this.observers)
		{
			if(!updates.isEmpty()){
				subs.update(updates.toArray( new ArgumentUpdate[ updates.size() ]));
			}
		}
	}
	
	/**
	 * Checks whether the argument is not yet stored under the given type of argument.
	 * 
	 * @param cup the <code>ClientUserProperties</code> that hold the stored arguments.
	 * @param argType the type of argument that will be added.
	 * @param argument the argument that will be added.
	 * @return <code>true</code> if the argument is new, <code>false</code> otherwise.
	 */
	protected boolean addProperty(ClientUserProperties cup, String argType, String argument) {
		// Keys match by substring on the type name. The method returns false as soon as any stored
		// value of that type equals the argument; the else branch never changes the result.
		boolean isNewArgument = true;
		Iterator<Object> iter;
		for (iter = cup.keySet().iterator(); iter.hasNext();) {
			String arg = (String) iter.next();
			if (arg.contains(argType)) {
				if (cup.getProperty(arg).equals(argument)) {
					return isNewArgument = false;
				} else {
					isNewArgument = true;
				}
			}
		}
		return isNewArgument;
	}
	
	/**
	 * This method returns the next available number that will be concatenated to the end of the
	 * key of the property.
	 *  
	 * @return the next number available.
	 */
	protected int getNextPropertyNumber() {
		String argType = getPropertyType();
		TreeSet<String> set = new TreeSet<String>();
		Iterator<Object> iter;
		int number = 0;
		// With fewer than MAX_PROP_BY_TYPE matching keys, the next number is the count plus one:
		// three vmArgument keys give 4. At or above the limit, the keys are renumbered instead.
		for (iter = this.userProperties.keySet().iterator(); iter.hasNext();) {
			String element = (String) iter.next();
			if (element.contains(argType)) {
				set.add(element);
			}
		}
		
		if(set.size() >= MAX_PROP_BY_TYPE){
			pushUserProperties(set);
		}else{
			number = set.size() + 1;
		}

		return number;
	}
	
	/**
	 * Renumbers the properties of the given set in their sorted order, starting at 1 and
	 * keeping at most MAX_PROP_BY_TYPE of them.
	 * 
	 * @param set the Set containing all the properties to overwrite.
	 */
	private void pushUserProperties(TreeSet<String> set){
		// TreeSet order is string order, so key .10 sorts before .2, and renumbering follows that
		// order. Everything up to and including the last dot is kept, e.g.
		// com.privavik.pulse.vmArgument.7 becomes com.privavik.pulse.vmArgument.1.
		Properties secuenceProp = new Properties();
		Iterator<String> iter;
		int i = 0;
		for (iter = set.iterator(); iter.hasNext();){
			String k = iter.next();
			if(i < MAX_PROP_BY_TYPE){
				secuenceProp.setProperty(k.toString().substring(0, k.toString().lastIndexOf(".") + 1) + (i+1), this.userProperties.getProperty(k));
				i++;
			}
		}
		
		// New values are staged first so that writing a renumbered key cannot overwrite a value
		// not yet read from userProperties.
		Iterator iteratorResult = secuenceProp.keySet().iterator();
		for(iteratorResult = secuenceProp.keySet().iterator(); iteratorResult.hasNext();) {
			Object item = iteratorResult.next();
			this.userProperties.setProperty(item.toString(), secuenceProp.getProperty(item.toString()));
		}
	}
	
	/**
	 * Gets the internal name of the type of property being added.
	 * 
	 * @return the internal name of the type of property.
	 */
	protected String getPropertyType(){
		// An unrecognised label gives "". Every key contains "", so addProperty and
		// getNextPropertyNumber would then match all keys.
		String result = "";
		if(this.selectedType.equalsIgnoreCase("Argument: Command Line")){
			result = "programArgument";
		}else if(this.selectedType.equalsIgnoreCase("Argument: Virtual Machine")){
			result = "vmArgument";
		}else if(this.selectedType.equalsIgnoreCase("Specify Path to JVM to Use")){
			result = "virtualMachine";
		}
		
		return result;
	}

	

}
