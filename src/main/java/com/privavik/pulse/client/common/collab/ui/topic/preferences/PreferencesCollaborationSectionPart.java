/*
 * Builds a form section that shows the workspace preferences held in a blueprint, in a simple or
 * an advanced view, under a toolbar of import, edit, remove, promote and demote actions. refresh
 * reads the SHARED and PERSONAL WORKSPACESETTINGS requirements from the blueprint and parses each
 * into a preference tree kept in a field. It then rebuilds the view, and actions read the trees
 * through the getters. persistPrefs serializes the held trees back into the blueprint.
 * createContents must run before refresh or refreshViewComposite, because both use the checkbox
 * and actions it creates. Each rebuild disposes the current view and creates a new one.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewer;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PreferencesCollaborationSectionPart extends
        BlueprintAwareSectionPart {
    /**
     * Edit, remove, promote and demote are disabled on every view rebuild and handed to the
     * advanced view for updates; importAction is in neither set, so rebuilding the view never
     * changes its enabled state.
     */
    private AbstractPreferencesAction editAction;
    private AbstractPreferencesAction removeAction;
    private AbstractPreferencesAction promoteAction;
    private AbstractPreferencesAction demoteAction;
    private AbstractPreferencesAction importAction;

    /**
     * Its checked state alone decides whether refreshViewComposite builds the simple or the
     * advanced view.
     */
    private Button advancedViewButton;
    private Composite mainComposite;
    /**
     * Holds whichever view is currently shown; it is disposed and replaced on each rebuild, never
     * reused.
     */
    private Composite dataViewComposite;
    private FormToolkit toolkit;

    /**
     * Stays null until the first refresh; persistPrefs and getBlueprint read it from then on.
     */
    private LazyBlueprint lazyBlueprint;
    /**
     * Null when the blueprint has no requirement for this scope, or when parsing it threw a
     * CoreException during refresh.
     */
    private IExportedPreferences sharedPreferences;
    private IExportedPreferences personalPreferences;
    /**
     * The requirement objects the trees were parsed from, exposed through getSharedRequirement and
     * getPersonalRequirement.
     */
    private ClientBlueprintWorkspaceConfiguration personalReq;
    private ClientBlueprintWorkspaceConfiguration sharedReq;

    /**
     * Also returned by PreferencesCollaborationTopic as its topic name, so changing it renames
     * both.
     */
    public static final String sectionTitle = "Workspace Preferences";
    private Logger logger;

    public PreferencesCollaborationSectionPart(Composite parent,
            FormToolkit toolkit) {
        this(parent, toolkit, true);
    }

    /**
     * With createContentsNow false, the caller must build the contents before any refresh, since
     * refreshViewComposite and disableActions dereference the checkbox and the actions that
     * createContents creates.
     */
    public PreferencesCollaborationSectionPart(Composite parent,
            FormToolkit toolkit, boolean createContentsNow) {
        super(parent, toolkit);
        this.toolkit = toolkit;
        if (createContentsNow) {
            createContents(toolkit);
        }
    }

    /**
     * Replaces the composite that later views are created in and laid out against.
     */
    public void setMainComposite(Composite composite) {
        this.mainComposite = composite;
    }

    protected void createContents(FormToolkit toolkit) {
        SizzleSection section = getSection();
        section.setText(sectionTitle);
        section.setImage(CommonCollabUIActivator
                .getImage("/icons/sections48/managedprefs.png"));
        section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Info text items refer to images by key, so the images are registered right after the
        // text is set.
        section.setInfoMessage(getSectionInfoMessage());
        addInfoMessageImages(section);

        // Creates the toolbar actions before anything can call refreshViewComposite, which
        // disables them.
        initializeToolbar();

        mainComposite = toolkit.createComposite(getContentsParent());
        // Zero margins keep the checkbox and view flush with the section client; spacing 1
        // separates them.
        GridLayout layout = new GridLayout(1, false);
        layout.marginBottom = 0;
        layout.marginHeight = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginTop = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 1;
        mainComposite.setLayout(layout);
        // Spans two columns of the parent grid, with hints giving a 150-pixel preferred width and
        // height instead of one computed from the contents.
        GridData compositeLayout = new GridData(SWT.FILL, SWT.FILL, true, true,
                2, 1);
        compositeLayout.widthHint = 150;
        compositeLayout.heightHint = 150;
        mainComposite.setLayoutData(compositeLayout);
        // mainComposite becomes the section's client area, the parent for the checkbox and every
        // view.
        section.setClient(mainComposite);

        advancedViewButton = new Button(mainComposite, SWT.CHECK);
        advancedViewButton.setText("Show advanced preferences");
        // adapt with focus and keyboard tracking both off only applies the toolkit's form styling.
        toolkit.adapt(advancedViewButton, false, false);
        GridData btnLayout = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
        btnLayout.widthHint = 220;
        advancedViewButton.setLayoutData(btnLayout);

        // The default-selection event is routed to the same handler, so either event rebuilds the
        // view.
        advancedViewButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e) {
                refreshViewComposite();
            }
        });
        // Starts unchecked, which matches the simple view created next.
        advancedViewButton.setSelection(false);

        // A simple view exists before any refresh supplies a blueprint; refresh replaces it.
        dataViewComposite = new SimplePrefsViewComposite(mainComposite,
                toolkit);

        // Both layouts run so the new children get sizes inside the section.
        mainComposite.layout();

        section.layout();

    }

    public Composite getMainComposite() {
        return mainComposite;
    }

    /**
     * Disposes the current view, then disables the four item actions so each new view starts with
     * them off. Only the advanced view gets a reference to this part and the actions to update;
     * the simple view gets just the parent and toolkit. Called on checkbox toggle, by refresh and
     * at the end of persistPrefs.
     */
    protected void refreshViewComposite() {
        if (dataViewComposite != null && !dataViewComposite.isDisposed()) {
            dataViewComposite.dispose();
        }
        disableActions();
        if (!advancedViewButton.getSelection()) {
            dataViewComposite = new SimplePrefsViewComposite(mainComposite,
                    toolkit);
        } else {
            AdvancedPrefsViewComposite advView = new AdvancedPrefsViewComposite(
                    this);
            advView.setLayoutData(new GridData(GridData.FILL_BOTH));
            advView.setActionsToUpdate(new AbstractPreferencesAction[] {
                    editAction, removeAction, promoteAction, demoteAction });
            dataViewComposite = advView;
        }
        // The parent must also be laid out, because a child was removed and a new one added.
        dataViewComposite.layout(true);
        mainComposite.layout();
    }

    /**
     * Throws if the toolbar was never initialized, since each action field is dereferenced.
     */
    protected void disableActions() {
        demoteAction.setEnabled(false);
        promoteAction.setEnabled(false);
        editAction.setEnabled(false);
        removeAction.setEnabled(false);
    }

    /**
     * Addition order fixes the toolbar order: import, separator, edit and remove, separator,
     * promote and demote. update(true) forces the toolbar widgets to be rebuilt with the new
     * contributions.
     */
    private void initializeToolbar() {
        ToolBarManager manager = getSection().getToolBarManager();
        importAction = new ImportAction(this);
        manager.add(importAction);

        Separator12.addSeparator(manager);

        editAction = new EditAction(this);
        manager.add(editAction);
        removeAction = new RemoveAction(this);
        manager.add(removeAction);
        Separator12.addSeparator(manager);
        promoteAction = new PromoteAction(this);
        manager.add(promoteAction);
        demoteAction = new DemoteAction(this);
        manager.add(demoteAction);

        manager.update(true);
    }

    /**
     * Writes the held shared and personal preference trees back into the blueprint as
     * WORKSPACESETTINGS requirements. A null tree is stored as a new empty root rather than
     * skipped. Any failure is logged and reported in an error dialog, and the view is rebuilt
     * either way.
     */
    public void persistPrefs() {
        // Works on local copies, so a null tree replaced by an empty root is only saved, and the
        // field stays null.
        LazyBlueprint blueprint = lazyBlueprint;
        IExportedPreferences shared = sharedPreferences;
        IExportedPreferences personal = personalPreferences;

        try {
            if (shared == null) {
                shared = EclipsePreferencesToolkit.newRoot();
            }
            if (personal == null) {
                personal = EclipsePreferencesToolkit.newRoot();
            }

            // Each tree passes through cleanNodes before serialization.
            EclipsePreferencesToolkit.cleanNodes(shared);
            String sharedPrefs = EclipsePreferencesToolkit.toData(shared);

            EclipsePreferencesToolkit.cleanNodes(personal);
            String personalPrefs = EclipsePreferencesToolkit.toData(personal);

            // An existing requirement is updated in place and not added again. Only a missing one
            // is created. For example, a blueprint with shared but no personal settings has its
            // shared data overwritten, while a new personal requirement is built and added under
            // PERSONAL.
            ClientBlueprintWorkspaceConfiguration existingSharedPrefs = EclipsePreferencesToolkit
                    .getPreferencesFromBlueprint(blueprint,
                            ClientBlueprintRequirementScope.SHARED);
            ClientBlueprintWorkspaceConfiguration existingPersonalPrefs = EclipsePreferencesToolkit
                    .getPreferencesFromBlueprint(blueprint,
                            ClientBlueprintRequirementScope.PERSONAL);

            boolean sharedCreated = false;
            boolean personalCreated = false;
            if (existingSharedPrefs == null) {
                sharedCreated = true;
                existingSharedPrefs = new ClientBlueprintWorkspaceConfiguration();
                // New requirements get the current time, an empty file name and the
                // WORKSPACESETTINGS type, which matches what isInterestingRequirement accepts.
                existingSharedPrefs.setDate(System.currentTimeMillis());
                existingSharedPrefs.setFileName("");
                existingSharedPrefs
                        .setType(SystemConfigurationType.WORKSPACESETTINGS);
            }
            existingSharedPrefs.setData(sharedPrefs);

            if (existingPersonalPrefs == null) {
                personalCreated = true;
                existingPersonalPrefs = new ClientBlueprintWorkspaceConfiguration();
                existingPersonalPrefs.setDate(System.currentTimeMillis());
                existingPersonalPrefs.setFileName("");
                existingPersonalPrefs
                        .setType(SystemConfigurationType.WORKSPACESETTINGS);
            }
            existingPersonalPrefs.setData(personalPrefs);

            // Adds happen only after both requirements are fully populated, and only for the ones
            // created above.
            if (sharedCreated) {
                lazyBlueprint.addRequirement(ClientBlueprintRequirementScope.SHARED, existingSharedPrefs);
            }
            if (personalCreated) {
                lazyBlueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, existingPersonalPrefs);
            }

        } catch (Throwable t) {
            // Any Throwable, including errors, is logged and shown. A setData already applied to
            // an existing requirement before the failure stays in place.
            getLogger().log(Level.SEVERE, t.getMessage(), t);
            MessageDialog.openError(getSection().getShell(),
                    "Error while saving preferences",
                    "The workspace preferences could not be saved: "
                            + t.getMessage());
        }
        // Rebuilds from the fields whether or not saving succeeded; the blueprint is not re-read
        // here.
        refreshViewComposite();

    }

    /**
     * Scope and blueprint are ignored: any workspace configuration of type WORKSPACESETTINGS
     * qualifies. This is the same test as the topic's canHandleRequirement.
     */
    protected boolean isInterestingRequirement(LazyBlueprint blueprint,
            ClientBlueprintRequirementScope scope,
            ClientBlueprintRequirement req) {
        if (req instanceof ClientBlueprintWorkspaceConfiguration) {
            ClientBlueprintWorkspaceConfiguration wsConfig = (ClientBlueprintWorkspaceConfiguration) req;
            if (SystemConfigurationType.WORKSPACESETTINGS == wsConfig.getType()) {
                return true;
            }
        }
        return false;
    }

    public void refresh(LazyBlueprint blueprint,
            RefreshTrigger trigger, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
        // Returns without touching any state once the section's contents are disposed.
        if (getContentsParent().isDisposed()) {
            return;
        }

        lazyBlueprint = blueprint;

        // Cleared before lookup, so a missing or unparseable shared requirement leaves null
        // instead of the previous tree.
        sharedPreferences = null;
        sharedReq = null;
        try {
            sharedReq = EclipsePreferencesToolkit
                    .getPreferencesFromBlueprint(lazyBlueprint,
                            ClientBlueprintRequirementScope.SHARED);
            if (sharedReq != null) {
                sharedPreferences = EclipsePreferencesToolkit
                        .getPreferencesFromCBWorkspaceConfig(sharedReq);
            }
        } catch (CoreException e) {
            getLogger().log(Level.SEVERE, e.getMessage(), e);
        }

        // Each scope loads in its own try block, so a CoreException in one is logged and the other
        // still loads.
        personalPreferences = null;
        try {
            personalReq = EclipsePreferencesToolkit.getPreferencesFromBlueprint(lazyBlueprint,
                            ClientBlueprintRequirementScope.PERSONAL);
            if (personalReq != null) {
                personalPreferences = EclipsePreferencesToolkit
                        .getPreferencesFromCBWorkspaceConfig(personalReq);
            }
        } catch (CoreException e) {
            getLogger().log(Level.SEVERE, e.getMessage(), e);
        }

        // The view is rebuilt from the freshly loaded fields before the section is told its
        // children changed.
        refreshViewComposite();
        getSection().childrenUpdated();
    }

    public ClientBlueprintWorkspaceConfiguration getSharedRequirement() {
        return sharedReq;
    }
    public ClientBlueprintWorkspaceConfiguration getPersonalRequirement() {
        return personalReq;
    }

    /**
     * Created on first use and cached in the field.
     */
    public Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(PreferencesCollaborationSectionPart.class
                    .getName());
        }
        return logger;
    }

    /**
     * The dialog appends t.getMessage() to the fixed text shown to the user.
     */
    protected void handleException(Throwable t) {
        String message = "An error occurred while parsing properties";
        getLogger().log(Level.SEVERE, message);
        MessageDialog.openError(getSection().getShell(),
                "Error while parsing properties", message + ": "
                        + t.getMessage());
    }

    /**
     * Builds forms markup whose li value attributes name image keys registered by
     * addInfoMessageImages. The section text describes import plus all four item actions.
     */
    protected String getSectionInfoMessage() {
        StringBuffer message = new StringBuffer();

        message.append("<form>");
        message.append("<p><b>About Workspace Preferences</b></p>");
        message.append("<p>");
        message.append("Workspace Preferences enables you to share a configuration across systems ");
        message.append("or across members of a team.");
        message.append("</p>");

        message.append("<p><b>Actions</b></p>");
        message.append("<li style=\"image\" value=\"importImg\">");
        message.append("Import... - Choose eclipse preferences file to import; both merging and replacement supported.");

        message.append("</li>");

        addActionDescriptions(message, true, true, true, true);

        message.append("</form>");
        return message.toString();
    }

    /**
     * explanation is inserted unescaped inside the form tags, so it must be valid forms markup.
     * The Actions heading appears only when at least one flag is true; with all four false the
     * result is just the form tags around explanation.
     */
    public void addTitledViewerMessage(TitledTreeViewer viewer,
            String explanation, boolean hasRemove, boolean hasPromote,
            boolean hasDemote, boolean hasEdit) {
        StringBuffer buffer = new StringBuffer("<form>");
        buffer.append(explanation);
        if (hasRemove || hasPromote || hasDemote || hasEdit) {

            buffer.append("<p><b>Actions</b></p>");

            addActionDescriptions(buffer, hasRemove, hasPromote, hasDemote,
                    hasEdit);

        }
        buffer.append("</form>");
        viewer.setInfoMessage(buffer.toString());
        addInfoMessageImages(viewer);
    }

    /**
     * Items are always appended in the order edit, remove, promote, demote, whatever the parameter
     * order.
     */
    protected void addActionDescriptions(StringBuffer buffer,
            boolean hasRemove, boolean hasPromote, boolean hasDemote,
            boolean hasEdit) {
        if (hasEdit) {
            buffer.append("<li style=\"image\" value=\"editImg\">");
            buffer.append("Edit - Edit opens a dialog to allow you to see and edit the text for property keys in a property set. ");
            buffer
                    .append("May be disabled if you do not have permissions to alter the shared configuration.");
            buffer.append("</li>");
        }
        if (hasRemove) {
            buffer.append("<li style=\"image\" value=\"removeImg\">");
            buffer.append("Remove - Remove the preference or preferences set from the shared configuration. ");
            buffer
                    .append("May be disabled if you do not have permissions to remove the item.");
            buffer.append("</li>");
        }
        if (hasPromote) {
            buffer.append("<li style=\"image\" value=\"shareImg\">");
            buffer.append("Promote - Will promote personally shared items to be available for your team. ");
            buffer
                    .append("May be disabled if you do not have permissions to alter the shared configuration");
            buffer.append("</li>");
        }
        if (hasDemote) {
            buffer.append("<li style=\"image\" value=\"stopShareImg\">");
            buffer
                    .append("Demote - If demoting a shared item, will move the preference or preferences set to the personal configuration. ");
            buffer
                    .append("May be disabled if you do not have permissions to alter the shared configuration.");
            buffer.append("</li>");
        }
    }

    /**
     * Keys must match the value attributes used in the info markup; the SizzleSection overload
     * below registers the same five.
     */
    protected void addInfoMessageImages(TitledViewer viewer) {

        viewer.setInfoMessageImage("editImg", CommonCollabUIActivator
                .getImage("/icons/actions16/Edit12.png"));
        viewer.setInfoMessageImage("importImg", CommonCollabUIActivator
                .getImage("/icons/actions16/import12.png"));
        viewer.setInfoMessageImage("removeImg", CommonCollabUIActivator
                .getImage("/icons/actions16/Cancel12.png"));
        viewer.setInfoMessageImage("shareImg", CommonCollabUIActivator
                .getImage("/icons/actions16/Uparrow12.png"));
        viewer.setInfoMessageImage("stopShareImg", CommonCollabUIActivator
                .getImage("/icons/actions16/Downarrow12.png"));
    }

    protected void addInfoMessageImages(SizzleSection viewer) {

        viewer.setInfoMessageImage("editImg", CommonCollabUIActivator
                .getImage("/icons/actions16/Edit12.png"));
        viewer.setInfoMessageImage("importImg", CommonCollabUIActivator
                .getImage("/icons/actions16/import12.png"));
        viewer.setInfoMessageImage("removeImg", CommonCollabUIActivator
                .getImage("/icons/actions16/Cancel12.png"));
        viewer.setInfoMessageImage("shareImg", CommonCollabUIActivator
                .getImage("/icons/actions16/Uparrow12.png"));
        viewer.setInfoMessageImage("stopShareImg", CommonCollabUIActivator
                .getImage("/icons/actions16/Downarrow12.png"));
    }

    public FormToolkit getToolkit() {
        return toolkit;
    }

    public IExportedPreferences getSharedPrefs() {
        return sharedPreferences;
    }

    public IExportedPreferences getPersonalPrefs() {
        return personalPreferences;
    }

    /**
     * Only replaces the field; the instance already added to the toolbar stays there.
     * disableActions and the advanced view then act on the new one. The other action setters
     * behave the same way.
     */
    protected void setEditAction(AbstractPreferencesAction editAction) {
        this.editAction = editAction;
    }

    public AbstractPreferencesAction getEditAction() {
        return editAction;
    }

    public LazyBlueprint getBlueprint() {
        return lazyBlueprint;
    }

    protected void setRemoveAction(AbstractPreferencesAction removeAction) {
        this.removeAction = removeAction;
    }

    public AbstractPreferencesAction getRemoveAction() {
        return removeAction;
    }

    protected void setPromoteAction(AbstractPreferencesAction promoteAction) {
        this.promoteAction = promoteAction;
    }

    public AbstractPreferencesAction getPromoteAction() {
        return promoteAction;
    }

    protected void setDemoteAction(AbstractPreferencesAction demoteAction) {
        this.demoteAction = demoteAction;
    }

    public AbstractPreferencesAction getDemoteAction() {
        return demoteAction;
    }

    public Composite getDataViewComposite() {
        return dataViewComposite;
    }

    /**
     * Whatever is set here is disposed by the next refreshViewComposite.
     */
    public void setDataViewComposite(Composite dataViewComposite) {
        this.dataViewComposite = dataViewComposite;
    }

    protected void setImportAction(AbstractPreferencesAction importAction) {
        this.importAction = importAction;
    }

    public AbstractPreferencesAction getImportAction() {
        return importAction;
    }

}
