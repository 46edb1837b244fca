/*
 * Shows, for the blueprint bound to the form, either an install prompt, a loading notice or a
 * summary of accepted pending changes, and keeps a local apply button and an external run button
 * in step with that state. The requirement-level refresh records the current blueprint in
 * lastBlueprint. When that blueprint is at high fidelity, the refresh also registers this part as
 * a listener on every pending-change group and schedules a background calculation job. Group
 * callbacks and selection refreshes schedule the same job. The job runs the synchronized
 * calculateChanges, which counts changes per group, builds a label and hands the result to the UI
 * thread through Display. The jobs and the UI share the calculatingChanges flag and lastBlueprint,
 * and CalculateChangesRule keeps calculation jobs from running at the same time.
 */
package com.privavik.pulse.client.common.collab.ui.section.general;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.actions.IRunLazyBlueprintAction;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.overview.ManagedChangesContentProvider;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.PendingChanges;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.changes.ISelectableGroupListener;
import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;

import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Acts both as a section that refreshes on blueprint events and as the listener on the tracked
 * blueprint's selectable groups, so that accepting or declining a change recalculates the summary.
 */
public class PendingChangesSectionPart extends BlueprintAwareSectionPart
		implements ISelectableGroupListener {
	
	/**
	 * The section title switches between this and INSTALL_TITLE, and refresh compares the current
	 * title text against both values to decide whether to swap the title and the info message.
	 */
	private static final String UPDATE_TITLE = "Pending Changes"; 
	private static final String INSTALL_TITLE = "Install This Profile"; 
	private static final String NOT_INSTALLED_MESSAGE = 
			"You have not yet installed this profile.  Once you install the software, " +
			"you'll be able to begin using updates and workspace synchronization.  " +
			"Install this software now!"; 

	/**
	 * Status text shown in the section body. Background jobs only write it through syncExec or
	 * asyncExec, and they check isDisposed first.
	 */
	FormText text;
    private Button applyButton;
    /**
     * External run button supplied by the caller. setApplyButtonVisibility copies the apply
     * button's text into it and sets its image and enabled state.
     */
    private final BigButtonViewer runButtonViewer;
    /**
     * Blueprint whose groups currently have this part as a listener. It is null when the latest
     * blueprint was below high fidelity, and setApplyButtonVisibility treats null as the loading
     * state.
     */
    private LazyBlueprint lastBlueprint;
    /**
     * Set to true before a calculation is scheduled or started and reset when it finishes, so
     * setApplyButtonVisibility can show the disabled "Working..." state in the meantime.
     */
    private boolean calculatingChanges;
    
    public PendingChangesSectionPart(Composite parent,
            FormToolkit toolkit, BigButtonViewer runButtonViewer) {
        super(parent, toolkit, FidelityAware.FULLY_AWARE);
        this.runButtonViewer = runButtonViewer;
        // Must run after runButtonViewer is assigned, because createContents adds a selection
        // listener to it.
        createContents(toolkit);
    }
    
    public void createContents(FormToolkit toolkit) {
        SizzleSection section = getSection();
        section.setText(UPDATE_TITLE);
        section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/pendingchanges.png"));
        // Starts in pending-changes mode; refresh swaps in the install text when the blueprint is
        // not installed.
        section.setInfoMessage(getInfoMessagePendingChanges());
        
        Composite client = toolkit.createComposite(getContentsParent());
        section.setClient(client);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        client.setLayout(layout);        

        text = toolkit.createFormText(client, false);
        text.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
        text.setText("No pending changes", false, false);
        // Registers a colour under the key "gray" for use in FormText markup.
        text.setColor("gray", PulseToolkit.getDefault().getLabelForeground());
        
        applyButton = new Button(client, SWT.PUSH);
        GridData gd = new GridData(SWT.CENTER, SWT.BOTTOM, false, false);
        // Excluded from the grid so the hidden button takes no space. setApplyButtonVisibility
        // flips exclude and visibility together and then lays out the parent again.
        gd.exclude = true;
        applyButton.setLayoutData(gd);
        applyButton.setVisible(false);
        applyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				runBlueprint();
			}
        });
        // The big run button and the apply button both trigger the same runBlueprint path.
        runButtonViewer.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		runBlueprint();
        	}
        });
        // Empty until the first setApplyButtonVisibility call supplies a label.
        runButtonViewer.setInput("");
    }
    
    /**
     * FormText markup for the help popup while the section is in pending-changes mode.
     */
    private String  getInfoMessagePendingChanges() {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("<form>");
    	buffer.append("<p><b>About Pending Changes</b></p>");
    	buffer.append("<p>If this profile is installed, this section will display a summary of the accepted changes that will be applied when you select the apply button or the big green run button in the upper right. To accept or decline changes use the Updates Available, Software Updates Available, or Collaborative Updates sections.</p>");
    	buffer.append("<p><b>Actions</b></p>");
    	buffer.append("<li>The apply button - Causes the profile to be installed or updated depending on context.  The text of this button will change to reflect the action that is to be performed.</li>");
    	buffer.append("</form>");
    	return buffer.toString();
    }
    
    /**
     * FormText markup for the help popup while the section is in install mode.
     */
    private String  getInfoMessageInstall() {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("<form>");
    	buffer.append("<p><b>About Install This Profile</b></p>");
    	buffer.append("<p>If this profile is not installed, this section will give you the option if installing this software on your system.  Once installed, this section will give you a summary of pending changes to be applied.</p>");
    	buffer.append("<p><b>Actions</b></p>");
    	buffer.append("<li>The apply button - Causes the profile to be installed or updated depending on context.  The text of this button will change to reflect the action that is to be performed.</li>");
    	buffer.append("</form>");
    	return buffer.toString();
    }
    
    @Override
	protected boolean isInterestingRequirement(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// Branding and sharing requirements do not affect pending changes, so they never trigger a
		// refresh. Every other requirement does, and both remaining branches return true.
		if (requirement instanceof ClientBlueprintBranding) {
			return false;
		}
		if (requirement instanceof ClientBlueprintSharedWithGroup) {
			return false;
		}
		if (requirement instanceof ClientBlueprintSharedWithMember) {
			return false;
		}
		if (lazyBlueprint.isOrphanedFromServer()) {
			return true;
		}
		return true;
	}

	protected void refresh(final LazyBlueprint blueprint,
			RefreshTrigger trigger,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		
		// Events can still arrive after the section's widgets are gone; the steps below would fail
		// on disposed widgets.
		if (getContentsParent().isDisposed()) {
			return;
		}
		// Listeners are added only when the new blueprint is at high fidelity. Those on the previous
		// blueprint's groups are removed first, so its updates stop triggering recalculation here.
		// A lower-fidelity blueprint leaves lastBlueprint null, which the rest of the class reads
		// as "details still loading".
		if (blueprint != lastBlueprint) {
			// The group ids come from one static set, so the same ids are used to detach from the
			// old blueprint and to attach to the new one.
			Set<String> groupIds = PendingChanges.getAllGroupIds();
			if (lastBlueprint != null) {
				PendingChanges oldChanges = lastBlueprint.getTransientContext().getPendingChanges();
				for (String gid: groupIds) {
					oldChanges.getGroup(gid).removeGroupListener(this);
				}
			}
			if (blueprint.getTransientContext().getFidelity() == TransientContext.BlueprintFidelity.HIGH) {
				
				PendingChanges changes = blueprint.getTransientContext().getPendingChanges();
				for (String gid: groupIds) {
					changes.getGroup(gid).addGroupListener(this);					
				}
				lastBlueprint = blueprint;
			} else {
				lastBlueprint = null;
			}
		}
		// Resets both buttons first. When lastBlueprint is null this shows the disabled
		// "Loading..." state.
		setApplyButtonVisibility(0);
		if (!blueprint.isInstalled()) {
			if (lastBlueprint == null) {
				text.setText("Loading details for this profile...",
						false, false);
			} else {
				text.setText(NOT_INSTALLED_MESSAGE, false, false);
			}
			// The swap happens only from the pending-changes title, so repeated refreshes of an
			// uninstalled profile do not reset the info message each time.
			if ("Pending Changes".equals(getSection().getText())) {
				getSection().setInfoMessage(getInfoMessageInstall());
				getSection().setText(INSTALL_TITLE);
			}
			return;
		} else if (INSTALL_TITLE.equals(getSection().getText())) {
			getSection().setText("Pending Changes");
			getSection().setInfoMessage(getInfoMessagePendingChanges());
		}
		// While an operation is running the text only reports progress and no calculation is
		// scheduled.
		if (blueprint.getTransientContext().isOperationRunning()) {
			text.setText("Changes being applied; please wait...",
					false, false);			
		} else {
			if (blueprint
					.getTransientContext()
					.getFidelity() == TransientContext.BlueprintFidelity.HIGH) {
	    		// The flag is set before scheduling, so the button shows "Working..." instead of a
	    		// zero-change state until the job completes.
	    		calculatingChanges = true;
	    		setApplyButtonVisibility(0);
		    	Job calculateOperation = new Job("Calculating changes") {
		
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						calculateChanges(blueprint, monitor);
						return Status.OK_STATUS;
					}
				};
		    	// Every calculation job carries this rule, so a new job waits for any running one
		    	// to finish before it starts.
		    	calculateOperation.setRule(new CalculateChangesRule(blueprint));
		    	// A system job, so the Eclipse progress UI does not list it by default.
		    	calculateOperation.setSystem(true);
		    	calculateOperation.schedule();
			} else {
				text.setText("Loading details for this profile...",
						false, false);
			}
		}
	}

    /**
     * Selection-level refresh. It recalculates only for installed, high-fidelity blueprints,
     * because the other cases are handled by the requirement-level refresh.
     */
    protected void refresh(final LazyBlueprint blueprint,
			RefreshTrigger trigger,
			ClientBlueprintSelectableGroup group,
			ClientBlueprintSelectableItem item) {
    	if (!blueprint.isInstalled() || 
    			blueprint
				.getTransientContext()
				.getFidelity() != TransientContext.BlueprintFidelity.HIGH) {
    		return;
    	}
    	calculateChanges(blueprint);
	}
    
    /**
     * Can be called from any thread, since all of its widget work goes through syncExec, which
     * blocks until the UI thread has run the runnable.
     */
    private void calculateChanges(final LazyBlueprint blueprint) {
    	if (getContentsParent().isDisposed()) {
			return;
		}
    	Display display = getContentsParent().getDisplay();
    	if (display.isDisposed()) {
    		return;
    	}
    	// While the blueprint is busy with an operation, only the buttons are refreshed (to the
    	// "Applying changes" state) and no calculation is started.
    	if (blueprint
				.getTransientContext()
				.isBusy()) {
    		display.syncExec(new Runnable() {
				public void run() {
					setApplyButtonVisibility(0);
				}
			});
    		return;
		} else {
    		// The flag is set before the syncExec, so the setApplyButtonVisibility(0) inside it
    		// shows "Working..." rather than a button for zero changes.
    		calculatingChanges = true;
			display.syncExec(new Runnable() {
				public void run() {
					if (text.isDisposed()) {
						return;
					}
					text.setText("Calculating changes...", false, false);
					setApplyButtonVisibility(0);
				}
			});			
    	}
    	
    	Job calculateOperation = new Job("Calculating changes") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				calculateChanges(blueprint, monitor);
				return Status.OK_STATUS;
			}
		};
    	calculateOperation.setRule(new CalculateChangesRule(blueprint));
    	calculateOperation.setSystem(true);
    	calculateOperation.schedule();
    }
    
	/**
	 * Must run on the UI thread because it touches widgets. It checks four states in order:
	 * loading (no high-fidelity blueprint tracked), busy, calculating and ready. Only the ready
	 * state uses changeCount.
	 */
	void setApplyButtonVisibility(int changeCount) {
		if (lastBlueprint == null || 
				lastBlueprint
				.getTransientContext()
				.getFidelity() != TransientContext.BlueprintFidelity.HIGH) {
			runButtonViewer.setInput("Loading...");
			runButtonViewer.setImage(CommonCollabUIActivator.getImage("/icons/actions24/busy.png"));
			runButtonViewer.setEnabled(false);
    		((GridData)applyButton.getLayoutData()).exclude = true;
    		applyButton.setVisible(false);
    		applyButton.setText("");
    		applyButton.getParent().layout();
    		return;
		}
		if (lastBlueprint == null ||
				lastBlueprint  
				.getTransientContext()
				.isBusy()) {
			// Stays enabled so that a click can reopen the active operation's wizard through
			// runBlueprint.
			runButtonViewer.setInput("Applying changes; see details");
			runButtonViewer.setImage(CommonCollabUIActivator.getImage("/icons/actions24/working.png"));
			runButtonViewer.setEnabled(true);
    		((GridData)applyButton.getLayoutData()).exclude = true;
    		applyButton.setVisible(false);
    		applyButton.setText("");
    		applyButton.getParent().layout();
    		return;
		}
		if (calculatingChanges) {
			runButtonViewer.setInput("Working...");
			runButtonViewer.setImage(CommonCollabUIActivator.getImage("/icons/actions24/busy.png"));
			runButtonViewer.setEnabled(false);
    		((GridData)applyButton.getLayoutData()).exclude = true;
    		applyButton.setVisible(false);
    		applyButton.setText("");
    		applyButton.getParent().layout();
    	} else {
    		boolean visible = false;
			String text;
			runButtonViewer.setEnabled(true);
			runButtonViewer.setImage(CommonCollabUIActivator.getImage("/icons/actions24/runblueprint.png"));
    		// In TARGETCFG the button appears only when there are changes. ChoiceFormat with
    		// limits {1, 2} picks the first pattern for 1 and the second for 2 or more: 3 gives
    		// "Apply 3 changes" and 1 gives "Apply 1 change". With 0 changes the text is empty and
    		// the button stays hidden.
    		if (CommonCollabUIServices.getRunningEnvironment() == CommonCollabUIServices.RuntimeEnvironment.TARGETCFG) {	    			
				if (changeCount > 0) {
					double[] limits= { 1, 2 }; 
					String[] formats= { "Apply {0} change", "Apply {0} changes" }; 
					ChoiceFormat choiceFormat= new ChoiceFormat(limits, formats);
					String pattern= choiceFormat.format(changeCount);
					text = MessageFormat.format(pattern, changeCount);
	    			applyButton.setText(text);
	    			visible = true;
				} else {
	    			applyButton.setText("");
				}
    		} else if (CommonCollabUIServices.getRunningEnvironment() == CommonCollabUIServices.RuntimeEnvironment.EXPLORER) {
    			// Installation state is read from the form input here, not from lastBlueprint.
    			if (!((LazyBlueprint)this.getManagedForm().getInput()).isInstalled()) {
    				applyButton.setText("Install now");
    			} else if (changeCount > 0) {
    				double[] limits= { 1, 2 }; 
					String[] formats= { "Apply {0} change", "Apply {0} changes" }; 
					ChoiceFormat choiceFormat= new ChoiceFormat(limits, formats);
					String pattern= choiceFormat.format(changeCount);
					text = MessageFormat.format(pattern, changeCount);
					applyButton.setText(text);
    			} else {
    				applyButton.setText("Launch now");   				
    			}
    			visible = true;
    		}
    		// The run button mirrors the apply button label, which is empty in TARGETCFG when
    		// there are no changes.
    		runButtonViewer.setInput(applyButton.getText());

    		((GridData)applyButton.getLayoutData()).exclude = !visible;
    		applyButton.setVisible(visible);
    		applyButton.getParent().layout();
		}
	}

	/**
	 * Dereferences lastBlueprint, so it relies on the buttons being enabled only in states where
	 * setApplyButtonVisibility found a tracked high-fidelity blueprint.
	 */
	void runBlueprint() {
		BackgroundableOperation op = lastBlueprint.getTransientContext().getActiveOperation();
		// An active operation is reopened in the launcher wizard from its saved restore state
		// rather than started again.
		if (op != null) {
			Shell shell = PlatformUI.getWorkbench()
		          .getActiveWorkbenchWindow().getActivePage().getActivePart().getSite().getShell();
			LauncherFlowWizard wizard;
			try {
				wizard = new LauncherFlowWizard(op.getRestoreState());
			} catch (CoreException e) {
				MessageDialog.openError(shell, "Could not Launch", //$NON-NLS-1$
						"Could not " //$NON-NLS-1$
								+ op.getTitle() + ". Please check the error log."); //$NON-NLS-1$
				return;
			}
			// The anonymous subclass only gives the dialog shell the operation's title.
			final DynamicWizardDialog dialog = new DynamicWizardDialog(shell, wizard) {
				@Override
				protected void configureShell(Shell newShell) {
					super.configureShell(newShell);
					newShell.setText(op.getTitle());
				}
			};
			dialog.setTitle("Update Profile"); //$NON-NLS-1$
			// Marks the blueprint busy for exactly as long as the blocking dialog is open. The
			// finally clears the mark even if opening the dialog throws. While busy,
			// calculateChanges(blueprint) skips recalculation.
			lastBlueprint.getTransientContext().markBusy();
			try {
				dialog.setBlockOnOpen(true);
				dialog.open();
			} finally {
				lastBlueprint.getTransientContext().clearBusy();
			}
		} else {
			// With no active operation, the shared run action receives the form input as its
			// selection and then runs.
			IRunLazyBlueprintAction runLazyBlueprintAction = CommonCollabUIServices.getInstance().getRunLazyBlueprintAction();
			runLazyBlueprintAction.selectionChanged(new StructuredSelection(getManagedForm().getInput()));
			runLazyBlueprintAction.run();
		}
	}



    /**
     * Runs on a job thread. Being synchronized, overlapping calls on this part run one after
     * another. The early exits post text updates with asyncExec; the final result uses syncExec so
     * the UI is updated before the job ends.
     */
    synchronized private void calculateChanges(LazyBlueprint blueprint, IProgressMonitor monitor) {
    	Display display = Display.getDefault();
    	if (!blueprint.isInstalled()) {
			display.asyncExec(new Runnable() {
				public void run() {
					if (text.isDisposed()) {
						return;
					}
					text.setText(NOT_INSTALLED_MESSAGE, false, false);
					setApplyButtonVisibility(0);
				}
			});
    		return;
    	}
    	if (blueprint
				.getTransientContext().getFidelity() != TransientContext.BlueprintFidelity.HIGH) {
    		
			display.asyncExec(new Runnable() {
				public void run() {
					if (text.isDisposed()) {
						return;
					}
					text.setText(
							"Loading details for this profile...",
							false, false);
				}
			});
			return;
    	}
    	// Set again here because a job can start from itemsUpdated without the flag having been
    	// raised first.
    	calculatingChanges = true;
    	try {
    		Set<String> ids = PendingChanges.getAllGroupIds();
    		final Map<String, String> newValues = new HashMap<String, String>();
    		int totalChanges = 0;
			PendingChanges changes = blueprint.getTransientContext().getPendingChanges();
			for (String id : ids) {
				// Cancellation is checked once per group. The exception leaves run uncaught, and
				// the finally still clears the flag.
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				ClientBlueprintSelectableGroup group = changes.getGroup(id);
				// totalChanges sums every group. A group with zero changes gets no label, so
				// whenever the total is non-zero at least one label exists.
				int changeCount = getChangeCount(group, changes, blueprint);
				totalChanges += changeCount;
				String changeLabel = getPendingChangesLabel(group, changeCount);
				if (changeLabel != null) {
					newValues.put(id, changeLabel);
				}
			}
	    	// Labels are joined with ", " in HashMap order, which is unspecified. For groups with
	    	// 1 and 3 changes the result reads "<title>: <b>1</b> change, <title>: <b>3</b>
	    	// changes".
	    	final StringBuffer buffer = new StringBuffer();
	    	if (totalChanges != 0) {
				for (String value : newValues.values()) {
					if (buffer.length() > 0) {
						buffer.append(", "); //$NON-NLS-1$
					}
					buffer.append(value);
				}
	    	} else {
	    		buffer.append("There are no selected changes to apply at this time.");
	    	}
	    	final String pendingChangesLabel = buffer.toString();
	    	final int finalTotalChanges = totalChanges;
	    	// Cleared before the syncExec, so setApplyButtonVisibility inside it leaves the
	    	// calculating state and shows the ready state.
	    	calculatingChanges = false;
			display.syncExec(new Runnable() {
				public void run() {
					if (text.isDisposed()) {
						return;
					}
					// parseTags is true, so the <b> markup in the labels is rendered. The label is
					// wrapped in the form and paragraph tags that FormText needs.
					text.setText(MessageFormat.format("<form><p>{0}</p></form>", pendingChangesLabel), true, false);
		    		setApplyButtonVisibility(finalTotalChanges);
				}
			});
    	} finally {
    		calculatingChanges = false;
    	}
	}



	/**
	 * The rules are tried in order. Item-level groups count items in any state except NOTSELECTED.
	 * The "managed.changes" group counts the content provider's elements. Dynamic group-level
	 * groups count their dynamic content. The last two count only when the group is SELECTED, and
	 * any other group counts 0.
	 */
	private int getChangeCount(ClientBlueprintSelectableGroup group,
			PendingChanges changes, LazyBlueprint blueprint) {
		if (group.getType() == ClientBlueprintSelectableGroup.GroupType.POPULATED_ITEMLEVEL) {
			int count = 0;
			Collection<ClientBlueprintSelectableItem> items = group.getItems();
			if (items != null) {
				for (ClientBlueprintSelectableItem item : items) {
					switch (item.getState()) {
					case NOTSELECTED:
						continue;
					default:
						count += 1;
					}
				}
			}
			return count;
		}
		// Checked before the dynamic-type test, so this group id always uses the content provider
		// whatever its type.
		if ("managed.changes".equals(group.getGroupID())) {
			if (group.getState() != ClientBlueprintSelectableGroup.GroupState.SELECTED) {
				return 0;
			}
			ManagedChangesContentProvider contentProvider = new ManagedChangesContentProvider(group.getGroupID());
			Object[] elements = contentProvider.getElements(blueprint);
			if (elements == null) {
				return 0;
			}
			return elements.length;
		}
		if (group.getType() == ClientBlueprintSelectableGroup.GroupType.DYNAMIC_GROUPLEVEL) {
			if (group.getState() != ClientBlueprintSelectableGroup.GroupState.SELECTED) {
				return 0;
			}
			Set<?> dynamicContent = changes.getDynamicContent(group);
			if (dynamicContent == null) {
				return 0;
			}
			return dynamicContent.size();
		}
		return 0;
	}

	/**
	 * Returns null for zero so the caller leaves the group out. For a count of 2 it returns
	 * "<group title>: <b>2</b> changes".
	 */
	protected String getPendingChangesLabel(ClientBlueprintSelectableGroup group, int changeCount) {
		if (changeCount == 0) {
			return null;
		}
		double[] limits= { 1, 2 }; 
		// Both patterns already contain the number, so ChoiceFormat only chooses between singular
		// (count 1) and plural (count 2 or more).
		String[] formats= new String[] {
				MessageFormat.format("<b>{0}</b> change", changeCount),
				MessageFormat.format("<b>{0}</b> changes", changeCount)}; 
		ChoiceFormat choiceFormat= new ChoiceFormat(limits, formats);
		String format= choiceFormat.format(changeCount);
        return MessageFormat.format("{0}: {1}", PendingChanges.getGroupTitle(group.getGroupID()),
                    format);
	}
	
	/**
	 * Same format as getPendingChangesLabel, counting a collection's size. A null or empty
	 * collection gives null.
	 */
	protected String getDynamicGroupPendingChangesLabel(String groupId,
			Collection<Object> changes) {
		int changeCount = changes == null ? 0 : changes.size();
		if (changeCount == 0) {
			return null;
		}
		double[] limits= { 1, 2 }; 
		String[] formats= new String[] {
				MessageFormat.format("<b>{0}</b> change", changeCount),
				MessageFormat.format("<b>{0}</b> changes", changeCount)}; 
		ChoiceFormat choiceFormat= new ChoiceFormat(limits, formats);
		String format= choiceFormat.format(changeCount);
        return MessageFormat.format("{0}: {1}", PendingChanges.getGroupTitle(groupId),
                    format);
	}

	/**
	 * Returning true lets state changes reach the refresh methods.
	 */
	@Override
	protected boolean isStateChangeInteresting() {
		return true;
	}

	/**
	 * Returning true lets selection changes reach the selection-level refresh.
	 */
	@Override
	protected boolean isSelectionChangeInteresting() {
		return true;
	}

	/**
	 * Called when a watched group changes. It does nothing until a high-fidelity blueprint is
	 * tracked, and the job uses the blueprint tracked when it is scheduled.
	 */
	public void itemsUpdated(ClientBlueprintSelectableGroup group,
			Object updateClosure) {
		final LazyBlueprint blueprint = lastBlueprint;
		if (blueprint == null) {
			return;
		}
    	Job calculateOperation = new Job("Calculating changes") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				calculateChanges(blueprint, monitor);
				return Status.OK_STATUS;
			}
		};
    	// Same rule and system flag as the other scheduling sites, so this job also waits for any
    	// calculation already running.
    	calculateOperation.setRule(new CalculateChangesRule(blueprint));
    	calculateOperation.setSystem(true);
    	calculateOperation.schedule();
	}

	/**
	 * Group-level and item-level updates are handled the same way.
	 */
	public void groupUpdated(ClientBlueprintSelectableGroup group,
			Object updateClosure) {
		itemsUpdated(group, updateClosure);
	}
	
	/**
	 * isConflicting is true for any other CalculateChangesRule, so calculation jobs never overlap,
	 * even for different blueprints. contains matches only rules whose blueprint has an equal
	 * primary id, which must not be null.
	 */
	private class CalculateChangesRule implements ISchedulingRule {
		
		private LazyBlueprint blueprint;
		
		public CalculateChangesRule(LazyBlueprint blueprint) {
			this.blueprint = blueprint;
		}

		public boolean contains(ISchedulingRule rule) {
			if (rule instanceof CalculateChangesRule) {
				return ((CalculateChangesRule)rule).blueprint.getPrimaryID().equals(blueprint.getPrimaryID());
			}
			return false;
		}

		public boolean isConflicting(ISchedulingRule rule) {
			return (rule instanceof CalculateChangesRule);
		}
		
	}
}
