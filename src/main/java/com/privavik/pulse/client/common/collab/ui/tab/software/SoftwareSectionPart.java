/*
 * Shows the details of the catalog software selected in a profile editor: title, image, audience,
 * latest and installed versions, provider, license and description. For software with optional
 * parts it also shows a checkbox table of related software. The constructor builds every widget
 * and then registers with the two lazy loaders. Each refresh call repopulates the widgets from the
 * current selection. Checking or unchecking a row adds or removes a related-software requirement
 * on the blueprint, and the row reverts if that is refused. Loader callbacks post refreshes to the
 * display thread, and dispose undoes the listener registrations and frees the italic font.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.IUpdatingBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.DemoteSoftwareAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.PromoteSoftwareAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.actions.ViewUpdateSitesAction;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.RelatedSoftwareColumnProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.RelatedSoftwareContentProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.RelatedSoftwareLabelProvider;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.LazyBlueprintRequirementsService;
import com.privavik.pulse.client.contrib.ui.provisional.software.IIULazyLoaderListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.IULazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.software.IVersionLazyLoaderListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintCatalogSoftwareRequiredCapability;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse.client.contrib.ui.provisional.software.SoftwareVersionLazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.software.VersionFormat;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.CheckboxTitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.common.ui.BrowserServices;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledFormText;

/**
 * Also listens for installable-unit and version loading, fills the related table's context menu,
 * and exposes the last blueprint passed to refresh through getModelBlueprint.
 */
public class SoftwareSectionPart extends SoftwareSelectionAwareSectionPart
    implements IIULazyLoaderListener, IVersionLazyLoaderListener, IUpdatingBlueprintModelProvider,
    IMenuListener {
  
  /**
   * Centered italic label that refresh sets to the form " for use by X ".
   */
  private Label audienceLabel;
  
  /**
   * Written only through setVersionText, so values longer than 40 characters are cut and carry a
   * tooltip. Both refresh and versionCalculated update it.
   */
  protected Label latestVersionLabel;
  
  protected Label installedVersionLabel;
  
  private Label providerLabel;
  
  private Label licenseLabel;
  
  /**
   * Its two children are normalParent and relatedParent.
   */
  private Composite stackComposite; // used to stack descriptions
  
  /**
   * refresh sets topControl to relatedParent or normalParent depending on whether the software has
   * optional software; createContents starts it on normalParent.
   */
  private StackLayout stackLayout;
  
  /**
   * Page used when the software has no optional software; it holds only the full-height
   * description.
   */
  private Composite normalParent;
  
  private ScrolledFormText descriptionText;
  
  /**
   * Page used for software with optional software: a short description, the titled
   * related-software table and the details label below it.
   */
  private Composite relatedParent;
  
  private ScrolledFormText descriptionRelatedText;
  
  protected TitledViewersScrolledComposite titledComposite;

  /**
   * Its input is either the selected software or a plain Object, and its check states are kept in
   * step with the blueprint's related-software requirements.
   */
  private CheckboxTitledTableViewer relatedViewer;
  
  /**
   * Beyond labelling rows, it looks up the IU behind a capability and holds the software, the
   * blueprint and a flag that turns status text on or off.
   */
  protected RelatedSoftwareLabelProvider labelProvider;
  
  /**
   * Shows the feature ID and version for the selected related row, or the blank two-line text " \n
   * " when nothing describable is selected.
   */
  protected Label relatedDetailsLabel;
  
  /**
   * Created in createContents from the client's font and owned by this part, so dispose must
   * release it.
   */
  private Font italic;
  
  private ViewUpdateSitesAction viewAction;
  
  private PromoteSoftwareAction promoteAction;
  
  private DemoteSoftwareAction demoteAction;
  
  /**
   * Null until the first refresh that runs past the disposal check.
   */
  private LazyBlueprint blueprint;
  
  /**
   * Widgets are built before registering with the loaders, so callbacks arriving afterwards find
   * relatedViewer in place; dispose removes both registrations.
   */
  public SoftwareSectionPart(Composite parent, FormToolkit toolkit) {
    super(parent, toolkit);
    createContents(toolkit);
    IULazyLoader.getDefault().addListener(this);
    SoftwareVersionLazyLoader.getDefault().addListener(this);
  }

  /**
   * Builds a two-column grid of caption and value labels with headings, then a stacked description
   * area whose two pages are switched by refresh.
   */
  public void createContents(final FormToolkit toolkit) {
    SizzleSection section = getSection();
    section.setText("This will change");
    section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/gettingstarted.png"));
    // With null the section shows a placeholder form until refresh supplies a software.
    section.setInfoMessage(getSectionInfoMessage(null));
    section.setInfoMessageImage(
        "viewImg", CommonCollabUIActivator.getImage("/icons/actions16/viewdetails12.png"));
    section.setInfoMessageImage(
        "shareImg", CommonCollabUIActivator.getImage("/icons/actions16/Uparrow12.png"));
    section.setInfoMessageImage(
        "stopShareImg", CommonCollabUIActivator.getImage("/icons/actions16/Downarrow12.png"));
    
    viewAction = new ViewUpdateSitesAction();
    promoteAction = new PromoteSoftwareAction(this);
    // Promote and demote start disabled; both are added as selection listeners on the related
    // table further down.
    promoteAction.setEnabled(false);
    demoteAction = new DemoteSoftwareAction(this);
    demoteAction.setEnabled(false);
    
    // Must run after the actions are created, because it adds them to the toolbar.
    initializeToolBar();

    Composite client = toolkit.createComposite(getContentsParent(), SWT.NONE);
    section.setClient(client);
    ((GridData)client.getLayoutData()).verticalAlignment = SWT.FILL;
    toolkit.paintBordersFor(client);
    
    FontData[] fontData = client.getFont().getFontData();
    // Copies only the name and height of the first FontData entry, so the italic font matches the
    // client's default face and size.
    italic = new Font(client.getDisplay(), fontData[0].getName(), 
        fontData[0].getHeight(), SWT.ITALIC);
    
    // Captions sit in the left column and values in the right, while headings and nested
    // composites span both columns.
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    client.setLayout(layout);
    
    Composite audienceComp = toolkit.createComposite(client, SWT.NONE);
    GridLayout l = new GridLayout();
    l.marginHeight = 0;
    l.marginWidth = 0;
    audienceComp.setLayout(l);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
    gd.horizontalSpan = 2;
    audienceComp.setLayoutData(gd);
    
    audienceLabel = toolkit.createLabel(audienceComp, "", SWT.NONE);
    gd = new GridData(SWT.CENTER, SWT.CENTER, true, false);
    audienceLabel.setLayoutData(gd);
    audienceLabel.setFont(italic);
    PulseToolkit.getDefault().adaptFieldLabel(toolkit, audienceLabel);
    
    Label versionLabel = toolkit.createLabel(client, "Versions", SWT.NONE);
    versionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
    PulseToolkit.getDefault().adaptHeadingLabel(toolkit, versionLabel);
    Label latestVersionTextLabel = toolkit.createLabel(client, "Latest:", SWT.NONE);
    latestVersionTextLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    PulseToolkit.getDefault().adaptFieldLabel(toolkit, latestVersionTextLabel);
    latestVersionLabel = toolkit.createLabel(client, "", SWT.NONE);
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    latestVersionLabel.setLayoutData(gd);
    
    Label installedVersionTextLabel = toolkit.createLabel(client, "Installed:", SWT.NONE);
    installedVersionTextLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    PulseToolkit.getDefault().adaptFieldLabel(toolkit, installedVersionTextLabel);
    installedVersionLabel = toolkit.createLabel(client, "", SWT.NONE);
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    installedVersionLabel.setLayoutData(gd);
    
    Label aboutLabel = toolkit.createLabel(client, "About this software", SWT.NONE);
    aboutLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
    PulseToolkit.getDefault().adaptHeadingLabel(toolkit, aboutLabel);
    Label providerTextLabel = toolkit.createLabel(client, "Provided by:", SWT.NONE);
    providerTextLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    PulseToolkit.getDefault().adaptFieldLabel(toolkit, providerTextLabel);
    providerLabel = toolkit.createLabel(client, "", SWT.NONE);
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    providerLabel.setLayoutData(gd);

    Label licenseTextLabel = toolkit.createLabel(client, "License:", SWT.NONE);
    licenseTextLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    PulseToolkit.getDefault().adaptFieldLabel(toolkit, licenseTextLabel);
    licenseLabel = toolkit.createLabel(client, "", SWT.NONE);
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    licenseLabel.setLayoutData(gd);

    
    stackComposite = toolkit.createComposite(client, SWT.NONE);
    // This area is the only one that grabs extra vertical space, so the description takes whatever
    // height is left over.
    gd = new GridData(SWT.FILL, SWT.FILL, false, true);
    gd.horizontalSpan = 2;
    gd.verticalIndent = 2;
    stackComposite.setLayoutData(gd);
    stackLayout = new StackLayout();
    stackLayout.marginHeight = 0;
    stackLayout.marginWidth = 0;
    stackComposite.setLayout(stackLayout);
    
    normalParent = toolkit.createComposite(stackComposite, SWT.NONE);
    l = new GridLayout();
    l.marginHeight = 0;
    l.marginWidth = 0;
    normalParent.setLayout(l);
    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    normalParent.setLayoutData(gd);
    
    descriptionText = new ScrolledFormText(normalParent, SWT.V_SCROLL, true);
    descriptionText.setExpandVertical(true);
    descriptionText.setExpandHorizontal(false);
    descriptionText.getFormText().setWhitespaceNormalized(true);
    descriptionText.getFormText().setParagraphsSeparated(true);
    // Hyperlinks in the form text are handled by BrowserServices.
    descriptionText.getFormText().addHyperlinkListener(new BrowserServices());
    toolkit.adapt(descriptionText);
    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.heightHint = 200;
    gd.widthHint = 200;
    descriptionText.setLayoutData(gd);
    
    relatedParent = toolkit.createComposite(stackComposite, SWT.NONE);
    l = new GridLayout();
    l.marginHeight = 0;
    l.marginWidth = 0;
    relatedParent.setLayout(l);
    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    relatedParent.setLayoutData(gd);

    descriptionRelatedText = new ScrolledFormText(relatedParent, SWT.V_SCROLL, true);
    descriptionRelatedText.setExpandVertical(true);
    descriptionRelatedText.setExpandHorizontal(false);
    descriptionRelatedText.getFormText().setWhitespaceNormalized(true);
    descriptionRelatedText.getFormText().setParagraphsSeparated(true);
    descriptionRelatedText.getFormText().addHyperlinkListener(new BrowserServices());
    toolkit.adapt(descriptionRelatedText);
    // The related page's description does not grab vertical space. Its height is five text lines
    // plus 3 pixels; for example, a 15-pixel font height gives 15 * 5 + 3 = 78 pixels.
    gd = new GridData(SWT.FILL, SWT.FILL, true, false);
    GC gc = new GC(getSection().getShell());
    gc.setFont(descriptionRelatedText.getFont());
    gd.heightHint = gc.getFontMetrics().getHeight() * 5 + 3;
    // The GC is used only to measure the font and is released straight away.
    gc.dispose();
    gd.widthHint = 200;
    descriptionRelatedText.setLayoutData(gd);
    
    titledComposite = new TitledViewersScrolledComposite(relatedParent, toolkit);
    titledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // The viewer is created inside the scrolled composite's content area so that it scrolls with
    // the titled sections.
    Composite viewersComposite = (Composite) titledComposite.getContent();
    
    relatedViewer = new CheckboxTitledTableViewer(viewersComposite, toolkit, 
        new RelatedSoftwareColumnProvider(), false);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    relatedViewer.getControl().setLayoutData(data);
    
    relatedViewer.setContentProvider(new RelatedSoftwareContentProvider());
    labelProvider = new RelatedSoftwareLabelProvider(relatedViewer.getControl(), toolkit);
    relatedViewer.setLabelProvider(labelProvider);
    relatedViewer.setSorter(new PulseSorter());
    relatedViewer.setTitle("Related Software");
    
    relatedViewer.setInfoMessage(getRelatedViewerInfoMessage());
    relatedViewer.setInfoMessageImage(
        "shareImg", CommonCollabUIActivator.getImage("/icons/actions16/Uparrow12.png"));
    relatedViewer.setInfoMessageImage(
        "stopShareImg", CommonCollabUIActivator.getImage("/icons/actions16/Downarrow12.png"));
    titledComposite.addTitledSection(relatedViewer);
    
    // Captures the requested state so the check can be flipped back when updateRelatedSoftware
    // refuses the change, for example while the profile is busy. The view then stays in line with
    // the model.
    relatedViewer.addCheckStateListener(new ICheckStateListener() {
      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {
        boolean newState = event.getChecked();
        if (!updateRelatedSoftware(
            (LazyBlueprintCatalogSoftwareRequiredCapability) event.getElement(), 
            event.getChecked())) {
          // reverse the check as the model was not updated
          relatedViewer.setChecked(event.getElement(), !newState);
        }
      }
    });
    
    // The text " \n " doubles as the empty value so the label keeps its space. The height hint is
    // three lines; a 15-pixel font gives 45 pixels.
    relatedDetailsLabel = toolkit.createLabel(relatedParent, " \n ", SWT.WRAP);
    GridData relatedSectionDetailsLabelData = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
    relatedSectionDetailsLabelData.widthHint = 125;
    gc = new GC(getSection().getShell());
    gc.setFont(relatedDetailsLabel.getFont());
    relatedSectionDetailsLabelData.heightHint = gc.getFontMetrics().getHeight() * 3;
    gc.dispose();
    relatedDetailsLabel.setLayoutData(relatedSectionDetailsLabelData);
    
    // Fills the details label from the first selected related capability. For an IU with id
    // "org.x.feature.group" and version 1.0 the text reads "Feature's ID is org.x and latest
    // version on the site is 1.0." The doubled apostrophe is MessageFormat's escape for a single
    // quote.
    titledComposite.addSelectionListener(
        new ISelectionChangedListener() {
          @Override
          public void selectionChanged(SelectionChangedEvent event) {
            StructuredSelection selection = (StructuredSelection) event.getSelection();
            if (selection.isEmpty()) {
              relatedDetailsLabel.setText(" \n ");
              return;
            }
            Object first = selection.getFirstElement();
            String description = " \n ";
            if (first instanceof LazyBlueprintCatalogSoftwareRequiredCapability) {
              LazyBlueprintCatalogSoftwareRequiredCapability capability = 
                (LazyBlueprintCatalogSoftwareRequiredCapability) first;
              IInstallableUnit iu = labelProvider.lookupIU(capability);
              // Category IUs leave the blank " \n " text in place.
              if (!"true".equals(iu.getProperty(QueryUtil.PROP_TYPE_CATEGORY))) {
                description = MessageFormat.format("Feature''s ID is {0} and latest version on " +
                    "the site is {1}.", trim(iu.getId()), 
                    iu.getVersion());
              }
            }
            relatedDetailsLabel.setText(description);
          }
        });
    
    // The promote and demote actions receive the table's selection changes directly.
    titledComposite.addSelectionListener(promoteAction);
    titledComposite.addSelectionListener(demoteAction);
    
    // create the menu and attach it
    MenuManager manager = new MenuManager();
    manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
    // Because everything is removed before each showing, the menu is rebuilt every time by
    // menuAboutToShow, which adds promote and demote.
    manager.setRemoveAllWhenShown(true);
    manager.addMenuListener(this);
    Menu contextMenu = manager.createContextMenu(titledComposite);
    titledComposite.setMenu(contextMenu);
    
    // The normal page is visible until a refresh selects software with optional software.
    stackLayout.topControl = normalParent;
  }
  
  /**
   * Returns false and changes nothing when the blueprint's transient context is busy, after a
   * warning naming the profile and the verb "adding" or "removing". Otherwise it adds or removes a
   * related-software requirement, marks the capability with a status and returns true. The
   * blueprint comes from the managed form input, not from the blueprint field.
   */
  protected boolean updateRelatedSoftware(LazyBlueprintCatalogSoftwareRequiredCapability cap, 
      boolean add) {
    LazyBlueprint blueprint = (LazyBlueprint)getManagedForm().getInput();
    if (blueprint.getTransientContext().isBusy()) {
      String verb = add ? "adding" : "removing";
      MessageDialog.openWarning(CommonCollabUIActivator.getDefault().getWorkbench().
          getActiveWorkbenchWindow().getShell(), "Profile Being Updated", 
          MessageFormat.format("The {0} profile is currently being updated; please wait until " +
          "the profile changes are complete before {1} this related software.", 
          blueprint.getBranding().getTitle(), verb));
      return false;
    }
    // The selection is cast to the required-software type; it is used only on the add path, for
    // its catalog software ID.
    ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) 
        getCurrentSelection();
    beginUpdate();
    ClientBlueprintRelatedSoftware changeRequirement = null;
    String status = null;
    if (!add) {
      status = "Now removed";
      // Removal matches on both name and namespace and takes the first match. When nothing
      // matches, nothing is removed, yet the status is still "Now removed" and the method still
      // returns true.
      ClientBlueprintRelatedSoftware foundRequirement = null;
      // find the requirement by name and namespace
      for (ClientBlueprintRequirement rawSub: LazyBlueprintRequirementsService
          .getRelatedSoftwareRequirements(blueprint)) {
        if (!(rawSub instanceof ClientBlueprintRelatedSoftware)) {
          continue;
        }
        ClientBlueprintRelatedSoftware r = (ClientBlueprintRelatedSoftware) rawSub;
        if (cap.getName().equals(r.getName()) && cap.getNamespace().equals(r.getNamespace())) {
          foundRequirement = r;
          break;
        }
      }
      if (foundRequirement != null) {
        try {
          // Removes from the scope the requirement itself reports, whichever scope it was added
          // to.
          blueprint.removeRequirement(foundRequirement.getScopeIfKnown(), foundRequirement);
        } catch (UnmodifiableScopeException e) {
          // Checked exceptions are rethrown as unchecked IllegalStateException, which then
          // propagates out of the check listener.
          throw new IllegalStateException("Impossible condition", e);
        }
      }
    } else {
      status = "Now added";
      // The new requirement ties the capability's name and namespace to the parent software's
      // catalog ID and always goes into the PERSONAL scope.
      changeRequirement = new ClientBlueprintRelatedSoftware();
      changeRequirement.setCatalogSoftwareID(software.getCatalogSoftwareID());
      changeRequirement.setName(cap.getName());
      changeRequirement.setNamespace(cap.getNamespace());
      try {
        // add to the personal scope
        blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, changeRequirement);
      } catch (ConflictingRequirementsException e) {
        throw new IllegalStateException("Impossible condition", e);
      } catch (InvalidRequirementException e) {
        throw new IllegalStateException("Impossible condition", e);
      } catch (UnmodifiableScopeException e) {
        throw new IllegalStateException("Impossible condition", e);
      }
    }
    // Turns on status text so the row shows "Now added" or "Now removed". On removal the
    // capability's requirement becomes null. The next refresh switches the flag off again.
    labelProvider.setShowExtraData(true);
    cap.setExtraData(status);
    cap.setRequirement(changeRequirement);
    
    relatedViewer.refresh();
    endUpdate();
    return true;
  }

  /**
   * Returns true only for ClientBlueprintRelatedSoftware, whatever the blueprint and scope.
   */
  protected boolean isInterestingRequirement(LazyBlueprint blueprint,
      ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
    return requirement instanceof ClientBlueprintRelatedSoftware;
  }
  
  /**
   * Does nothing once the section is disposed. It records the blueprint and repopulates only when
   * the selection is a LazyBlueprintRequiredSoftware; any other selection leaves the widgets as
   * they were. The trigger, scope and requirement arguments are not read.
   */
  @Override
  protected void refresh(LazyBlueprint blueprint, BlueprintAwareSectionPart.RefreshTrigger trigger,
      ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
    if (getSection().isDisposed()) {
      return;
    }
    this.blueprint = blueprint;
    Object currentSelection = getCurrentSelection();
    if (currentSelection instanceof LazyBlueprintRequiredSoftware) {
      LazyBlueprintRequiredSoftware software = (LazyBlueprintRequiredSoftware) currentSelection;
      SizzleSection section = getSection();
      
      section.setText(ensureNotNull(software.getTitle()));
      section.setInfoMessage(getSectionInfoMessage(software));
      viewAction.setSoftware(software);
      promoteAction.setParentSoftware(software);
      demoteAction.setParentSoftware(software);
      
      Image img = null;
      // A non-empty custom image byte array is scaled to 48x48; otherwise the default
      // installable-unit image is scaled to the same size.
      if (software.getImage() != null && software.getImage().length > 0) {
        img = ImageServices.createScaled(software.getImage(), 48, 48);
      } else {
        // use base IU image because no custom image defined
        img = ImageServices.createScaled(CommonCollabUIActivator.getImage(new SystemOverrideScope(),
            "com.privavik.pulse.explorer.image.installable.unit"), 48, 48);
      }
      section.setImage(img);
      
      // Missing audience, license and provider values fall back to "Not Available".
      String audience = ensureNotNull(software.getAudience(), "Not Available");
      audienceLabel.setText(MessageFormat.format(" for use by {0} ", audience));
      
      setVersionText(latestVersionLabel, 
          software.getLatestVersion(VersionFormat.VersionFormatStyle.WITH_QUALIFIER));
      setVersionText(installedVersionLabel, 
          software.getInstalledVersion(VersionFormat.VersionFormatStyle.WITH_QUALIFIER));
      
      licenseLabel.setText(ensureNotNull(software.getLicense(), "Not Available"));
      providerLabel.setText(ensureNotNull(software.getProvider(), "Not Available"));
      
      labelProvider.setSoftware(software);
      labelProvider.setBlueprint(blueprint);
      // Hides any "Now added"/"Now removed" status left over from earlier check changes.
      labelProvider.setShowExtraData(false);
      // The visible page and the viewer input are chosen together. The hidden page's description
      // is cleared, and software without optional software gets a plain Object as the viewer input
      // in place of the previous software.
      if (software.hasOptionalSoftware()) {
        stackLayout.topControl = relatedParent;
        descriptionRelatedText.setText(getDescriptionText(software));
        descriptionText.setText("");
        relatedViewer.setInput((Object)software);
      } else {
        stackLayout.topControl = normalParent;
        descriptionText.setText(getDescriptionText(software));
        descriptionRelatedText.setText("");
        relatedViewer.setInput(new Object());
      }
      // Must come after setInput, because it reads the elements produced for the current input.
      setCheckedElements(blueprint);
      // Re-lays out the stack so the new top control shows, then the section and the table, and
      // reflows both form texts to the new sizes.
      stackComposite.layout(true);
      titledComposite.refresh();
      section.childrenUpdated();
      section.layout(true, true);
      titledComposite.layoutChildren();
      descriptionText.reflow(true);
      descriptionRelatedText.reflow(true);
    }
  }
  
  /**
   * The text must not be null. Over 40 characters, for example a 50-character version, shows the
   * first 40 characters plus "..." with the full text as a tooltip; otherwise the tooltip is
   * cleared.
   */
  private void setVersionText(Label label, String text) {
    if (text.length() > 40) {
      label.setToolTipText(text);
      text = text.substring(0, 40) + "...";
    } else {
      label.setToolTipText(null);
    }
    label.setText(text);
  }
  
  /**
   * Null gives the placeholder form. Otherwise it builds form markup headed by the software title,
   * with image list items keyed "viewImg", "shareImg" and "stopShareImg"; these keys match the
   * images registered on the section in createContents.
   */
  private String getSectionInfoMessage(LazyBlueprintRequiredSoftware selection) {
    if (selection == null) {
      return "<form>This will change</form>";
    }
    StringBuffer buffer = new StringBuffer();
    
    buffer.append("<form><p><b>About ");
    buffer.append(ensureNotNull(selection.getTitle()));
    buffer.append("</b></p><p>");
    buffer.append("This shows the details of Pulse catalog software added to this profile.  ");
    buffer.append("Here you can:</p>");
    buffer.append("<li>View the latest and installled versions of the software</li>");
    buffer.append("<li>View who provides the software to the Eclipse community</li>");
    buffer.append("<li>View the Eclipse Plugin Central (EPIC) information for the software</li>");
    buffer.append("<li>View the style of license used by this software</li>");
    buffer.append("<li>Share or stop sharing related software</li>");
    buffer.append("<p>If the software has related software, you will also be able to manage it ");
    buffer.append("here.  Just check the related software you would like to include on this profile, ");
    buffer.append("or uncheck the related software to remove.</p>");
    
    buffer.append("<p><b>Actions</b></p>");
    
    buffer.append("<li style=\"image\" value=\"viewImg\">");
    buffer.append("View Update Sites... - Lists the update site(s) used by this software ");
    buffer.append("during resolution and installation.  This is useful if Pulse is having ");
    buffer.append("issues installing the software.  You can simply add the update site(s) to ");
    buffer.append("the profile and select the software from there.</li>");

    buffer.append("<li style=\"image\" value=\"shareImg\">");
    buffer.append("Share - Share related software with others using this profile.</li>");
    buffer.append("<li style=\"image\" value=\"stopShareImg\">");
    buffer.append("Stop Sharing - Stop sharing related software with others using this profile.</li>");
    
    buffer.append("</form>");
    
    return buffer.toString();
  }
  
  /**
   * The img hrefs "shareImg" and "stopShareImg" refer to the images registered on the related
   * viewer in createContents.
   */
  private String getRelatedViewerInfoMessage() {
    StringBuffer buffer = new StringBuffer();
    
    buffer.append("<form><p><b>About Related Software</b></p><p>");
    buffer.append("This is software related to the selected software.  Related software is not stand ");
    buffer.append("alone; rather they are optional components that enhance the usage of the software.  ");
    buffer.append("Check the related software you would like to include on this profile, ");
    buffer.append("or uncheck the related software to remove.");
    buffer.append("</p><p>");
    buffer.append("To share software, select the related software ");
    buffer.append("and click the \"Share\" toolbar ");
    buffer.append("button (<img href=\"shareImg\" align=\"bottom\"></img>).");
    buffer.append("</p><p>");
    buffer.append("To stop sharing software, select the shared related software ");
    buffer.append("and click the \"Stop Sharing\" ");
    buffer.append("toolbar button (<img href=\"stopShareImg\" align=\"bottom\"></img>).");
    buffer.append("</p></form>");

    return buffer.toString();
  }

  /**
   * Links each related-software requirement to the first element with the same name and namespace.
   * For example, requirements {A, B} and elements {A, C} leave A checked with its requirement set,
   * C unchecked with its requirement cleared, and B ignored.
   */
  private void setCheckedElements(LazyBlueprint blueprint) {
    Object[] elements = ((IStructuredContentProvider)relatedViewer.getContentProvider())
      .getElements(relatedViewer.getInput());
    SortedSet<ClientBlueprintRequirement> subs = LazyBlueprintRequirementsService.
        getRelatedSoftwareRequirements(blueprint);
    Set<Object> toCheck = new HashSet<Object>();
    for (ClientBlueprintRequirement rawSub : subs) {
      if (!(rawSub instanceof ClientBlueprintRelatedSoftware)) {
        continue;
      }
      ClientBlueprintRelatedSoftware sub = (ClientBlueprintRelatedSoftware) rawSub;
      // look in the elements for the requirement
      for (Object element: elements) {
        if (!(element instanceof LazyBlueprintCatalogSoftwareRequiredCapability)) {
          continue;
        }
        LazyBlueprintCatalogSoftwareRequiredCapability capability = 
          (LazyBlueprintCatalogSoftwareRequiredCapability) element;
        if (capability.getName().equals(sub.getName()) && 
          capability.getNamespace().equals(sub.getNamespace())) {
          capability.setRequirement(sub);
          toCheck.add(capability);
          break;
        }
      }
    }
    // actually set and/or clear the check state
    for (Object element: elements) {
      boolean checked;
      if (toCheck.contains(element)) {
        checked = true;
      } else {
        checked = false;
        ((LazyBlueprintCatalogSoftwareRequiredCapability)element).setRequirement(null);
      }
      relatedViewer.setChecked(element, checked);
    }
    // Applies the whole matched set in one call, so only those elements end up checked.
    relatedViewer.setCheckedElements(toCheck.toArray());
  }
  
  /**
   * Wraps the description in form tags; a missing description becomes whatever ensureNotNull
   * returns.
   */
  private String getDescriptionText(LazyBlueprintRequiredSoftware software) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<form>");
    buffer.append(ensureNotNull(software.getDescription()));
    buffer.append("</form>");
    return buffer.toString();
  }
  
  /**
   * Strips the ".feature.group" suffix, so "org.x.feature.group" becomes "org.x"; other ids are
   * returned unchanged.
   */
  protected String trim(String id) {
    if (id.endsWith(".feature.group")) {
      return id.substring(0, id.length() - ".feature.group".length());
    }
    return id;
  }
  
  /**
   * Refreshes the titled viewers and clears their selection.
   */
  public void refreshForUpdate() {
    titledComposite.refresh();
    titledComposite.setSelection(new StructuredSelection());
  }
  
  /**
   * Returns null until the first refresh has recorded a blueprint.
   */
  public LazyBlueprint getModelBlueprint() {
    return blueprint;
  }

  /**
   * Called on every showing because the menu removes all its items first, so both actions are
   * added each time.
   */
  public void menuAboutToShow(IMenuManager manager) {
    // add actions
    manager.add(promoteAction);
    manager.add(demoteAction);
  }

  private void initializeToolBar() {
    ToolBarManager tm = getSection().getToolBarManager();
    tm.add(viewAction);
    Separator12.addSeparator(tm);
    tm.add(promoteAction);
    tm.add(demoteAction);
    // Items appear as view, separator, promote, demote; update(true) forces the toolbar to rebuild
    // with them.
    tm.update(true);
  }
  
  @Override
  public void dispose() {
    // The null guard keeps a second dispose from releasing the font twice.
    if (italic != null) {
      italic.dispose();
      italic = null;
    }
    IULazyLoader.getDefault().removeListener(this);
    SoftwareVersionLazyLoader.getDefault().removeListener(this);
    super.dispose();
  }

  /**
   * Posts the refresh to the display thread with asyncExec. Disposal is checked before posting and
   * again inside the runnable, because the control can be disposed before the runnable runs.
   */
  public void iuLoaded() {
    if (relatedViewer.getControl().isDisposed()) {
      return;
    }
    Display display = relatedViewer.getControl().getDisplay();
    display.asyncExec(new Runnable() {
      public void run() {
        if (relatedViewer.getControl().isDisposed()) {
          return;
        }
        titledComposite.refresh();
        titledComposite.layoutChildren();
      }
    });
  }

  /**
   * Returns early if the viewer is not built yet or has been disposed. The posted runnable checks
   * the section's disposal again and updates only the two version labels for the current selection
   * before laying out the section.
   */
  public void versionCalculated() {
    if (relatedViewer == null || 
        relatedViewer.getControl() == null || 
        relatedViewer.getControl().isDisposed()) {
      return;
    }
    relatedViewer.getControl().getDisplay().asyncExec(new Runnable() {
      public void run() {
        if (getSection().isDisposed()) {
          return;
        }
        final Object currentSelection = getCurrentSelection();
        if (currentSelection instanceof LazyBlueprintRequiredSoftware) {
          final LazyBlueprintRequiredSoftware software = (LazyBlueprintRequiredSoftware) currentSelection;
          setVersionText(
              latestVersionLabel, 
              software.getLatestVersion(VersionFormat.VersionFormatStyle.WITH_QUALIFIER));
          setVersionText(
              installedVersionLabel, 
              software.getInstalledVersion(VersionFormat.VersionFormatStyle.WITH_QUALIFIER));
          SizzleSection section = getSection();
          section.childrenUpdated();
          section.layout(true, true);
        }
      }
    });
  }
}
