package com.privavik.pulse.client.common.collab.ui.section.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.common.collab.ui.IUserRefreshedListener;
import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.section.account.actions.AddEmailAction;
import com.privavik.pulse.client.common.collab.ui.section.account.actions.ChangePasswordAction;
import com.privavik.pulse.client.common.collab.ui.section.account.actions.RefreshAboutMeAction;
import com.privavik.pulse.client.common.collab.ui.section.account.actions.RemoveEmailAction;
import com.privavik.pulse.client.common.collab.ui.section.account.actions.VerifyEmailAction;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.SavedCredentialsServices;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientRealm;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.common.provisioning.user.ClientUserEmail;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.DateFormat;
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
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AccountDetailsSectionPart extends SizzleSectionPart
                                       implements IMenuListener,
                                                  IUserRefreshedListener, 
                                                  IUserChangedListener
{

    private ClientUser user;
    private FormText firstUsageFormText;
    private Text displayNameText;
    private TitledViewersScrolledComposite scrolledComposite;
    private Button forgetCredentialsButton;
    private AddEmailAction addEmailAction;
    private RemoveEmailAction removeEmailAction;
    private VerifyEmailAction verifyEmailAction;
    private ChangePasswordAction changePasswordAction;
    private RefreshAboutMeAction refreshAboutMeAction;
    private PersistNameChangeJob persistNameChangeJob;
    private UserEmailLabelProvider labelProvider;
    protected boolean refreshing = false;

    /**
     * Create the section part and initialize its controls.
     * @param parent         The parent composite
     * @param formToolkit   the form toolkit to use to create additional controls
     */
    public AccountDetailsSectionPart(Composite parent, 
                                     FormToolkit formToolkit)
    {
        super(parent, formToolkit);
        
        // create and initialize the contents of the section
        createContents(formToolkit);

        // we want to monitor user events so that we can make changes
        CommonCollabUIServices.getInstance().addUserRefreshedListener(this);
    }

    /**
     * Create the contents of the section.
     * @param formToolkit   The form toolkit to use
     */
    private void createContents(FormToolkit formToolkit)
    {
        // get the section
        SizzleSection section = getSection();
        section.setText("My Account Details");
        section.setImage(CommonCollabUIActivator
                .getImage("/icons/sections48/account.png"));
        section.setInfoMessage(getSectionInfoMessage());

        // register the images that will be used to show actions in the section info message
        if(!PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.external.authentication", new SystemOverrideScope(), false))
        {
        	// These keys must match the value attributes of the image list items built in
        	// getSectionInfoMessage. They are registered under the same property conditions as
        	// those items, so no item points to a missing image.
        	section.setInfoMessageImage("addEmailImg", CommonCollabUIActivator
                    .getImage("/icons/actions16/Add12.png"));
            section.setInfoMessageImage("removeEmailImg", CommonCollabUIActivator
                    .getImage("/icons/actions16/Cancel12.png"));
            section.setInfoMessageImage("verifyEmailImg", CommonCollabUIActivator
                    .getImage("/icons/actions16/verify12.png"));
        }
        if(PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.user.modification", new SystemOverrideScope(), true)) {
        	section.setInfoMessageImage("changePasswordImg", CommonCollabUIActivator
                .getImage("/icons/actions16/changepassword12.png"));
        }
        section.setInfoMessageImage("refreshImg", CommonCollabUIActivator
                .getImage("/icons/actions16/refresh12.png"));
        
        // The email actions exist only without external authentication, and the password action
        // only with user modification. initializeToolBar, menuAboutToShow and refresh read the
        // same properties, so the actions and their info message images must stay switched on and
        // off together.
        if(!PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.external.authentication", new SystemOverrideScope(), false))
        {
        	// setup some actions
	        addEmailAction = new AddEmailAction();
	        removeEmailAction = new RemoveEmailAction();
	        // Remove and verify start disabled because no address is selected yet. They are
	        // registered below as selection listeners of the scrolled composite, which decides
	        // when they become enabled.
	        removeEmailAction.setEnabled(false);
	        verifyEmailAction = new VerifyEmailAction();
	        verifyEmailAction.setEnabled(false);
        }
        if(PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.user.modification", new SystemOverrideScope(), true)) {
        	changePasswordAction = new ChangePasswordAction();
        }
        refreshAboutMeAction = new RefreshAboutMeAction();
        
        // setup the toolbar
        initializeToolBar();

        // create the client composite for the section
        Composite sectionClient = formToolkit.createComposite(getContentsParent(),
                SWT.NONE);
        sectionClient.setLayout(new GridLayout(
                2, 
                false));
        sectionClient.setLayoutData(new GridData(
                SWT.FILL, 
                SWT.FILL, 
                true, 
                true));
        section.setClient(sectionClient);
        
        // create the form text that shows when the account was
        // first used when the page is refreshed
        this.firstUsageFormText = formToolkit.createFormText(
                sectionClient, 
                false);
        GridData gridData = new GridData(
                SWT.FILL,
                SWT.CENTER,
                false,
                false, 
                2,
                1);
        this.firstUsageFormText.setLayoutData(gridData);
        // This is placeholder text; the first refresh() replaces it with the first usage line.
        this.firstUsageFormText.setText("<form><p>This should change</p></form>", true, false);
        PulseToolkit.getDefault().adaptFormText(formToolkit, firstUsageFormText);

        // create the display name label and text
        Label displayNameLabel = formToolkit.createLabel(sectionClient, "Display name:");
        gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gridData.verticalIndent = 3;
        displayNameLabel.setLayoutData(gridData);
        PulseToolkit.getDefault().adaptFieldLabel(formToolkit, displayNameLabel);
        if(PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.user.modification", new SystemOverrideScope(), true)) {
            this.displayNameText = formToolkit.createText(sectionClient, "");
	        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
	        gridData.verticalIndent = 3;
	        this.displayNameText.setLayoutData(gridData);
	        this.displayNameText.addModifyListener(new ModifyListener()
	        {
	            public void modifyText(ModifyEvent event)
	            {
	                // refresh() sets this flag while it writes the display name into the field, so
	                // returning here stops a server refresh from echoing back as a name change.
	                // Without the check, every refresh would schedule a persist of the name that
	                // just arrived.
	                if(refreshing)
	                {
	                    return;
	                }
	                // when the user changes the name, wait a moment to persist
	                // the change in case they keep typing
	                PersistNameChangeJob persistNameChange = getPersistNameChangeJob();
	                // The name is trimmed before it is stored, so leading and trailing spaces are
	                // never sent to the server.
	                persistNameChange.setDisplayName(displayNameText.getText().trim());
	                // Cancelling and then rescheduling restarts the one second delay on each
	                // keystroke, so only the name present after a 1000 ms pause is sent. The job
	                // reads its display name field when it runs, which is why setting the name
	                // before the cancel is enough.
	                persistNameChange.cancel();
	                persistNameChange.schedule(1000);
	            }
	        });
	        this.displayNameText.addKeyListener(new KeyAdapter()
	        {
	            public void keyReleased(KeyEvent event)
	            {
	                // if the user hits enter, persist the change immediately
	                if(event.character == '\n' || event.character == '\r')
	                {
	                    // Enter does not set a name itself; it runs the job at once with the name
	                    // stored by the last modify event. The cancel drops a delayed run that is
	                    // still waiting, so the same name is not sent twice.
	                    getPersistNameChangeJob().cancel();
	                    getPersistNameChangeJob().schedule();
	                }
	            }
	        });
        } else {
        	// Without the user modification capability the name is shown read-only and no persist
        	// listeners are attached.
        	this.displayNameText = formToolkit.createText(sectionClient, "", SWT.READ_ONLY);
	        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
	        gridData.verticalIndent = 3;
	        this.displayNameText.setLayoutData(gridData);
        }
        
        // create a section to show email addresses if managed email
        // addresses are supported
        if(!PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.external.authentication", new SystemOverrideScope(), false))
        {
	        this.scrolledComposite = new TitledViewersScrolledComposite(sectionClient, 
	                formToolkit);
	        gridData = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
	        // The height hint keeps the email table at about 75 pixels, and the scrolled composite
	        // scrolls when there are more addresses.
	        gridData.heightHint = 75;
	        this.scrolledComposite.setLayoutData(gridData);
	        
	        // get the composite that holds the content and we'll add a table
	        Composite contentComposite = (Composite)this.scrolledComposite.getContent();
	        TitledTableViewer titledViewer = new TitledTableViewer(contentComposite, 
	                formToolkit, 
	                new UserEmailColumnProvider(), 
	                false);
	        titledViewer.setTitle("Email Addresses");
	        titledViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	        titledViewer.setContentProvider(new UserEmailContentProvider());
	        this.labelProvider = new UserEmailLabelProvider();
	        titledViewer.setLabelProvider(this.labelProvider);
	        titledViewer.setSorter(new PulseSorter());
	        this.scrolledComposite.addTitledSection(titledViewer);
	        
	        // register the images that will be used to show actions in the viewer info message
	        titledViewer.setInfoMessage(getViewerInfoMessage());
	        titledViewer.setInfoMessageImage("addEmailImg", CommonCollabUIActivator
	                .getImage("/icons/actions16/Add12.png"));
	        titledViewer.setInfoMessageImage("removeEmailImg", CommonCollabUIActivator
	                .getImage("/icons/actions16/Cancel12.png"));
	        titledViewer.setInfoMessageImage("verifyEmailImg", CommonCollabUIActivator
	                .getImage("/icons/actions16/verify12.png"));
	        
	        // create a label for the pulse email
	        Label emailLabel = formToolkit.createLabel(sectionClient, "Your Email Address in Pulse", SWT.NONE);
	        gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
	        emailLabel.setLayoutData(gridData);
	        PulseToolkit.getDefault().adaptHeadingLabel(formToolkit, emailLabel);
	        
	        // create a form text for the email message
	        FormText emailFormText = formToolkit.createFormText(sectionClient, false);
	        gridData = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
	        gridData.widthHint = 100;  // force wrapping
	        emailFormText.setLayoutData(gridData);
	        emailFormText.setText(getEmailInfoMessage(),
	                true,
	                false);
	        // Separated paragraphs and normalized whitespace make the joined message fragments
	        // render as two spaced paragraphs and collapse their double spaces.
	        emailFormText.setParagraphsSeparated(true);
	        emailFormText.setWhitespaceNormalized(true);
	        PulseToolkit.getDefault().adaptFormText(formToolkit, emailFormText);
	        
	        // add in a label and control if we support remembering the credentials;
	        // offer the option to forget credentials only if we're not running from a target
	        // configuration
	        if(!isRunningTargetCfg()) {
		        // add a label for heading to forget saved credentials
		        Label forgetCredentialsLabel = formToolkit.createLabel(sectionClient, "Remember Your Credentials", SWT.NONE);
		        gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		        gridData.verticalIndent = 3;
		        forgetCredentialsLabel.setLayoutData(gridData);
		        PulseToolkit.getDefault().adaptHeadingLabel(formToolkit, forgetCredentialsLabel);
		        
		        // create a form text for the forget credentials message
		        FormText rememberCredentialsFormText = formToolkit.createFormText(sectionClient, false);
		        gridData = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		        gridData.widthHint = 100;  // force wrapping
		        rememberCredentialsFormText.setLayoutData(gridData);
		        rememberCredentialsFormText.setText(getSavedCredentialsMessage(),
		                true,
		                false);
		        PulseToolkit.getDefault().adaptFormText(formToolkit, rememberCredentialsFormText);
		        
		        // create the remove credentials button
		        formToolkit.createLabel(sectionClient, "", SWT.NONE);  // ensures the button goes on the second line
		        this.forgetCredentialsButton = PulseToolkit.getDefault().createSectionPushButton(formToolkit, "Forget Credentials", sectionClient);
		        gridData = new GridData(SWT.END, SWT.FILL, false, false);
		        this.forgetCredentialsButton.setLayoutData(gridData);
		        this.forgetCredentialsButton.addSelectionListener(new SelectionAdapter()
		        {
		            @Override
		            public void widgetSelected(SelectionEvent event)
		            {
		                try {
		                    SavedCredentialsServices.forgetCredentials(
		                            CommunicationsServices.getActiveServerURI());
		                    // The button state is recomputed after forgetting, so it becomes
		                    // disabled once no credentials remain for the active server. If
		                    // forgetting throws, this update is skipped and the error is only
		                    // logged.
		                    updateForgetButtonStatus();
		                }
		                catch(Exception e) {
		                    Logger.getLogger(this.getClass().getName()).log(
		                            Level.SEVERE, 
		                            "Could not forget saved credentials",
		                            e);
		                }
		            }
		        });
	        }
            
            // let the actions react to selection changes in the viewer
            scrolledComposite.addSelectionListener(removeEmailAction);
            scrolledComposite.addSelectionListener(verifyEmailAction);
        
            // initialize the scrolled composite's context menu
            MenuManager menuManager = new MenuManager();
            menuManager.add(new Separator("additions"));
            // The menu is cleared each time before it is shown, and menuAboutToShow adds the
            // actions again. The menu therefore always holds the current action instances.
            menuManager.setRemoveAllWhenShown(true);
            menuManager.addMenuListener(this);
            Menu contextMenu = menuManager.createContextMenu(this.scrolledComposite);
            this.scrolledComposite.setMenu(contextMenu);
        }
        else
        {
        	 // add in a label and control if we support remembering the credentials
        	if(PropertyServices.getProperty("com.privavik.pulse.common.external.auth.enable.credentials.saving", new SystemOverrideScope(), false))
        	{
	            if(!isRunningTargetCfg()) {
	                // add a label for heading to forget saved credentials
	                Label forgetCredentialsLabel = formToolkit.createLabel(sectionClient, "Remember Your Credentials", SWT.NONE);
	                gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
	                gridData.verticalIndent = 3;
	                forgetCredentialsLabel.setLayoutData(gridData);
	                PulseToolkit.getDefault().adaptHeadingLabel(formToolkit, forgetCredentialsLabel);
	                
	                // create a form text for the forget credentials message
	                FormText rememberCredentialsFormText = formToolkit.createFormText(sectionClient, false);
	                gridData = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
	                gridData.widthHint = 100;  // force wrapping
	                rememberCredentialsFormText.setLayoutData(gridData);
	                rememberCredentialsFormText.setText(getSavedCredentialsMessage(),
	                        true,
	                        false);
	                PulseToolkit.getDefault().adaptFormText(formToolkit, rememberCredentialsFormText);
	                
	                // create the remove credentials button
	                formToolkit.createLabel(sectionClient, "", SWT.NONE);  // ensures the button goes on the second line
	                this.forgetCredentialsButton = PulseToolkit.getDefault().createSectionPushButton(formToolkit, "Forget Credentials", sectionClient);
	                gridData = new GridData(SWT.END, SWT.FILL, false, false);
	                this.forgetCredentialsButton.setLayoutData(gridData);
	                this.forgetCredentialsButton.addSelectionListener(new SelectionAdapter()
	                {
	                    @Override
	                    public void widgetSelected(SelectionEvent event)
	                    {
	                        try {
	                            SavedCredentialsServices.forgetCredentials(
	                                    CommunicationsServices.getActiveServerURI());
	                            updateForgetButtonStatus();
	                        }
	                        catch(Exception e) {
	                            Logger.getLogger(this.getClass().getName()).log(
	                                    Level.SEVERE, 
	                                    "Could not forget saved credentials",
	                                    e);
	                        }
	                    }
	                });
	            }
        	}
        }

        // This tells the section that its child controls were rebuilt, the same notification
        // refresh() sends after updating them.
        section.childrenUpdated();
    }

    /**
     * Refresh the available information.  Since we use a lot of
     * information to refresh, this method will get all of the data
     * and then refresh the original references if the control is valid.
     */
    public final void refresh()
    {
        // The section can be disposed between the asyncExec call and this runnable running, so
        // disposal is checked again here before any widget is touched.
        if(this.getSection().isDisposed())
        {
            return;
        }
        this.refreshing = true;
        
        // get the current user and set the labels
        this.user = CommonCollabUIServices.getInstance().getUser();
        // This text is shown when there is no user, no realm for the current realm ID, or no
        // recorded first access.
        String firstUsageStr = "Unknown";
        if(this.user != null)
        {
            // only grab the first access date/time if we can get it
            ClientRealm realm = this.user.getRealmByID(
                    CommonCollabUIServices.getInstance().getRealmID());
            if(realm != null && realm.getFirstAccess() != null)
            {
                // The first access date is formatted with the default locale's date and time
                // style.
                firstUsageStr = DateFormat.getDateTimeInstance().format(realm.getFirstAccess());
            }
        }
        // The second argument makes FormText parse the markup for the bold tag; the third leaves
        // URL expansion off.
        this.firstUsageFormText.setText("<form><p>First usage was on <b>" + firstUsageStr + "</b></p></form>", true, false);
        
        // refresh the display name
        String displayName = this.user != null ? this.user.getDisplayName() : "";
        this.displayNameText.setText(displayName);
        // The caret is placed at the end of the new name, so a user who is typing is not left with
        // their text selected or the cursor moved back to the start.
        if(this.displayNameText.isFocusControl())
        {
            // if they have the focus, start from the end so they don't think
            // we're trying to take over
            this.displayNameText.setSelection(displayName.length());
        }
        
        // refresh the list of emails
        if(labelProvider != null) {
        	// The label provider must hold the new user before setInput below makes the viewer ask
        	// for labels. Column 0 compares each address with this user's authenticated email and
        	// would otherwise read the previous user or null.
        	this.labelProvider.setCurrentUser(this.user);
        }
        if(scrolledComposite != null) {
        	this.scrolledComposite.setInput(this.user);
        }

        // if the user is neither anonymous nor a placeholder, enable all of the areas
        boolean enabled = this.user != null && !this.user.isAnonymous() && !this.user.isPlaceholder();
        if(scrolledComposite != null) {
        	this.scrolledComposite.setEnabled(enabled);
        }
        this.displayNameText.setEnabled(enabled);
        // The action fields are null when their capability property turned them off in
        // createContents, so every use is guarded. This relies on the property giving the same
        // answer now as it did when the section was built.
        if(addEmailAction != null) {
        	this.addEmailAction.setEnabled(enabled);
        }
        if(changePasswordAction != null) {
        	this.changePasswordAction.setEnabled(enabled);
        }
        updateForgetButtonStatus();
        
        // notify that the section has been updated
        this.getSection().childrenUpdated();
        this.refreshing = false;
    }
    
    /*
     * (non-Javadoc)
     * @see com.privavik.pulse.client.common.collab.ui.IUserChangedListener.userChanged(int)
     */
    public void userChanged(int status)
    {
        // if the control is disposed, get us out of the way
        if(this.getSection().isDisposed())
        {
            return;
        }
        // The listener may be called off the UI thread; asyncExec runs refresh() on the display
        // thread, which SWT requires for widget access. The disposed check above comes first
        // because a disposed section cannot supply its display.
        this.getSection().getDisplay().asyncExec(
                new Runnable()
                {
                    public void run() {
                        refresh();
                    }
                });
    }
    
    /*
     * (non-Javadoc)
     * @see com.privavik.pulse.client.common.collab.ui.IUserRefreshedListener.userRefreshed()
     */
    public void userRefreshed()
    {
        // if the control is disposed, get us out of the way
        if(this.getSection().isDisposed())
        {
            return;
        }
        // The same as userChanged: check for disposal, then hand the refresh to the UI thread
        // without waiting for it.
        this.getSection().getDisplay().asyncExec(
                new Runnable()
                {
                    public void run() {
                        refresh();
                    }
                });
    }

    /*
     * (non-Javadoc)
     * @see com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart#dispose()
     */
    public void dispose()
    {
        // This removes the refreshed listener added in the constructor, so the services singleton
        // stops calling back into a disposed section.
        CommonCollabUIServices.getInstance().removeUserRefreshedListener(this);
        super.dispose();
    }

    /**
     * Initialize the toolbar and register the actions.
     */
    private void initializeToolBar()
    {
        ToolBarManager toolBarManager = this.getSection().getToolBarManager();
        
        // register the toolbar actions
        if(!PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.external.authentication", new SystemOverrideScope(), false))
        {
	        toolBarManager.add(addEmailAction);
	        toolBarManager.add(removeEmailAction);
	        toolBarManager.add(verifyEmailAction);
	        // The separator is added only when email actions precede it, so a toolbar holding just
	        // refresh starts with no separator.
	        Separator12.addSeparator(toolBarManager);
        }
        if(PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.user.modification", new SystemOverrideScope(), true))
        {
        	toolBarManager.add(changePasswordAction);
        	Separator12.addSeparator(toolBarManager);
        }
        toolBarManager.add(refreshAboutMeAction);
        
        // update the tool bar so that the items are displayed
        toolBarManager.update(true);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuListener.menuAboutToShow(IMenuManager)
     */
    public void menuAboutToShow(IMenuManager manager)
    {
        // Only the email actions go into the context menu; password and refresh stay on the
        // toolbar. With external authentication the menu stays empty.
        if(!PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.external.authentication", new SystemOverrideScope(), false))
        {
	        manager.add(addEmailAction);
	        manager.add(removeEmailAction);
	        manager.add(verifyEmailAction);
        }
    }

    /**
     * Update the forget button based on the type of user and
     * whether credentials are stored.
     */
    protected void updateForgetButtonStatus()
    {
        // The button exists only when credential saving is offered and the client is not running
        // from a blueprint. In every other layout there is nothing to update.
        if(forgetCredentialsButton == null)
        {
            return;
        }
        boolean hasSavedCredentials = false;
        // A null or anonymous user leaves the button disabled without looking up stored
        // credentials. A failed lookup is logged and also leaves it disabled.
        if(this.user != null && !this.user.isAnonymous()) {
            try {
                hasSavedCredentials = SavedCredentialsServices.hasStoredCredentials(
                        CommunicationsServices.getActiveServerURI());
            }
            catch(Exception e) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.SEVERE,
                        "Could not check saved credentials status",
                        e);
            }
        }
        forgetCredentialsButton.setEnabled(hasSavedCredentials);
    }
    
    /**
     * Get the the information message to show in the section.  The method
     * is broken out to make it easier to maintain the section.
     * 
     * @return  the information message to show
     */
    private String getSectionInfoMessage()
    {
        StringBuffer infoMessageBuf = new StringBuffer();
        infoMessageBuf.append("<form><p><b>About My Account Details</b></p><p>");
        infoMessageBuf.append("Customize your account settings including details displayed to other ");
        infoMessageBuf.append("users.  Your email addresses will only be used to allow other users ");
        infoMessageBuf.append("to explicitly invite you by email address to join a group, it will ");
        infoMessageBuf.append("never be displayed to a user.  ");
        infoMessageBuf.append("Here you can:</p>");
        infoMessageBuf.append("<li>Change your display name (make the change and then hit 'enter' or ");
        infoMessageBuf.append("wait a few moments and Pulse will persist the change automatically)</li>");
        infoMessageBuf.append("<li>Change your password</li>");
        infoMessageBuf.append("<li>Manage email addresses used by Pulse</li>");
        infoMessageBuf.append("<p><b>Actions</b></p>");
        // The list items in this block must match the actions added by initializeToolBar under the
        // same property, so the help never describes a button that is not there.
        if(!PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.external.authentication", new SystemOverrideScope(), false))
        {
	        infoMessageBuf.append("<li style=\"image\" value=\"addEmailImg\">");
	        infoMessageBuf.append("Add Email... - Add an email address for your account</li>");
	        infoMessageBuf.append("<li style=\"image\" value=\"removeEmailImg\">");
	        infoMessageBuf.append("Remove Email - Remove an email address from your account</li>");
	        infoMessageBuf.append("<li style=\"image\" value=\"verifyEmailImg\">");
	        infoMessageBuf.append("Verify Email - Verify an email address for your account.  This ");
	        infoMessageBuf.append("is necessary in order to invite others to collaborate</li>");
        }
        
        if(PropertyServices.getBooleanProperty("com.privavik.pulse.common.capability.user.modification", new SystemOverrideScope(), true)) { 
	        infoMessageBuf.append("<li style=\"image\" value=\"changePasswordImg\">");
	        infoMessageBuf.append("Change Password... - Change the password for your account</li>");
        }
        infoMessageBuf.append("<li style=\"image\" value=\"refreshImg\">");
        infoMessageBuf.append("Refresh - Refresh your account information from the Pulse server</li>");
        infoMessageBuf.append("</form>");
        return infoMessageBuf.toString();
    }
    
    /**
     * Get the the information message to show in the viewer when the information
     * message is toggled.  The method is broken out to make it easier to 
     * maintain the section.
     * 
     * @return  the information message to show
     */
    private String getViewerInfoMessage()
    {
        StringBuffer infoMessageBuf = new StringBuffer();
        infoMessageBuf.append("<form><p><b>About Email Addresses</b></p><p>");
        infoMessageBuf.append("This is the list of email addresses you have registered with Pulse.");
        infoMessageBuf.append("</p><p>");
        infoMessageBuf.append("If you want to add another email address, click the \"Add Email...\" ");
        infoMessageBuf.append("toolbar button (<img href=\"addEmailImg\" align=\"bottom\"></img>).");
        infoMessageBuf.append("</p><p>");
        infoMessageBuf.append("To remove an email address, click the \"Remove Email\" ");
        infoMessageBuf.append("toolbar button (<img href=\"removeEmailImg\" align=\"bottom\"></img>).  ");
        infoMessageBuf.append("Pulse will not allow you to remove the last email address in the list.");
        infoMessageBuf.append("</p><p>");
        infoMessageBuf.append("Lastly, to verify an email address, click the \"Verify Email\" ");
        infoMessageBuf.append("toolbar button (<img href=\"verifyEmailImg\" align=\"bottom\"></img>) ");
        infoMessageBuf.append("to have a verification email sent to the email address.  You must have ");
        infoMessageBuf.append("at least one verified email address in order to invite others to collaborate.");
        infoMessageBuf.append("</p></form>");
        return infoMessageBuf.toString();
    }
    
    /**
     * Get the information about the role for emails in Pulse.  The method
     * is broken out to make it easier to maintain the section.
     * 
     * @return  the information message to show
     */
    private String getEmailInfoMessage()
    {
        StringBuffer infoMessageBuf = new StringBuffer();
        infoMessageBuf.append("<form><p>");
        infoMessageBuf.append("Your email addresses will never be shared with anyone else.  If you ");
        infoMessageBuf.append("use multiple emails, registering all will make you easier to find.</p>");
        infoMessageBuf.append("<p>Only users who already know your email will be able to send you ");
        infoMessageBuf.append("invitations to join a group by looking you up by your exact email ");
        infoMessageBuf.append("address.  When you receive an invitation to a group, other members of that ");
        infoMessageBuf.append("group will not have access to your email addresses.  It is your choice to ");
        infoMessageBuf.append("accept an invitation to another group or to use a profile shared with you.");
        infoMessageBuf.append("</p></form>");
        return infoMessageBuf.toString();
    }

    /**
     * Get information about the role of saved credentials.  The method
     * is broken out to make it easier to maintain the section.
     * 
     * @return  the information message to show
     */
    private String getSavedCredentialsMessage()
    {
        StringBuffer infoMessageBuf = new StringBuffer();
        infoMessageBuf.append("<form><p>");
        infoMessageBuf.append("When logging in to Pulse, you can choose to remember credentials.  Use ");
        infoMessageBuf.append("the Forget Credentials button to reset this option and allow logging in ");
        infoMessageBuf.append("to a different user or as anonymous the next time you run the Pulse Explorer.");
        infoMessageBuf.append("</p></form>");
        return infoMessageBuf.toString();
    }

    /**
     * Return a flag indicating if we're running from a blueprint or not
     * @return true if we are, false if not.
     */
    private boolean isRunningTargetCfg()
    {
        ClientBlueprint blueprint = null;
        // A CoreException is treated as not running from a blueprint, which leaves the Forget
        // Credentials controls shown. The blueprint is looked up again on every call.
        try {
            blueprint = ClientBlueprintServices.getThisBlueprint(
                    ClientBlueprintFreshness.CLIENTONLY,
                    new NullProgressMonitor());
        }
        catch(CoreException e) {
            // no need to log
        }
        // Any non-null blueprint counts as running from a target configuration.
        if(blueprint != null) {
            // we are running from a blueprint
            return true;
        }
        return false;
    }

    /**
     * Get a reference to the persist name change job.
     * 
     * @return  a reference to the job
     */
    protected PersistNameChangeJob getPersistNameChangeJob()
    {
        // A single lazily created job is shared by the modify and key listeners, so cancel()
        // always reaches the run that is still pending. A new job per keystroke would leave the
        // earlier delayed runs scheduled.
        if(persistNameChangeJob == null)
        {
            persistNameChangeJob = new PersistNameChangeJob();
        }
        return persistNameChangeJob;
    }

    /**
     * A job that persists the new display name to the server.  As the user
     * changes the name, we reschedule the job to wait until they stop typing.
     */
    private static class PersistNameChangeJob extends Job
    {
        private String displayName;

        /**
         * Create the job.
         */
        public PersistNameChangeJob()
        {
            // This job name is the one that appears wherever Eclipse lists running jobs.
            super("persistNameChange");
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.core.runtime.jobs.Job.run(IProgressMonitor)
         */
        protected IStatus run(IProgressMonitor monitor)
        {
            // The name is still null when Enter is pressed before any edit has been made, and then
            // nothing is sent. An empty string is not skipped: clearing the field sends the
            // trimmed empty name.
            if(displayName != null)
            {
                CommonCollabUIServices.getInstance().changeDisplayName(displayName);
            }
            return Status.OK_STATUS;
        }

        /**
         * Set the display name that would be changed.
         * @param displayName   the new display name
         */
        public void setDisplayName(String displayName)
        {
            this.displayName = displayName;
        }
    }

    /**
     * An inner class that provides column data for a Pulse user's emails.
     */
    private static class UserEmailColumnProvider implements IColumnProvider
    {
        /**
         * Create the column provider.
         */
        public UserEmailColumnProvider()
        {
        }
        
        /*
         * (non-Javadoc)
         * @see com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider.getColumnName(int)
         */
        public String getColumnName(int columnIndex)
        {
            // Index 1 is the verified column and every other index is the email column. This must
            // agree with the label provider, which uses 0 for the email and 1 for the verified
            // state.
            if(columnIndex == 1)
            {
                return "verified";
            }
            return "email";
        }
    
        /*
         * (non-Javadoc)
         * @see com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider.getColumnStyle(int)
         */
        public int getColumnStyle(int columnIndex)
        {
            if(columnIndex == 1)
            {
                return SWT.RIGHT;
            }
            return SWT.LEFT;
        }
        
        /*
         * (non-Javadoc)
         * @see com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider.getNumberOfColumns()
         */
        public int getNumberOfColumns()
        {
            return 2;
        }
    }
    
    /**
     * An inner class that provides the email addresses of a passed in
     * user.
     */
    private static class UserEmailContentProvider implements IStructuredContentProvider
    {
        /**
         * Create the content provider.
         */
        public UserEmailContentProvider()
        {
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.viewers.IContentProvider.dispose()
         */
        public void dispose() 
        {
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.viewers.IContentProvider.inputChanged(Viewer, Object, Object)
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.viewers.IStructuredContentProvider.getElements(Object)
         */
        public Object[] getElements(Object inputElement)
        {
            // Input that is not a ClientUser, and an anonymous user, both give an empty table.
            if(inputElement instanceof ClientUser) {
                ClientUser user = (ClientUser)inputElement;
                if(!user.isAnonymous()) {
                    return user.getEmails().toArray();
                }
            }
            return new Object[0];
        }
    }

    /**
     * A simple label provider that shows the verified state and marks the
     * current email address for the viewer.
     */
    private static class UserEmailLabelProvider extends LabelProvider implements ITableLabelProvider
    {
        private ClientUser currentUser;

        /**
         * Create the label provider.
         */
        public UserEmailLabelProvider()
        {
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.viewers.ITableLabelProvider.getColumnImage(Object, int)
         */
        public Image getColumnImage(Object element, int columnIndex)
        {
            return null;
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.viewers.ITableLabelProvider.getColumnText(Object, int)
         */
        public String getColumnText(Object element, int columnIndex)
        {
            if(element instanceof ClientUserEmail)
            {
                ClientUserEmail clientEmail = (ClientUserEmail)element;
                if(columnIndex == 0)
                {
                    String email = clientEmail.getEmail();
                    if(email.equals(this.currentUser.getAuthenticatedEmail())) {
                        email += " (current)";
                    }
                    return email;
                }
                if(columnIndex == 1)
                {
                    if(clientEmail.isVerified())
                    {
                        return "verified";
                    }
                    return "not verified";
                }
            }
            // Elements that are not emails, and columns other than 0 and 1, get an empty cell.
            return "";
        }
        
        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.viewers.ILabelProvider.getText(Object)
         */
        public String getText(Object element) {
            // Plain label requests, such as those from the sorter, use the email column text.
            return getColumnText(element, 0);
        }
    
        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.viewers.ILabelProvider.getImage(Object)
         */
        public Image getImage(Object element) {
            return getColumnImage(element, 0);
        }
        
        /**
         * Set the current user that holds the current email address
         * @param user  the current user
         */
        public void setCurrentUser(ClientUser user) {
            this.currentUser = user;
        }
    }
}
