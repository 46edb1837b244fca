/*
 * Shows a blueprint's managed software in a form section as three tables, one per requirement
 * scope (base, shared, personal), stacked in one scrolled composite. When showActions is set,
 * view, remove, promote and demote actions are wired into the section toolbar, a context menu and
 * double-click. The constructor registers with the software and capability version lazy loaders
 * and builds every widget; dispose unregisters. refresh either gives all three viewers a new
 * blueprint as input or has their content providers re-read the current one, then redoes layout;
 * refreshForUpdate takes the re-read path on its own, and versionCalculated queues a redraw onto
 * the UI thread.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.DemoteSoftwareAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.PromoteSoftwareAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.RemoveSoftwareAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.ViewSoftwareDetailsAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.BaseUpdateSiteFilter;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ManagedSoftwareColumnProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ManagedSoftwareContentProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ManagedSoftwareLabelProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ShowSharedSoftwareFilter;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.CapabilityVersionLazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.software.IVersionLazyLoaderListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.SoftwareVersionLazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.common.ui.PulseSorter;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Listens to its own context menu to fill it on each display, and to both version loaders to
 * redraw when a version is worked out.
 */
public class MySoftwareSectionPart extends BlueprintAwareSectionPart
    implements IUpdatingBlueprintModelProvider,
    IMenuListener, IVersionLazyLoaderListener {

  /**
   * Used as the section heading and written twice into the section info message.
   */
  private final String sectionTitle;
  /**
   * Fixed at construction. When false, the four action fields stay null and no toolbar items, open
   * listener or context menu are created, so every use of an action is guarded by this flag.
   */
  private final boolean showActions;
  
  /**
   * Last blueprint passed to refresh; null until the first call. It is compared with equals to
   * choose between resetting viewer input and re-reading content.
   */
  private LazyBlueprint currentBlueprint;
  /**
   * Holds the three viewers and is the single point where selection and open listeners are
   * attached.
   */
  protected TitledViewersScrolledComposite titledComposite;
  private TitledTableViewer baseViewer;
  private TitledTableViewer sharedViewer;
  private TitledTableViewer personalViewer;
  private ViewSoftwareDetailsAction viewAction;
  private RemoveSoftwareAction removeAction;
  private PromoteSoftwareAction promoteAction;
  private DemoteSoftwareAction demoteAction;
  
  /**
   * The listeners are registered before createContents runs, so versionCalculated can fire while
   * titledComposite is still null; that method checks for this case.
   */
  public MySoftwareSectionPart(Composite composite, FormToolkit toolkit, String sectionTitle, boolean showActions) {
    super(composite, toolkit);
    this.sectionTitle = sectionTitle;
    this.showActions = showActions;
    SoftwareVersionLazyLoader.getDefault().addListener(this);
    CapabilityVersionLazyLoader.getDefault().addListener(this);
    createContents(toolkit);
  }

  /**
   * Runs from the constructor; the viewer and action fields it assigns must exist before refresh,
   * refreshForUpdate or addSelectionListener are used.
   */
  public void createContents(FormToolkit toolkit) {
    SizzleSection section = getSection();
    section.setText(sectionTitle);
    section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/managedsoftware.png"));
    section.setInfoMessage(getSectionInfoMessage());
    // Registers the images that the action list items in getSectionInfoMessage refer to by key.
    addInfoMessageImages(section);
    
    //init actions
    if(showActions) {
      // Each action is given this part and starts disabled; each is added as a selection listener
      // of the composite further down.
      viewAction = new ViewSoftwareDetailsAction(this);
      viewAction.setEnabled(false);
      removeAction = new RemoveSoftwareAction(this);
      removeAction.setEnabled(false);
      promoteAction = new PromoteSoftwareAction(this);
      promoteAction.setEnabled(false);
      demoteAction = new DemoteSoftwareAction(this);
      demoteAction.setEnabled(false);
      // Placed after the actions are built, because the toolbar adds these action objects
      // directly.
      initializeToolBar();
    }
    
    //add titled composite
    titledComposite = new TitledViewersScrolledComposite(getContentsParent(), toolkit);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    titledComposite.setLayoutData(data);
    // The viewers are created inside this inner content composite, not the scrolled composite
    // itself.
    Composite content = (Composite)titledComposite.getContent();
    
    //add the section
    section.setClient(titledComposite);
    
    //add the base viewer
    baseViewer = new TitledTableViewer(content, toolkit, new ManagedSoftwareColumnProvider(), false);
    data = new GridData(SWT.FILL, SWT.FILL, true, true);
    baseViewer.getControl().setLayoutData(data);
    baseViewer.setContentProvider(
        new ManagedSoftwareContentProvider(ClientBlueprintRequirementScope.BASE));
    baseViewer.setLabelProvider(new ManagedSoftwareLabelProvider(baseViewer.getControl(), toolkit, this));
    baseViewer.setSorter(new PulseSorter());
    // Only the base viewer uses this filter.
    baseViewer.addFilter(new BaseUpdateSiteFilter());
    baseViewer.setTitle("Base Software");
    baseViewer.setInfoMessage(getBaseViewerInfoMessage());
    titledComposite.addTitledSection(baseViewer);
        
    //add the shared viewer
    sharedViewer = new TitledTableViewer(content, toolkit, new ManagedSoftwareColumnProvider(), false);
    data = new GridData(SWT.FILL, SWT.FILL, true, true);
    sharedViewer.getControl().setLayoutData(data);
    sharedViewer.setContentProvider(
        new ManagedSoftwareContentProvider(ClientBlueprintRequirementScope.SHARED));
    sharedViewer.setLabelProvider(new ManagedSoftwareLabelProvider(sharedViewer.getControl(), toolkit, this));
    // The shared viewer is the only one whose filter is handed this part.
    sharedViewer.addFilter(new ShowSharedSoftwareFilter(this));
    sharedViewer.setSorter(new PulseSorter());
    sharedViewer.setTitle("Shared Software");
    sharedViewer.setInfoMessage(getSharedViewerInfoMessage());
    // These keys match the img href values written into getSharedViewerInfoMessage.
    sharedViewer.setInfoMessageImage("shareImg", CommonCollabUIActivator.getImage("/icons/actions16/Uparrow12.png"));
    sharedViewer.setInfoMessageImage("stopShareImg", CommonCollabUIActivator.getImage("/icons/actions16/Downarrow12.png"));
    titledComposite.addTitledSection(sharedViewer);

    //add the personal viewer
    personalViewer = new TitledTableViewer(content, toolkit, new ManagedSoftwareColumnProvider(), false);
    data = new GridData(SWT.FILL, SWT.FILL, true, true);
    personalViewer.getControl().setLayoutData(data);
    personalViewer.setContentProvider(
        new ManagedSoftwareContentProvider(ClientBlueprintRequirementScope.PERSONAL));
    personalViewer.setLabelProvider(new ManagedSoftwareLabelProvider(personalViewer.getControl(), toolkit, this));
    personalViewer.setSorter(new PulseSorter());
    personalViewer.setTitle("Personal Software");
    personalViewer.setInfoMessage(getPersonalViewerInfoMessage());
    // The same image keys back the img tags in getPersonalViewerInfoMessage.
    personalViewer.setInfoMessageImage("shareImg", CommonCollabUIActivator.getImage("/icons/actions16/Uparrow12.png"));
    personalViewer.setInfoMessageImage("stopShareImg", CommonCollabUIActivator.getImage("/icons/actions16/Downarrow12.png"));
    titledComposite.addTitledSection(personalViewer);
    
    //add listeners and hook up actions
    if(showActions) {
      // Every action hears selection changes from the composite.
      titledComposite.addSelectionListener(viewAction);
      titledComposite.addSelectionListener(removeAction);
      titledComposite.addSelectionListener(promoteAction);
      titledComposite.addSelectionListener(demoteAction);
    
      //open on double click
      titledComposite.addOpenListener(new IOpenListener() {
        public void open(OpenEvent event) {
          // Double-click runs the view action only when it is enabled, so it follows the same
          // state as the toolbar button.
          if(viewAction.isEnabled())
            viewAction.run();
        }
      });
    
      //add the context menu
      MenuManager contextMenu = new MenuManager();
      contextMenu.add(new Separator("additions"));
      // The menu is emptied each time it is shown, and the listener added next refills it through
      // menuAboutToShow.
      contextMenu.setRemoveAllWhenShown(true);
      contextMenu.addMenuListener(this);
      Menu menu = contextMenu.createContextMenu(titledComposite);
      titledComposite.setMenu(menu);
    }
  }

  /**
   * Returns true for exactly six requirement types: shared-with group, shared-with member, related
   * software, required software, required capability and update site. Any other type gives false.
   * The blueprint and scope arguments are not consulted.
   */
  protected boolean isInterestingRequirement(LazyBlueprint blueprint,
      ClientBlueprintRequirementScope scope,
      ClientBlueprintRequirement requirement) {

    if(requirement instanceof ClientBlueprintSharedWithGroup)
      return true;
    if(requirement instanceof ClientBlueprintSharedWithMember)
      return true;
    if(requirement instanceof ClientBlueprintRelatedSoftware)
      return true;
    if(requirement instanceof ClientBlueprintRequiredSoftware)
      return true;
    if(requirement instanceof ClientBlueprintRequiredCapability)
      return true;
    if(requirement instanceof ClientBlueprintUpdateSite)
      return true;
    return false;
    
  }

  
  /**
   * The trigger, scope and requirement arguments are not read. equals is called on the incoming
   * blueprint, so on the first call the stored null compares unequal and the inputs are set. A
   * later call with an equal blueprint only has the three content providers re-read it. Both paths
   * end with the same refresh and layout steps.
   */
  protected void refresh(LazyBlueprint currentBlueprint,
      RefreshTrigger trigger, ClientBlueprintRequirementScope scope,
      ClientBlueprintRequirement requirement) {
    
    //do nothing if our content is disposed
    if(getContentsParent().isDisposed())
      return;
    
    //update the viewers
    if(currentBlueprint.equals(this.currentBlueprint) == false) {
      //not the same blueprint - set the input and refresh
      this.currentBlueprint = currentBlueprint;
      // All three viewers get the same blueprint; each content provider picks out its own scope
      // from it.
      baseViewer.setInput(this.currentBlueprint);
      sharedViewer.setInput(this.currentBlueprint);
      personalViewer.setInput(this.currentBlueprint);
    }
    else {
      //same blueprint - just refresh
      ((ManagedSoftwareContentProvider)baseViewer.getContentProvider()).contentElementsUpdated();
      ((ManagedSoftwareContentProvider)sharedViewer.getContentProvider()).contentElementsUpdated();
      ((ManagedSoftwareContentProvider)personalViewer.getContentProvider()).contentElementsUpdated();
    }
    
    //refresh the composite
    titledComposite.refresh();
    
    //re-layout the section and its children
    getSection().childrenUpdated();
    // After the composite refresh the section is told its children changed and is laid out again
    // with cache flushing, then the composite lays out its own children, so the table areas match
    // the new rows.
    getSection().layout(true);
    titledComposite.layoutChildren();

    
  }

  
  /**
   * Does the same work as the same-blueprint branch of refresh but keeps the current input, and
   * also returns early once the contents parent is disposed.
   */
  public void refreshForUpdate() {
    //do nothing if our content is disposed
    if(getContentsParent().isDisposed())
      return;
    
    //refresh
    ((ManagedSoftwareContentProvider)baseViewer.getContentProvider()).contentElementsUpdated();
    ((ManagedSoftwareContentProvider)sharedViewer.getContentProvider()).contentElementsUpdated();
    ((ManagedSoftwareContentProvider)personalViewer.getContentProvider()).contentElementsUpdated();
    
    //refresh the composite
    titledComposite.refresh();
    
    //re-layout the section and its children
    getSection().childrenUpdated();
    getSection().layout(true);
    titledComposite.layoutChildren();
    
  }

    
  /**
   * Attaches the listener to the composite, where the actions also listen. It needs
   * titledComposite, which the constructor sets up before it returns.
   */
  public void addSelectionListener(ISelectionChangedListener listener) {
    titledComposite.addSelectionListener(listener);
  }
  
  
  /**
   * Toolbar order is view, a separator, remove, another separator, then promote and demote side by
   * side. Returns at once when actions are hidden, because the action fields are null then.
   */
  private void initializeToolBar() {
    //bail if we aren't showing actions
    if(showActions == false)
      return;
    
    ToolBarManager tbm = getSection().getToolBarManager();
    
    tbm.add(viewAction);
    Separator12.addSeparator(tbm);
    tbm.add(removeAction);
    Separator12.addSeparator(tbm);
    tbm.add(promoteAction);
    tbm.add(demoteAction);
    
    // Forces the toolbar to rebuild so the newly added items appear.
    tbm.update(true);
  }

  
  /**
   * The menu has been emptied before this call, so the items are added again on every display, in
   * the same grouping as the toolbar.
   */
  public void menuAboutToShow(IMenuManager manager) {
    //bail if we aren't showing actions
    if(showActions == false)
      return;
    
    manager.add(viewAction);
    manager.add(new Separator());
    manager.add(removeAction);
    manager.add(new Separator());
    manager.add(promoteAction);
    manager.add(demoteAction);
  }

  
  /**
   * Null until refresh has run with a blueprint.
   */
  public LazyBlueprint getModelBlueprint() {
    return currentBlueprint;
  }
  
  
  /**
   * Builds form text markup for the section help. The section title fills both the heading and the
   * opening sentence. The action items appear only when showActions is set, and their image keys
   * (viewImg, removeImg, shareImg, stopShareImg) are the ones addInfoMessageImages registers under
   * the same condition, so the text and its images appear together.
   */
  protected String getSectionInfoMessage() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<form><p><b>About ");
    buffer.append(sectionTitle);
    buffer.append("</b></p><p>");
    buffer.append(sectionTitle);
    buffer.append(" shows all software for this profile.  ");
    buffer.append("It is organized into 3 areas:</p>");
    buffer.append("<li>Base Software - Software added by Pulse administrators.  This ");
    buffer.append("software cannot be changed.</li>");
    buffer.append("<li>Shared Software - Software shared with all users of this profile.  It is ");
    buffer.append("only shown if the profile is shared.</li>");
    buffer.append("<li>Personal Software - Software added by users.  Only the user of the profile ");
    buffer.append("has this software if the profile is shared</li>");
    if(showActions) {
      buffer.append("<p><b>Actions</b></p>");
      buffer.append("<li style=\"image\" value=\"viewImg\">");
      buffer.append("View Details... - View software details.  You may be able to edit the software ");
      buffer.append("if you have permission to do this.</li>");
      buffer.append("<li style=\"image\" value=\"removeImg\">");
      buffer.append("Remove - Remove software from the profile.  May be disabled if you do not ");
      buffer.append("have permission to make changes.  This is never enabled for Base Software.</li>");
      buffer.append("<li style=\"image\" value=\"shareImg\">");
      buffer.append("Share - Share the selected software with others using this profile.</li>");
      buffer.append("<li style=\"image\" value=\"stopShareImg\">");
      buffer.append("Stop Sharing - Stop sharing the selected software with others using this profile.</li>");
    }
    buffer.append("</form>");
    return buffer.toString();
  }
  
  
  /**
   * Maps the four image keys used in the section info message to icons. Share and stop-share reuse
   * the up and down arrow icons that the shared and personal viewers also register.
   */
  protected void addInfoMessageImages(SizzleSection section) {
    //bail if we aren't showing actions
    if(showActions == false)
      return;
    
    section.setInfoMessageImage("viewImg", 
        CommonCollabUIActivator.getImage("/icons/actions16/viewdetails12.png"));
    section.setInfoMessageImage("removeImg", 
        CommonCollabUIActivator.getImage("/icons/actions16/Cancel12.png"));
    section.setInfoMessageImage("shareImg", 
        CommonCollabUIActivator.getImage("/icons/actions16/Uparrow12.png"));
    section.setInfoMessageImage("stopShareImg", 
        CommonCollabUIActivator.getImage("/icons/actions16/Downarrow12.png"));
  }
  
  
  /**
   * Help text for the base viewer; it has no img tags, so the base viewer has no image keys to
   * register.
   */
  private String getBaseViewerInfoMessage() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<form><p><b>About Base Software</b></p><p>");
    buffer.append("Base software is software added by Pulse administrators.  ");
    buffer.append("This encompasses the basic functionality provided by the profile ");
    buffer.append("and serves as the basis for any customizations made by users.");
    buffer.append("</p><p>");
    buffer.append("You cannot make changes to base software but are free ");
    buffer.append("to look at the details.");
    buffer.append("</p></form>");
    return buffer.toString();
  }
  
  
  /**
   * Help text for the shared viewer. Its two img tags resolve against the shareImg and
   * stopShareImg keys set on sharedViewer in createContents.
   */
  private String getSharedViewerInfoMessage() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<form><p><b>About Shared Software</b></p><p>");
    buffer.append("Shared software is software shared with everyone that has access ");
    buffer.append("to this profile.  If you have been granted access by the profile owner, ");
    buffer.append("you can make changes to the software here; otherwise you can only look ");
    buffer.append("at the details.");
    buffer.append("</p><p>");
    buffer.append("To share software, select the personal software ");
    buffer.append("from the tree on the left and either click the \"Share\" toolbar ");
    buffer.append("button (<img href=\"shareImg\" align=\"bottom\"></img>) or ");
    buffer.append("drag it to the Shared Software section.");
    buffer.append("</p><p>");
    buffer.append("To stop sharing software, select the shared software ");
    buffer.append("from the tree on the left and either click the \"Stop Sharing\" ");
    buffer.append("toolbar button (<img href=\"stopShareImg\" align=\"bottom\"></img>) ");
    buffer.append("or drag it to the Personal Software section.");
    buffer.append("</p><p>");
    buffer.append("If you stop sharing the profile, all shared software will ");
    buffer.append("automatically become personal software.");
    buffer.append("</p></form>");
    return buffer.toString();
  }
  
  
  /**
   * Help text for the personal viewer, using the same two image keys that personalViewer
   * registers.
   */
  private String getPersonalViewerInfoMessage() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<form><p><b>About Personal Software</b></p><p>");
    buffer.append("Personal software is software added by you.  You have complete ");
    buffer.append("control over the software at this level.");
    buffer.append("</p><p>");
    buffer.append("To share software, make sure the profile is shared and ");
    buffer.append("then select the personal software ");
    buffer.append("from the tree on the left and either click the \"Share\" toolbar ");
    buffer.append("button (<img href=\"shareImg\" align=\"bottom\"></img>) ");
    buffer.append("or drag it to the Shared Software section.");
    buffer.append("</p><p>");
    buffer.append("To stop sharing software, select the shared software ");
    buffer.append("from the tree on the left and either click the Stop \"Sharing\" ");
    buffer.append("toolbar button (<img href=\"stopShareImg\" align=\"bottom\"></img>) ");
    buffer.append("or drag it to the Personal Software section.");
    buffer.append("</p></form>");
    return buffer.toString();
  }
  

  
  /**
   * Removes this part from both version loaders before the widgets are disposed by super.dispose.
   */
  public void dispose() {
    SoftwareVersionLazyLoader.getDefault().removeListener(this);
    CapabilityVersionLazyLoader.getDefault().removeListener(this);
    super.dispose();
  }

  
  /**
   * Returns early when the composite, its content or a disposed content means there is nothing to
   * draw. Only the composite refresh and layout are redone here; the content providers are not
   * asked to re-read the blueprint.
   */
  public void versionCalculated() {
    if(titledComposite == null)
      return;
    if(titledComposite.getContent() == null)
      return;
    if(titledComposite.getContent().isDisposed())
      return;

    // asyncExec queues the work onto the display's UI thread and returns without waiting for it to
    // run.
    titledComposite.getContent().getDisplay().asyncExec(new Runnable() {
      public void run() {
        // Checked again because the content can be disposed between queuing this runnable and
        // running it.
        if(titledComposite.getContent().isDisposed())
          return;
        //refresh
        titledComposite.refresh();
        
        //re-layout the section and its children
        getSection().childrenUpdated();
        getSection().layout(true);
        titledComposite.layoutChildren();
      }
      
    });
  }
  
}
