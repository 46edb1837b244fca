/*
 * Builds the dialog section that explains which implied software will be shared along with a
 * chosen item. createContents lays out an intro text, a titled, sorted table and a closing
 * question, first filling both texts with generic wording. refresh reads a
 * LazyBlueprintRequiredSoftware from the managed form input, feeds its implied requirements to the
 * table and rebuilds both texts around the item's title. The form input must be set before refresh
 * runs, because refresh casts it and calls methods on it without a null check.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ImpliedSoftwareColumnProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ImpliedSoftwareLabelProvider;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.common.ui.PulseSorter;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PromoteImpliedSectionPart
  extends SizzleSectionPart
{
  /**
   * Rebuilt on each refresh to name the selected software.
   */
  private FormText introFormText;

  private TitledViewersScrolledComposite titledComposite;

  /**
   * Lists the implied requirements; the content provider takes whatever array or collection
   * refresh passes in.
   */
  private TitledTableViewer impliedViewer;

  /**
   * Asks whether to share the item, naming it twice.
   */
  private FormText questionFormText;

  public PromoteImpliedSectionPart( Composite parent, FormToolkit toolkit )
  {
    super( parent, toolkit );
    createContents( toolkit );
  }

  public void createContents( FormToolkit toolkit )
  {
    SizzleSection section = getSection( );
    section.setText( "Share Software" );
    section.setImage( CommonCollabUIActivator.getImage( "/icons/sections48/promote.png" ) );

    Composite parent = toolkit.createComposite( getContentsParent( ), SWT.NONE );
    section.setClient( parent );
    // The cast expects the composite to already carry GridData after becoming the section client;
    // only its vertical alignment is changed, to fill.
    GridData gd = (GridData)parent.getLayoutData( );
    gd.verticalAlignment = SWT.FILL;
    toolkit.paintBordersFor( parent );
    GridLayout glParent = new GridLayout( );
    glParent.marginHeight = 0;
    glParent.marginWidth = 0;
    parent.setLayout( glParent );

    introFormText = toolkit.createFormText( parent, false );
    GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
    gridData.widthHint = 350;
    introFormText.setLayoutData( gridData );
    PulseToolkit.getDefault( ).adaptFormText( toolkit, introFormText );
    // Passing null gives generic text until the first refresh has an input; the flags parse the
    // markup tags and leave URLs unexpanded.
    introFormText.setText( getIntro( null ), true, false );

    titledComposite = new TitledViewersScrolledComposite( parent, toolkit );
    GridData gridData2 = new GridData( SWT.FILL, SWT.FILL, true, true );
    // The 10-pixel indent separates the table from the intro text above it.
    gridData2.verticalIndent = 10;
    titledComposite.setLayoutData( gridData2 );

    Composite body = (Composite)titledComposite.getContent( );

    impliedViewer = new TitledTableViewer( body,
                                           toolkit,
                                           new ImpliedSoftwareColumnProvider( ),
                                           false );
    GridData gridData3 = new GridData( SWT.FILL, SWT.FILL, true, true );
    impliedViewer.getControl( ).setLayoutData( gridData3 );
    impliedViewer.setContentProvider( new ArrayContentProvider( ) );
    impliedViewer.setLabelProvider( new ImpliedSoftwareLabelProvider( ) );
    // The sorter orders the requirement rows, so they do not appear in the order the input gives
    // them.
    impliedViewer.setSorter( new PulseSorter( ) );
    impliedViewer.setTitle( "Required Software" );
    titledComposite.addTitledSection( impliedViewer );

    questionFormText = toolkit.createFormText( parent, false );
    GridData gridData4 = new GridData( SWT.FILL, SWT.FILL, true, false );
    gridData4.widthHint = 350;
    questionFormText.setLayoutData( gridData4 );
    PulseToolkit.getDefault( ).adaptFormText( toolkit, questionFormText );
    questionFormText.setText( getQuestion( null ), true, false );

    // Only the table composite is in the tab order, so keyboard traversal skips both read-only
    // text blocks.
    parent.setTabList( new Control[] {
      titledComposite,
    } );
  }

  @Override
  public void refresh( )
  {
    // Returns early when the section has been disposed, because every later step writes to its
    // widgets.
    if( getSection( ).isDisposed( ) )
    {
      return;
    }

    LazyBlueprintRequiredSoftware selection = (LazyBlueprintRequiredSoftware)getManagedForm( ).getInput( );
    // The implied requirements replace the table input on each refresh instead of being merged
    // into it.
    impliedViewer.setInput( selection.getImpliedRequirements( ) );
    introFormText.setText( getIntro( selection ), true, false );
    questionFormText.setText( getQuestion( selection ), true, false );
    // The scrolled composite and the section are relaid out after the new rows and texts are in
    // place, so sizes match the changed content.
    titledComposite.refresh( );

    SizzleSection section = getSection( );
    section.childrenUpdated( );
    section.layout( true, true );

    titledComposite.layoutChildren( );
  }

  /**
   * Returns FormText markup; with a null selection it returns fixed text, otherwise for a title
   * "Editor" it yields "<form><p>Editor requires the following software to operate
   * properly.</p></form>".
   */
  private String getIntro( LazyBlueprintRequiredSoftware selection )
  {
    if( selection == null )
    {
      return "<form><p>" + "This will change" + "</p></form>";
    }

    StringBuffer sb = new StringBuffer( );

    sb.append( "<form><p>" );
    // The title is escaped before being inserted because the text is parsed as markup, and
    // characters such as angle brackets or ampersands in a title would break parsing.
    sb.append( FormMarkup.escape( selection.getTitle( ) ) );
    sb.append( " requires the following software to operate properly." );
    sb.append( "</p></form>" );
    return sb.toString( );
  }

  /**
   * For a title "Editor" this builds a question that names Editor in the statement about automatic
   * sharing and again in the question; a null selection gives fixed text.
   */
  private String getQuestion( LazyBlueprintRequiredSoftware selection )
  {
    if( selection == null )
    {
      return "<form><p>" + "This will change" + "</p></form>";
    }

    StringBuffer sb = new StringBuffer( );

    sb.append( "<form><p>" );
    sb.append( "If you share " );
    sb.append( FormMarkup.escape( selection.getTitle( ) ) );
    sb.append( ", Pulse will share the required software automatically.  " );
    sb.append( "Do you want to share " );
    sb.append( FormMarkup.escape( selection.getTitle( ) ) );
    sb.append( "?" );
    sb.append( "</p></form>" );
    return sb.toString( );
  }

}
