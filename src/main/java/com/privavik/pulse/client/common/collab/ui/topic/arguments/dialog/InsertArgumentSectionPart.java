/*
 * Builds a form section in which the user either picks previously stored arguments from three
 * tables or types a new argument and chooses its type from a combo. The constructor fills the
 * label-to-type map and then calls createControls. The widgets share state through fields: table
 * selections are grouped into selectedArgs and echoed in a read-only preview, and the combo
 * records selectedType. Two radio buttons, present only when recent arguments are shown, switch
 * which group of widgets is enabled, and getSelection reports the choice. getPropertyType,
 * addProperty, getNextPropertyNumber and pushUserProperties work on the user properties: they find
 * a key fragment, detect duplicates, and pick a slot number, renumbering once nine or more keys of
 * a type exist.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

@SuppressWarnings("rawtypes")
public class InsertArgumentSectionPart extends BlueprintAwareSectionPart{
	/**
	 * Equals the type name RecentlyArgumentWrapper carries for JVM rows, so setPreviewText can
	 * match it ignoring case; it is also the value argTypeUIMask gives for the JVM label.
	 */
	private static final String VIRTUAL_MACHINE = "Virtual Machine";
	private static final String VM_ARGUMENT = "VM Argument";
	private static final String PROGRAM_ARGUMENT = "Program Argument";
	/**
	 * Returned by getSelection when the Insert New radio is chosen or when no radios exist.
	 */
	public static final String NEW_ARGUMENT = "newArgument";
	public static final String RECENTLY_ADDED = "recentlyAdded";
	private TitledTableViewer commandLineViewer;
	private ClientUserProperties userProperties;
	protected Text previewText;
	/**
	 * Selected recent arguments grouped by wrapper type name, e.g. "VM Arguments" -> ["-Xmx1g"].
	 * This class swaps in a new map on each table selection and on Insert New rather than editing
	 * the old one.
	 */
	private Map<String, List<String>> selectedArgs;
	/**
	 * Null when showRecentArguments is false, as are previewText, useRecentlyAdded, useNewArgument
	 * and commandLineViewer.
	 */
	TitledViewersScrolledComposite scrolledComposite;
	/**
	 * Count of keys of one type at which getNextPropertyNumber renumbers through
	 * pushUserProperties and returns 0.
	 */
	private static final int MAX_PROP_BY_TYPE = 9;
	
	/**
	 * Internal type values; argTypeUIMask maps each combo label to one of these, and
	 * getPropertyType turns them into key fragments.
	 */
	protected final String[] argTypes = {"Program Argument", "VM Argument", "Virtual Machine"};
	protected Map<String, String> argTypeUIMask = new HashMap<String, String>();
	/**
	 * Null until a combo item is chosen; getPropertyType needs it set.
	 */
	protected String selectedType;
	protected Text argumentText;
	protected Combo typeCombo;
	private Button useRecentlyAdded;
	protected Button useNewArgument;
	private final boolean showRecentArguments;
	
	/**
	 * Order matters: createControls runs inside the constructor and reads argTypeUIMask for the
	 * combo items and showRecentArguments for the layout, so both are set before it is called.
	 */
	public InsertArgumentSectionPart(Composite parent, FormToolkit toolkit, ClientUserProperties userProperties,
			boolean showRecentArguments) {
		super(parent, toolkit, FidelityAware.FULLY_AWARE);
		this.userProperties = userProperties;
		// Starts empty so getSelectedArgs does not return null before any table selection.
		setSelectedArgs(new HashMap<String, List<String>>());
		argTypeUIMask.put("Argument: Command Line", argTypes[0]);
		argTypeUIMask.put("Argument: Virtual Machine", argTypes[1]);
		argTypeUIMask.put("Specify Path to JVM to Use", argTypes[2]);
		this.showRecentArguments = showRecentArguments;
		createControls(toolkit);
	}

	/**
	 * Stores the internal type for a combo label, e.g. "Argument: Virtual Machine" becomes "VM
	 * Argument"; a label not in argTypeUIMask stores null.
	 */
	public void setSelectedType(String selectedType) {
		this.selectedType = argTypeUIMask.get(selectedType);
	}
	
	public String getSelectedType() {
		return selectedType;
	}

	
	/**
	 * Trimmed text of the argument box; may be empty.
	 */
	public String getNewArgument() {
		return argumentText.getText().trim();
	}
	

	protected void setNewArgument(String newArgument) {
		this.argumentText.setText(newArgument);
	}


	private String getSummaryText(){
		StringBuffer text = new StringBuffer();
		text.append("<form><br></br><p>Select the type of argument that ");
		text.append("you want to add and type the argument on the text box<a href=\"noFocus\"></a></p></form>");
		return text.toString();
	}

	private String getRecentSummaryText(){
		StringBuffer text = new StringBuffer();
		text.append("<form><br></br><p>Select the arguments that you want to insert: ");
		text.append("<a href=\"noFocus\"></a></p></form>");
		return text.toString();
	}
	
	/**
	 * With recent arguments hidden, useNewArgument is null and the result is NEW_ARGUMENT.
	 * Otherwise it follows the Insert New radio, which starts unselected, so RECENTLY_ADDED is the
	 * initial answer.
	 */
	public String getSelection() {
		if(useNewArgument != null && !useNewArgument.getSelection()){
			return RECENTLY_ADDED;
		}
		else{
			return NEW_ARGUMENT;
		}
	}


	/**
	 * Lays out a two-column grid. The recent-arguments block is added only when
	 * showRecentArguments is true; the new-argument block is always added after it.
	 */
	protected void createControls(FormToolkit toolkit) {
		SizzleSection section = getSection();
		section.setText("Insert Arguments: ");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/managedsoftware.png"));
		section.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
				true, false));

		Composite container = toolkit.createComposite(getContentsParent());
		section.setClient(container);
		
		GridLayout containerLayout = new GridLayout(2, false);
		containerLayout.marginHeight = 0;
		containerLayout.marginWidth = 0;
		containerLayout.marginRight = 4;
		containerLayout.horizontalSpacing = 4;
		containerLayout.verticalSpacing = 4;
		// Tighter rows on macOS only.
		if ("macosx".equals(Platform.getOS())) {
			containerLayout.verticalSpacing = 2;
		}
		container.setLayout(containerLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
				true, false));
		
		if (showRecentArguments) {
	
			useRecentlyAdded = toolkit.createButton(container,
					"Use Recently Added", SWT.RADIO);
	
			GridData radioLayoutData = new GridData(SWT.FILL, SWT.TOP, true, true,
					2, 2);
			useRecentlyAdded.setLayoutData(radioLayoutData);
			// Recently added is the default choice, which matches the combo and text box starting
			// disabled.
			useRecentlyAdded.setSelection(true);
			// Switching to recent arguments enables the tables and preview and disables the
			// new-argument inputs; selectedType keeps whatever value it had.
			useRecentlyAdded.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					previewText.setEnabled(true);
					scrolledComposite.setEnabled(true);
					typeCombo.setEnabled(false);
					typeCombo.clearSelection();
					argumentText.setEnabled(false);
				}
			});
			FormText recentFormText = toolkit.createFormText(container, false);
			recentFormText.setText(getRecentSummaryText(), true, false);

			GridData recentFormTextLayoutData = new GridData(SWT.FILL, SWT.NONE, true,
					false);
			recentFormTextLayoutData.horizontalSpan = 2;
			recentFormTextLayoutData.widthHint = 200;
			recentFormText.setLayoutData(recentFormTextLayoutData);

			//Add recently args viewer
			scrolledComposite = new TitledViewersScrolledComposite(
					container, toolkit);
			GridData compositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true,2,1);
			scrolledComposite.setLayoutData(compositeLayoutData);
			Composite scrolledContainer = (Composite) scrolledComposite.getContent();

			commandLineViewer = new TitledTableViewer(
					scrolledContainer, toolkit,
					new OneColumnProvider(), false);
			GridData commandLineViewerLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			commandLineViewer.getControl().setLayoutData(
					commandLineViewerLayoutData);
			commandLineViewer.setTitle("Command Line Arguments");
			commandLineViewer
					.setContentProvider(new RecentlyAddedArgsContentProvider("Program Arguments"));
			commandLineViewer.setLabelProvider(new ArgumentsLabelProvider(commandLineViewer.getControl()));
			// Rows keep the wrapper order, which is the sorted order of their property keys.
			commandLineViewer.setComparator(new ViewerComparatorExtension());
			
			TitledTableViewer vmViewer = new TitledTableViewer(
					scrolledContainer, toolkit,
					new OneColumnProvider(), false);
			GridData vmArgumentsViewerLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			
			vmViewer.getControl().setLayoutData(vmArgumentsViewerLayoutData);
			vmViewer.setTitle("VM Arguments");
			vmViewer.setContentProvider(new RecentlyAddedArgsContentProvider("VM Arguments"));
			vmViewer.setLabelProvider(new ArgumentsLabelProvider(vmViewer.getControl()));
			vmViewer.setComparator(new ViewerComparatorExtension());
			
			TitledTableViewer argumentsToUseViewer = new TitledTableViewer(
					scrolledContainer, toolkit,
					new OneColumnProvider(), false);
			GridData jvmViewerLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			argumentsToUseViewer.getControl().setLayoutData(jvmViewerLayoutData);
			argumentsToUseViewer.setTitle("JVM To Use");
			argumentsToUseViewer
					.setContentProvider(new RecentlyAddedArgsContentProvider("Virtual Machine"));
			argumentsToUseViewer.setLabelProvider(new ArgumentsLabelProvider(argumentsToUseViewer.getControl()));
			argumentsToUseViewer.setComparator(new ViewerComparatorExtension());
			
			
			// Every table gets the same input map, and each content provider reads only its
			// "userProperties" entry. toProperties is read once, when the controls are built.
			Map viewerInput = new HashMap();
			Properties prop = userProperties.toProperties();
			viewerInput.put("userProperties", prop);
			scrolledComposite.addTitledSection(argumentsToUseViewer);
			scrolledComposite.addTitledSection(vmViewer);
			scrolledComposite.addTitledSection(commandLineViewer);
			scrolledComposite.setInput(viewerInput);
			scrolledComposite.refresh();
			// On a selection change, the event's selection is regrouped by wrapper type; e.g. two
			// program rows "a" and "b" give {"Program Arguments":["a","b"]}. An empty selection
			// yields an empty map and an empty preview.
			scrolledComposite.addSelectionListener(new ISelectionChangedListener() {
				
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					
					Map<String,List<String>> map = new HashMap<String, List<String>>();
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();

					if (!selection.isEmpty()) {
						Object[] argument = selection.toArray();
						for (Object obj : argument) {
							// Every selected element must be a RecentlyArgumentWrapper, or the
							// cast throws.
							RecentlyAddedArgsContentProvider.RecentlyArgumentWrapper recArg = (RecentlyAddedArgsContentProvider.RecentlyArgumentWrapper)obj;
							// Creates the list the first time a type is seen, so later rows of the
							// same type append to it.
							if(map.get(recArg.getType()) == null){
								List<String> list = new ArrayList<String>();
								map.put(recArg.getType(), list);
							}
							List<String> list = map.get(recArg.getType());
							list.add(recArg.getArgument());
						}
					}
					
					// Stored before the preview is built, so getSelectedArgs and the preview
					// agree.
					setSelectedArgs(map);
					setPreviewText(map);
					
				}
			});
			
			Label preview = toolkit.createLabel(container, "Preview:", SWT.NONE);
		    final FontData[] fd = preview.getFont().getFontData();
		    // Bold copy of the label's first font entry. The Font is created here, so the dispose
		    // listener below releases it with the label.
		    final Font boldFont = new Font(getSection().getDisplay(), fd[0].getName(), fd[0].getHeight(), fd[0].getStyle() | SWT.BOLD);
		    preview.setFont(boldFont);
		    preview.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					boldFont.dispose();
				}
			});
		    GridData labelLayoutData = new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1);
			preview.setLayoutData(labelLayoutData);
			
			previewText = toolkit.createText(container, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
			GridData previewTextLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true,2,1);
			previewTextLayoutData.heightHint = 35;
			previewTextLayoutData.widthHint = 200;
			previewText.setLayoutData(previewTextLayoutData);
	
			// Read-only, because the preview only mirrors the table selection.
			previewText.setEditable(false);
			
			useNewArgument = toolkit.createButton(container,
					"Insert New", SWT.RADIO);
	
			GridData useArgumentRadioLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, true,
					2, 1);
			useNewArgument.setLayoutData(useArgumentRadioLayoutData);
			// Switching to a new argument re-enables the inputs, clears the preview and replaces
			// selectedArgs with an empty map, so rows selected earlier no longer count.
			useNewArgument.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					typeCombo.setEnabled(true);
					argumentText.setEnabled(true);
					previewText.setEnabled(false);
					previewText.setText("");
					setSelectedArgs(new HashMap<String, List<String>>());
					scrolledComposite.setEnabled(false);
				}
			});
		}
		
		FormText formText = toolkit.createFormText(container, false);
		// parseTags is true so the markup is rendered; expandURLs is false.
		formText.setText(getSummaryText(), true, false);

		GridData formTextLayoutData = new GridData(SWT.FILL, SWT.NONE, true,
				false);
		formTextLayoutData.horizontalSpan = 2;
		formTextLayoutData.widthHint = 200;
		formText.setLayoutData(formTextLayoutData);
	
		
		
		Label addASelection = toolkit.createLabel(container, "Type of argument: ");
		
		GridData addASelectionLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1);
		addASelection.setLayoutData(addASelectionLayoutData);
		
		typeCombo = new Combo(container, SWT.READ_ONLY);
		// Items are the labels, in the HashMap's iteration order rather than the order they were
		// put.
		typeCombo.setItems(argTypeUIMask.keySet().toArray(new String[argTypeUIMask.keySet().size()]));
		GridData typeComboLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false,
				1, 1);
		typeCombo.setLayoutData(typeComboLayoutData);
		typeCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo)e.widget;
				// Passes the label; setSelectedType translates it to the internal type.
				setSelectedType(combo.getItem(combo.getSelectionIndex()));
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		// Stays disabled until Insert New is chosen, unless recent arguments are hidden, in which
		// case the block at the end enables it.
		typeCombo.setEnabled(false);
		
		Label arg = toolkit.createLabel(container, "Write your argument");
		GridData argLayoutData = new GridData(SWT.FILL, SWT.BOTTOM, true,
				false,2,2);
		argLayoutData.verticalIndent = 8;
		arg.setLayoutData(argLayoutData);
		
		argumentText = new Text(container, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData textLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false,2,1);
		textLayoutData.heightHint = 45;
		textLayoutData.widthHint = 150;
		argumentText.setLayoutData(textLayoutData);
		argumentText.setEnabled(false);
		
		// Without the radios there is nothing to switch, so the new-argument inputs start enabled.
		if(!showRecentArguments){
			
			typeCombo.setEnabled(true);
			argumentText.setEnabled(true);
		}
		
	}

	@Override
	protected boolean isInterestingRequirement(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// No blueprint requirement is treated as interesting.
		return false;
	}

	@Override
	protected void refresh(LazyBlueprint blueprint, RefreshTrigger trigger,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {

	}
	
	/**
	 * Builds the preview with program arguments first, then "-vm" and the JVM path, then
	 * "-vmargs" and the VM arguments, which the launcher hands to the JVM. The result is the same whatever the HashMap order. Keys are the
	 * wrapper types ("Program Arguments", "VM Arguments", "Virtual Machine"), compared ignoring
	 * case. Example: {"VM Arguments":["-Xmx1g"], "Program Arguments":["a","b"]} gives "a b -vmargs
	 * -Xmx1g". An empty map gives "".
	 */
	private void setPreviewText(Map<String,List<String>> map){
		previewText.setText("");
		StringBuffer text = new StringBuffer();
		for (String key : map.keySet()) {
			// Matches on literals equal to the provider names; a key spelled differently is left
			// out of the preview.
			if(key.equalsIgnoreCase("program arguments")){
				List<String> args = map.get(key);
				for (String chain : args) {
					text.append(chain).append(" ");
				}
			}
		}
		
		for (String key : map.keySet()) {
			if(key.equalsIgnoreCase(VIRTUAL_MACHINE)){
				// "-vm" is written once per matching key, before its values.
				text.append("-vm").append(" ");
				List<String> args = map.get(key);
				for (String chain : args) {
					text.append(chain).append(" ");
				}
			}
		}
		for (String key : map.keySet()) {
			if(key.equalsIgnoreCase("vm arguments")){
				text.append("-vmargs").append(" ");
				List<String> args = map.get(key);
				for (String chain : args) {
					text.append(chain).append(" ");
				}
			}
		}

		// Trim drops the space appended after the last token.
		previewText.setText(text.toString().trim());
	}
	
	/**
	 * Maps selectedType to the fragment that stored keys contain, e.g. "VM Argument" ->
	 * "vmArgument"; an unknown type gives "". selectedType must be non-null, since
	 * equalsIgnoreCase is called on it.
	 */
	protected String getPropertyType(){
	
		String propertyType = "";
		
		if(selectedType.equalsIgnoreCase(PROGRAM_ARGUMENT)){
			propertyType = "programArgument";
		}
		else if( selectedType.equalsIgnoreCase(VM_ARGUMENT)){
			propertyType = "vmArgument";
		}
		else if(selectedType.equalsIgnoreCase(VIRTUAL_MACHINE)){
			propertyType = "virtualMachine";
		}
		
		return propertyType;
		
	}
	
	/**
	 * Returns false when some key containing type already holds exactly argument. E.g. key
	 * "x.vmArgument.2"="-Xmx1g", with type "vmArgument" and argument "-Xmx1g", gives false. Empty
	 * properties give true. The key test is a case-sensitive substring match.
	 */
	protected boolean addProperty(ClientUserProperties userProperties, String type, String argument){
		
		boolean add = true;
		
		Iterator iter = userProperties.keySet().iterator();
		
		while(iter.hasNext()){
			String prop = (String) iter.next();
			boolean sameType = prop.contains(type);
			boolean sameProperty = userProperties.getProperty(prop).equals(argument);
			if(sameType && sameProperty){
				add = false;
				break;
			}
			
		}
		
		return add;
	}
	
	@SuppressWarnings("unchecked")
	protected int getNextPropertyNumber(){
		
		int number;
		String type = getPropertyType();
				
		// TreeSet sorts keys as strings, so pushUserProperties sees them in lexicographic order,
		// where "a.10" precedes "a.2".
		TreeSet<String> prop = new TreeSet<String>();
		for (String key : (Set<String>) (Set) userProperties.keySet()) {
			if(key.contains(type)){
				prop.add(key);
			}
		}
		
		if(prop.size() >= MAX_PROP_BY_TYPE){
			pushUserProperties(prop);
			number = 0;
		}
		else{
			number = prop.size() + 1;
		}
		
		return number;
		
	}
	
	/**
	 * Copies the values of the first nine keys to names made of each key's text up to its last '.'
	 * plus 1 to 9; e.g. "u.vmArgument.3" in first position becomes "u.vmArgument.1". A key without
	 * '.' becomes just the number. The original keys are not removed.
	 */
	private void pushUserProperties(TreeSet<String> prop) {
		Properties newProp = new Properties();
		
		int i = 0;
		for (String iterator : prop) {
			if(i < MAX_PROP_BY_TYPE){
				String newPropName = iterator.toString().substring(0,iterator.toString().lastIndexOf(".") + 1);
				newPropName = newPropName + (i+1);
				newProp.setProperty(newPropName, userProperties.getProperty(iterator));
				i++;
			}
			else{
				break;
			}
		}
		
		// Written only after all new names are computed; setProperty overwrites any existing key
		// of the same name.
		for (Object object : newProp.keySet()) {
			userProperties.setProperty(object.toString(), newProp.getProperty(object.toString()));
		}
		
	}

	
	/**
	 * Returns the field itself, so changes a caller makes also change what setSelectedType looks
	 * up.
	 */
	public Map<String, String> getArgTypeUIMask() {
		return argTypeUIMask;
	}	
	
	
	/**
	 * Sorts rows by wrapper order, ascending. The subtraction cannot overflow because orders are
	 * small non-negative counts. Both elements must be RecentlyArgumentWrapper.
	 */
	private final class ViewerComparatorExtension extends ViewerComparator {
		Comparator<RecentlyAddedArgsContentProvider.RecentlyArgumentWrapper> comparator =  new Comparator<RecentlyAddedArgsContentProvider.RecentlyArgumentWrapper>() {
			@Override
			public int compare(RecentlyAddedArgsContentProvider.RecentlyArgumentWrapper o1,
					RecentlyAddedArgsContentProvider.RecentlyArgumentWrapper o2) {
				return o1.getOrder() - o2.getOrder();
			}
		};

		@Override
		protected Comparator getComparator() {
			return comparator;
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			return getComparator().compare(e1, e2);
		}
	}

	/**
	 * Describes a single left-aligned column named "item" for each recent-arguments table.
	 */
	private class OneColumnProvider implements IColumnProvider {
		protected static final String ITEM = "item";

		@Override
		public int getColumnStyle(int columnIndex) {
			return SWT.LEFT;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return ITEM;
		}

		@Override
		public int getNumberOfColumns() {
			return 1;
		}
	}

	/**
	 * Keys are wrapper type names such as "Program Arguments"; the map is empty when nothing is
	 * selected or after Insert New was chosen.
	 */
	public Map<String, List<String>> getSelectedArgs() {
		return selectedArgs;
	}


	public void setSelectedArgs(Map<String, List<String>> selectedArgs) {
		this.selectedArgs = selectedArgs;
	}


	
	
}
