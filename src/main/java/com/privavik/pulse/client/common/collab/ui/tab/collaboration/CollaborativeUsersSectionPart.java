/*
 * Shows who a blueprint profile is shared with and lets permitted users add, invite, edit or
 * remove those collaborators. A stack layout switches between a message form (loading, anonymous
 * or not-shared text with links) and a table of the group and member sharing requirements. refresh
 * receives the blueprint, fills the table from its SHARED scope and picks which control is on top.
 * Toolbar and context-menu actions follow the table selection through their updateSelection
 * checks. Edits and removals change the requirements, then sync the blueprint in a background Job.
 * A user-changed callback re-runs refresh on the UI thread, and dispose removes that callback.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.common.collab.ui.dialogs.EditSharingWithGroupPermissions;
import com.privavik.pulse.client.common.collab.ui.dialogs.EditSharingWithMemberPermissions;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.internal.UserPermissionServices;
import com.privavik.pulse.client.common.collab.ui.share.wizard.ResendInviteAction;
import com.privavik.pulse.client.common.collab.ui.wizards.RegistrationUIHelper;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.transition.StartInviteOthersTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.BrowserServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.maynstall.common.util.DeploymentDefaults;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Implements the menu listener so the context menu is filled again each time it opens, and the
 * user-changed listener so account changes redraw the section.
 */
public class CollaborativeUsersSectionPart extends BlueprintAwareSectionPart implements IMenuListener,
        IUserChangedListener {

    /**
     * Holding either of these two permissions makes a group an owner; shouldSetGroupPermissions
     * tests a new permission list against this list with a disjoint check.
     */
    protected static final List<ClientBlueprintSharedWithGroup.Permission> GROUP_OWNER_PERMISSIONS =
        Collections.unmodifiableList(Arrays.asList(ClientBlueprintSharedWithGroup.Permission.EVERYONE_OWNER,
            ClientBlueprintSharedWithGroup.Permission.GROUPADMIN_OWNER));

    /**
     * Taken from the section's own toolbar in createContents; initializeToolbar fills it.
     */
    private ToolBarManager toolbar;
    private EditAction editAction;
    private RemoveAction removeAction;
    /**
     * Holds the group and member sharing rows; its input is set again on every refresh.
     */
    protected TableViewer viewer;
    /**
     * The table control that enableSharedControl puts on top of the stack.
     */
    protected Control viewerControl;
    protected AddAction addAction;
    /**
     * Holds both the message control and the table; stackLayout shows one at a time.
     */
    protected Composite stackComposite;
    /**
     * Form text whose hyperlinks (login, register, add, purchase) are handled by the listener in
     * createContents.
     */
    protected FormText notSharedText;
    protected StackLayout stackLayout;
    /**
     * The control enableMessageControl puts on top; createMessageControl sets it to notSharedText,
     * and a subclass may set a different control.
     */
    protected Control notSharedControl;
    /**
     * Given the current blueprint on each refresh, and enabled through its own selection listener.
     */
    protected ResendInviteAction inviteAction;
    
    /**
     * Contents are built before the listener is registered, so a user-changed callback always
     * finds the viewer and actions in place; dispose removes the registration.
     */
    public CollaborativeUsersSectionPart(Composite parent, FormToolkit toolkit) {
        super(parent, toolkit, FidelityAware.FULLY_AWARE);
        createContents(toolkit);
        CommonCollabUIServices.getInstance().addUserChangedListener(this);
    }

    /**
     * Order matters here: the message text must exist before its hyperlink listener is added, the
     * actions must exist before they are disabled or wired to the viewer, and the viewer must
     * exist before its context menu is attached.
     */
    public void createContents(FormToolkit toolkit) {
        SizzleSection section = getSection();
        section.setText("Collaborative Users");
        section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/users.png"));
        section.setInfoMessage(getInfoMessage());
        addInfoMessageImages(section);
        toolbar = section.getToolBarManager();

        stackComposite = toolkit.createComposite(getContentsParent());
        stackLayout = new StackLayout();
        stackComposite.setLayout(stackLayout);
        section.setClient(stackComposite);
        ((GridData) stackComposite.getLayoutData()).verticalAlignment = SWT.FILL;
        
        createMessageControl(toolkit);
        
        initializeToolbar();
        // All actions start disabled, because enablement depends on a blueprint and user that are
        // only known at the first refresh.
        addAction.setEnabled(false);
        editAction.setEnabled(false);
        removeAction.setEnabled(false);
        inviteAction.setEnabled(false);
        
        // The hrefs handled here must match the link markup written in enableMessageControl; an
        // unknown href does nothing.
        notSharedText.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                String href = (String) e.getHref();
                if ("login".equals(href)) {
                    RegistrationUIHelper.openLoginWizard(getSection().getShell());
                } else if ("register".equals(href)) {
                    RegistrationUIHelper.openRegistrationWizard(getSection().getShell());
                } else if ("add".equals(href)) {
                    addAction.run();
                } else if ("purchase".equals(href)) {
                    try {
                        // The purchase address is a property read in the system override scope; a
                        // bad address or a failure to open the browser is rethrown unchecked on
                        // the UI thread.
                        BrowserServices.openURL(new URL(
                                PropertyServices.getStringProperty("com.privavik.pulse.common.portal.freelance.purchase.url", new SystemOverrideScope())));
                    } catch (MalformedURLException ex) {
                        throw new IllegalStateException(ex);
                    } catch (IOException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        });
        // The loading message is shown until refresh decides whether the table or a message
        // belongs on top.
        stackLayout.topControl = notSharedControl;
        
        createSharedControl(toolkit);
        
        // Because remove-all-when-shown is set, the menu is emptied before each showing and
        // menuAboutToShow adds the actions back.
        MenuManager manager = new MenuManager();
        manager.add(new Separator("additions")); //$NON-NLS-1$
        manager.setRemoveAllWhenShown(true);
        manager.addMenuListener(this);
        Menu menu = manager.createContextMenu(viewer.getTable());
        viewer.getTable().setMenu(menu);

        // Each action is a selection listener action, so every selection change calls its
        // updateSelection and uses the result as its enabled state.
        viewer.addSelectionChangedListener(addAction);
        viewer.addSelectionChangedListener(editAction);
        viewer.addSelectionChangedListener(removeAction);
        viewer.addSelectionChangedListener(inviteAction);
        
        getSection().childrenUpdated();
    }
    
    /**
     * Builds the FormText markup for the section's info message; the image keys addImg, editImg
     * and removeImg must match those registered in addInfoMessageImages.
     */
    private String getInfoMessage() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<form><p><b>About Colaborative Users</b></p>");
        buffer.append("<p>This section displays the groups and users that have access to this profile and their respective permissions level. ");
        buffer.append("Use the permissions level to control who can edit the profile and who grant and revoke access to the profile.</p>");
        buffer.append("<p>There are three access levels of permissions a user or group may have:</p>");
        buffer.append("<li style=\"text\" value=\"1.\">Read-only permissions allow the user or group to view and install the profile.</li>");
        buffer.append("<li style=\"text\" value=\"2.\">Read/write permissions grant the user or group the ability to change the shared ");
        buffer.append("software and settings of this profile.</li>");
        buffer.append("<li style=\"text\" value=\"3.\">Owner permissions allow the user or group the ability to grant and revoke permissions as well as ");
        buffer.append("delete the profile.</li>");
        buffer.append("<p><b>Actions</b> (all actions require owner permissions)</p>");
        buffer.append("<li style=\"image\" value=\"addImg\">"); //$NON-NLS-1$
        buffer.append("Add - Add users or groups that have access to this profile.");
        buffer.append("</li>");
        buffer.append("<li style=\"image\" value=\"editImg\">"); //$NON-NLS-1$
        buffer.append("Edit - Edit the permissions level of the selected user or group."); 
        buffer.append("</li>");
        buffer.append("<li style=\"image\" value=\"removeImg\">"); //$NON-NLS-1$
        buffer.append("Remove - Stop sharing this profile with the selected user or group. You cannot remove yourself from a profile."); 
        buffer.append("</li>");
        buffer.append("</form>");
        return buffer.toString();
    }
    
    /**
     * Registers the small icons under the keys that the info message markup refers to.
     */
    protected void addInfoMessageImages(SizzleSection section) {
        section.setInfoMessageImage("addImg",CommonCollabUIActivator.getImage("/icons/actions16/Add12.png")); //$NON-NLS-1$ //$NON-NLS-2$
        section.setInfoMessageImage("editImg",CommonCollabUIActivator.getImage("/icons/actions16/Edit12.png")); //$NON-NLS-1$ //$NON-NLS-2$
        section.setInfoMessageImage("removeImg",CommonCollabUIActivator.getImage("/icons/actions16/Cancel12.png")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The text is parsed for tags but URLs are not expanded; it shows a loading note until
     * enableMessageControl replaces it.
     */
    protected void createMessageControl(FormToolkit toolkit) {
        notSharedText = toolkit.createFormText(stackComposite, true);
        notSharedText.setText("<form><p>Loading profile...</p></form>", true, false);
        notSharedControl = notSharedText;
    }

    /**
     * Two fixed-width columns (200 and 95 pixels) with the header hidden; content and labels come
     * from the collaborative users providers.
     */
    protected void createSharedControl(FormToolkit toolkit) {
        viewer = new TableViewer(stackComposite, SWT.FLAT | SWT.FULL_SELECTION | SWT.V_SCROLL);
        Table table = viewer.getTable();
        viewerControl = table;
        table.setHeaderVisible(false);
        table.setLinesVisible(false);
        toolkit.adapt(table);
        
        TableColumn whoColumn = new TableColumn(table, SWT.NONE);
        whoColumn.setText("Who"); //$NON-NLS-1$
        whoColumn.setWidth(200);
        
        TableColumn whatColumn = new TableColumn(table, SWT.NONE);
        whatColumn.setText("What"); //$NON-NLS-1$
        whatColumn.setWidth(95);

        viewer.setContentProvider(new CollaborativeUsersContentProvider());
        viewer.setLabelProvider(new CollaborativeUsersLabelProvider());
        // The SHARED-scope input can hold other requirement types; this filter keeps only group
        // and member sharing entries as rows.
        viewer.setFilters(new ViewerFilter[] {
            new ViewerFilter() {
                public boolean select(Viewer viewer, Object parentElement, Object element) {
                    if (!(element instanceof ClientBlueprintSharedWithGroup) &&
                            !(element instanceof ClientBlueprintSharedWithMember)) {
                        return false;
                    }
                    return true;
                }
            }});
    }

    /**
     * Toolbar order is add, invite, separator, edit, separator, remove; menuAboutToShow repeats
     * the same order so both places look alike.
     */
    private void initializeToolbar() {
        addAction = new AddAction();
        toolbar.add(addAction);
        
        inviteAction = new ResendInviteAction();
        toolbar.add(inviteAction);

        Separator12.addSeparator(toolbar);
        
        editAction = new EditAction();
        toolbar.add(editAction);

        Separator12.addSeparator(toolbar);

        removeAction = new RemoveAction();
        toolbar.add(removeAction);

        // A forced update redraws the toolbar so the new items appear at once.
        toolbar.update(true);
    }

    /**
     * Called each time the context menu opens, after the manager has removed every item; the same
     * action instances are shared with the toolbar, so their enabled state matches.
     */
    public void menuAboutToShow(IMenuManager manager) {
        manager.add(addAction);
        manager.add(inviteAction);
        manager.add(new Separator());
        manager.add(editAction);
        manager.add(new Separator());
        manager.add(removeAction);
    }

    /**
     * Answers true only for group or member sharing requirements, and false for any other
     * requirement type.
     */
    protected boolean isInterestingRequirement(LazyBlueprint blueprint,
            ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
        if (requirement instanceof ClientBlueprintSharedWithGroup ||
                requirement instanceof ClientBlueprintSharedWithMember) {
            return true;
        }
        return false;
    }

    /**
     * Returns early when the contents are disposed, which can happen when a queued asyncExec from
     * userChanged runs after the section has closed.
     */
    protected void refresh(LazyBlueprint blueprint, RefreshTrigger trigger,
            ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
        if (getContentsParent().isDisposed()) {
            return;
        }
        inviteAction.setBlueprint(blueprint);
        // The selection is read before setInput replaces the rows, so enableSharedControl can
        // select the same entry again afterwards.
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        // The whole SHARED scope is given as input; the viewer filter narrows it to sharing rows.
        viewer.setInput(blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED));
        if (blueprint.isShared()) {
            enableSharedControl(blueprint, selection);
        } else {
            enableMessageControl(blueprint);
        }
        getSection().layout(true);
    }

    /**
     * Puts the table on top and enables Add from the user's permission on this blueprint. Edit and
     * Remove start disabled; selecting the saved element again fires a selection change, which
     * lets their updateSelection turn them back on. Only the first element comes back: with two
     * rows selected before refresh, one row is selected after it.
     */
    protected void enableSharedControl(LazyBlueprint blueprint, IStructuredSelection selection) {
        stackLayout.topControl = viewerControl;
        stackComposite.layout(true);
        ClientUser user = CommonCollabUIServices.getInstance().getUser();
        addAction.setEnabled(UserPermissionServices.canChangeCollaborativeUsers(user, blueprint));
        removeAction.setEnabled(false);
        editAction.setEnabled(false);
        if (!selection.isEmpty()) {
            viewer.setSelection(new StructuredSelection(selection.getFirstElement()));
        }
    }

    /**
     * Puts the message on top and chooses its text from the user's state: anonymous users get
     * register and login links, and others get text that depends on their freelance status. Add is
     * enabled for ACTIVE, NEVER and PRIVATELABEL, and stays disabled for EXPIRED and for anonymous
     * users.
     */
    protected void enableMessageControl(LazyBlueprint blueprint) {
        stackLayout.topControl = notSharedControl;
        stackComposite.layout(true);
        String message;
        boolean canAdd = false;
        if (CommonCollabUIServices.getInstance().getUser().isAnonymous()) {
            message = "<form><p>You are currently using Pulse as an anonymous user.  If you would like to access this ";
            message += "configuration on other systems or share other users, you can <a href=\"register\">register</a> ";
            message += "a new account, or <a href=\"login\">login</a> to an existing account now.</p></form>";
        } else {
            message = "<form><p>You are not currently sharing this configuration with others.  ";
            switch (CommonCollabUIServices.getInstance().getUser().isFreelance()) {
                case EXPIRED:
                    message += "Your usage of Pulse Freelance Team Edition has expired.  To share this configuration ";
                    message += "with others, you must purchase or re-new your subscription to team edition.  Go to ";
                    message += "<a href=\"purchase\">purchase</a> team edition now.</p></form>";
                    break;
                case ACTIVE:
                    message += "As you are already using Pulse Freelance Team Edition, you can just click ";
                    message += "<a href=\"add\">add</a> to begin sharing this configuration with others.</p></form>";
                    canAdd = true;
                    break;
                case NEVER:
                    message += "You have not yet started taking advantage of Pulse Freelance Team Edition.  Team edition ";
                    message += "provides you with sharing of configurations across teams or individuals.  To begin sharing, ";
                    message += "you can <a href=\"add\">add</a> another user to this configuration.  Your 30-day trial ";
                    message += "of team edition will be automatically started.</p></form>";
                    canAdd = true;
                    break;
                case PRIVATELABEL:
                    message += "You can just click <a href=\"add\">add</a> to begin sharing this configuration ";
                    message += "with others.</p></form>";
                    canAdd = true;
                    break;
            }
            
        }
        addAction.setEnabled(canAdd);
        removeAction.setEnabled(false);
        editAction.setEnabled(false);
        notSharedText.setText(message, true, false);
    }

    /**
     * Edits the permissions of one selected group or member in a dialog of the matching kind, and
     * refuses changes that would leave the profile without an owner.
     */
    private class EditAction extends BaseSelectionListenerAction {
        public EditAction() {
            super("Edit..."); //$NON-NLS-1$
            setImageDescriptor(CommonCollabUIActivator
                    .getImageDescriptor("/icons/actions16/Edit12.png")); //$NON-NLS-1$
        }
        @Override
        public void run() {
            IStructuredSelection selection = getStructuredSelection();
            // Checked again here because permissions or the selection may have changed since the
            // action was last enabled.
            if (!canRunAction(selection)) {
                return;
            }
            final Shell shell = getSection().getShell();
            if (selection != null && !selection.isEmpty()) {
                ClientBlueprintRequirement input = (ClientBlueprintRequirement) selection.getFirstElement();
                if (input instanceof ClientBlueprintSharedWithMember) {
                    ClientBlueprintSharedWithMember member = (ClientBlueprintSharedWithMember) input;
                    // Ownership is read before the dialog opens, so the last-owner check compares
                    // the old state with the newly checked permissions.
                    boolean wasOwner = member.getPermissions().contains(ClientBlueprintSharedWithMember.Permission.OWNER);
                    EditSharingWithMemberPermissions dialog = new EditSharingWithMemberPermissions(shell, member);
                    if (dialog.open() == Dialog.OK) {
                        LazyBlueprint blueprint = (LazyBlueprint) getManagedForm().getInput();
                        if (blueprint != null) {
                            // Counted before the new permissions are written, so this member is
                            // still included if it was an owner. For example, an owning member
                            // plus one owning group gives 2, which allows the member to be
                            // demoted.
                            int ownerCount = countPermissionOwners(blueprint, 0);
                            List<ClientBlueprintSharedWithMember.Permission> permissions = Arrays.asList(dialog.getCheckedPermissions());
                            if (shouldSetMemberPermissions(wasOwner, ownerCount, permissions)) {
                                // The checked permissions replace the old set in full; the row is
                                // relabelled at once and the blueprint is then synced in the
                                // background.
                                member.setPermissions(new HashSet<ClientBlueprintSharedWithMember.Permission>(permissions));
                                viewer.update(member, null);
                                updateAndRefresh();
                            } else {
                                openLastOwnerErrorDialog();
                            }
                        }
                    }
                } else if (input instanceof ClientBlueprintSharedWithGroup) {
                    ClientBlueprintSharedWithGroup group = (ClientBlueprintSharedWithGroup) input;
                    // A group counts as an owner if it holds either of the two owner permissions.
                    boolean wasOwner = group.getPermissions().contains(
                        ClientBlueprintSharedWithGroup.Permission.EVERYONE_OWNER)
                        || group.getPermissions().contains(ClientBlueprintSharedWithGroup.Permission.GROUPADMIN_OWNER);
                    EditSharingWithGroupPermissions dialog = new EditSharingWithGroupPermissions(shell, group);
                    if (dialog.open() == Dialog.OK) {
                        LazyBlueprint blueprint = (LazyBlueprint) getManagedForm().getInput();
                        if (blueprint != null) {
                            int ownerCount = countPermissionOwners(blueprint, 0);
                            List<ClientBlueprintSharedWithGroup.Permission> permissions = Arrays.asList(dialog.getCheckedPermissions());
                            if (shouldSetGroupPermissions(wasOwner, ownerCount, permissions)) {
                                group.setPermissions(new HashSet<ClientBlueprintSharedWithGroup.Permission>(permissions));
                                viewer.update(group, null);
                                updateAndRefresh();
                            } else {
                                openLastOwnerErrorDialog();
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * Allows the change when the group was not an owner, when it keeps any owner permission,
         * or when another owner exists. Since ownerCount includes this group, a count of 1 means
         * it is the only owner. Example: the only owning group set to read-only gives wasOwner
         * true, no owner permission and a count of 1, so this returns false and the error dialog
         * opens.
         */
        private boolean shouldSetGroupPermissions(boolean wasOwner, int ownerCount,
                List<ClientBlueprintSharedWithGroup.Permission> permissions) {
            if (!wasOwner) {
                return true;
            }
              
            if (!Collections.disjoint(permissions, GROUP_OWNER_PERMISSIONS)) {
                return true;
            }
            
            if (ownerCount > 1) {
                return true;
            }
            
            return false;
        }
        
        /**
         * Same rule as for groups: a member who owned the profile may lose OWNER only while the
         * count, which includes that member, is above 1.
         */
        private boolean shouldSetMemberPermissions(boolean wasOwner, int ownerCount, 
                List<ClientBlueprintSharedWithMember.Permission> permissions) {
            
            if (!wasOwner) {
                return true;
            }

            if (permissions.contains(ClientBlueprintSharedWithMember.Permission.OWNER)) {
                return true;
            }
            
            if (ownerCount > 1) {
                return true;
            }
            
            return false;
        }
        
        /**
         * Walks the blueprint's merged requirements and adds one for each member holding OWNER and
         * one for each group holding either owner permission, however many people the group has;
         * both callers pass 0 as the starting count.
         */
        private int countPermissionOwners(LazyBlueprint blueprint, int startingCount) {
            int ownerCount = startingCount;
            SortedSet<ClientBlueprintRequirement> requirements = (SortedSet<ClientBlueprintRequirement>) (SortedSet) blueprint.
                getMergedRequirements();
            Iterator<ClientBlueprintRequirement> iter = requirements.iterator();
            while (iter.hasNext()) {
                ClientBlueprintRequirement requirement = iter.next();
                if (requirement instanceof ClientBlueprintSharedWithMember) {
                    ClientBlueprintSharedWithMember candidate = (ClientBlueprintSharedWithMember) requirement;
                    if (candidate.getPermissions().contains(
                            ClientBlueprintSharedWithMember.Permission.OWNER)) {
                        ownerCount++;
                    }
                }
                // A group with owner permissions counts as a single owner
                if (requirement instanceof ClientBlueprintSharedWithGroup) {
                    ClientBlueprintSharedWithGroup candidate = (ClientBlueprintSharedWithGroup) requirement;
                    if (candidate.getPermissions().contains(
                            ClientBlueprintSharedWithGroup.Permission.EVERYONE_OWNER) || candidate.getPermissions().contains(
                            ClientBlueprintSharedWithGroup.Permission.GROUPADMIN_OWNER)) {
                        ownerCount++;
                    }
                }
            }
            return ownerCount;
        }
        
        /**
         * Syncs the blueprint on a Job so the UI thread does not wait. A sync failure is only
         * logged; the current user is refreshed anyway and the job always returns OK, so the job
         * framework shows no error.
         */
        private void updateAndRefresh() {
            final LazyBlueprint blueprint = (LazyBlueprint) getManagedForm().getInput();
            Job job = new Job("update and refresh") {
                protected IStatus run(IProgressMonitor monitor) {
                    try {
                        blueprint.syncNow(false);
                    } catch (CoreException e) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                                "Could not edit permissions for blueprint " + blueprint.getPrimaryID(), e);
                    }
                    CommonCollabUIServices.getInstance().refreshCurrentUser();
                    return Status.OK_STATUS;
                }
            };
            job.schedule();
        }
        
        /**
         * Title and message come from properties, with built-in defaults; it runs from run() on
         * the UI thread, so Display.getCurrent has an active shell to parent the dialog.
         */
        private void openLastOwnerErrorDialog() {
            SystemOverrideScope scope = new SystemOverrideScope();
            final String title = PropertyServices.getStringProperty(
                "com.privavik.pulse.explorer.last.owner.error.title", scope, "Last Owner Removed");
            final String message = PropertyServices.getStringProperty(
                "com.privavik.pulse.explorer.last.owner.error.message", scope, "Unable to change permissions; at least one owner must be assigned on this profile.");
            MessageDialog dialog = new MessageDialog(Display.getCurrent()
                    .getActiveShell(), title, null, message, MessageDialog.ERROR,
                    new String[] { "OK" }, 0);
            dialog.open();
        }
        
        protected boolean updateSelection(IStructuredSelection selection) {
            return canRunAction(selection);
        }

        /**
         * Requires permission to change collaborators and exactly one selected row; the size test
         * alone also rules out an empty selection.
         */
        private boolean canRunAction(IStructuredSelection selection) {
            if (!UserPermissionServices.canChangeCollaborativeUsers(CommonCollabUIServices.getInstance().getUser(),
                    (LazyBlueprint) getManagedForm().getInput())) {
                return false;
            }

            if (selection == null || selection.isEmpty() || selection.size() != 1) {
                return false;
            }

            return true;
        }
    }

    /**
     * Removes the selected sharing entries, skipping the current user's own member entry so users
     * cannot remove themselves.
     */
    private class RemoveAction extends BaseSelectionListenerAction {
        public RemoveAction() {
            super("Remove"); //$NON-NLS-1$
            setImageDescriptor(CommonCollabUIActivator
                    .getImageDescriptor("/icons/actions16/Cancel12.png")); //$NON-NLS-1$
        }

        public void run() {
            IStructuredSelection selection = getStructuredSelection();
            if (!canRunAction(selection)) {
                return;
            }
            ClientUser user = CommonCollabUIServices.getInstance().getUser();
            // The current user's member ID in the blueprint's realm, compared with member rows to
            // find the user's own entry.
            int memberID = user.getRealmByID(
                ((LazyBlueprint) getManagedForm().getInput()).getRealmID()).getMemberID();

            if (selection != null && !selection.isEmpty()) {
                LazyBlueprint blueprint = (LazyBlueprint) getManagedForm().getInput();
                // Each entry is removed from the SHARED scope and a sync job is scheduled for each
                // removal. If the scope cannot be modified, an error is shown and the loop stops;
                // entries removed before that stay removed.
                for (Object input : selection.toArray()) {
                    if (input instanceof ClientBlueprintSharedWithMember &&
                            memberID == ((ClientBlueprintSharedWithMember) input).getMemberID()) {
                        // the current user is never removed
                        continue;
                    }
                    try {
                        blueprint.removeRequirement(ClientBlueprintRequirementScope.SHARED,
                                (ClientBlueprintRequirement) input);
                        updateAndRefresh();
                    } catch (UnmodifiableScopeException e) {
                        MessageDialog.openError(getSection().getShell(), "Persmission Denied",
                            "You do not have permissions to change the sharing of this profile.");
                        return;
                    }
                }
            }
        }
        
        private void updateAndRefresh() {
            final LazyBlueprint blueprint = (LazyBlueprint) getManagedForm().getInput();
            Job job = new Job("update and refresh") {
                protected IStatus run(IProgressMonitor monitor) {
                    try {
                        blueprint.syncNow(false);
                    } catch (CoreException e) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            "Could not remove collaborator for blueprint " + blueprint.getPrimaryID(), e);
                    }
                    CommonCollabUIServices.getInstance().refreshCurrentUser();
                    return Status.OK_STATUS;
                }
            };
            job.schedule();
        }
        
        protected boolean updateSelection(IStructuredSelection selection) {
            return canRunAction(selection);
        }

        /**
         * A multiple selection is allowed even if it includes the user, because run skips that
         * entry. A single member row is allowed only if it is not the user, and a single group row
         * is always allowed.
         */
        private boolean canRunAction(IStructuredSelection selection) {
            if (!UserPermissionServices.canChangeCollaborativeUsers(CommonCollabUIServices.getInstance().getUser(),
                    (LazyBlueprint) getManagedForm().getInput())) {
                return false;
            }

            int memberID = CommonCollabUIServices.getInstance().getUser().getRealmByID(
                ((LazyBlueprint) getManagedForm().getInput()).getRealmID()).getMemberID();
            if (selection == null || selection.isEmpty()) {
                return false;
            }
            // a multiple selection is always removable
            if (selection.size() > 1) {
                return true;
            }
            // check to see if the member is attempting to remove themself
            Object input = selection.getFirstElement();
            if (input instanceof ClientBlueprintSharedWithMember) {
                return (memberID != ((ClientBlueprintSharedWithMember) input).getMemberID());
            }
            return true;
        }
    }

    /**
     * Starts the invite flow wizard for the current blueprint; it can run from the toolbar, the
     * context menu, or the add link in the message text.
     */
    private class AddAction extends BaseSelectionListenerAction {
        public AddAction() {
            super("Add..."); //$NON-NLS-1$
            setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Add12.png")); 
        }

        public void run() {
            // An anonymous user would have to register or log in partway through the flow, which
            // is blocked while the blueprints monitor reports other work in progress.
            if (CommonCollabUIServices.getInstance().getUser().isAnonymous() &&
                    CommonCollabUIServices.getInstance().getBlueprintsMonitor().isBusy()) {
                MessageDialog.openWarning(
                    getSection().getShell(),
                    "Unable to Proceed",
                    "You are unable to invite others to your profile while installing another profile as doing so requires registration or login.");
                return;
            }
            if (!canRunAction(getStructuredSelection())) {
                return;
            }
            // the shared scope must be modifiable to invite others
            if (!((LazyBlueprint) getManagedForm().getInput()).isScopeModifiable(ClientBlueprintRequirementScope.SHARED)) {
                MessageDialog.openError(getSection().getShell(), "Persmission Denied",
                    "You do not have permissions to change the sharing of this profile.");
                return;
            }
            // The flow starts from an empty input map and the blueprint's property scope; a
            // failure is logged and the action ends without a dialog.
            Map<String, Object> inputMap = new HashMap<String, Object>();
            ClientBlueprint blueprint = ((LazyBlueprint) getManagedForm().getInput()).lookupBlueprint();
            InitialState init;
            try {
                init = LauncherFlowFactory.initialize(inputMap, blueprint.getPropertyScope());
            } catch (IOException e) {
                Logger.getLogger(ShareWithATeamSectionPart.class.getName()).log(Level.WARNING,
                        "Could not initialize to share with a team", e);
                return;
            }
            // The processor is handed to the start transition and holds the invite work; it is
            // told to run after the dialog closes, with runInProgressDialogIfNeeded.
            final InviteUsersBackgroundableOperation processor = new InviteUsersBackgroundableOperation(
                    blueprint, CommonCollabUIServices.getInstance().getUser(), init.getFlow());
            StartInviteOthersTransition start = init.viaStartInviteOthers(processor);
            start.setBlueprint(blueprint);
            start.setUser(CommonCollabUIServices.getInstance().getUser());
            State firstState;
            try {
                // The transition runs with a null progress monitor and gives the wizard's first
                // state; a failure is logged and the action ends quietly.
                firstState = start.transition(new NullProgressMonitor());
            } catch (TransitionFailedException e) {
                Logger.getLogger(ShareWithATeamSectionPart.class.getName()).log(Level.WARNING,
                        "Could not initialize to share with a team", e);
                return;
            }
            LauncherFlowWizard wizard;
            try {
                wizard = new LauncherFlowWizard(firstState);
            } catch (CoreException e) {
                Logger.getLogger(ShareWithATeamSectionPart.class.getName()).log(Level.WARNING,
                        "Could not initialize to share with a team", e);
                return;
            }
            // Brands the dialog shell with the product name and icons; if the 128 or 64 icon is
            // missing, only the 32 and 16 icons are set.
            DynamicWizardDialog dialog = new DynamicWizardDialog(getSection().getShell(), wizard) {
                @Override
                protected void configureShell(Shell shell) {
                    super.configureShell(shell);
                    shell.setText(DeploymentDefaults.getProductName());
                    Image limeLarge = CommonCollabUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.client.image.pulse.branding.128");
                    Image limeMedium = CommonCollabUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.client.image.pulse.branding.64");
                    Image limeSmall = CommonCollabUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.client.image.pulse.branding.32");
                    Image limeTiny = CommonCollabUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.client.image.pulse.branding.16");
                    
                    if (limeLarge != null && limeMedium != null) {
                        shell.setImages(new Image[] { limeLarge, limeMedium, limeSmall, limeTiny });
                    } else {
                        shell.setImages(new Image[] { limeSmall, limeTiny });
                    }
                }
            };
            dialog.setTitle("Invite Collaborators");
            // Blocking makes open return only after the dialog closes, so the processor runs after
            // the user is done with the wizard.
            dialog.setBlockOnOpen(true);
            dialog.open();
            processor.runInProgressDialogIfNeeded();
            
            // The current user is refreshed in the background only when the wizard was finished,
            // not when it was cancelled.
            if (wizard.isFinished()) {
                Job job = new Job("update and refresh") {
                    protected IStatus run(IProgressMonitor monitor) {
                        CommonCollabUIServices.getInstance().refreshCurrentUser();
                        return Status.OK_STATUS;
                    }
                };
                job.schedule();
            }
        }

        /**
         * Add ignores the selection; its enablement depends only on the user's permission for the
         * blueprint.
         */
        protected boolean updateSelection(IStructuredSelection selection) {
            return canRunAction(selection);
        }

        private boolean canRunAction(IStructuredSelection selection) {
            return UserPermissionServices.canChangeCollaborativeUsers(CommonCollabUIServices.getInstance().getUser(),
                    (LazyBlueprint) getManagedForm().getInput());
        }
    }

    /**
     * The listener is removed before the parent cleans up, so no later user change reaches a
     * disposed part.
     */
    @Override
    public void dispose() {
        CommonCollabUIServices.getInstance().removeUserChangedListener(this);
        super.dispose();
    }

    /**
     * The callback may arrive off the UI thread, so refresh is queued with asyncExec; refresh
     * checks disposal again because the section can close before the queued call runs.
     */
    public void userChanged(int changeType) {
        SizzleSection section = getSection();
        if (section.isDisposed()) {
            return;
        }
        section.getDisplay().asyncExec(new Runnable() {
            public void run() {
                refresh((LazyBlueprint) getManagedForm().getInput(), RefreshTrigger.STRUCTURE_CHANGED,
                    (ClientBlueprintRequirementScope) null, null);
            }
        });
    }

}
