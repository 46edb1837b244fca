/*
 * Shows a details panel for whatever is selected in a software browse tree. It gives a title, a
 * 48x48 icon and a short description for update sites, installable units, categories and catalogs.
 * The constructor builds a fixed-height wrapping label once. Each refresh unwraps the current
 * selection, picks the text and icon that match its type, and writes them into the section and the
 * label. Selection tracking and the calls into refresh come from the base class, which passes in
 * blueprint, trigger, scope and requirement; none of them are read here.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogPublicSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.GroupedInstallableUnitHolder;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.MessageFormat;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class NormalBrowseSelectionSectionPart
    extends SoftwareSelectionAwareSectionPart
{

  /**
   * Holds the description text; refresh rewrites it for each new selection.
   */
  private Label selectionDetailsLabel;

  public NormalBrowseSelectionSectionPart( Composite parent, FormToolkit toolkit )
  {
    super( parent, toolkit );
    // Runs right after the base constructor so that the label already exists before any refresh
    // can write to it.
    createContents( toolkit );
  }

  public void createContents( FormToolkit toolkit )
  {
    SizzleSection section = getSection();
    // Refresh replaces this title with the selected element's name.
    section.setText( "This will change" );
    section.setImage( CommonCollabUIActivator.getImage( "/icons/sections48/gettingstarted.png" ) );

    selectionDetailsLabel = toolkit.createLabel( getContentsParent(), "", SWT.WRAP );
    GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
    // A width hint of 200 lets SWT.WRAP break long descriptions instead of widening the section.
    gridData.widthHint = 200;

    // A GC on the shell is used only to read font metrics, so the label height follows the current
    // font.
    GC gc = new GC( getSection().getShell() );
    // Reserves three text lines, for example a 15-pixel font height gives a 45-pixel label, so
    // longer descriptions do not resize the section on each refresh.
    gridData.heightHint = gc.getFontMetrics().getHeight() * 3;
    selectionDetailsLabel.setLayoutData( gridData );
    // Starts the label with two blank lines until the first refresh sets a description.
    selectionDetailsLabel.setText( " \n " );
    section.setClient( selectionDetailsLabel );
    // The GC holds a native resource and must be disposed once the height has been measured.
    gc.dispose();
  }

  @Override
  protected boolean isInterestingRequirement( LazyBlueprint blueprint,
                                              ClientBlueprintRequirementScope scope,
                                              ClientBlueprintRequirement requirement )
  {
    // Declines every requirement the base class offers, so this part's display depends only on the
    // current selection.
    return false;
  }

  @Override
  protected void refresh( LazyBlueprint blueprint,
                          BlueprintAwareSectionPart.RefreshTrigger trigger,
                          ClientBlueprintRequirementScope scope,
                          ClientBlueprintRequirement requirement )
  {
    // Refresh can arrive after the part's widgets are gone; touching a disposed widget would
    // throw, so it returns early.
    if( getContentsParent( ).isDisposed( ) )
    {
      return;
    }

    // With no selection, the section keeps whatever it last showed.
    if( getCurrentSelection( ) == null )
    {
      return;
    }

    Object selection = getCurrentSelection( );
    // Unwrap order matters: a tree wrapper is reduced to its model first, so a wrapper around a
    // grouped holder still reaches one concrete item below.
    if( selection instanceof LightweightTreeWrapper )
    {
      selection = ((LightweightTreeWrapper)selection).getModel();
    }    
    if( selection instanceof GroupedInstallableUnitHolder )
    {
      // A group is described by one of its members, so the panel shows that item's name, ID and
      // version.
      selection = ((GroupedInstallableUnitHolder) selection).getAnyItem();
    }
    String title;
    Image icon;
    String description;

    if( selection instanceof ClientCatalogPublicSite )
    {
      ClientCatalogPublicSite updateSite = (ClientCatalogPublicSite)selection;
      title = updateSite.getName( );
      icon = CommonCollabUIActivator.getImage( CommonCollabUIServices.getInstance( )
                                                                     .getRealmScope( ),
                                               "com.privavik.pulse.explorer.image.update.site" ); //$NON-NLS-1$
      // The doubled apostrophe is MessageFormat quoting; it prints as a single apostrophe in
      // "Site's".
      description = MessageFormat.format( "Site''s URL is {0}.  Expand to browse the contents of the update site.",
                                           URIUtil.toUnencodedString( updateSite.getURI( ) ) );
    }
    else if( selection instanceof IInstallableUnit )
    {
      IInstallableUnit iu = (IInstallableUnit)selection;
      // Uses the locale-specific name property rather than the raw ID, resolved through the
      // defined locale.
      title = IULicenseAndPropertyHelper.getIUProperty( iu,
                                                        IInstallableUnit.PROP_NAME,
                                                        PropertyServices.getDefinedLocale( ) );
      // Installable units marked as categories by the p2 category property get the category icon
      // and text; every other unit is described as a feature.
      if( "true".equals( iu.getProperty( org.eclipse.equinox.p2.query.QueryUtil.PROP_TYPE_CATEGORY ) ) ) //$NON-NLS-1$
      {
        icon = CommonCollabUIActivator.getImage( new SystemOverrideScope( ),
                                                 "com.privavik.pulse.explorer.image.category" ); //$NON-NLS-1$
        description = "Expand to browse the contents of the category.";
      }
      else
      {
        icon = CommonCollabUIActivator.getImage( new SystemOverrideScope( ),
                                                 "com.privavik.pulse.explorer.image.installable.unit" ); //$NON-NLS-1$
        // For an ID such as "org.example.editor.feature.group", trim shows "org.example.editor",
        // followed by the unit's version.
        description = MessageFormat.format( "Feature''s ID is {0} and latest version on the site is {1}",
                                            trim( iu.getId( ) ),
                                            iu.getVersion( ) );
      }
    }
    else if( selection instanceof ClientBlueprintUpdateSite )
    {
      ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite)selection;
      title = updateSite.getAlias( );
      icon = CommonCollabUIActivator.getImage( CommonCollabUIServices.getInstance( )
                                                                     .getRealmScope( ),
                                               "com.privavik.pulse.explorer.image.update.site" ); //$NON-NLS-1$
      description =
          MessageFormat.format( "Site''s URL is {0}.  Expand to browse the contents of the update site.",
                                URIUtil.toUnencodedString( updateSite.getUpdateSiteURI( ) ) );
    }
    else if( selection instanceof CustomUpdateSiteCategory )
    {
      title = ((CustomUpdateSiteCategory)selection).getName( );
      icon = CommonCollabUIActivator.getImage( CommonCollabUIServices.getInstance( )
                                                                     .getRealmScope( ),
                                               "com.privavik.pulse.explorer.image.category" ); //$NON-NLS-1$
      description = "Expand to browse the contents of the category.";
    }
    else if( selection instanceof ClientCatalogRoot )
    {
      ClientCatalogRoot catalog = (ClientCatalogRoot)selection;
      title = catalog.getTitle( );
      // A catalog image that is null or has zero bytes falls back to the built-in logo; otherwise
      // the bytes are scaled to a 16x16 image.
      if( catalog.getImage( ) == null || catalog.getImage( ).length < 1 )
      {
        icon = CommonCollabUIActivator.getImage( new SystemOverrideScope( ),
                                                 "com.privavik.pulse.explorer.image.pulse.logo" ); //$NON-NLS-1$
      }
      else
      {
        // This 16x16 image is scaled again to 48x48 further down, like every icon chosen here.
        icon = ImageServices.createScaled( catalog.getImage( ), 16, 16 );
      }
      description = "Expand to browse the contents of the catalog.";
    }
    else if( selection instanceof ClientCatalogCategory )
    {
      ClientCatalogCategory category = (ClientCatalogCategory)selection;
      title = category.getTitle( );
      if( category.getImage( ) == null || category.getImage( ).length < 1 )
      {
        icon = CommonCollabUIActivator.getImage( new SystemOverrideScope( ),
                                                 "com.privavik.pulse.explorer.image.category" ); //$NON-NLS-1$
      }
      else
      {
        icon = ImageServices.createScaled( category.getImage( ), 16, 16 );
      }
      description = "Expand to browse the contents of the category.";
    }
    else
    {
      // Any other selection type gets an error title and the default section icon rather than
      // leaving the previous content in place.
      title = "Error";
      icon = CommonCollabUIActivator.getImage( "/icons/sections48/gettingstarted.png" );
      description = "Unknown selection type";
    }

    SizzleSection section = getSection( );
    section.setText( title );
    // Every branch's icon is rescaled here, so the section image is always 48x48 whatever size the
    // source image has.
    section.setImage( ImageServices.createScaled( icon, 48, 48 ) );
    selectionDetailsLabel.setText( description );

    // The title and description length change from one selection to the next, so the section is
    // notified and laid out again with changed and all flags set.
    section.childrenUpdated( );
    section.layout( true, true );
  }

  /**
   * Strips the ".feature.group" suffix (14 characters) from an ID; IDs without that suffix are
   * returned unchanged.
   */
  private String trim( String id )
  {
    if( id.endsWith( ".feature.group" ) )
    {
      return id.substring( 0,
                           id.length( ) - ".feature.group".length( ) );
    }
    else
    {
      return id;
    }
  }

}
