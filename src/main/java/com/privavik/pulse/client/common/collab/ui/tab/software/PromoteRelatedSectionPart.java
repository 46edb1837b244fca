/*
 * Builds a form section that shows the software returned by getIncludedOptionalCapabilities and
 * asks whether to share it. createContents lays out an intro text, a scrolled titled table, a
 * three-line details label and a question text, top to bottom, in one section client. Until
 * refresh runs, both texts show the fixed markup built for a null software. refresh reads the
 * managed form's input, gives it to the label provider, fills the table and rebuilds both texts.
 * Selecting a row writes that feature's trimmed ID and version into the details label, using the
 * same label provider to resolve the installable unit.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.InstalledRelatedSoftwareColumnProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.InstalledRelatedSoftwareLabelProvider;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintCatalogSoftwareRequiredCapability;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.common.ui.PulseSorter;

import java.text.MessageFormat;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PromoteRelatedSectionPart extends SizzleSectionPart {

    private FormText                                 introFormText;
    private TitledViewersScrolledComposite           titledComposite;

    private TitledTableViewer                        relatedViewer;
    /**
     * Kept as a field because the selection listener calls lookupIU on it, and refresh must first
     * give it the current software.
     */
    private InstalledRelatedSoftwareLabelProvider    labelProvider;
    protected Label                                  relatedDetailsLabel;

    private FormText                                 questionFormText;

    public PromoteRelatedSectionPart ( final Composite parent,
                                       final FormToolkit toolkit ) {
        super( parent, toolkit );
        // Contents are built right after the superclass creates the section, so every widget field
        // is set once construction returns.
        createContents( toolkit );
    }

    public void createContents ( final FormToolkit toolkit ) {
        final SizzleSection section = getSection();
        section.setText( "Share Related Software" );
        section.setImage( CommonCollabUIActivator.getImage( "/icons/sections48/promote.png" ) );

        final Composite sectionClient = toolkit.createComposite( getContentsParent(),
                                                                SWT.NONE );
        section.setClient( sectionClient );
        // The cast expects setClient to have already given the client GridData; null or any other
        // layout data would throw here.
        GridData gd = ( GridData )sectionClient.getLayoutData();
        gd.verticalAlignment = GridData.FILL;

        toolkit.paintBordersFor( sectionClient );
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        sectionClient.setLayout( layout );

        // begin content
        introFormText = toolkit.createFormText( sectionClient, false );
        gd = new GridData( GridData.FILL_BOTH );
        // Vertical grabbing is turned off so extra height goes to the table, which grabs both
        // ways, rather than to the intro text.
        gd.grabExcessVerticalSpace = false;
        gd.widthHint = 350;
        introFormText.setLayoutData( gd );
        PulseToolkit.getDefault().adaptFormText( toolkit, introFormText );
        // The second argument makes FormText parse the string as form tags, and the third leaves
        // URLs as plain text. With a null argument, getIntro returns its fixed markup.
        introFormText.setText( getIntro( null ), true, false );

        // related section
        titledComposite = new TitledViewersScrolledComposite( sectionClient,
                                                              toolkit );
        gd = new GridData( GridData.FILL_BOTH );
        gd.verticalIndent = 10;
        titledComposite.setLayoutData( gd );
        final Composite content = ( Composite )titledComposite.getContent();

        // related table
        relatedViewer = new TitledTableViewer( content,
                                               toolkit,
                                               new InstalledRelatedSoftwareColumnProvider(),
                                               false );
        gd = new GridData( GridData.FILL_BOTH );
        relatedViewer.getControl().setLayoutData( gd );

        // The viewer's input is whatever refresh passes from getIncludedOptionalCapabilities;
        // ArrayContentProvider turns an array or collection into rows.
        relatedViewer.setContentProvider( new ArrayContentProvider() );
        labelProvider = new InstalledRelatedSoftwareLabelProvider();
        relatedViewer.setLabelProvider( labelProvider );
        relatedViewer.setSorter( new PulseSorter() );
        relatedViewer.setTitle( "Related Software" );

        titledComposite.addTitledSection( relatedViewer );

        // feature details label
        relatedDetailsLabel = toolkit.createLabel( sectionClient,
                                                   " \n ",
                                                   SWT.WRAP );
        // The label does not grab space. Its height is fixed at three text lines measured in its
        // own font, so a 15-pixel line height gives 45.
        gd = new GridData( SWT.FILL, SWT.TOP, false, false );
        gd.widthHint = 125;
        // A temporary GC on the shell measures the font and is disposed at once, because a GC
        // holds native resources.
        final GC gc = new GC( getSection().getShell() );
        gc.setFont( relatedDetailsLabel.getFont() );
        gd.heightHint = gc.getFontMetrics().getHeight() * 3;
        gc.dispose();
        relatedDetailsLabel.setLayoutData( gd );

        // Only the first selected element matters. Anything that is not a catalog capability, or
        // that resolves to a p2 category, leaves the label at the blank two-line text.
        titledComposite.addSelectionListener( new ISelectionChangedListener() {

            public void selectionChanged ( final SelectionChangedEvent event ) {
                StructuredSelection selection = ( StructuredSelection )event.getSelection();
                if ( selection.isEmpty() ) {
                    relatedDetailsLabel.setText( " \n " );
                } else {
                    final Object selected = selection.getFirstElement();
                    String details = " \n ";
                    if ( selected instanceof LazyBlueprintCatalogSoftwareRequiredCapability ) {
                        final LazyBlueprintCatalogSoftwareRequiredCapability cap = ( LazyBlueprintCatalogSoftwareRequiredCapability )selected;
                        // lookupIU works against the software that refresh handed to setSoftware,
                        // so details are only meaningful after a refresh.
                        final IInstallableUnit iu = labelProvider.lookupIU( cap );
                        // Units whose p2 category property is the string "true" are categories
                        // rather than features, so no ID or version is shown for them.
                        if ( !"true".equals( iu.getProperty( "org.eclipse.equinox.p2.type.category" ) ) ) {
                            // In MessageFormat a doubled apostrophe prints as one. An ID of
                            // "org.example.tools.feature.group" at version 1.2.0 shows as
                            // "Feature's ID is org.example.tools and latest version on the site is
                            // 1.2.0."
                            details = MessageFormat.format( "Feature''s ID is {0} and latest version on the site is {1}.",
                                                            new Object[] {
                                                                          trim( iu.getId() ),
                                                                          iu.getVersion()
                                                            } );
                        }
                    }
                    relatedDetailsLabel.setText( details );
                }
            }
        } );

        
        // question
        questionFormText = toolkit.createFormText( sectionClient, false );
        gd = new GridData( GridData.FILL_BOTH );
        gd.grabExcessVerticalSpace = false;
        gd.widthHint = 350;
        questionFormText.setLayoutData( gd );
        PulseToolkit.getDefault().adaptFormText( toolkit, questionFormText );
        questionFormText.setText( getQuestion( null ), true, false );

        
        
        // Only the scrolled table takes part in Tab traversal; the form texts and the details
        // label are skipped.
        sectionClient.setTabList( new Control[] {
            titledComposite
        } );

    }

    /**
     * Rebuilds the section from the managed form's input. The input must be a
     * LazyBlueprintRequiredSoftware, or the cast throws.
     */
    public void refresh () {
        // Returns early once the section widget is disposed, since every later step touches
        // widgets.
        if( getSection().isDisposed() ) {
            return;
        }
        final LazyBlueprintRequiredSoftware stored = ( LazyBlueprintRequiredSoftware )getManagedForm().getInput();

        // related
        labelProvider.setSoftware( stored );
        relatedViewer.setInput( stored.getIncludedOptionalCapabilities() );

        introFormText.setText( getIntro( stored ), true, false );
        questionFormText.setText( getQuestion( stored ), true, false );
        
        
        titledComposite.refresh();

        final SizzleSection section = getSection();
        section.childrenUpdated();
        section.layout( true, true );

        // reflow on refresh
        titledComposite.layoutChildren();
    }

    /**
     * A null software yields fixed markup. Otherwise the title is escaped and wrapped in one
     * paragraph of form markup, which FormText parses.
     */
    private String getIntro ( LazyBlueprintRequiredSoftware stored ) {
        if ( stored == null ) {
            return "<form><p>This will change</p></form>";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append( "<form><p>" );
        buffer.append( FormMarkup.escape( stored.getTitle() ) );
        buffer.append( " has the following related software that has already been included on the profile." );
        buffer.append( "</p></form>" );
        return buffer.toString();
    }

    /**
     * Like getIntro, it falls back to fixed markup for null and otherwise names the escaped title
     * inside one paragraph.
     */
    private String getQuestion ( LazyBlueprintRequiredSoftware stored ) {
        if ( stored == null ) {
            return "<form><p>This will change</p></form>";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append( "<form><p>" );
        buffer.append( "You can share all of these now if you want.  To change this " );
        buffer.append( "later, you will need to view the details of " );
        buffer.append( FormMarkup.escape( stored.getTitle() ) );
        buffer.append( ".  Would you like to share the included related software at this time?" );
        buffer.append( "</p></form>" );
        return buffer.toString();
    }
    
    /**
     * Strips a trailing ".feature.group", so "org.example.tools.feature.group" becomes
     * "org.example.tools"; other IDs are returned unchanged.
     */
    private String trim(String id) {
    	final String suffix = ".feature.group";
    	if(id.endsWith( suffix )) 
    		return id.substring( 0, id.length() - suffix.length() );
    	return id;
    }
}
