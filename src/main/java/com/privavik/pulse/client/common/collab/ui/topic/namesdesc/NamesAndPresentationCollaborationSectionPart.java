/*
 * Builds a form section whose check boxes, text fields and category combo edit
 * ClientBlueprintBranding requirements on the blueprint that is the managed form's input, in the
 * PERSONAL and SHARED scopes. Each control listener wraps an update method in
 * beginUpdate/endUpdate. The update method fetches or creates the branding in its scope and stores
 * the trimmed text, or null when the text is empty or equals the fallback value. refresh runs the
 * other way, setting check state, enablement and texts from the scope's branding, or from
 * uncustomized or BASE values when no override exists. The shared refreshing flag stops the field
 * listeners from writing refresh's own changes back into the blueprint.
 */
package com.privavik.pulse.client.common.collab.ui.topic.namesdesc;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.dialogs.NewLazyBlueprintGroupDialog;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewerHeading;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.progress.UIJob;

/**
 * Names and Presentation Collaboration Section Part.
 */
public class NamesAndPresentationCollaborationSectionPart extends BlueprintAwareSectionPart {

	/**
	 * Each check box says whether its field overrides the fallback value in its scope. Unchecking
	 * it disables the paired text and nulls that field in the existing branding.
	 */
	Button personalNameButton;
    Text personalNameText;

	Button sharedNameButton;
    Text sharedNameText;
    
	Button sharedDescriptionButton;
    Text sharedDescriptionText;
    
	Button sharedAudienceButton;
    Text sharedAudienceText;
    
    Button sharedAppFolderButton;
    Text sharedAppFolderText;
    
    Button sharedWorkspaceButton;
    Text sharedWorkspaceText;
    
    /**
     * The category check box and combo edit the PERSONAL branding's group name.
     */
    private Button personalGroupButton;
    private ComboViewer personalGroupComboViewer;
    
    /**
     * True only while refresh runs. The text and combo listeners return early on it, because
     * setText and setSelection called from refresh also fire their events.
     */
    private boolean refreshing;
    
	/**
	 * Builds all widgets at once, so createContents runs once per instance, from this constructor.
	 */
	public NamesAndPresentationCollaborationSectionPart(Composite parent,
			FormToolkit toolkit) {
		super(parent, toolkit, FidelityAware.FULLY_AWARE);
		createContents(toolkit);
	}
    
    /**
	 * Creates the contents of the section.
	 */
    public void createContents(FormToolkit toolkit) {
        // Lays out three headed groups in a two-column grid and wires one selection listener per
        // check box and one modify or selection listener per field.
        SizzleSection section = getSection();
        section.setText("Names and Presentation");
        section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/namesdesc.png"));
        setInfoMessage(section);

        // Only vertical scrolling is offered. sizeContents pins the inner composite's width to the
        // client area, so content reflows to the visible width rather than scrolling sideways.
        ScrolledComposite scrollParent = new ScrolledComposite(getContentsParent(), SWT.V_SCROLL);
        toolkit.adapt(scrollParent);
        final Composite parent = toolkit.createComposite(scrollParent);
        scrollParent.setContent(parent);
        section.setClient(scrollParent);
        // The layout data is read back and cast rather than created, so scrollParent must already
        // carry GridData by this point. The small size hints keep the section from growing to the
        // content's full size, and the scrollbar covers the overflow.
        GridData gridData = (GridData) scrollParent.getLayoutData();
        gridData.heightHint = 100;
        gridData.widthHint = 100;
        gridData.verticalAlignment = SWT.FILL;
        
        // Column one holds the check boxes and column two the fields. Headings and the description
        // widgets span both columns.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 3;
        layout.verticalSpacing = 3;
        // On macOS the vertical spacing between rows is removed entirely.
        if ("macosx".equals(Platform.getOS()))
            layout.verticalSpacing = 0;
        
        parent.setLayout(layout);

        TitledViewerHeading personalHeading = new TitledViewerHeading(null, parent, toolkit);
        PulseToolkit.getDefault().adaptHeadingLabel(toolkit, personalHeading);
        personalHeading.setExpandable(false);
        personalHeading.setText("Personal: Name and Profile Category");
        personalHeading.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        
        personalNameButton = toolkit.createButton(parent, "Name", SWT.CHECK);
        // buttonLayoutData already sets an indent of 2, so this first button ends at 4 pixels
        // while its text gets 2.
        GridData data = buttonLayoutData();
        data.verticalIndent += 2;
        personalNameButton.setLayoutData(data);
        personalNameText = toolkit.createText(parent, "<Personal Name>");
        
        GridData nameData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // A width hint of 10 with horizontal grab lets the column width, not the length of the
        // text, decide how wide the field is.
        nameData.widthHint = 10;
        nameData.verticalIndent += 2;
        personalNameText.setLayoutData(nameData);
        
        // This listener is not guarded by refreshing, since Button.setSelection in SWT sends no
        // selection event. Checking the box writes the current text through updatePersonalName.
        // Unchecking clears the title and shortcut name on an existing PERSONAL branding without
        // creating one.
        personalNameButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				beginUpdate();
				if (personalNameButton.getSelection()) {
					personalNameText.setEnabled(true);
					updatePersonalName();
				} else {
					personalNameText.setEnabled(false);
					ClientBlueprintBranding branding = getBrandingIfExists(ClientBlueprintRequirementScope.PERSONAL);
					if (branding != null) {
						branding.setTitle(null);
						branding.setShortcutName(null);
					}
				}
				endUpdate();
			}
        });
        
        // Text.setText fires ModifyEvent, so this guard keeps refresh from turning a displayed
        // fallback title into a stored override.
        personalNameText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (refreshing) {
					return;
				}
				beginUpdate();
				updatePersonalName();
				endUpdate();
			}
        });
        
        personalGroupButton = toolkit.createButton(parent, "Category", SWT.CHECK);
        personalGroupButton.setLayoutData(buttonLayoutData());
        
        // Unchecking clears only the PERSONAL group name, leaving the title untouched.
        personalGroupButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				beginUpdate();
				if (personalGroupButton.getSelection()) {
					personalGroupComboViewer.getCombo().setEnabled(true);
					updatePersonalGroup();
				} else {
					personalGroupComboViewer.getCombo().setEnabled(false);
					ClientBlueprintBranding branding = getBrandingIfExists(ClientBlueprintRequirementScope.PERSONAL);
					if (branding != null) {
						branding.setGroupName(null);
					}
				}
				endUpdate();
			}
        });
        
        // The combo is read-only and lists the groups known to the shared blueprints monitor. Its
        // entries also include the content provider's NO_GROUP and ADD_GROUP items, which
        // updatePersonalGroup treats specially.
        personalGroupComboViewer = new ComboViewer(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        personalGroupComboViewer.setContentProvider(new LazyBlueprintGroupContentProvider());
        personalGroupComboViewer.setLabelProvider(new LazyBlueprintGroupLabelProvider());
        personalGroupComboViewer.setComparator(new LazyBlueprintViewerComparator());
        personalGroupComboViewer.setInput(CommonCollabUIServices.getInstance().getBlueprintsMonitor());
        toolkit.adapt(personalGroupComboViewer.getCombo(), true, true);
        
        GridData groupData = new GridData(SWT.FILL, SWT.TOP, true, false);
        groupData.widthHint = 10;
        personalGroupComboViewer.getCombo().setLayoutData(groupData);
        
        // JFace fires selectionChanged on programmatic setSelection as well, so refresh's
        // selection is filtered out here.
        personalGroupComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				if (refreshing) {
					return;
				}
				beginUpdate();
				updatePersonalGroup();
				endUpdate();
			}
        });

        TitledViewerHeading sharedPresentationHeading = new TitledViewerHeading(null, parent, toolkit);
        sharedPresentationHeading.setExpandable(false);
        sharedPresentationHeading.setText("Shared: Profile Presentation");
        PulseToolkit.getDefault().adaptHeadingLabel(toolkit, sharedPresentationHeading);
        GridData headingData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        headingData.verticalIndent = 2;
        sharedPresentationHeading.setLayoutData(headingData);
        
        sharedNameButton = toolkit.createButton(parent, "Name", SWT.CHECK);
        GridData data2 = buttonLayoutData();
        data2.verticalIndent += 2;
        sharedNameButton.setLayoutData(data2);
        sharedNameText = toolkit.createText(parent, "<sharedName>");
        GridData sharedNameData = new GridData(SWT.FILL, SWT.TOP, true, false);
        sharedNameData.verticalIndent += 2;
        sharedNameText.setLayoutData(sharedNameData);
        
        // Shared name edits write both title and shortcut name in the SHARED scope, and unchecking
        // clears both.
        sharedNameButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				beginUpdate();
				if (sharedNameButton.getSelection()) {
					sharedNameText.setEnabled(true);
					updateSharedName();
				} else {
					sharedNameText.setEnabled(false);
					ClientBlueprintBranding branding = getBrandingIfExists(ClientBlueprintRequirementScope.SHARED);
					if (branding != null) {
						branding.setTitle(null);
						branding.setShortcutName(null);
					}
				}
				endUpdate();
			}
        });
        sharedNameText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (refreshing) {
					return;
				}
				beginUpdate();
				updateSharedName();
				endUpdate();
			}
        });

        // Description is the one field laid out beneath its check box, spanning both columns as a
        // wrapping multi-line box 40 pixels high.
        sharedDescriptionButton = toolkit.createButton(parent, "Description", SWT.CHECK);
        sharedDescriptionButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 2, 1));
        sharedDescriptionText = toolkit.createText(parent, "<sharedText>", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData sharedDescriptionData = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
        sharedDescriptionData.heightHint = 40;
        sharedDescriptionData.widthHint = 10;
        sharedDescriptionText.setLayoutData(sharedDescriptionData);
        
        sharedDescriptionButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				beginUpdate();
				if (sharedDescriptionButton.getSelection()) {
					sharedDescriptionText.setEnabled(true);
					updateSharedDescription();
				} else {
					sharedDescriptionText.setEnabled(false);
					ClientBlueprintBranding branding = getBrandingIfExists(ClientBlueprintRequirementScope.SHARED);
					if (branding != null) {
						branding.setDescription(null);
					}
				}
				endUpdate();
			}
        });
        sharedDescriptionText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (refreshing) {
					return;
				}
				beginUpdate();
				updateSharedDescription();
				endUpdate();
			}
        });

        // Audience follows the same check-box and text pattern, writing to the SHARED branding's
        // audience.
        sharedAudienceButton = toolkit.createButton(parent, "Audience", SWT.CHECK);
        sharedAudienceButton.setLayoutData(buttonLayoutData());
        sharedAudienceText = toolkit.createText(parent, "<sharedAudience>");
        GridData sharedAudienceData = new GridData(SWT.FILL, SWT.TOP, true,
				false);
		sharedAudienceData.widthHint = 10;
		sharedAudienceText.setLayoutData(sharedAudienceData);
        
        sharedAudienceButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				beginUpdate();
				if (sharedAudienceButton.getSelection()) {
					sharedAudienceText.setEnabled(true);
					updateSharedAudience();
				} else {
					sharedAudienceText.setEnabled(false);
					ClientBlueprintBranding branding = getBrandingIfExists(ClientBlueprintRequirementScope.SHARED);
					if (branding != null) {
						branding.setAudience(null);
					}
				}
				endUpdate();
			}
        });
        sharedAudienceText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (refreshing) {
					return;
				}
				beginUpdate();
				updateSharedAudience();
				endUpdate();
			}
        });
        
        TitledViewerHeading initialFoldersHeading = new TitledViewerHeading(null, parent, toolkit);
        initialFoldersHeading.setExpandable(false);
        initialFoldersHeading.setText("Shared: Initial Folder Names");
        PulseToolkit.getDefault().adaptHeadingLabel(toolkit, initialFoldersHeading);
        GridData initialFoldersHeadingData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        initialFoldersHeadingData.verticalIndent = 2;
        initialFoldersHeading.setLayoutData(initialFoldersHeadingData);
        
        // Labelled Profile, this pair edits the SHARED branding's install directory name.
        sharedAppFolderButton = toolkit.createButton(parent, "Profile", SWT.CHECK);
        sharedAppFolderButton.setLayoutData(buttonLayoutData());
        sharedAppFolderText = toolkit.createText(parent, "<sharedAppFolder>");
        GridData sharedAppData = new GridData(SWT.FILL, SWT.TOP, true,
				false);
		sharedAppData.widthHint = 10;
		sharedAppFolderText.setLayoutData(sharedAppData);
        
        sharedAppFolderButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				beginUpdate();
				if (sharedAppFolderButton.getSelection()) {
					sharedAppFolderText.setEnabled(true);
					updateSharedAppFolder();
				} else {
					sharedAppFolderText.setEnabled(false);
					ClientBlueprintBranding branding = getBrandingIfExists(ClientBlueprintRequirementScope.SHARED);
					if (branding != null) {
					    branding.setInstallDirectoryName(null);
					}
				}
				endUpdate();
			}
        });
        sharedAppFolderText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (refreshing) {
					return;
				}
				beginUpdate();
				updateSharedAppFolder();
				endUpdate();
			}
        });
        
        // This pair edits the SHARED branding's workspace name.
        sharedWorkspaceButton = toolkit.createButton(parent, "Workspace", SWT.CHECK);
        sharedWorkspaceButton.setLayoutData(buttonLayoutData());
        sharedWorkspaceText = toolkit.createText(parent, "<sharedWorkspace>");
        GridData sharedWorkspaceData = new GridData(SWT.FILL, SWT.TOP, true,
        	    false);
        sharedWorkspaceData.widthHint = 10;
        sharedWorkspaceText.setLayoutData(sharedWorkspaceData);
        
        sharedWorkspaceButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				beginUpdate();
				if (sharedWorkspaceButton.getSelection()) {
					sharedWorkspaceText.setEnabled(true);
					updateSharedWorkspaceName();
				} else {
					sharedWorkspaceText.setEnabled(false);
					ClientBlueprintBranding branding = getBrandingIfExists(ClientBlueprintRequirementScope.SHARED);
					if (branding != null) {
					    branding.setWorkspaceName(null);
					}
				}
				endUpdate();
			}
        });
        sharedWorkspaceText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (refreshing) {
					return;
				}
				beginUpdate();
				updateSharedWorkspaceName();
				endUpdate();
			}
        });
        
        // The section is notified of its new children before the first sizing pass, which gives
        // the inner composite an initial size.
        getSection().childrenUpdated();
        sizeContents(scrollParent,  parent);

        // resize the contents whenever the scrolled area changes size
		scrollParent.addControlListener(new ControlAdapter() {

                    @Override
                    public void controlResized(ControlEvent e) {
                        sizeContents(scrollParent, parent);
                    }
        });
        
        // resize once more shortly after the section is created
        UIJob job = new UIJob("resize") {

                    @Override
                    public IStatus runInUIThread(IProgressMonitor monitor) {
                    	sizeContents(scrollParent,  parent);
                    	return Status.OK_STATUS;
                    }
                    
        };
        // As a system job it stays out of the progress views. The 250 is the scheduling delay in
        // milliseconds.
        job.setSystem(true);
        job.schedule(250);
    }

	/**
	 * Builds the section's help text as Forms markup: a form root holding paragraphs and list
	 * items with bold labels.
	 */
	private void setInfoMessage(SizzleSection section) {
		StringBuffer t = new StringBuffer();
		t.append("<form>");
		t.append("<p><b>Names and Presentation</b> allows you to tailor how this profile is viewed and installed ");
		t.append("for yourself and when you are collaborating with others, also lets you tailor how others see and install this profile.</p>");
		
		t.append("<p><b>Personal: Name and Profile Category:</b></p>");
		t.append("<li><b>Name:</b> Controls how you personally see the profile.  For shared profiles, tailor how you prefer to see the profile displayed.</li>");
		t.append("<li><b>Category:</b> Organizes the profile into the designated category within My Profiles.</li>");

		t.append("<p><b>Shared: Profile Presentation:</b></p>");
		t.append("<li><b>Name:</b> Controls how this profile is presented when shared with others including in Notifications and Shared with You sections.</li>");
		t.append("<li><b>Description:</b> Further tailors the presentation of this profile when sharing with others.</li>");
		t.append("<li><b>Audience:</b> Controls the audience shown when looking at shared profiles in the Shared with You section.</li>");
		
		t.append("<p><b>Shared: Initial Folder Names:</b></p>");
		t.append("<li><b>Profile</b>: Controls the name used in the profile's installation folder for new installations.</li>");
		t.append("<li><b>Workspace:</b> Controls the default workspace name presented to the user when initially installed.</li>");

		t.append("</form>");
		section.setInfoMessage(t.toString());
	}

    /**
     * Returns a new GridData on each call, because SWT layout data must not be shared between
     * controls and callers adjust the indent afterwards.
     */
    private GridData buttonLayoutData() {
    	GridData data = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
    	data.verticalIndent = 2;
        return data;
    }

    /**
     * Limits this section to branding requirements, so any other requirement kind is reported as
     * uninteresting.
     */
    @Override
    protected boolean isInterestingRequirement(LazyBlueprint blueprint,
            ClientBlueprintRequirementScope scope,
            ClientBlueprintRequirement requirement) {
        return requirement instanceof ClientBlueprintBranding;
    }

    @Override
    protected void refresh(LazyBlueprint blueprint,
            RefreshTrigger trigger,
            ClientBlueprintRequirementScope scope,
            ClientBlueprintRequirement requirement) {
        // A refresh can arrive after the form's widgets are disposed. Touching them then would
        // throw, so it returns early.
        if (getContentsParent().isDisposed()) {
            return;
        }
        
        // Set before the first setText and reset in finally, so an exception cannot leave every
        // listener permanently muted.
        refreshing = true;
        
		try {
	        // Shared text fields and check boxes are enabled only when the SHARED scope can be
	        // modified. Overrides in a locked scope still show, checked but read-only.
	        boolean sharedEditable = blueprint.isScopeModifiable(ClientBlueprintRequirementScope.SHARED);
	        // The personal name falls back to the uncustomized branding's title, not to the BASE
	        // title that the shared fields use.
	        ClientBlueprintBranding inheritedBranding = blueprint.getUncustomizedBranding();
	        
	        // The name box is checked only when a PERSONAL branding exists with a non-null title.
	        // For example, a PERSONAL branding holding just a group name still shows the box
	        // unchecked, with the uncustomized title in a disabled field.
	        ClientBlueprintBranding branding = getBrandingIfExists(blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL));
	        if (branding != null && branding.getTitle() != null) {
	            personalNameButton.setSelection(true);
	            personalNameText.setEnabled(true);
	            personalNameText.setText(branding.getTitle());
	        } else {
	            personalNameButton.setSelection(false);
	            personalNameText.setEnabled(false);
	            personalNameText.setText(inheritedBranding.getTitle());
	        }
	        
	        // The category shown is the PERSONAL group name (where the combo writes it), else the
	        // uncustomized branding's. A name with no matching group shows NO_GROUP, unchecks the
	        // box and disables the combo.
	        String groupName = branding != null && branding.getGroupName() != null ? branding.getGroupName() : inheritedBranding.getGroupName();
	        LazyBlueprintGroup group = CommonCollabUIServices.getInstance().getBlueprintsMonitor().getBlueprintGroup(groupName);
	        IStructuredSelection comboValue = null;
	        if (group == null) {
	        	comboValue = new StructuredSelection(LazyBlueprintGroupContentProvider.NO_GROUP);
	        } else {
	        	comboValue = new StructuredSelection(group);
	        }
			// This setSelection triggers the combo listener, which returns at once because
			// refreshing is true.
			personalGroupComboViewer.setSelection(comboValue);
			if (group == null) {
				personalGroupComboViewer.getCombo().setEnabled(false);
				personalGroupButton.setSelection(false);
			} else {
				personalGroupComboViewer.getCombo().setEnabled(true);
				personalGroupButton.setSelection(true);
			}
	        
	        // branding now holds the SHARED scope's requirement. The BASE branding supplies every
	        // shared fallback text shown while a box is unchecked.
	        branding = getBrandingIfExists(blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED));
	        ClientBlueprintBranding baseBranding = getBrandingIfExists(blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.BASE));
	        
	        // Each shared field follows one rule. If the SHARED branding has a non-null value, the
	        // box is checked and the text is editable only when sharedEditable is true. Otherwise
	        // the box is unchecked and the text is disabled, showing the BASE value.
	        if (branding != null && branding.getTitle() != null) {
	            sharedNameButton.setSelection(true);
	            sharedNameText.setEnabled(sharedEditable);
	            sharedNameText.setText(branding.getTitle());
	        } else {
	            sharedNameButton.setSelection(false);
	            sharedNameText.setEnabled(false);
	            sharedNameText.setText(baseBranding.getTitle());
	        }
	        // Button enablement follows sharedEditable alone, whatever the check state.
	        sharedNameButton.setEnabled(sharedEditable);
	        
	        if (branding != null && branding.getDescription() != null) {
	            sharedDescriptionButton.setSelection(true);
	            sharedDescriptionText.setEnabled(sharedEditable);
	            sharedDescriptionText.setText(branding.getDescription());
	        } else {
	            sharedDescriptionButton.setSelection(false);
	            sharedDescriptionText.setEnabled(false);
	            sharedDescriptionText.setText(baseBranding.getDescription());
	        }
	        sharedDescriptionButton.setEnabled(sharedEditable);
	        
	        if (branding != null && branding.getAudience() != null) {
	            sharedAudienceButton.setSelection(true);
	            sharedAudienceText.setEnabled(sharedEditable);
	            sharedAudienceText.setText(branding.getAudience());
	        } else {
	            sharedAudienceButton.setSelection(false);
	            sharedAudienceText.setEnabled(false);
	            sharedAudienceText.setText(baseBranding.getAudience());
	        }
	        sharedAudienceButton.setEnabled(sharedEditable);
	        
	        if (branding != null && branding.getWorkspaceName() != null) {
	            sharedWorkspaceButton.setSelection(true);
	            sharedWorkspaceText.setEnabled(sharedEditable);
	            sharedWorkspaceText.setText(branding.getWorkspaceName());
	        } else {
	            sharedWorkspaceButton.setSelection(false);
	            sharedWorkspaceText.setEnabled(false);
	            sharedWorkspaceText.setText(baseBranding.getWorkspaceName());
	        }
	        sharedWorkspaceButton.setEnabled(sharedEditable);
	        
	        // The install directory name is shown in the Profile field of the folder group.
	        if (branding != null && branding.getInstallDirectoryName()!= null) {
	            sharedAppFolderButton.setSelection(true);
	            sharedAppFolderText.setEnabled(sharedEditable);
	            sharedAppFolderText.setText(branding.getInstallDirectoryName());
	        } else {
	            sharedAppFolderButton.setSelection(false);
	            sharedAppFolderText.setEnabled(false);
	            sharedAppFolderText.setText(baseBranding.getInstallDirectoryName());
	        }
	        sharedAppFolderButton.setEnabled(sharedEditable);
	        
		} finally {
			refreshing = false;
		}
    }

	/**
	 * Looks up the branding in the given scope of the blueprint currently bound to the managed
	 * form, or returns null when there is none.
	 */
	protected ClientBlueprintBranding getBrandingIfExists(ClientBlueprintRequirementScope scope) {
		return getBrandingIfExists(getBlueprint().getRequirementsByScope(scope));
    }

    /**
     * Creates and attaches a branding the first time a scope is edited, so later calls find and
     * reuse it. The three checked exceptions from addRequirement are rethrown as
     * IllegalStateException, so a failure surfaces as an unchecked exception inside the calling
     * listener.
     */
    protected ClientBlueprintBranding getOrCreateBranding(
            ClientBlueprintRequirementScope scope) {
        LazyBlueprint blueprint = getBlueprint();
        ClientBlueprintBranding branding = getBrandingIfExists(blueprint.getRequirementsByScope(scope));
        if (branding == null) {
            branding = new ClientBlueprintBranding();
            try {
                blueprint.addRequirement(scope, branding);
            } catch (ConflictingRequirementsException e) {
                throw new IllegalStateException(e);
            } catch (InvalidRequirementException e) {
                throw new IllegalStateException(e);
            } catch (UnmodifiableScopeException e) {
                throw new IllegalStateException(e);
            }
        }
        return branding;
    }
    
	/**
	 * The managed form's input must be a LazyBlueprint, or this cast throws ClassCastException.
	 */
	protected LazyBlueprint getBlueprint() {
		return (LazyBlueprint) getManagedForm().getInput();
	}

	/**
	 * Returns the first ClientBlueprintBranding in the set's sorted order, or null for an empty
	 * set or one without a branding.
	 */
	protected ClientBlueprintBranding getBrandingIfExists(SortedSet<ClientBlueprintRequirement> requirements) {
	    for (ClientBlueprintRequirement requirement : requirements) {
            if (requirement instanceof ClientBlueprintBranding) {
                return (ClientBlueprintBranding) requirement;
            }
        }
	    return null;
    }

    /**
     * An override is stored only when it differs from BASE. For example, with BASE workspace "ws",
     * the text " ws " trims to "ws" and stores null, an empty field also stores null, and "ws2" is
     * stored as is.
     */
    protected void updateSharedWorkspaceName() {
        ClientBlueprintBranding branding = getOrCreateBranding(ClientBlueprintRequirementScope.SHARED);
        ClientBlueprintBranding baseBranding = getBrandingIfExists(ClientBlueprintRequirementScope.BASE);
        String workspaceName = sharedWorkspaceText.getText().trim();
        // The BASE branding and its workspace name must be non-null here, since equals is called
        // on that value.
        if (baseBranding.getWorkspaceName().equals(workspaceName) || workspaceName.length() == 0) {
            branding.setWorkspaceName(null);
        } else {
            branding.setWorkspaceName(workspaceName);
        }
    }
    
    /**
     * Same rule as the workspace name, applied to the install directory name against the BASE
     * value.
     */
    protected void updateSharedAppFolder() {
        ClientBlueprintBranding branding = getOrCreateBranding(ClientBlueprintRequirementScope.SHARED);
        ClientBlueprintBranding baseBranding = getBrandingIfExists(ClientBlueprintRequirementScope.BASE);
        String folderName = sharedAppFolderText.getText().trim();
        if (baseBranding.getInstallDirectoryName().equals(folderName) || folderName.length() == 0) {
            branding.setInstallDirectoryName(null);
        } else {
            branding.setInstallDirectoryName(folderName);
        }
    }
    
    /**
     * Same rule, applied to the audience text against the BASE value.
     */
    protected void updateSharedAudience() {
        ClientBlueprintBranding branding = getOrCreateBranding(ClientBlueprintRequirementScope.SHARED);
        ClientBlueprintBranding baseBranding = getBrandingIfExists(ClientBlueprintRequirementScope.BASE);
        String audience = sharedAudienceText.getText().trim();
        if (baseBranding.getAudience().equals(audience) || audience.length() == 0) {
            branding.setAudience(null);
        } else {
            branding.setAudience(audience);
        }
    }
    
    /**
     * The multi-line text is trimmed as a whole, so only leading and trailing whitespace is
     * dropped before the comparison.
     */
    protected void updateSharedDescription() {
        ClientBlueprintBranding branding = getOrCreateBranding(ClientBlueprintRequirementScope.SHARED);
        ClientBlueprintBranding baseBranding = getBrandingIfExists(ClientBlueprintRequirementScope.BASE);
        String description = sharedDescriptionText.getText().trim();
        if (baseBranding.getDescription().equals(description) || description.length() == 0 ) {
            branding.setDescription(null);
        } else {
            branding.setDescription(description);
        }
    }

    /**
     * Title and shortcut name always receive the same value, both set or both null.
     */
    protected void updateSharedName() {
        ClientBlueprintBranding newBranding = getOrCreateBranding(ClientBlueprintRequirementScope.SHARED);
        ClientBlueprintBranding baseBranding = getBrandingIfExists(ClientBlueprintRequirementScope.BASE);
        String title = sharedNameText.getText().trim();
        if (baseBranding.getTitle().equals(title) || title.length() == 0 ) {
            newBranding.setTitle(null);
            newBranding.setShortcutName(null);
        } else {
            newBranding.setTitle(title);
            newBranding.setShortcutName(title);
        }
    }

    /**
     * Compares against the title other users would see: the SHARED title when one is set,
     * otherwise the BASE title. For example, with SHARED "Team" and BASE "Base", typing "Team"
     * stores null and typing "Base" stores "Base" as a personal override.
     */
    protected void updatePersonalName() {
        ClientBlueprintBranding newBranding = getOrCreateBranding(ClientBlueprintRequirementScope.PERSONAL);
        ClientBlueprintBranding sharedBranding = getBrandingIfExists(ClientBlueprintRequirementScope.SHARED);
        ClientBlueprintBranding baseBranding = getBrandingIfExists(ClientBlueprintRequirementScope.BASE);
        String oldTitle = sharedBranding != null ? sharedBranding.getTitle() : null;
        if (oldTitle == null) {
        	oldTitle = baseBranding.getTitle();
        }
        String title = personalNameText.getText().trim();
        if (oldTitle.equals(title) || title.length() == 0 ) {
            newBranding.setTitle(null);
            newBranding.setShortcutName(null);
        } else {
            newBranding.setTitle(title);
            newBranding.setShortcutName(title);
        }
    }
    
    /**
     * Maps the combo's first selected element to the PERSONAL group name. An empty selection or
     * NO_GROUP clears it, a real group stores its name, and ADD_GROUP starts the new-group dialog.
     */
    private void updatePersonalGroup() {

		IStructuredSelection selection = (IStructuredSelection)personalGroupComboViewer.getSelection();
		Object object = selection.getFirstElement();

		// The PERSONAL branding is created even when the result is only to clear the group name.
		ClientBlueprintBranding newBranding = getOrCreateBranding(ClientBlueprintRequirementScope.PERSONAL);

    	if (object == null) {
			newBranding.setGroupName(null);
			return;
    	}
    	
    	// NO_GROUP is matched by identity because it is a single shared instance from the content
    	// provider.
    	if (object == LazyBlueprintGroupContentProvider.NO_GROUP) {
			newBranding.setGroupName(null);
			return;
		}
		
		if (object instanceof LazyBlueprintGroup) {
			final LazyBlueprintGroup group = (LazyBlueprintGroup) object;
			newBranding.setGroupName(group.getName());
			return;
		} 

		// The dialog opens after this listener returns and after the caller's endUpdate, so the
		// runnable brackets its own writes with a fresh beginUpdate/endUpdate pair.
		if (object == LazyBlueprintGroupContentProvider.ADD_GROUP) {
			personalGroupComboViewer.getControl().getDisplay().asyncExec(
					new Runnable() {

						public void run() {
							
							Control control = personalGroupComboViewer.getControl();
							// The section may have been disposed before the deferred runnable
							// runs.
							if (control == null || control.isDisposed()) {
								return;
							}
							Shell shell = control.getShell();
							
							final LazyBlueprintsMonitor blueprintsMonitor = CommonCollabUIServices.getInstance().getBlueprintsMonitor();
							NewLazyBlueprintGroupDialog dialog = new NewLazyBlueprintGroupDialog(shell, blueprintsMonitor);
							
							// On Cancel nothing is written and no group is created.
							if (dialog.open() == Window.OK) {
								String groupName = dialog.getValue();
								
								beginUpdate();
								// The viewer is refreshed so the new group exists as an item
								// before it is selected. That selection re-enters
								// updatePersonalGroup through the combo listener, which stores the
								// same name a second time.
								LazyBlueprintGroup group = blueprintsMonitor.newBlueprintGroup(groupName);
								newBranding.setGroupName(groupName);
								personalGroupComboViewer.refresh();
								personalGroupComboViewer.setSelection(new StructuredSelection(group));
								endUpdate();
							}
						}

					});
		}
    	
	}
    
    /**
     * Height comes from the content's preferred size at the client width, so wrapped text grows
     * downward and the vertical scrollbar takes over. For example, a 300-pixel client area gives a
     * size of 300 by computeSize(300, DEFAULT).y. When the width is 10 or less, as before a real
     * layout, the computed preferred width is kept instead.
     */
    private void sizeContents(ScrolledComposite scrollParent, Composite parent) {
		Rectangle bounds = scrollParent.getClientArea();
		Point size = parent.computeSize(bounds.width, SWT.DEFAULT);
		if (bounds.width > 10) {
			size.x = bounds.width;
		}
		parent.setSize(size);
	}


}
